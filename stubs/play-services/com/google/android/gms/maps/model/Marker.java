// Stand-in for the Google Maps API (not the real library): a map that draws nothing and keeps
// its camera and markers, so that tests read what the screen would show.
package com.google.android.gms.maps.model;

public final class Marker {
    private final MarkerOptions options;
    private String title;

    public Marker(MarkerOptions options) {
        this.options = options;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    public BitmapDescriptor getIcon() {
        return options.getIcon();
    }
}
