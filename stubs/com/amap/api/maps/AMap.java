/*
 * Stand-in for the map SDK (com.amap.api.maps), the maker's own SDK.
 * Own code, written from the app's calls: the map controller of a MapView. It keeps the
 * markers, the camera (centre + zoom, Web Mercator projection), the info window and the
 * listeners, and draws a plain background, the own-location layer and the marker icons; there
 * are no map tiles.
 */
package com.amap.api.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;

import java.util.ArrayList;
import java.util.List;

public final class AMap implements Marker.Host {

    public interface OnMapLoadedListener {
        void onMapLoaded();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private static final float MIN_ZOOM = 3f;
    private static final float MAX_ZOOM = 20f;
    private static final int BACKGROUND = 0xFFF2EFE9;

    private final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<Marker>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private LatLng target = new LatLng(39.90923, 116.397428);
    private float zoom = 10f;
    private OnMapLoadedListener onMapLoadedListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    private LocationSource locationSource;
    private boolean myLocationEnabled;
    private boolean locationActive;
    private MyLocationStyle myLocationStyle = new MyLocationStyle();
    private Location myLocation;
    private boolean loaded;
    private Marker infoWindowMarker;

    private final LocationSource.OnLocationChangedListener locationListener =
            new LocationSource.OnLocationChangedListener() {
                @Override
                public void onLocationChanged(Location location) {
                    myLocation = location;
                    view.invalidate();
                }
            };

    AMap(MapView view) {
        this.view = view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    /** Removes every marker and the info window. */
    public void clear() {
        markers.clear();
        hideInfoWindow();
        view.invalidate();
    }

    public List<Marker> getMapScreenMarkers() {
        List<Marker> shown = new ArrayList<Marker>();
        for (Marker marker : markers) {
            PointF p = toScreen(marker.getPosition());
            if (p.x >= 0 && p.y >= 0 && p.x <= view.getWidth() && p.y <= view.getHeight()) {
                shown.add(marker);
            }
        }
        return shown;
    }

    /**
     * The camera here has only a centre and a zoom, whereas the AMap SDK's CameraPosition also
     * carries tilt and bearing.
     */
    public CameraPosition getCameraPosition() {
        return new CameraPosition(target, zoom);
    }

    public float getMinZoomLevel() {
        return MIN_ZOOM;
    }

    /** Moves the camera at once; a box to fit needs the view laid out. */
    public void animateCamera(CameraUpdate update) {
        if (update.bounds != null) {
            int w = view.getWidth() - 2 * update.padding;
            int h = view.getHeight() - 2 * update.padding;
            if (w <= 0 || h <= 0) {
                throw new IllegalStateException("map view not laid out yet");
            }
            double x1 = worldX(update.bounds.southwest.longitude, 0);
            double x2 = worldX(update.bounds.northeast.longitude, 0);
            double y1 = worldY(update.bounds.northeast.latitude, 0);
            double y2 = worldY(update.bounds.southwest.latitude, 0);
            double fit = Math.min(w / Math.max(x2 - x1, 1e-9), h / Math.max(y2 - y1, 1e-9));
            zoom = clampZoom((float) (Math.log(fit) / Math.log(2)));
            target = new LatLng(latitudeAt((y1 + y2) / 2, 0), (update.bounds.southwest.longitude
                    + update.bounds.northeast.longitude) / 2);
        } else {
            if (update.target != null) {
                target = update.target;
            }
            if (!Float.isNaN(update.zoom)) {
                zoom = clampZoom(update.zoom);
            }
        }
        // In this stub the final camera is set and reported in one step, whereas the AMap SDK's
        // animateCamera moves the camera over time.
        cameraChanged();
    }

    public void setOnMapLoadedListener(OnMapLoadedListener listener) {
        onMapLoadedListener = listener;
        if (loaded && listener != null) {
            postMapLoaded();
        }
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setLocationSource(LocationSource source) {
        if (locationActive && locationSource != null) {
            locationSource.deactivate();
            locationActive = false;
        }
        locationSource = source;
        updateLocationLayer();
    }

    /** Switches the own-location layer; on, it activates the location source. */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        updateLocationLayer();
    }

    public void setMyLocationStyle(MyLocationStyle style) {
        myLocationStyle = style;
        view.invalidate();
    }

    private void updateLocationLayer() {
        if (myLocationEnabled && !locationActive && locationSource != null) {
            locationActive = true;
            locationSource.activate(locationListener);
        } else if (!myLocationEnabled && locationActive) {
            locationActive = false;
            locationSource.deactivate();
            myLocation = null;
        }
        view.invalidate();
    }

    // ----- Marker.Host -----

    @Override
    public void showInfoWindow(Marker marker) {
        View window = null;
        if (infoWindowAdapter != null) {
            window = infoWindowAdapter.getInfoWindow(marker);
            if (window == null) {
                window = infoWindowAdapter.getInfoContents(marker);
            }
        }
        if (window == null && marker.getTitle() != null && marker.getTitle().length() > 0) {
            TextView text = new TextView(view.getContext());
            text.setText(marker.getTitle());
            text.setTextColor(Color.BLACK);
            text.setBackgroundColor(Color.WHITE);
            int pad = (int) (8 * view.getResources().getDisplayMetrics().density);
            text.setPadding(pad, pad, pad, pad);
            window = text;
        }
        infoWindowMarker = window == null ? null : marker;
        view.setInfoWindow(window);
        positionInfoWindow();
    }

    @Override
    public void invalidateMarkers() {
        view.invalidate();
    }

    // ----- called by MapView -----

    void onLaidOut() {
        if (!loaded && view.getWidth() > 0 && view.getHeight() > 0) {
            loaded = true;
            if (onMapLoadedListener != null) {
                postMapLoaded();
            }
        }
        positionInfoWindow();
    }

    private void postMapLoaded() {
        view.post(new Runnable() {
            @Override
            public void run() {
                if (onMapLoadedListener != null) {
                    onMapLoadedListener.onMapLoaded();
                }
            }
        });
    }

    void onDestroy() {
        if (locationActive) {
            locationActive = false;
            locationSource.deactivate();
        }
    }

    void hideInfoWindow() {
        infoWindowMarker = null;
        view.setInfoWindow(null);
    }

    void onInfoWindowClicked() {
        if (infoWindowMarker != null && onInfoWindowClickListener != null) {
            onInfoWindowClickListener.onInfoWindowClick(infoWindowMarker);
        }
    }

    /** Moves the centre by a drag of dx, dy pixels. */
    void panBy(float dx, float dy) {
        double x = worldX(target.longitude, zoom) - dx;
        double y = worldY(target.latitude, zoom) - dy;
        double size = worldSize(zoom);
        y = Math.max(0, Math.min(size, y));
        target = new LatLng(latitudeAt(y, zoom), x / size * 360 - 180);
        cameraChanged();
    }

    /** A tap at x, y: the topmost marker under it is clicked, else the info window closes. */
    void onTap(float x, float y) {
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            RectF r = iconRect(marker);
            if (r != null && r.contains(x, y)) {
                if (onMarkerClickListener == null || !onMarkerClickListener.onMarkerClick(marker)) {
                    marker.showInfoWindow();
                }
                return;
            }
        }
        hideInfoWindow();
    }

    void draw(Canvas canvas) {
        canvas.drawColor(BACKGROUND);
        if (myLocation != null) {
            PointF p = toScreen(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()));
            float radius = (float) (myLocation.getAccuracy() / metresPerPixel(myLocation.getLatitude()));
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(myLocationStyle.getRadiusFillColor());
            canvas.drawCircle(p.x, p.y, radius, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(myLocationStyle.getStrokeWidth());
            paint.setColor(myLocationStyle.getStrokeColor());
            canvas.drawCircle(p.x, p.y, radius, paint);
            Bitmap icon = bitmapOf(myLocationStyle.getMyLocationIcon());
            if (icon != null) {
                canvas.drawBitmap(icon, p.x - icon.getWidth() / 2f, p.y - icon.getHeight() / 2f, paint);
            }
        }
        paint.setStyle(Paint.Style.FILL);
        for (Marker marker : markers) {
            RectF r = iconRect(marker);
            Bitmap icon = bitmapOf(marker.getIcon());
            if (icon != null) {
                canvas.drawBitmap(icon, null, r, paint);
            } else if (r != null) {
                paint.setColor(0xFFE5473C);
                canvas.drawCircle(r.centerX(), r.centerY(), r.width() / 2, paint);
            }
        }
    }

    void save(Bundle state) {
        state.putDouble("amap.lat", target.latitude);
        state.putDouble("amap.lng", target.longitude);
        state.putFloat("amap.zoom", zoom);
    }

    void restore(Bundle state) {
        if (state != null && state.containsKey("amap.zoom")) {
            target = new LatLng(state.getDouble("amap.lat"), state.getDouble("amap.lng"));
            zoom = state.getFloat("amap.zoom");
        }
    }

    // ----- projection -----

    private void cameraChanged() {
        positionInfoWindow();
        view.invalidate();
    }

    private void positionInfoWindow() {
        if (infoWindowMarker != null) {
            RectF r = iconRect(infoWindowMarker);
            view.placeInfoWindow(r.centerX(), r.top);
        }
    }

    private Bitmap bitmapOf(BitmapDescriptor descriptor) {
        return descriptor == null ? null : descriptor.getBitmap(view.getResources());
    }

    /** Where the marker's icon is drawn; a default dot when it has no bitmap. */
    private RectF iconRect(Marker marker) {
        PointF p = toScreen(marker.getPosition());
        Bitmap icon = bitmapOf(marker.getIcon());
        float w;
        float h;
        if (icon != null) {
            w = icon.getWidth();
            h = icon.getHeight();
        } else {
            w = h = 16 * view.getResources().getDisplayMetrics().density;
        }
        float left = p.x - w * marker.getAnchorU();
        float top = p.y - h * marker.getAnchorV();
        return new RectF(left, top, left + w, top + h);
    }

    private float clampZoom(float z) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, z));
    }

    private double worldSize(float z) {
        return 256 * view.getResources().getDisplayMetrics().density * Math.pow(2, z);
    }

    private double worldX(double longitude, float z) {
        return (longitude + 180) / 360 * worldSize(z);
    }

    private double worldY(double latitude, float z) {
        double sin = Math.sin(Math.toRadians(Math.max(-85, Math.min(85, latitude))));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize(z);
    }

    private double latitudeAt(double worldY, float z) {
        double n = Math.PI * (1 - 2 * worldY / worldSize(z));
        return Math.toDegrees(Math.atan(Math.sinh(n)));
    }

    private double metresPerPixel(double latitude) {
        return 40075016.686 * Math.cos(Math.toRadians(latitude)) / worldSize(zoom);
    }

    private PointF toScreen(LatLng point) {
        double x = worldX(point.longitude, zoom) - worldX(target.longitude, zoom);
        double y = worldY(point.latitude, zoom) - worldY(target.latitude, zoom);
        return new PointF((float) (view.getWidth() / 2.0 + x), (float) (view.getHeight() / 2.0 + y));
    }
}
