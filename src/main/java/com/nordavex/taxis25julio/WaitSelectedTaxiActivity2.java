/*
 * Shows the assigned driver's name, plates and photo while the client waits, tracks the taxi on a
 * map, and moves to the next screen when the trip status changes. onCreate loads apikey and
 * idTrip, fetches driver data once and arms the call button. onConnected centres the map on the
 * user and sends the first getLocationSelectedTaxi. Its parser branches on statusTrip: ASSIGN
 * stores the taxi position and WAIT raises a one-time arrival alert, both arming
 * callGetLocationSelectedTaxi, whose tick runs updateMap, which redraws and requests again. START
 * opens TravellingActivity2 and CANCEL_DRIVER opens AvailableTaxisActivity2; isExit stops a
 * pending tick once the screen is left.
 */
package com.nordavex.taxis25julio;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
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

public class WaitSelectedTaxiActivity2 extends Activity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, View.OnClickListener {
    private static String TAG = "WaitSelectedTaxi2";

    private GoogleApiClient googleApiClient;
    private GoogleMap map;
    /**
     * Set only in onConnected from the last known location, so the client marker stays where it
     * was then; null means updateMap draws nothing.
     */
    private LatLng myPosition;
    private Location location;
    private BitmapDescriptor descriptorClient;
    private BitmapDescriptor descriptorNormal;
    private BitmapDescriptor descriptorEjecutivo;
    /**
     * Taxi position from the latest ASSIGN reply; null until then, so only the client marker is
     * drawn, and WAIT replies leave the last value in place.
     */
    private PJCar carT;

    private String apikey;
    private TextView lblConductor, lblPlacas;
    private Button btnLlamalo;
    private ImageLoader imageLoader;
    private NetworkImageView imageView;
    private int cont = 0;
    /**
     * Makes the arrival tone and dialog happen on the first WAIT only, however many WAIT replies
     * follow.
     */
    private boolean isNotify = false;
    private String idTrip = "";
    /**
     * Picks the taxi icon in updateMap and is passed to PJCar; nothing in this class reassigns it,
     * so descriptorNormal is the icon used.
     */
    private String servicio = "NORMAL";
    /**
     * Set when the screen is left, by START, CANCEL_DRIVER or onDestroy; the delayed tick checks
     * it and returns without redrawing or polling.
     */
    private boolean isExit = false;
    /**
     * Empty until driver data arrives; onClick only dials when it is non-empty.
     */
    private String celConductor = "";
    private RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wait_selected_taxi2);
        Log.d(TAG, "2");
        // Must run before the requests below, which read apikey and idTrip.
        sharedPreferences();

        descriptorClient = BitmapDescriptorFactory.fromResource(R.drawable.ic_sentiment_satisfied_black_24dp);
        descriptorNormal = BitmapDescriptorFactory.fromResource(R.drawable.taxi32);
        descriptorEjecutivo = BitmapDescriptorFactory.fromResource(R.drawable.car32);
        lblConductor = (TextView) findViewById(R.id.lblConductor);
        lblPlacas = (TextView) findViewById(R.id.lblPlacas);

        btnLlamalo = (Button) findViewById(R.id.btnLlamalo);
        btnLlamalo.setOnClickListener(this);
        // Starts disabled; habilitaBtnLlamalo turns it on after its delay.
        btnLlamalo.setEnabled(false);

        imageView = (NetworkImageView) findViewById(R.id.imageView);
        // getDimension returns pixels as a float; the cast truncates it before it becomes the
        // view's layout size.
        imageView.getLayoutParams().height = (int) getResources().getDimension(R.dimen.imageview_height);
        imageView.getLayoutParams().width = (int) getResources().getDimension(R.dimen.imageview_width);

        requestQueue = Volley.newRequestQueue(this);
        googleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        googleApiClient.connect();

        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map_wait_selected2);
        map = mapFragment.getMap();

        // Sent once; unlike the location poll, nothing retries it.
        getCarAndDriverData();
        habilitaBtnLlamalo();
    }

    // Enables the call button after 5 seconds
    private void habilitaBtnLlamalo() {
        Handler handler = new Handler();
        final Runnable r = new Runnable() {
            public void run() {
                btnLlamalo.setEnabled(true);
            }
        };
        handler.postDelayed(r, 5000);
    }

    private void getCarAndDriverData() {
        final String idTripT = "" + idTrip;
        final String apikeyT = apikey;
        Log.d(TAG, "getCarAndDriverData | " + idTripT);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, Constants.URL_BASE,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String strResponse) {
                        getCarAndDriverData_pj(strResponse);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On error only a toast appears, so the labels stay empty and celConductor
                        // stays "", leaving the call button inert.
                        Toast.makeText(WaitSelectedTaxiActivity2.this, error.toString(), Toast.LENGTH_LONG).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("method", "getCarAndDriverData");
                params.put("apikey", apikeyT);
                params.put("idTrip", idTripT);

                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

    private void getCarAndDriverData_pj(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            JSONObject response = jsonObject.getJSONObject("response");
            String success = response.getString("success");
            // Both keys are read before branching, so a reply lacking "desc" fails into the catch
            // even when success is "true".
            String desc = response.getString("desc");

            if (success.equals("true")) {
                String nombre = response.getString("nombre_completo");
                String placas = response.getString("placas");
                String thumbnail = response.getString("thumbnail");
                String celular = response.getString("cel");
                // Stored for dialPhone; the labels and photo below come from the same reply.
                celConductor = celular;

                lblConductor.setText(nombre);
                lblPlacas.setText("Placas: " + placas);
                loadImage(thumbnail);

                Log.d(TAG, "thumbnail: " + thumbnail + " | " + celular + " | " + placas);
            } else {
                // On a failed reply only desc is logged and the screen keeps its empty labels.
                Log.d(TAG, desc);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void loadImage(String url) {
        // An empty thumbnail leaves the image view as it is and only shows a toast.
        if (url.equals("")) {
            Toast.makeText(this, "Please enter a URL", Toast.LENGTH_LONG).show();
        } else {
            imageLoader = CustomVolleyRequest.getInstance(getApplicationContext()).getImageLoader();
            // The listener shows ajax_loader while loading and the system alert icon if loading
            // fails; the view is then bound to the same URL through setImageUrl.
            imageLoader.get(url, ImageLoader.getImageListener(imageView, R.drawable.ajax_loader, android.R.drawable.ic_dialog_alert));
            imageView.setImageUrl(url, imageLoader);
        }
    }

    // Refreshes the map after 10 seconds, which in turn polls the taxi location again
    private void callGetLocationSelectedTaxi() {
        System.gc();
        // A new local handler each time, so only isExit can stop its pending tick.
        Handler handler = new Handler();
        final Runnable r = new Runnable() {
            public void run() {
                // The tick may fire after the screen is gone, so it checks isExit first.
                if (isExit) {
                    return;
                }
                updateMap();
                Log.d(TAG, "callGetLocationSelectedTaxi()");
            }
        };
        handler.postDelayed(r, 10000);
    }


    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Unlike getCarAndDriverData, getParams reads the apikey and idTrip fields at send time.
     */
    private void getLocationSelectedTaxi() {
        Log.d(TAG, "method: getLocationSelectedTaxi | idTrip: " + idTrip);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Constants.URL_BASE,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String strResponse) {
                        getLocationSelectedTaxi_pj(strResponse);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(WaitSelectedTaxiActivity2.this, error.toString(), Toast.LENGTH_LONG).show();
                        // An error re-arms the 10-second cycle so polling goes on.
                        callGetLocationSelectedTaxi();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("method", "getLocationSelectedTaxi");
                params.put("apikey", apikey);
                params.put("idTrip", idTrip);

                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

    private void getLocationSelectedTaxi_pj(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            JSONObject response = jsonObject.getJSONObject("response");
            String success = response.getString("success");
            String desc = response.getString("desc");
            // All five keys are read before any branch, so a reply missing one throws and the
            // catch re-arms the cycle; for example a START reply without "lat" is retried rather
            // than opening the trip screen.
            String lat = response.getString("lat");
            String lon = response.getString("lon");
            String statusTrip = response.getString("statusTrip");
            Log.d(TAG, "statusTrip: " + statusTrip);
            if (success.equals("true")) {
                // A statusTrip other than these four matches no branch and arms no further tick,
                // so the poll loop ends; the same holds when success is not "true".
                if (statusTrip.equals("ASSIGN")) {
                    // The strings go to PJCar unparsed; updateMap reads the position back through
                    // getLatlng.
                    carT = new PJCar(lat, lon, "harcode1", servicio);
                    callGetLocationSelectedTaxi();
                } else if (statusTrip.equals("WAIT")) {
                    Log.d(TAG, "isNotify: " + isNotify);
                    // Later WAIT replies skip the alert and just keep polling.
                    if (!isNotify) {
                        alertWaiting();
                        isNotify = true;
                    }
                    callGetLocationSelectedTaxi();
                } else if (statusTrip.equals("START")) {
                    Log.d(TAG, "CAMBIANDO A TravellingActivity");
                    // Set before leaving so no later tick redraws or polls.
                    isExit = true;
                    Intent intent = new Intent(this, TravellingActivity2.class);
                    finish();
                    startActivity(intent);
                } else if (statusTrip.equals("CANCEL_DRIVER")) {
                    Log.d(TAG, "CANCELADO POR EL CONDUCTOR");
                    Toast.makeText(getApplicationContext(), "Cancelado por el Conductor.", Toast.LENGTH_LONG).show();
                    isExit = true;
                    Intent intent = new Intent(this, AvailableTaxisActivity2.class);
                    finish();
                    startActivity(intent);
                }
            } else {
                Log.d(TAG, "statusTrip: " + statusTrip);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            callGetLocationSelectedTaxi();
        }
    }

    private void alertWaiting() {
        // The tone plays on the alarm stream at volume 100 of 100 for 200 ms; the generator is
        // kept so it can be released on dismiss.
        final ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_ALARM, 100);
        toneG.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 200);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setTitle("Su taxi llegó");
        builder.setMessage("Su taxi llegó al lugar solicitado y se encuentra en espera");
        AlertDialog dialog = builder.create();
        // The dismiss listener fires however the dialog closes, so the tone generator is released
        // whenever the dialog is dismissed.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                toneG.release();
            }
        });
        dialog.show();
    }


    @Override
    public void onClick(View v) {
        // Clicks do nothing until the driver's phone number has been loaded.
        if (v == btnLlamalo) {
            if (!celConductor.equals("")) {
                dialPhone();
            }
        }
    }

    private boolean checkPermission(String permission) {
        int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
        return (permissionCheck == PackageManager.PERMISSION_GRANTED);
    }

    public void dialPhone() {
        // Without CALL_PHONE the click does nothing; no permission is requested here.
        if (checkPermission(Manifest.permission.CALL_PHONE)) {
            // ACTION_CALL places the call directly rather than only opening the dialer.
            Intent intent = new Intent(Intent.ACTION_CALL);
            intent.setData(Uri.parse("tel:" + celConductor));
            startActivity(intent);
        }
    }

    private void sharedPreferences() {
        SharedPreferences sharedpreferences = getSharedPreferences("PreferenciasPermanentes", Context.MODE_PRIVATE);
        apikey = sharedpreferences.getString("apikey", "");
        idTrip = sharedpreferences.getString("idTrip", "");
    }

    @Override
    public void onConnected(Bundle bundle) {
        // getLastLocation may return null; then the camera stays put and myPosition stays null.
        location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);

        if (location != null) {
            myPosition = new LatLng(location.getLatitude(), location.getLongitude());
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(myPosition, 15));
        }
        // The poll loop starts only here, so it begins once the location client connects;
        // onConnectionFailed starts nothing.
        getLocationSelectedTaxi();
    }

    private void updateMap() {
        // The executive icon is the default, and NORMAL swaps in the taxi icon.
        BitmapDescriptor descriptorT = descriptorEjecutivo;
        if (servicio.equals("NORMAL")) {
            descriptorT = descriptorNormal;
        }
        if (myPosition != null) {
            // Every tick clears the map and redraws both markers, so old taxi markers do not pile
            // up.
            map.clear();
            Log.d(TAG, "clear()");

            MarkerOptions optionsT2 = new MarkerOptions().position(myPosition).icon(descriptorClient);
            map.addMarker(optionsT2).setTitle("Yo");

            if (carT != null) {
                LatLng posT = carT.getLatlng();
                MarkerOptions optionsT = new MarkerOptions().position(posT).icon(descriptorT);
                map.addMarker(optionsT);
            }
        }
        // The request runs even when myPosition is null, which keeps the loop alive before a fix
        // exists.
        getLocationSelectedTaxi();
    }

    // Leaving the screen ends its polling: the timer stops and no request of it runs on
    @Override
    protected void onDestroy() {
        super.onDestroy();
        isExit = true;
        googleApiClient.disconnect();
        CustomVolleyRequest.stop(requestQueue);
    }

    @Override
    public void onConnectionSuspended(int i) {

    }
}
