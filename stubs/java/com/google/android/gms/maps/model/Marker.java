// Stand-in for play-services-maps' Marker: a marker that the stand-in GoogleMap shows as a view over its map area.
package com.google.android.gms.maps.model;

public final class Marker {
    private final LatLng position;
    private final Runnable onRemove;

    /** Stand-in only: built by the stand-in GoogleMap; onRemove takes the marker off that map. */
    public Marker(LatLng position, Runnable onRemove) {
        this.position = position;
        this.onRemove = onRemove;
    }

    public LatLng getPosition() {
        return position;
    }

    public void remove() {
        onRemove.run();
    }
}
