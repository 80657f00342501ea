// Stand-in for maps-utils' ClusterItem (the maps-utils library is built on the real map, which needs the Play
// services app): an item that the stand-in ClusterManager places and groups.
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {
    LatLng getPosition();

    String getTitle();

    String getSnippet();
}
