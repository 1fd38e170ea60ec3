// Stand-in for the Google Maps API (not the real library): a map that draws nothing and keeps
// its camera and markers, so that tests read what the screen would show.
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
