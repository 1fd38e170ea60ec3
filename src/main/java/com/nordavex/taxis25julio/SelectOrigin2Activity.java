/*
 * Lets the user set a trip origin, either by typing an address and pressing the keyboard's Go
 * action, which geocodes it to up to five matches, or by leaving the field empty to use the
 * device's network location. A single match fills the field and latO/lonO at once; several matches
 * open a list dialog whose selection sets them. The origin button then sends the text and
 * coordinates to LockingForACarActivity and closes this screen. A latO/lonO of 0.0 means no origin
 * yet, and location updates registered by getLocation are removed in onDestroy.
 */
package com.nordavex.taxis25julio;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.List;

/**
 * The activity is its own LocationListener, so updates requested in getLocation arrive in
 * onLocationChanged here.
 */
public class SelectOrigin2Activity extends Activity implements View.OnClickListener, LocationListener {

    private static String TAG = "SelectOrigin2Activity";

    private TextView lblUbicaciones, lblMonto;
    private EditText txtOrigen;
    private Button btnSetOrigin;

    private Geocoder geocoder;

    /**
     * Each check tests both against 0 to mean "no origin chosen"; a value of exactly 0 in either
     * coordinate is treated as unset.
     */
    private double latO = 0.0, lonO = 0.0;
    /**
     * Latest network fix, written by getLocation and onLocationChanged; stays 0.0 until a fix is
     * known.
     */
    double latitude; // latitude
    double longitude; // longitude
    //required for geolocation
    LocationManager locationManager;
    Location location;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_origin2);
        txtOrigen = (EditText) findViewById(R.id.txtOrigen);
        btnSetOrigin = (Button) findViewById(R.id.btnSetOrigin);

        btnSetOrigin.setOnClickListener(this);
        lblUbicaciones = (TextView) findViewById(R.id.lblUbicaciones);
        lblMonto = (TextView) findViewById(R.id.lblMonto);

        geocoder = new Geocoder(this);

        loadImage();

        // Only IME_ACTION_GO triggers a lookup; returning false leaves the system's default
        // handling of the action in place.
        txtOrigen.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_GO){
                    String locationName = v.getText().toString();
                    List<Address> addressList = null;
                    try {
                        // getFromLocationName is synchronous and returns at most 5 matches; a null
                        // or empty list changes nothing, so any earlier origin stays.
                        addressList = geocoder.getFromLocationName(locationName, 5);

                        if(addressList != null && addressList.size() > 0){
                            if(addressList.size() == 1){
                                Address addressT = addressList.get(0);
                                String strDir = "";

                                // Address lines are joined with a trailing space, e.g. lines "A"
                                // and "B" give "A B "; with no lines the index is -1 and the loop
                                // adds nothing.
                                for(int c = 0; c <= addressT.getMaxAddressLineIndex();c++){
                                    strDir = strDir + addressT.getAddressLine(c) + " ";
                                }

                                latO =  addressT.getLatitude();
                                lonO = addressT.getLongitude();

                                Log.d(TAG, "Orogen 1 item ("  + latO + ", " + lonO + ")");

                                // The typed query is replaced by the formatted address; latO/lonO
                                // are already set, so the button now sees a chosen origin.
                                txtOrigen.setText(strDir);
                            }else{
                                alertChose(addressList, "ORIGEN");
                            }
                        }


                    } catch (IOException e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), "No se pudo buscar la dirección, revise su conexión", Toast.LENGTH_LONG).show();
                    }

                }
                return false;
            }
        });

    }

    private void loadImage(){
        String uri = "drawable/usuario_pantalla";
        // The drawable is resolved by name at runtime through getIdentifier rather than through an
        // R.drawable constant.
        int imageResource = getResources().getIdentifier(uri, null, getPackageName());
        ImageView imageview = (ImageView) findViewById(R.id.imageView2);
        Drawable res = getResources().getDrawable(imageResource);
        imageview.setImageDrawable(res);
    }

    public void getLocation() {
        // Without fine or coarse permission the method returns early, leaving latitude/longitude
        // as they were (0.0 on a first call), so onClick reports that no location was found.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "getLocation() sin permiso de ubicación");
            return;
        }
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Asks for every network fix (0 ms, 0 m), delivered later to onLocationChanged.
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
        // Only the cached last fix is used now; fresh fixes come asynchronously, so a first click
        // may find none and a later click succeed.
        location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        } else {
            Log.d(TAG, "getLocation() ERROR: ");
        }
    }

    @Override
    public void onClick(View v) {
        if(v == btnSetOrigin){
            // Passes when a coordinate pair is set or the text is empty; the inner branches split
            // those cases again. Text "Centro" with latO 0 falls to the outer else and shows the
            // Enter prompt.
            if((latO != 0 && lonO != 0) || txtOrigen.getText().toString().equals("")) {
                // Empty origin text: use the current location, once it is known
                if (txtOrigen.getText().toString().equals("")) {
                    // Empty text always replaces any earlier chosen coordinates with the current
                    // location.
                    getLocation();
                    latO = latitude;
                    lonO = longitude;
                    if (latO != 0 && lonO != 0) {
                        // In this branch the origin text sent along is "".
                        sendOriginData();
                    } else {
                        Toast.makeText(getApplicationContext(), "No se pudo obtener su ubicación actual", Toast.LENGTH_LONG).show();
                    }
                } else {
                    if (latO != 0 && lonO != 0) {
                        sendOriginData();
                    } else {
                        Toast.makeText(getApplicationContext(), "Debe capturar un origen y presionar Enter", Toast.LENGTH_LONG).show();
                    }
                }
            }else{
                Toast.makeText(getApplicationContext(), "Debe capturar un origen y presionar Enter", Toast.LENGTH_LONG).show();
            }
        }
    }


    private void sendOriginData(){
        String strT = txtOrigen.getText().toString();

        Log.d(TAG,"sendOriginData()");

        // The receiving activity reads the extras strOrigin, latOrigin and lonOrigin, the last two
        // as doubles.
        Intent intent = new Intent(this, LockingForACarActivity.class);
        intent.putExtra("strOrigin", strT);
        intent.putExtra("latOrigin", latO);
        intent.putExtra("lonOrigin", lonO);

        // finish() before startActivity closes this screen, so back from the next screen does not
        // return here.
        finish();
        startActivity(intent);

    }

    private void resetValues(){
        latO = 0.0;
        lonO = 0.0;

        txtOrigen.setText("");
    }


    private void alertChose(List<Address> addressList, final String origenODestino){

        // Display strings are built in the same order as addressList, so the dialog's index which
        // maps back to the matching Address.
        final String[] aStr = new String[addressList.size()];
        for(int i=0; i < addressList.size(); i++){
            Address addressT = addressList.get(i);
            String strDir = "";

            for(int c = 0; c <= addressT.getMaxAddressLineIndex();c++){
                strDir = strDir + addressT.getAddressLine(c) + " ";
            }

            aStr[i] = strDir;
        }

        // Plays a 200 ms alert at volume 100 on the alarm stream; the dismiss listener releases
        // the generator however the dialog closes, including after an item is picked.
        final ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_ALARM, 100);
        toneG.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 200);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Ok only closes the list, leaving the coordinates unchanged.
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setTitle("Seleccione un Origen");
        builder.setItems(aStr, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.d(TAG, "Seleccionado: " + aStr[which]);

                Address addressT = addressList.get(which);
                txtOrigen.setText(aStr[which]);

                latO =  addressT.getLatitude();
                lonO = addressT.getLongitude();

                Log.d(TAG, "Origen N items (" + latO + ", " + lonO + ")");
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


    /**
     * Returns true without inflating anything, so the options menu has no items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        return true;
    }

    /**
     * Stores each fix for getLocation's callers; latO/lonO are copied from these only on the next
     * origin click with empty text.
     */
    @Override
    public void onLocationChanged(Location location) {
        latitude = location.getLatitude();
        longitude = location.getLongitude();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    // The location updates asked for the origin end with the screen
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // locationManager stays null when getLocation never passed its permission check.
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    /**
     * Back asks for confirmation first; "Si" finishes only this activity.
     */
    public void onBackPressed() {
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("Cerrando")
                .setMessage("¿Decea cerrar la app?")
                .setPositiveButton("Si", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        finish();
                    }

                })
                .setNegativeButton("No", null)
                .show();
    }


}
