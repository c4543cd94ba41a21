// Stand-in for the Google Maps SDK's Marker: the Maps SDK (Play services) can't run here.
// A marker kept by the stand-in GoogleMap; getPosition/getTitle let a test read what is drawn.
package com.google.android.gms.maps.model;

public final class Marker {

    private volatile LatLng position;
    private final String title;
    private volatile BitmapDescriptor icon;
    private final Runnable onChange;

    /** Made by GoogleMap.addMarker; onChange redraws the map. */
    public Marker(MarkerOptions options, Runnable onChange) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("no position is set on the MarkerOptions");
        }
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.icon = options.getIcon();
        this.onChange = onChange;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng latLng) {
        if (latLng == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        position = latLng;
        onChange.run();
    }

    public String getTitle() {
        return title;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
        onChange.run();
    }

    /** The icon's drawable resource id, 0 for the default pin. */
    public int getIconResource() {
        BitmapDescriptor current = icon;
        return current == null ? 0 : current.resourceId;
    }
}
