/*
 * Shows the user's own position on a map during a trip and polls the server until the trip is
 * closed, then hands the fare breakdown to PaymentActivity. onCreate loads apikey and idTrip from
 * preferences, connects the fused location client and arms the first poll. onConnected draws the
 * last known position and subscribes, and onLocationChanged redraws on each fix. Each poll runs
 * callGetDataDisaggregated, then getDataDisaggregated after 10 seconds, then
 * getDataDisaggregated_pj, which re-arms the timer on every outcome except a closed trip, so one
 * chain of polls runs at a time. The update flag records whether location updates are subscribed.
 */
package com.nordavex.taxis25julio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TravellingActivity2 extends Activity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
    private static String TAG = "Travelling2";

    private GoogleApiClient googleApiClient;
    private GoogleMap map;
    /**
     * Last position drawn on the map; stays null until the first fix, and updateMap draws nothing
     * while it is null.
     */
    private LatLng myPosition;
    private Location location;
    private BitmapDescriptor descriptorClient;

    LocationRequest locationRequest;
    /**
     * True while this activity holds a fused location subscription; cleared before unsubscribing
     * so the removal happens once.
     */
    Boolean update = false;

    private String apikey;
    /**
     * Empty until read from preferences; a missing key is sent to the server as an empty idTrip.
     */
    private String idTrip = "";
    /**
     * Kept as a field so onDestroy can drop any pending poll with
     * removeCallbacksAndMessages(null).
     */
    private Handler handler = new Handler();
    private RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_travelling2);
        Log.d(TAG, "2");
        // Runs first so apikey and idTrip are set before any request is built.
        sharedPreferences();

        descriptorClient = BitmapDescriptorFactory.fromResource(R.drawable.ic_sentiment_satisfied_black_24dp);
        requestQueue = Volley.newRequestQueue(this);
        googleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        googleApiClient.connect();

        locationRequest = new LocationRequest();
        // Updates are wanted about every 2000 ms but accepted as often as every 1000 ms, at high
        // accuracy.
        locationRequest.setInterval(2000);
        locationRequest.setFastestInterval(1000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map_travelling2);
        map = mapFragment.getMap();

        // The first request goes out 10 seconds after the screen opens, not immediately.
        callGetDataDisaggregated();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    // Polls the server every 10 seconds until the trip is closed
    private void callGetDataDisaggregated() {
        System.gc();
        Log.d(TAG, "callGetDataDisaggregated()");
        final Runnable r = new Runnable() {
            public void run() {
                getDataDisaggregated();
            }
        };
        // One-shot delay; the next poll is scheduled again only by the response or error path.
        handler.postDelayed(r, 10000);
    }

    private void getDataDisaggregated() {
        // Values are captured when the request is built, and getParams sends these copies.
        final String idTripT = idTrip;
        final String apikeyT = apikey;
        Log.d(TAG, "getDataDisaggregated | " + idTripT);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Constants.URL_BASE,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String strResponse) {
                        getDataDisaggregated_pj(strResponse);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(TravellingActivity2.this, error.toString(), Toast.LENGTH_LONG).show();
                        // A network error does not end polling: the toast is shown and the next
                        // poll is armed.
                        callGetDataDisaggregated();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // Sent as form fields of the POST: the operation name plus the stored apikey and
                // idTrip.
                params.put("method", "getDataDisaggregated");
                params.put("apikey", apikeyT);
                params.put("idTrip", idTripT);

                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

    private void getDataDisaggregated_pj(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            // getString throws JSONException on any missing key, which lands in the catch below
            // and re-arms the poll.
            JSONObject response = jsonObject.getJSONObject("response");
            String success = response.getString("success");
            String desc = response.getString("desc");

            // Only the exact string "true" counts as closed; any other value keeps the user here
            // and polls again.
            if (success.equals("true")) {
                // The flag is cleared first so onDestroy, reached through finish(), does not
                // remove the updates a second time.
                update = false;
                LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);

                // All eight fare fields must be present, or the exception path keeps polling
                // instead of opening the payment screen. Example: a reply with success "true" but
                // no "forma_pago" throws at that getString, is caught, and another poll is armed.
                String distanciaR = response.getString("distancia_recorrida");
                String unidad = response.getString("unidad");
                String subtotal = response.getString("subtotal");
                String dejadasE = response.getString("dejadas_extra");
                String minutosE = response.getString("minutos_espera");
                String total = response.getString("total");
                String tarifa = response.getString("tarifa");
                String formaPago = response.getString("forma_pago");

                Intent i = new Intent(this, PaymentActivity.class);
                i.putExtra("distanciaRecorrida", distanciaR);
                i.putExtra("unidad", unidad);
                i.putExtra("subtotal", subtotal);
                i.putExtra("dejadasExtra", dejadasE);
                i.putExtra("minutosEspera", minutosE);
                i.putExtra("total", total);
                i.putExtra("tarifa", tarifa);
                i.putExtra("formaPago", formaPago);
                // finish() leads to onDestroy, which cancels the handler and passes the request
                // queue to CustomVolleyRequest.stop.
                finish();
                startActivity(i);
            } else {
                Log.d(TAG, "Aun no se cierra el viaje");
                callGetDataDisaggregated();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            callGetDataDisaggregated();
        }
    }

    /**
     * True only when the runtime check reports the permission as granted.
     */
    private boolean checkPermission(String permission) {
        int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
        return (permissionCheck == PackageManager.PERMISSION_GRANTED);
    }

    private void sharedPreferences() {
        // The same preferences file is read by WaitSelectedTaxiActivity2 and the web interfaces;
        // missing keys come back as "".
        SharedPreferences sharedpreferences = getSharedPreferences("PreferenciasPermanentes", Context.MODE_PRIVATE);
        apikey = sharedpreferences.getString("apikey", "");
        idTrip = sharedpreferences.getString("idTrip", "");
    }

    @Override
    public void onConnected(Bundle bundle) {
        // getLastLocation may return null when no fix is known yet, hence the check; the map then
        // waits for onLocationChanged.
        location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
        if (location != null) {
            myPosition = new LatLng(location.getLatitude(), location.getLongitude());
            updateMap();
        }
        // The flag is set before subscribing, matching the removal check in onDestroy.
        update = true;
        LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);

    }

    private void updateMap() {
        if (myPosition != null) {
            // Clearing first leaves a single "Yo" marker; the camera is then re-centred at zoom 15
            // on every update, so it follows the user.
            map.clear();
            Log.d(TAG, "Actualizacion");
            MarkerOptions optionsT2 = new MarkerOptions().position(myPosition).icon(descriptorClient);
            map.addMarker(optionsT2).setTitle("Yo");
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(myPosition, 15));
        }
    }

    // Leaving the trip screen ends its polling and its location updates
    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        CustomVolleyRequest.stop(requestQueue);
        if (update) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
        }
        googleApiClient.disconnect();
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            myPosition = new LatLng(location.getLatitude(), location.getLongitude());
            updateMap();
        }
    }
}
