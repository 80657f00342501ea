// Stand-in for the Fabric SDK's Fabric (io.fabric, not served): starts the kits of the first call, as the
// real one does; later calls are ignored.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    private static Fabric singleton;

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            singleton = new Fabric();
            for (Kit kit : kits) {
                Log.i("Fabric", "starting " + kit.getClass().getSimpleName());
                kit.onStart(context);
            }
        }
        return singleton;
    }
}
