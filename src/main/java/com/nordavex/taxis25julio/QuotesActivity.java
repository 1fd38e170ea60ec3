/*
 * Quotes a taxi trip. The user types an origin and a destination, and the keyboard's Go action
 * geocodes each one into latO/lonO or latD/lonD, with a picker dialog when several addresses
 * match. The quote button checks those fields and takes the device's network location when the
 * origin box is empty. getEstimation then posts the four coordinates to the server in the
 * background, shows the returned amount and clears everything. A coordinate of 0 means "not yet
 * set" throughout, so Go or a picker choice must happen before quoting. A second button skips to
 * AvailableTaxisActivity2.
 */
package com.nordavex.taxis25julio;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener for both buttons and as its own LocationListener, so getLocation
 * can register this instance and onDestroy can unregister it.
 */
public class QuotesActivity extends Activity implements View.OnClickListener, LocationListener {

    private static String TAG = "QuotesActivity";

    private EditText txtOrigen, txtDestino;
    private Button btnCotizar, btnContinuar;
    private TextView lblUbicaciones, lblMonto;


    //Location zone
    private Geocoder geocoder;
    /**
     * Origin coordinates. They are filled by the Go action, the picker or the current location,
     * and set back to 0 by resetValues.
     */
    private double latO = 0;
    private double lonO = 0;
    /**
     * Destination coordinates; quoting is refused while either of them is 0.
     */
    private double latD = 0;
    private double lonD = 0;


    //Variables to get the actual location
    Location location;
    /**
     * Latest device position, written by getLocation from the last known fix and by
     * onLocationChanged. Both stay 0 until a fix arrives.
     */
    double latitude;
    double longitude;
    LocationManager locationManager;

    /**
     * Gets the quote of a trip between an origin and a destination.
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quotes);

        Log.d(TAG, "Nuevo");
        txtOrigen=(EditText) findViewById(R.id.txtOrigen);
        txtDestino=(EditText) findViewById(R.id.txtDestino);
        btnCotizar=(Button) findViewById(R.id.btnCotizar);
        btnContinuar=(Button) findViewById(R.id.btnContinuar);
        btnCotizar.setOnClickListener(this);
        btnContinuar.setOnClickListener(this);

        lblUbicaciones=(TextView) findViewById(R.id.lblUbicaciones);
        lblMonto=(TextView) findViewById(R.id.lblMonto);


        //Set the geocoder to capture the destins
        Locale locale = new Locale(Locale.getDefault().getLanguage(), "US");
        geocoder= new Geocoder(this, locale);

        txtOrigen.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Go action searches; any other action falls through.
                if(actionId == EditorInfo.IME_ACTION_GO){
                    String locationName = v.getText().toString();

                    try {
                        // Asks for up to five matches. One match is accepted straight away,
                        // several open the picker, and none leaves the fields as they were.
                        List<Address> addressList= geocoder.getFromLocationName(locationName, 5);
                        if(addressList != null && addressList.size()>0){


                            if(addressList.size()==1){
                                Address addressT = addressList.get(0);
                                //Creating the string of the adress
                                String strDir="";
                                // Address lines are joined with a trailing space each, so lines
                                // "A" and "B" give "A B ". The loop runs to getMaxAddressLineIndex
                                // inclusive.
                                for(int c=0; c<=addressT.getMaxAddressLineIndex(); c++){

                                    strDir = strDir  + addressT.getAddressLine(c)+" ";
                                }
                                //assignment the lat and lon of the place as a origen
                                latO= addressT.getLatitude();
                                lonO = addressT.getLongitude();
                                Log.d(TAG, "Orogen 1 item ("+latO+", "+lonO+")");
                                //Assignemtn the address
                                txtOrigen.setText(strDir);
                            }else {
                                // The picker sets latO/lonO later, when an item is chosen, not
                                // here.
                                alertChose(addressList, "ORIGEN");
                            }
                        }
                    }catch (IOException e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), "No se pudo buscar la dirección, revise su conexión", Toast.LENGTH_LONG).show();
                    }

                }
                // Returning false leaves the event unconsumed, so the default handling of the
                // action still runs.
                return false;
            }
        });


        // Same steps as the origin box, but writing latD/lonD and the destination text.
        txtDestino.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_GO){
                    String locationName = v.getText().toString();

                    try {
                        List<Address> addressList = geocoder.getFromLocationName(locationName, 5);
                        if (addressList != null && addressList.size() > 0) {
                            if (addressList.size() == 1){
                                Address addressT = addressList.get(0);
                                //Creating the string of the adress
                                String strDir = "";
                                for (int c = 0; c <= addressT.getMaxAddressLineIndex(); c++) {

                                    strDir = strDir + addressT.getAddressLine(c) + " ";
                                }
                                //assignment the lat and lon of the place as a destino
                                latD = addressT.getLatitude();
                                lonD = addressT.getLongitude();
                                Log.d(TAG, "destino 1 item (" + latD + ", " + lonD + ")");
                                //Assignemtn the address
                                txtDestino.setText(strDir);
                            }else {
                                alertChose(addressList, "DESTINO");
                            }
                        }
                }catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "No se pudo buscar la dirección, revise su conexión", Toast.LENGTH_LONG).show();
                }
                }

                return false;
            }
        });


 		
    }

    /**
     * Create the functions to get the location
     */

    public void getLocation(){
        //Use the get the actual location
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        // Either location permission is enough. With neither granted, nothing is requested and
        // latitude/longitude keep their previous values, which are 0 on first use.
        if (ActivityCompat.checkSelfPermission(QuotesActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(QuotesActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                ){
            //Get from the Network provider method
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0,0, this);

            // The request above delivers fixes asynchronously, so only the last known network fix
            // can be used within this call. When there is none, the coordinates are left
            // unchanged.
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if(location!=null){
                latitude=location.getLatitude();
                longitude=location.getLongitude();
            }else{
                Log.d(TAG, "getLocation() ERROR: ");
            }
        }
    }




    @Override
    public void onClick(View v) {
        if(v==btnCotizar){
            //Proceed to get the quotes

            //if vars were assigned
            if(latD!=0 && lonD!=0){
                //Get if the editxt where assigned by the map or not
               if(txtOrigen.getText().toString().equals("")){
                   getLocation();
                   latO=latitude;
                   lonO=longitude;
                   //Call teh function, once the current location is known
                   if(latO==0 || lonO==0){
                       Toast.makeText(this.getApplicationContext(), "No se pudo obtener su ubicación actual", Toast.LENGTH_LONG).show();
                   }else {
                       getEstimation();
                   }
               }
                //If some of the vars for the origin are =0
               else if(latO==0 || lonO==0){
                   Toast.makeText(this.getApplicationContext(), "Debe capturar un origen y presionar Enter", Toast.LENGTH_LONG).show();
               }else{
                   //Call the function to call the quotes with the parameters given
                        getEstimation();
               }
            }else{
                Toast.makeText(this.getApplicationContext(), "Debe capturar un destino y presionar Enter", Toast.LENGTH_LONG).show();
            }
        }

        // Leaves for the taxi list without a quote, finishing this screen so Back does not return
        // to it.
        if(v==btnContinuar){
            //Go ahead to spend the taxis
            Intent intent = new Intent(this, AvailableTaxisActivity2.class);
            this.finish();
            startActivity(intent);
        }

    }
    /**
     * Coordinates are sent as their decimal strings, so 19.5 becomes "19.5". They go in the order
     * method, latO, lonO, latD, lonD, which doInBackground reads by index.
     */
    private void getEstimation() {
        String method = "getEstimation";
        String strLatO = latO+"";
        String strLonO =lonO+"";
        String strLatD = latD+"";
        String strLonD = lonD+"";

        Log.d(TAG, method + " | " + strLatO + " | " + strLonO + " | " + strLatD + " | " + strLonD);

        // Declared inside the method so it can reach the activity's views and fields. Each quote
        // creates and runs a new instance, since an AsyncTask runs only once.
        class SendToServer extends AsyncTask<String, Void, String> {
            SendDataToServerClass sendData = new SendDataToServerClass();

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                try {
                    // Expects an object whose "response" member holds success, desc, distancia_km,
                    // monto and tarifa. getString throws JSONException if any of them is missing,
                    // even on failure, and that ends in the toast below.
                    JSONObject obj = new JSONObject(s);
                    JSONObject response = obj.getJSONObject("response");

                    String success = response.getString("success");
                    String desc = response.getString("desc");
                    String distancia = response.getString("distancia_km");
                    String monto = response.getString("monto");
                    String tarifa = response.getString("tarifa");

                    // success is compared as text, so only the exact string "true" counts.
                    // Otherwise desc is only logged and the user sees nothing.
                    if (success.equals("true")) {
                        String strOrigenT = txtOrigen.getText().toString();
                        //Take the string for the origen
                        if(strOrigenT.equals("")){
                            // The empty origin box stands for the device location used in onClick.
                            strOrigenT="Mi ubicación actual";
                        }
                        lblUbicaciones.setText("De "+ strOrigenT+" a "+txtDestino.getText());
                        // After the amount is shown, resetValues below clears both boxes and all
                        // four coordinates, so the next quote needs a new origin and destination.
                        lblMonto.setText("$ "+monto);

                        //Reset the values of the origin and the destiny
                       resetValues();

                    } else {
                        Log.d(TAG, desc);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "No se pudo obtener la cotización, intente de nuevo", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            protected String doInBackground(String... params) {
                // Runs off the main thread; the map keys are the parameter names the server
                // receives.
                HashMap<String, String> data = new HashMap<String, String>();

                data.put("method", params[0]);
                data.put("latO", params[1]);
                data.put("lonO", params[2]);
                data.put("latD", params[3]);
                data.put("lonD", params[4]);


                // The raw reply text goes to onPostExecute on the main thread.
                String result= sendData.sendPostRequest(Constants.URL_BASE,data);
                return  result;
            }
        }

        //Call the methdos to send the parameters
        SendToServer lu = new SendToServer();
        lu.execute(method, strLatO, strLonO, strLatD, strLonD);
    }

    /**
     * Zeroing the coordinates puts the quote button back into the state where Go must be pressed
     * again.
     */
    private void resetValues(){
        latO=0;
        lonO=0;
        latD=0;
        lonD=0;
        txtOrigen.setText("");
        txtDestino.setText("");

    }

    /**
     * Takes the match list and the kind "ORIGEN" or "DESTINO". Any other kind gives a dialog
     * without a title, whose choices change nothing.
     */
    private void alertChose(final List<Address> addressList, final String origenODestino){
        final String[] aStr =new String[addressList.size()];

        //Take the elements
        for(int i = 0; i<addressList.size(); i++){
            Address addressT= addressList.get(i);
            //Get the string of the addressT
            String strDir="";
            for(int c=0; c<=addressT.getMaxAddressLineIndex(); c++){
                strDir= strDir + addressT.getAddressLine(c)+" ";
            }

            // aStr keeps the list order, so the index a choice reports picks the matching Address
            // below.
            aStr[i]=strDir;

        }


        // Plays a 200 ms alarm tone at volume 100. The generator is released when the dialog is
        // dismissed, whether by a choice, the Ok button or cancelling.
        final ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_ALARM, 100);
        toneG.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 200);

        //Create the alert
        AlertDialog.Builder builder= new AlertDialog.Builder(this);

        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

            }
        });
        if(origenODestino.equals("ORIGEN")) {
            builder.setTitle("Seleccione un Origen");
        }else if(origenODestino.equals("DESTINO")){
            builder.setTitle("Seleccione un Destino");
        }

        // Choosing an item dismisses the dialog and writes the text and coordinates of that match
        // into the origin or destination fields.
        builder.setItems(aStr, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.d(TAG, "Seleccionado: " + aStr[which]);
                //Take the position of the array items
                Address addressT = addressList.get(which);

                if(origenODestino.equals("ORIGEN")) {

                    //Assign them to the edittext
                    txtOrigen.setText(aStr[which]);
                    //Assign them the latitudea
                    latO = addressT.getLatitude();
                    lonO = addressT.getLongitude();

                    Log.d(TAG, "Origen N items (" + latO + ", " + lonO + ")");
                }else if(origenODestino.equals("DESTINO")){
                    //Assign them to the edittext
                    txtDestino.setText(aStr[which]);
                    //Assign them the latitudea
                    latD = addressT.getLatitude();
                    lonD = addressT.getLongitude();

                    Log.d(TAG, "Destino N items (" + latD + ", " + lonD + ")");
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                toneG.release();
            }
        });
        dialog.show();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return true;
    }

    /**
     * Keeps latitude/longitude current while updates are registered. latO/lonO only pick them up
     * at the next quote made with an empty origin.
     */
    @Override
    public void onLocationChanged(Location location) {
        latitude = location.getLatitude();
        longitude = location.getLongitude();
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }

    // The location updates asked for a quote end with the screen
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    @Override
    public void onBackPressed() {
        // Same confirmation as the payment screen: only "Si" finishes the activity.
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("Cerrando")
                .setMessage("¿Decea cerrar la app?")
                .setPositiveButton("Si", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        QuotesActivity.this.finish();
                    }

                })
                .setNegativeButton("No", null)
                .show();
    }

}
