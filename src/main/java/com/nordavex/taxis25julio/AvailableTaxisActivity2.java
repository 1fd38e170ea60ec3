/*
 * Shows the user's position and nearby taxis of the chosen service class on a map, and keeps them
 * current by polling the server. Once the location client connects with a last known fix, the
 * camera centers on the user and getTaxisNearby posts method getTaxisNearby with the stored apikey
 * and the current service. The reply replaces alCars, updateMap redraws the markers, and
 * callGetTaxisNearbi queues the next request ten seconds later. Failed requests and unparsable
 * replies also queue a retry, so polling continues until isExit is set by a button or by
 * onDestroy.
 */
package com.nordavex.taxis25julio;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AvailableTaxisActivity2 extends Activity implements GoogleApiClient.ConnectionCallbacks,GoogleApiClient.OnConnectionFailedListener,View.OnClickListener {

    /**
     * Index of the next car drawn by updateMapTest; it advances by one per call and is never
     * reset.
     */
    private int cont = 0;
    private static String TAG = "AvailableTaxisActivity2";
    private GoogleApiClient googleApiClient;
    private GoogleMap map;
    private BitmapDescriptor descriptorClient;
    private BitmapDescriptor descriptorEjecutivo;
    private BitmapDescriptor descriptorNormal;
    private Location location;
    /**
     * Stays null until onConnected gets a last known location; while it is null, updateMap draws
     * nothing but polling still goes on.
     */
    private LatLng myPosition;
    /**
     * Taxis from the latest reply; cleared and refilled on each parse, so markers from older
     * replies don't pile up.
     */
    private ArrayList<PJCar> alCars;
    private Button btnSolicitar,btnEstimar;
    private Switch switch1;
    /**
     * Sent as the service parameter and used to pick taxi icons; starts as EJECUTIVO, and the
     * switch sets NORMAL when checked and EJECUTIVO when unchecked.
     */
    private String servicio = "EJECUTIVO";
    private String apikey;
    /**
     * Every queued poll checks this before running; once it is true, the pending poll returns
     * without a request and the ten-second refresh chain ends.
     */
    private boolean isExit = false;
    private RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_available_taxis2);
        Log.d(TAG,"4");
        // Read before any request is built, so getParams sends the stored apikey, or an empty
        // string if none was saved.
        getApiKey();
        descriptorClient = BitmapDescriptorFactory.fromResource(R.drawable.ic_sentiment_satisfied_black_24dp);
        descriptorNormal = BitmapDescriptorFactory.fromResource(R.drawable.taxi32);
        descriptorEjecutivo = BitmapDescriptorFactory.fromResource(R.drawable.car32);
        alCars = new ArrayList<PJCar>();
        requestQueue = Volley.newRequestQueue(this);

        //Seguimiento de ubicación
        googleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

        // Connecting is asynchronous; the first fetch starts in onConnected, not here.
        googleApiClient.connect();
        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map_available2);
        map = mapFragment.getMap();

        iniWidgets();
    }

    @Override
    public void onClick(View v){
        if(v == btnSolicitar){
            // Set before leaving so a poll already queued on the Handler does nothing once this
            // activity is finished.
            isExit = true;
            Log.d(TAG,"Click");
            Intent intent = new Intent(this,MyOrOtherOriginActivity.class);
            // finish() then startActivity: this map is dropped from the back stack, so Back from
            // the next screen won't return here.
            finish();
            startActivity(intent);
        }
        if(v == btnEstimar){
            isExit = true;
            Intent intent = new Intent(this,QuotesActivity.class);
            finish();
            startActivity(intent);
        }
    }

    private void iniWidgets(){
        btnSolicitar = (Button)findViewById(R.id.btnSolicitar);
        btnSolicitar.setOnClickListener(this);
        btnEstimar = (Button)findViewById(R.id.btnEstimar);
        btnEstimar.setOnClickListener(this);
        switch1 = (Switch)findViewById(R.id.switch1);
        switch1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Either way the taxis are fetched at once for the new class instead of waiting
                // for the next poll.
                if(isChecked){
                    Log.d(TAG,"Normal");
                    servicio = "NORMAL";
                    getTaxisNearby();
                }else{
                    Log.d(TAG,"Ejecutivo");
                    servicio = "EJECUTIVO";
                    getTaxisNearby();
                }
            }
        });
    }

    private void getApiKey(){
        apikey = getSharedPreferences("PreferenciasPermanentes", MODE_PRIVATE).getString("apikey","");
    }

    private void getTaxisNearby(){
        // Volley delivers both listeners on the main thread, so they can touch the map and show
        // toasts directly.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Constants.URL_BASE,
            new Response.Listener<String>() {
            @Override
            public void onResponse(String strResponse) {
                getTaxisNearby_pj(strResponse);
            }
        },
          new Response.ErrorListener() {
              @Override
              public void onErrorResponse(VolleyError error) {
                  // The error text is shown and a retry is queued, so a lost connection keeps
                  // retrying every ten seconds until isExit is set.
                  Toast.makeText(AvailableTaxisActivity2.this, error.toString(),Toast.LENGTH_LONG).show();
                  callGetTaxisNearbi();
              }
          }) {
              //Parametros a enviar al servidor
              @Override
              protected Map<String,String> getParams(){
                  Map<String,String> params = new HashMap<String, String>();
                  params.put("method","getTaxisNearby");
                  params.put("apikey",apikey);
                  params.put("service",servicio);
                  return params;
              }
        };

        requestQueue.add(stringRequest);
    }

    private void getTaxisNearby_pj(String strResponse){
        JSONObject jsonObj;//Datos en json que vienen del web service
        try {
            jsonObj = new JSONObject(strResponse);//#1 - Se crea el objeto JSON con base a los datos que vienen del web service
            JSONObject response = jsonObj.getJSONObject("response");
            String success = response.getString("success");//#2 - Se obtiene el valor del campo succces
            String desc = response.getString("desc");//#3 - Se obtiene el valor del campo desc
            Log.d(TAG,"success: "+success+" | desc: "+desc);//#4
            // If items is missing, alCars is left untouched; if an entry lacks conductor, lat or
            // lon, alCars holds only the entries before it. Either way updateMap is skipped, the
            // map keeps its old markers, and the catch queues a retry.
            JSONArray array = response.getJSONArray("items");//Se obtiene todo lo que viene en items (un arreglo de datos)
            alCars.clear();
            for(int i = 0;i<array.length();i++){
                JSONObject j = array.getJSONObject(i);
                String conductorT = j.getString("conductor");//#5 - Se obtiene el conductor
                String latT = j.getString("lat");//#6
                String lonT = j.getString("lon");
                // Each car is tagged with the service that was current when the reply was parsed.
                PJCar carT = new PJCar(latT,lonT,conductorT,servicio);
                alCars.add(carT);
                Log.d(TAG,conductorT+" | "+latT+" | "+lonT+" | "+servicio);//#7
            }
            //Actualizar el mapa agregando tambien al cliente
            updateMap();
        } catch (JSONException e) {
            e.printStackTrace();
            callGetTaxisNearbi();
        }
    }

    private void loadTestData(){
        PJCar car1 = new PJCar("20.578463","-100.374219","831043BF-2492-3EC1-4A62-E89AB4E13713","NORMAL");
        alCars.add(car1);
        PJCar car2 = new PJCar("20.582887","-100.368020","831043BF-2492-3EC1-4A62-E89AB4E13713","NORMAL");
        alCars.add(car2);
        PJCar car3 = new PJCar("20.589566","-100.362208","831043BF-2492-3EC1-4A62-E89AB4E13713","NORMAL");
        alCars.add(car3);
        PJCar car4 = new PJCar("20.588364","-100.353601","831043BF-2492-3EC1-4A62-E89AB4E13713","NORMAL");
        alCars.add(car4);
        PJCar car5 = new PJCar("20.578499","-100.349668","831043BF-2492-3EC1-4A62-E89AB4E13713","NORMAL");
        alCars.add(car5);
        PJCar car6 = new PJCar("20.615390","-100.401690","831043BF-2492-3EC1-4A62-E89AB4E13713","NORMAL");
        alCars.add(car6);
        PJCar car7 = new PJCar("20.613254","-100.405157","831043BF-2492-3EC1-4A62-E89AB4E13713","NORMAL");
        alCars.add(car7);
    }


    @Override
    public void onConnected(Bundle bundle) {
        // getLastLocation returns null when no fix is cached; then no fetch starts here, and the
        // map keeps its default camera until the switch is toggled.
        location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
        if(location != null){
            myPosition = new LatLng(location.getLatitude(),location.getLongitude());
            //Se actualiza el mapa de acuerdo a la ubicación del cliente
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(myPosition,15));//mueve la camara a una posición especifica
            getTaxisNearby();
        }
    }

    private void updateMap(){
        // The icon is picked from servicio at draw time, so every taxi gets the icon of the class
        // selected right now.
        BitmapDescriptor descriptorT = descriptorEjecutivo;
        if(servicio.equals("NORMAL")) {
            descriptorT = descriptorNormal;
        }

        if(myPosition != null){
            // The map is wiped and the user marker redrawn first, so each refresh shows only the
            // latest reply.
            map.clear();
            Log.d(TAG,"clear()");
            //Se agrega el cliente al mapa
            MarkerOptions optionsT2 = new MarkerOptions().position(myPosition).icon(descriptorClient);
            map.addMarker(optionsT2).setTitle("Yo");

            //Se cargan los taxis cercanos
            for(int i=0;i<alCars.size();i++){
                PJCar carT = alCars.get(i);
                LatLng posT = carT.getLatlng();
                MarkerOptions optionsT = new MarkerOptions().position(posT).icon(descriptorT);
                map.addMarker(optionsT);
            }
        }
        // Called whether or not myPosition is set, so every successful fetch queues the next one.
        callGetTaxisNearbi();
    }

    //Vuelve a consultar los taxis cercanos cada 10 segundos
    private void callGetTaxisNearbi(){
        System.gc();
        // Handler() binds to the calling thread's Looper; every caller runs on the main thread
        // through Volley callbacks, so the poll runs there too.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(isExit){
                    return;
                }
                getTaxisNearby();
                Log.d(TAG,"callGetTaxisNearbi()");
            }
        }, 10000L);
    }

    private void updateMapTest(){
        PJCar carT = alCars.get(cont);
        LatLng posT = carT.getLatlng();
        MarkerOptions optionsT = new MarkerOptions().position(posT).icon(descriptorEjecutivo);
        map.addMarker(optionsT);
        cont++;
    }

    // Leaving the map ends its refresh: the timer stops and no request of it runs on
    @Override
    protected void onDestroy() {
        super.onDestroy();
        isExit = true;
        CustomVolleyRequest.stop(requestQueue);
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

}
