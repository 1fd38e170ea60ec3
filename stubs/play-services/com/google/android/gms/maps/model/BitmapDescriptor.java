// Stand-in for the Google Maps API (not the real library): a map that draws nothing and keeps
// its camera and markers, so that tests read what the screen would show.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    public final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
