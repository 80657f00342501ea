// Stand-in for maps-utils' ClusterManager (built on the real map, which needs the Play services app). It keeps the
// items, groups them by screen distance at the camera's zoom (items whose pins would overlap the pin of a group's
// first item join it), hands the groups to its renderer, re-clusters when the camera stops at a new zoom level, and maps marker
// taps back to the cluster or item listeners.
package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnCameraIdleListener, GoogleMap.OnMarkerClickListener {
    public interface OnClusterClickListener<T extends ClusterItem> {
        boolean onClusterClick(Cluster<T> cluster);
    }

    public interface OnClusterItemClickListener<T extends ClusterItem> {
        boolean onClusterItemClick(T item);
    }

    /** The width of the app's cluster pin (view_map_cluster_marker): pins closer than this overlap. */
    private static final double PIN_WIDTH_DP = 40;

    private final GoogleMap map;
    private final List<T> items = new ArrayList<>();
    private DefaultClusterRenderer<T> renderer;
    private OnClusterClickListener<T> onClusterClickListener;
    private OnClusterItemClickListener<T> onClusterItemClickListener;
    private int clusteredZoom = -1;

    public ClusterManager(Context context, GoogleMap map) {
        this.map = map;
        renderer = new DefaultClusterRenderer<>(context, map, this);
    }

    public DefaultClusterRenderer<T> getRenderer() {
        return renderer;
    }

    /** The old renderer's markers leave the map and the new renderer draws the current items. */
    public void setRenderer(DefaultClusterRenderer<T> renderer) {
        this.renderer.onRemove();
        this.renderer = renderer;
        cluster();
    }

    public OnClusterClickListener<T> getOnClusterClickListener() {
        return onClusterClickListener;
    }

    public void setOnClusterClickListener(OnClusterClickListener<T> listener) {
        onClusterClickListener = listener;
    }

    public OnClusterItemClickListener<T> getOnClusterItemClickListener() {
        return onClusterItemClickListener;
    }

    public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) {
        onClusterItemClickListener = listener;
    }

    public void addItem(T item) {
        items.add(item);
    }

    public void clearItems() {
        items.clear();
    }

    public void cluster() {
        float zoom = map.getCameraPosition().zoom;
        clusteredZoom = (int) zoom;
        renderer.onClustersChanged(group(clusteredZoom));
    }

    @Override
    public void onCameraIdle() {
        if ((int) map.getCameraPosition().zoom != clusteredZoom) cluster();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        Cluster<T> cluster = renderer.getCluster(marker);
        if (cluster != null) {
            return onClusterClickListener != null && onClusterClickListener.onClusterClick(cluster);
        }
        T item = renderer.getClusterItem(marker);
        if (item != null) {
            return onClusterItemClickListener != null && onClusterItemClickListener.onClusterItemClick(item);
        }
        return false;
    }

    private Set<Cluster<T>> group(int zoom) {
        double size = 256 * Math.pow(2, zoom);
        Set<T> grouped = Collections.newSetFromMap(new IdentityHashMap<>());
        Set<Cluster<T>> clusters = new LinkedHashSet<>();
        for (T first : items) {
            if (grouped.contains(first)) continue;
            double[] p = project(first.getPosition(), size);
            List<T> members = new ArrayList<>();
            for (T other : items) {
                if (grouped.contains(other)) continue;
                double[] q = project(other.getPosition(), size);
                if (Math.abs(q[0] - p[0]) < PIN_WIDTH_DP && Math.abs(q[1] - p[1]) < PIN_WIDTH_DP) {
                    members.add(other);
                    grouped.add(other);
                }
            }
            clusters.add(new Group<>(first.getPosition(), members));
        }
        return clusters;
    }

    /** Web Mercator world point in dp for a world of this width. */
    private static double[] project(LatLng position, double size) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(position.latitude))));
        return new double[]{
                (position.longitude / 360 + 0.5) * size,
                (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size
        };
    }

    /** A group of items at the position of its first. */
    private static final class Group<T extends ClusterItem> implements Cluster<T> {
        private final LatLng position;
        private final List<T> items;

        Group(LatLng position, List<T> items) {
            this.position = position;
            this.items = items;
        }

        @Override
        public LatLng getPosition() {
            return position;
        }

        @Override
        public Collection<T> getItems() {
            return items;
        }

        @Override
        public int getSize() {
            return items.size();
        }
    }
}
