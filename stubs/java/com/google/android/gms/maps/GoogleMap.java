// Stand-in for play-services-maps' GoogleMap (the real map needs the Play services app to render). It keeps its
// camera, markers, UI settings and listeners. Markers are views placed over the map area (a FrameLayout) by a
// Web Mercator projection of the camera; camera moves report to the move and idle listeners on the main thread,
// a tap on a marker view reaches the marker-click listener, and a tap on the bare area the map-click listener.
package com.google.android.gms.maps;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.LinkedHashMap;
import java.util.Map;

public final class GoogleMap {
    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface CancelableCallback {
        void onFinish();
    }

    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;

    private final Context context;
    private final FrameLayout view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * These settings are stored but never read, and the map area has no pan or zoom gestures,
     * unlike the real map.
     */
    private final UiSettings uiSettings = new UiSettings();
    private final Map<ImageView, Marker> markers = new LinkedHashMap<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private boolean myLocationEnabled;
    private float touchX = Float.NaN;
    private float touchY = Float.NaN;
    private OnCameraMoveListener cameraMoveListener;
    private OnCameraIdleListener cameraIdleListener;
    private OnMarkerClickListener markerClickListener;
    private OnMapClickListener mapClickListener;

    @SuppressLint("ClickableViewAccessibility")
    GoogleMap(Context context, FrameLayout view) {
        this.context = context;
        this.view = view;
        view.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                touchX = event.getX();
                touchY = event.getY();
            }
            return false;
        });
        view.setOnClickListener(v -> {
            // A click with no recorded touch-up reports the camera target, whereas the real map
            // always reports the point that was tapped.
            LatLng point = Float.isNaN(touchX) ? camera.target : fromScreen(touchX, touchY);
            touchX = Float.NaN;
            if (mapClickListener != null) mapClickListener.onMapClick(point);
        });
        view.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> placeMarkers());
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    /**
     * Fixed at 21 here, whereas the real map's maximum depends on the map type and the location
     * shown.
     */
    public float getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /** Like the real map, enabling the my-location layer needs a location permission. */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
        // Only the flag is kept, and no location dot or my-location button appears, unlike the
        // real my-location layer.
        myLocationEnabled = enabled;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        cameraMoveListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void moveCamera(CameraUpdate update) {
        animateCamera(update, 0, null);
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, 0, null);
    }

    /** The camera takes its new position at once; listeners and the callback hear of it on the main thread. */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        CameraPosition next = update.applyTo(camera);
        camera = new CameraPosition(next.target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, next.zoom)));
        placeMarkers();
        handler.post(() -> {
            // Each update gives one move call and one idle call, whereas the real map calls the
            // move listener repeatedly while the camera travels.
            if (cameraMoveListener != null) cameraMoveListener.onCameraMove();
            if (cameraIdleListener != null) cameraIdleListener.onCameraIdle();
            if (callback != null) callback.onFinish();
        });
    }

    public Marker addMarker(MarkerOptions options) {
        ImageView pin = new ImageView(context);
        Drawable icon = (options.getIcon() != null ? options.getIcon() : BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED))
                .toDrawable(context.getResources());
        pin.setImageDrawable(icon);
        pin.setContentDescription(options.getTitle());
        Marker marker = new Marker(options.getPosition(), () -> {
            if (markers.remove(pin) != null) view.removeView(pin);
        });
        pin.setOnClickListener(v -> onMarkerTapped(marker));
        markers.put(pin, marker);
        view.addView(pin, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        placeMarker(marker.getPosition(), pin);
        return marker;
    }

    public void clear() {
        for (ImageView pin : markers.keySet()) view.removeView(pin);
        markers.clear();
    }

    /** Without a listener, or when it returns false, the camera centres on the marker as the real map does. */
    private void onMarkerTapped(Marker marker) {
        boolean consumed = markerClickListener != null && markerClickListener.onMarkerClick(marker);
        // No info window opens for the marker's title here, unlike the real map's default on an
        // unconsumed tap.
        if (!consumed) animateCamera(new CameraUpdate(marker.getPosition(), Float.NaN));
    }

    private void placeMarkers() {
        for (Map.Entry<ImageView, Marker> entry : markers.entrySet()) {
            placeMarker(entry.getValue().getPosition(), entry.getKey());
        }
    }

    /** Anchors the pin's bottom centre at its projected point. */
    private void placeMarker(LatLng position, ImageView pin) {
        if (position == null) return;
        float density = context.getResources().getDisplayMetrics().density;
        double[] p = project(position, camera.zoom);
        double[] c = project(camera.target, camera.zoom);
        Drawable icon = pin.getDrawable();
        pin.setTranslationX((float) ((p[0] - c[0]) * density + view.getWidth() / 2.0 - icon.getIntrinsicWidth() / 2.0));
        pin.setTranslationY((float) ((p[1] - c[1]) * density + view.getHeight() / 2.0 - icon.getIntrinsicHeight()));
    }

    private LatLng fromScreen(float x, float y) {
        float density = context.getResources().getDisplayMetrics().density;
        double[] c = project(camera.target, camera.zoom);
        double size = 256 * Math.pow(2, camera.zoom);
        double wx = c[0] + (x - view.getWidth() / 2.0) / density;
        double wy = c[1] + (y - view.getHeight() / 2.0) / density;
        double lng = (wx / size - 0.5) * 360;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / size))));
        return new LatLng(lat, lng);
    }

    /** Web Mercator world point in dp at this zoom (the world is 256 dp wide at zoom 0). */
    private static double[] project(LatLng position, float zoom) {
        double size = 256 * Math.pow(2, zoom);
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(position.latitude))));
        return new double[]{
                (position.longitude / 360 + 0.5) * size,
                (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size
        };
    }
}
