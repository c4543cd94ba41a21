// Stand-in for the Google Maps SDK's GoogleMap: the Maps SDK (Play services) can't run here.
// A renderer: a plain view that keeps the markers and polylines drawn on it (dots and lines in a
// plain equirectangular projection of the camera's box, or of everything drawn when the camera
// was never moved), calls back map-loaded (posted on the main looper) and snapshots its own view
// into a bitmap. getMarkers/getPolylines are how a test reads what is drawn.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Draws markers and polylines as plain icons, red dots and straight segments on a flat fill,
 * placed by a linear latitude/longitude scale into the view, where the real SDK draws them over
 * Mercator map tiles. Every change repaints through postInvalidate, and map-loaded and snapshot
 * callbacks are posted on the main looper.
 */
public final class GoogleMap {

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    private static final int SNAPSHOT_WIDTH = 400;
    private static final int SNAPSHOT_HEIGHT = 300;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new CopyOnWriteArrayList<>();
    private final List<Polyline> polylines = new CopyOnWriteArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private final RendererView view;
    private volatile CameraUpdate camera;
    private boolean myLocationEnabled;
    private boolean trafficEnabled;

    GoogleMap(Context context) {
        this.context = context;
        this.view = new RendererView(context);
    }

    View getView() {
        return view;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, new Runnable() {
            @Override
            public void run() {
                view.postInvalidate();
            }
        });
        markers.add(marker);
        view.postInvalidate();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        view.postInvalidate();
        return polyline;
    }

    public void clear() {
        markers.clear();
        polylines.clear();
        view.postInvalidate();
    }

    /**
     * Any update is taken at once, including a two-argument newLatLngBounds before the view is
     * laid out, where the real SDK throws IllegalStateException because the map has no size yet.
     */
    public void moveCamera(CameraUpdate update) {
        camera = update;
        view.postInvalidate();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * Turning the my-location layer on needs a location permission, else SecurityException.
     */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled
                && context.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED
                && context.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
        // The flag is only kept: no my-location dot or button is drawn, unlike the real SDK's
        // layer.
        myLocationEnabled = enabled;
    }

    /**
     * Only stored: no traffic layer is drawn, unlike the real SDK.
     */
    public void setTrafficEnabled(boolean enabled) {
        trafficEnabled = enabled;
    }

    /**
     * The map has nothing to load, so the callback is called (posted) as soon as it is set.
     */
    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        if (callback == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapLoaded();
            }
        });
    }

    /**
     * Draws the view into a bitmap (400x300 when the view has no size yet) and hands it to the
     * callback, posted on the main looper.
     */
    public void snapshot(final SnapshotReadyCallback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                boolean sized = view.getWidth() > 0 && view.getHeight() > 0;
                int width = sized ? view.getWidth() : SNAPSHOT_WIDTH;
                int height = sized ? view.getHeight() : SNAPSHOT_HEIGHT;
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                if (sized) {
                    view.draw(canvas);
                } else {
                    render(canvas, width, height);
                }
                callback.onSnapshotReady(bitmap);
            }
        });
    }

    /** What is drawn on the map, oldest first. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(markers));
    }

    /** What is drawn on the map, oldest first. */
    public List<Polyline> getPolylines() {
        return Collections.unmodifiableList(new ArrayList<>(polylines));
    }

    private void render(Canvas canvas, int width, int height) {
        canvas.drawColor(Color.rgb(0xe8, 0xe4, 0xd8));
        double[] box = viewBox(width, height);
        if (box == null) {
            return;
        }
        int padding = camera != null ? Math.min(camera.padding, Math.min(width, height) / 3) : 20;
        Projection p = new Projection(box, width, height, padding);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        for (Polyline line : polylines) {
            paint.setColor(line.getColor());
            paint.setStrokeWidth(line.getWidth());
            List<LatLng> points = line.getPoints();
            for (int i = 1; i < points.size(); i++) {
                canvas.drawLine(p.x(points.get(i - 1)), p.y(points.get(i - 1)), p.x(points.get(i)), p.y(points.get(i)), paint);
            }
        }
        paint.setStyle(Paint.Style.FILL);
        for (Marker marker : markers) {
            float x = p.x(marker.getPosition());
            float y = p.y(marker.getPosition());
            Drawable icon = icon(marker.getIconResource());
            if (icon != null) {
                int w = Math.max(1, Math.min(icon.getIntrinsicWidth() > 0 ? icon.getIntrinsicWidth() : 24, 64));
                int h = Math.max(1, Math.min(icon.getIntrinsicHeight() > 0 ? icon.getIntrinsicHeight() : 24, 64));
                icon.setBounds((int) x - w / 2, (int) y - h, (int) x + w / 2, (int) y);
                icon.draw(canvas);
            } else {
                paint.setColor(Color.rgb(0xd3, 0x2f, 0x2f));
                canvas.drawCircle(x, y, 8, paint);
            }
        }
    }

    private Drawable icon(int resourceId) {
        if (resourceId == 0) {
            return null;
        }
        try {
            return context.getResources().getDrawable(resourceId, context.getTheme());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * {south, west, north, east} of what the view shows: the camera's box, a box around the
     * camera's centre sized by its zoom (360 / 2^zoom degrees across), or the box of everything
     * drawn. Null when there is nothing to place.
     */
    private double[] viewBox(int width, int height) {
        CameraUpdate update = camera;
        if (update != null && update.bounds != null) {
            return new double[]{update.bounds.southwest.latitude, update.bounds.southwest.longitude,
                    update.bounds.northeast.latitude, update.bounds.northeast.longitude};
        }
        if (update != null && update.center != null) {
            double across = 360.0 / Math.pow(2, update.zoom);
            double down = across * height / Math.max(1, width);
            return new double[]{update.center.latitude - down / 2, update.center.longitude - across / 2,
                    update.center.latitude + down / 2, update.center.longitude + across / 2};
        }
        double[] box = null;
        List<LatLng> points = new ArrayList<>();
        for (Marker marker : markers) {
            points.add(marker.getPosition());
        }
        for (Polyline line : polylines) {
            points.addAll(line.getPoints());
        }
        for (LatLng point : points) {
            if (box == null) {
                box = new double[]{point.latitude, point.longitude, point.latitude, point.longitude};
            } else {
                box[0] = Math.min(box[0], point.latitude);
                box[1] = Math.min(box[1], point.longitude);
                box[2] = Math.max(box[2], point.latitude);
                box[3] = Math.max(box[3], point.longitude);
            }
        }
        return box;
    }

    private static final class Projection {
        private final double south, west, latSpan, lngSpan;
        private final int width, height, padding;

        Projection(double[] box, int width, int height, int padding) {
            this.south = box[0];
            this.west = box[1];
            this.latSpan = Math.max(box[2] - box[0], 1e-4);
            this.lngSpan = Math.max(box[3] - box[1], 1e-4);
            this.width = width;
            this.height = height;
            this.padding = padding;
        }

        float x(LatLng point) {
            return (float) (padding + (point.longitude - west) / lngSpan * (width - 2 * padding));
        }

        float y(LatLng point) {
            return (float) (height - padding - (point.latitude - south) / latSpan * (height - 2 * padding));
        }
    }

    private final class RendererView extends View {
        RendererView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            render(canvas, getWidth(), getHeight());
        }
    }
}
