// Stand-in for play-services-location's LocationServices (the fused provider is a device service): hands out the
// stand-in FusedLocationProviderClient.
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {
    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
