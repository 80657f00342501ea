// Stand-in for play-services-maps' BitmapDescriptor: a marker icon, either a bitmap or a default pin of one hue.
package com.google.android.gms.maps.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

public final class BitmapDescriptor {
    private final Bitmap bitmap;
    private final float hue;

    BitmapDescriptor(Bitmap bitmap, float hue) {
        this.bitmap = bitmap;
        this.hue = hue;
    }

    /** Stand-in only: the drawable the stand-in map shows for a marker with this icon. */
    public Drawable toDrawable(Resources resources) {
        if (bitmap != null) return new BitmapDrawable(resources, bitmap);
        ShapeDrawable pin = new ShapeDrawable(new OvalShape());
        int size = Math.round(24 * resources.getDisplayMetrics().density);
        pin.setIntrinsicWidth(size);
        pin.setIntrinsicHeight(size);
        pin.getPaint().setColor(Color.HSVToColor(new float[]{hue, 0.8f, 0.9f}));
        return pin;
    }
}
