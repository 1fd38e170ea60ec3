/*
 * Holds one car's position, id and service, parsed from the server's text fields, plus a distance
 * that the caller fills in later.
 */
package com.nordavex.taxis25julio;

import com.google.android.gms.maps.model.LatLng;

public class PJCar {

    private double lat, lng;
    private String id;
    private String service;
    /**
     * Stays 0 until setDistancia is called.
     */
    private double distancia = 0;

    public PJCar(String lat, String lon, String id, String service) {
        // Double.parseDouble throws on text that is not a number, so a bad coordinate makes
        // construction fail.
        this.lat = Double.parseDouble(lat);
        this.lng = Double.parseDouble(lon);
        this.id = id;
        this.service = service;
    }

    public String getId() {
        return id;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    /**
     * Builds a new LatLng on every call.
     */
    public LatLng getLatlng() {
        return new LatLng(lat, lng);
    }

    public double getDistancia() {
        return distancia;
    }

    public void setDistancia(double distancia) {
        this.distancia = distancia;
    }
}
