/*
 * Runs the ride request once an origin is chosen. It sends a pre-trip check, opens a trip at the
 * origin, fetches nearby cars of the stored service type, offers the trip to them nearest first,
 * and then polls until a driver accepts. Each step is a Volley POST to Constants.URL_BASE whose
 * JSON "response" object carries "success". Every step except the status poll re-runs after 9000
 * ms through the shared Handler on a false answer or a network error; the status poll retries only
 * on network errors. The trip id, the current driver, the sorted car list and the offer counter
 * live in fields that the callbacks share, so the steps must run in this order. Running out of
 * cars leads to AvailableTaxisActivity2, and an accepted trip leads to WaitSelectedTaxiActivity2.
 */
package com.nordavex.taxis25julio;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LockingForACarActivity extends AppCompatActivity {

    private static String TAG = "LockingForACarActivity";
    /**
     * Cars from the last successful nearby-car answer, sorted nearest first; null until that
     * answer arrives.
     */
    private ArrayList<PJCar> alCars;
    private AlertDialog dialog;
    private WebView webView;

    /**
     * Service type read from preferences and sent as "service" when asking for nearby cars.
     */
    private String servicio = "";
    private double latOrigin = 0, lonOrigin = 0;
    private String apikey;
    private String strOrigin = "";
    /**
     * idTrip comes from the tripStatusRequest answer; idDriver is the car currently being offered
     * the trip.
     */
    private String idTrip = "", idDriver = "";
    private SharedPreferences sharedpreferences;
    /**
     * contadorIntentosParaConseguirCarro is the index in alCars of the next car to offer the trip
     * to; it is only ever incremented.
     */
    private int nIntentosParaConseguirCarro = 3, contadorIntentosParaConseguirCarro = 0;
    /**
     * Posts every delayed retry, poll and screen change on the main thread; onDestroy clears it.
     */
    private Handler handler = new Handler();
    /**
     * Single Volley queue for every call, created in onCreate before the first request is added.
     */
    private RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_locking_for_acar);

        getSupportActionBar().setTitle(Html.fromHtml("<font color=\"#000000\">Radio Movil Centro</font>"));

        // Stays null until nearby cars arrive, so getNearestTaxi can only run after
        // getTaxisNearby2_pj has filled it.
        alCars = null;

        webView = (WebView)findViewById(R.id.webView);
        // The asset base URL lets the relative ajax_loader.gif load from the app's assets while
        // the search runs.
        webView.loadDataWithBaseURL("file:///android_asset/", "<h3><center>Espere por favor...</center></h3><center><img src='ajax_loader.gif'></center><h3><center>Buscando el carro más cercano</center></h3>", "text/html", "utf-8", null);

        loadImage();

        // apikey and servicio must be loaded before the first request reads them.
        getApiKey();

        // Expects the strOrigin, latOrigin and lonOrigin extras under the keys
        // MyOrOtherOriginActivity uses; if getExtras() returns null, this line throws.
        Intent intent = getIntent();
        strOrigin = intent.getExtras().getString("strOrigin");
        latOrigin = intent.getExtras().getDouble("latOrigin");
        lonOrigin = intent.getExtras().getDouble("lonOrigin");
        requestQueue = Volley.newRequestQueue(this);

        callPreTripStatusRequest();

    }


    /**
     * Looks the drawable up by name at runtime; getIdentifier returns 0 when no such drawable
     * exists, and getDrawable then throws Resources.NotFoundException.
     */
    private void loadImage(){
        String uri = "drawable/usuario_pantalla";

        int ir = getResources().getIdentifier(uri, null, getPackageName());

        ImageView idImgv = (ImageView) findViewById(R.id.imageView3);
        Drawable d = getResources().getDrawable(ir);
        idImgv.setImageDrawable(d);
    }


    /**
     * Reads apikey and the service_type saved by the origin screen, each defaulting to the empty
     * string.
     */
    private void getApiKey(){
        SharedPreferences sharedpreferences = getSharedPreferences("PreferenciasPermanentes", Context.MODE_PRIVATE);
        apikey = sharedpreferences.getString("apikey", "");
        servicio = sharedpreferences.getString("service_type", "");
    }

    /**
     * The up arrow shows the same close confirmation as the back key before the default up
     * handling runs.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    /**
     * Gives each car its straight-line distance from the origin in raw degrees, then sorts in
     * ascending order. Example: origin (19.0, -99.0) and car (19.3, -99.4) give sqrt(0.3² + 0.4²)
     * = 0.5. Cars at equal distance keep their received order because Collections.sort is stable.
     */
    private void sortAlCars(){
        for (int i = 0; i < alCars.size(); i++){
            PJCar carT = alCars.get(i);
            double latT = carT.getLat(), lonT = carT.getLng(), dt = 0;

            dt = Math.pow(Math.pow(latOrigin - latT,2) + Math.pow(lonOrigin - lonT,2),0.5);
            alCars.get(i).setDistancia(dt);
        }
        Collections.sort(alCars, new Comparator<PJCar>() {
            @Override
            public int compare(PJCar car1, PJCar car2) {
                // Ordering follows Double.compareTo on the stored distances.
                return new Double(car1.getDistancia()).compareTo(new Double(car2.getDistancia()));
            }
        });

    }

    /**
     * Offers the trip to the next untried car in sorted order. With three cars, the first offer
     * and two rejections use indices 0, 1 and 2. A third rejection finds the counter at 3, equal
     * to the size, and takes the no-cars path.
     */
    private void getNearestTaxi(){
        Log.d(TAG, "getNearestTaxi()");


        if( contadorIntentosParaConseguirCarro < alCars.size() ){

            idDriver = alCars.get(contadorIntentosParaConseguirCarro).getId();
            // Advanced before the request is sent, so a later rejection moves on to the following
            // car.
            contadorIntentosParaConseguirCarro++;

            Log.d(TAG, "idDriver: " + idDriver);
            assignTripToDriver();

        }else{
            Toast.makeText(getApplicationContext(), "En este momento no hay carros disponibles.", Toast.LENGTH_LONG).show();
            goAvailableTaxisActivity();
        }


    }

    /**
     * Takes the first car of the passed list as the driver and requests the assignment.
     */
    private void getLastConnectedTaxi(ArrayList<PJCar> alCars){
        Log.d(TAG, "getNearestTaxi()");

        if(alCars.size() > 0) {

            idDriver = alCars.get(0).getId();

            Log.d(TAG, "idDriver: " + idDriver);

        }else{
            Log.d(TAG, "¡ERROR!... SI VES ESTO");
        }

        assignTripToDriver();
    }


    /**
     * Repeats the nearby-car query after 9000 ms; it is used on network errors and on a false
     * answer.
     */
    private void callGetTaxisNearby2(){
        int delay = 9000; //milliseconds

        handler.postDelayed(new Runnable(){
            public void run(){
                getTaxisNearby2();
            }
        }, delay);
    }

    /**
     * Asks for cars of the current service type; the answer goes to getTaxisNearby2_pj.
     */
    private void getTaxisNearby2(){
        String method = "getTaxisNearby2";

        Log.d(TAG, "method: " + method + " | servicio: " + servicio);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, Constants.URL_BASE, new Response.Listener<String>() {
            @Override
            public void onResponse(String strResponse) {
                getTaxisNearby2_pj(strResponse);
            }
        },
        new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(LockingForACarActivity.this, error.toString(), Toast.LENGTH_LONG).show();
                callGetTaxisNearby2();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                //Creating parameters
                Map<String, String> params = new HashMap<>();

                //Adding parameters
                params.put("method", "getTaxisNearby2");
                // Volley calls getParams when it builds the form body, so apikey and servicio are
                // read at send time, not when the request is created.
                params.put("apikey", apikey);
                params.put("service", servicio);

                //returning parameters
                return params;
            }
        };

        //Adding request to the queue
        requestQueue.add(stringRequest);

    }

    /**
     * Rebuilds alCars from "items", where each entry holds conductor, lat and lon as strings, then
     * sorts the list and offers the trip. An empty list takes the no-cars path. A JSON error only
     * prints the stack trace, so the chain stops there.
     */
    private void getTaxisNearby2_pj(String s){
        try {
            JSONObject responseJSONObject = new JSONObject(s);
            JSONObject responseJSONObject2 = responseJSONObject.getJSONObject("response");
            String success = responseJSONObject2.getString("success");
            String desc = responseJSONObject2.getString("desc");

            Log.d(TAG, "success: " + success + " | desc: " + desc);

            if( success.equals("true") ){

                JSONArray arr = responseJSONObject2.getJSONArray("items");

                // Replaces any earlier list.
                alCars = new ArrayList<>();

                for(int i = 0; i < arr.length(); i++){

                    JSONObject j = arr.getJSONObject(i);

                    String conductorT = j.getString("conductor");
                    String latT = j.getString("lat");
                    String lonT = j.getString("lon");

                    PJCar pjCar = new PJCar(latT, lonT, conductorT, servicio);
                    alCars.add(pjCar);

                    Log.d(TAG, conductorT + " | " + latT + " | " + lonT);

                }

                if (alCars.size() > 0){
                    sortAlCars();

                    getNearestTaxi();
                }else{
                    Toast.makeText(getApplicationContext(), "En este momento no hay carros disponibles.", Toast.LENGTH_LONG).show();
                    goAvailableTaxisActivity();
                }


            }else{
                callGetTaxisNearby2();
                Log.d(TAG, "getTaxisNearby regreso false... REANUDANDO");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Sends the pre-trip check with the given method name and key; a network error retries it
     * after 9000 ms.
     */
    private void preTripStatusRequest(final String method, final String apikey){

        Log.d(TAG, method);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, Constants.URL_BASE, new Response.Listener<String>() {
            @Override
            public void onResponse(String strResponse) {
                preTripStatusRequest_pj(strResponse);
            }
        },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(LockingForACarActivity.this, error.toString(), Toast.LENGTH_LONG).show();
                        handler.postDelayed(new Runnable(){
                            public void run(){
                                callPreTripStatusRequest();
                            }
                        }, 9000);
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                //Creating parameters
                Map<String, String> params = new HashMap<>();

                //Adding parameters
                params.put("method", method);
                params.put("apikey", apikey);

                //returning parameters
                return params;
            }
        };

        //Adding request to the queue
        requestQueue.add(stringRequest);

    }

    /**
     * A "true" success moves on to creating the trip; any other value asks again after 9000 ms.
     * Missing fields throw JSONException, which ends the chain.
     */
    private void preTripStatusRequest_pj(String strResponse){
        try {
            JSONObject responseJSONObject = new JSONObject(strResponse);
            JSONObject responseJSONObject2 = responseJSONObject.getJSONObject("response");
            String success = responseJSONObject2.getString("success");

            if(success.equals("true")) {
                callTripStatusRequest();
            }else{
                Log.d(TAG, "preTripStatusRequest regreso false ... REANUDANDO");
                int delay = 9000; //milliseconds

                handler.postDelayed(new Runnable(){
                    public void run(){
                        callPreTripStatusRequest();
                    }
                }, delay);

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Always sends the origin captured in onCreate.
     */
    private void callTripStatusRequest(){
        String method = "tripStatusRequest";
        tripStatusRequest(method, apikey, latOrigin, lonOrigin, strOrigin);
    }

    private void callPreTripStatusRequest(){
        String method = "preTripStatusRequest";
        preTripStatusRequest(method, apikey);
    }

    /**
     * lat and lon become strings by concatenation (19.5 becomes "19.5") and are posted together
     * with strOrigin and the method name.
     */
    private void tripStatusRequest(final String method, final String apikey, final double latitude, final double longitude, final String strOrigin){

        final String lat = latitude + "";
        final String lon = longitude + "";

        Log.d(TAG, method + " | " + lat + " | " + lon + " | " + strOrigin);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, Constants.URL_BASE, new Response.Listener<String>() {
            @Override
            public void onResponse(String strResponse) {
                tripStatusRequest_pj(strResponse);
            }
        },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(LockingForACarActivity.this, error.toString(), Toast.LENGTH_LONG).show();
                        handler.postDelayed(new Runnable(){
                            public void run(){
                                callTripStatusRequest();
                            }
                        }, 9000);
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                //Creating parameters
                Map<String, String> params = new HashMap<>();

                //Adding parameters
                params.put("method", method);
                params.put("apikey", apikey);
                params.put("lat", lat);
                params.put("lon", lon);
                params.put("strOrigin", strOrigin);

                //returning parameters
                return params;
            }
        };

        //Adding request to the queue
        requestQueue.add(stringRequest);

    }

    /**
     * Reads idTrip and desc before checking success, so all three keys must be present; otherwise
     * the JSONException ends the chain. On success, the trip id is committed to preferences under
     * "idTrip" before nearby cars are fetched.
     */
    private void tripStatusRequest_pj(String strResponse){
        try {
            JSONObject responseJSONObject = new JSONObject(strResponse);
            JSONObject responseJSONObject2 = responseJSONObject.getJSONObject("response");
            String success = responseJSONObject2.getString("success");
            String idTrip = responseJSONObject2.getString("idTrip");
            String desc = responseJSONObject2.getString("desc");

            // Set even on a false answer; the retry then overwrites it.
            this.idTrip = idTrip;

            if(success.equals("true")) {

                sharedpreferences = getSharedPreferences("PreferenciasPermanentes", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.putString("idTrip", this.idTrip);
                // commit() writes synchronously, so the id is stored before the following requests
                // start.
                editor.commit();

                getTaxisNearby2();
            }else{
                Log.d(TAG, "tripStatusRequest regreso false ... REANUDANDO");

                int delay = 9000; //milliseconds

                handler.postDelayed(new Runnable(){
                    public void run(){
                        callTripStatusRequest();
                    }
                }, delay);

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * After 4000 ms, finishes this screen and opens AvailableTaxisActivity2. If the screen is
     * destroyed first, onDestroy drops this callback.
     */
    private void goAvailableTaxisActivity(){
        int delay = 4000; //milliseconds

        handler.postDelayed(new Runnable(){
            public void run(){
                Intent i = new Intent(LockingForACarActivity.this, AvailableTaxisActivity2.class);
                finish();
                startActivity(i);
            }
        }, delay);
    }

    /**
     * Repeats the assignment for the same driver and trip after 9000 ms.
     */
    private void callAssignTripToDriver(){
        int delay = 9000; //milliseconds

        handler.postDelayed(new Runnable(){
            public void run(){
                assignTripToDriver();
            }
        }, delay);
    }

    private void assignTripToDriver(){
        // Copies the fields now, so the posted idDriver, idTrip and apikey belong to this attempt
        // even if the fields change before Volley calls getParams.
        final String idDriverT = idDriver;
        final String idTripT = idTrip;
        final String apikeyT = apikey;

        Log.d(TAG, "assignTripToDriver | " + idDriverT + " | " + idTripT);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, Constants.URL_BASE, new Response.Listener<String>() {
            @Override
            public void onResponse(String strResponse) {
                assignTripToDriver_pj(strResponse);
            }
        },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(LockingForACarActivity.this, error.toString(), Toast.LENGTH_LONG).show();
                        callAssignTripToDriver();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                //Creating parameters
                Map<String, String> params = new HashMap<>();

                //Adding parameters
                params.put("method", "assignTripToDriver");
                params.put("apikey", apikeyT);
                params.put("idDriver", idDriverT);
                params.put("idTrip", idTripT);

                //returning parameters
                return params;
            }
        };

        //Adding request to the queue
        requestQueue.add(stringRequest);
    }

    /**
     * Shows the driver named in "conductor", then polls the trip status on success, or retries the
     * same driver after 9000 ms otherwise.
     */
    private void assignTripToDriver_pj(String strResponse){
        try {
            JSONObject responseJSONObject = new JSONObject(strResponse);
            JSONObject responseJSONObject2 = responseJSONObject.getJSONObject("response");
            String success = responseJSONObject2.getString("success");
            String desc = responseJSONObject2.getString("desc");
            String conductorT = responseJSONObject2.getString("conductor");

            // Shown whether or not the assignment succeeded.
            Toast.makeText(this, "Solicitando el servicio a " + conductorT, Toast.LENGTH_LONG).show();

            if(success.equals("true")) {
                callGetStatusTrip();
            }else{
                Log.d(TAG, "assignTripToDriver regreso false... REANUDANDO");
                callAssignTripToDriver();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each status poll starts 9000 ms after the previous answer or error.
     */
    private void callGetStatusTrip(){
        int delay = 9000; //milliseconds

        handler.postDelayed(new Runnable(){
            public void run(){
                getStatusTrip();
            }
        }, delay);
    }
    private void getStatusTrip(){
        final String idTripT = idTrip;
        final String apikeyT = apikey;

        Log.d(TAG, "getStatusTrip | " + idTripT);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, Constants.URL_BASE, new Response.Listener<String>() {
            @Override
            public void onResponse(String strResponse) {
                getStatusTrip_pj(strResponse);
            }
        },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(LockingForACarActivity.this, error.toString(), Toast.LENGTH_LONG).show();
                        callGetStatusTrip();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                //Creating parameters
                Map<String, String> params = new HashMap<>();

                //Adding parameters
                params.put("method", "getStatusTrip");
                params.put("apikey", apikeyT);
                params.put("idTrip", idTripT);

                //returning parameters
                return params;
            }
        };

        //Adding request to the queue
        requestQueue.add(stringRequest);
    }

    /**
     * Status REQUEST with assign P keeps polling, assign R moves on to the next car, and status
     * ASSIGN opens WaitSelectedTaxiActivity2. Any other status or assign value, or a false
     * success, schedules nothing further, so the screen stays as it is.
     */
    private void getStatusTrip_pj(String strResponse){
        try {
            JSONObject responseJSONObject = new JSONObject(strResponse);
            JSONObject responseJSONObject2 = responseJSONObject.getJSONObject("response");

            String success = responseJSONObject2.getString("success");
            String desc = responseJSONObject2.getString("desc");
            String statusTrip = responseJSONObject2.getString("status");
            String assign = responseJSONObject2.getString("assign");

            if(success.equals("true")) {

                if( statusTrip.equals("REQUEST") ){

                    if( assign.equals("P") ){
                        callGetStatusTrip();
                    }

                    if( assign.equals("R") ){
                        Log.d(TAG, "Fue rechazado por el conductor");

                        Toast.makeText(getApplicationContext(), "El servicio fue rechazado por el conductor", Toast.LENGTH_SHORT).show();

                        getNearestTaxi();
                    }

                }else if(statusTrip.equals("ASSIGN")){
                    Intent i = new Intent(this, WaitSelectedTaxiActivity2.class);
                    // Calling finish() keeps this screen out of the back stack behind the waiting
                    // screen.
                    finish();
                    startActivity(i);
                }else{
                    Log.d(TAG, "statusTrip: " + statusTrip);
                }
            }else{
                Log.d(TAG, desc);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Leaving the search ends it: no timer or request of it runs on
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A null token removes every pending runnable on this handler, including retries, polls
        // and the delayed screen change.
        handler.removeCallbacksAndMessages(null);
        CustomVolleyRequest.stop(requestQueue);
    }

    /**
     * Asks before leaving; "Si" finishes only this activity, and "No" just dismisses the dialog.
     */
    @Override
    public void onBackPressed(){
        new android.app.AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("Cerrando")
                .setMessage("¿Decea cerrar la app?")
                .setPositiveButton("Si", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setNegativeButton("No", null)
                .show();
    }
}
