/*
 * Lets the rider choose a service type and an origin before requesting a car. A switch toggles
 * serviceType between EJECUTIVO (off, the default) and NORMAL (on) and shows the matching image.
 * Both buttons commit that choice to preferences as service_type before leaving. The
 * current-location button reverse-geocodes the last known network fix into an address string and
 * starts LockingForACarActivity with it and the coordinates; the other button opens
 * SelectOrigin2Activity. The activity also registers for network location updates, which keep
 * latitude and longitude current until onDestroy removes them.
 */
package com.nordavex.taxis25julio;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.Toast;

import java.io.IOException;
import java.util.List;

public class MyOrOtherOriginActivity extends AppCompatActivity implements View.OnClickListener, LocationListener {

    private static final String TAG = "MyOrOtherOriginActivity";

    private Button btnUbicaciónActual, btnOtraUbicacion;
    private Geocoder geocoder;
    /**
     * Matches the switch's unchecked state and the image set in onCreate.
     */
    private String serviceType = "EJECUTIVO";
    private Switch switch1;
    private ImageView imgTipoServicio;
    /**
     * Latest coordinates; both stay 0.0 until a fix arrives.
     */
    double latitude, longitude;
    Location location;
    LocationManager locationManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_or_other_origin);

        getSupportActionBar().setTitle(Html.fromHtml("<font color=\"#000000\">Radio Movil Centro</font>"));

        // Both drawables are resolved by name once and reused by the switch listener.
        String strDrawTaxi = "drawable/taxi", strDrawEjecutivo = "drawable/ejecutivo";
        int irTaxi = getResources().getIdentifier(strDrawTaxi, null, getPackageName());
        int irEjecutivo = getResources().getIdentifier(strDrawEjecutivo, null, getPackageName());

        final Drawable drawableTaxi = getResources().getDrawable(irTaxi);
        final Drawable drawableEjecutivo = getResources().getDrawable(irEjecutivo);

        imgTipoServicio = (ImageView) findViewById(R.id.imgTipoServicio);

        imgTipoServicio.setImageDrawable(drawableEjecutivo);

        switch1 = (Switch) findViewById(R.id.switch1);
        switch1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    Log.d(TAG, "Normal");
                    serviceType = "NORMAL";
                    imgTipoServicio.setImageDrawable(drawableTaxi);
                }else{
                    Log.d(TAG, "Ejecutivo");
                    serviceType = "EJECUTIVO";
                    imgTipoServicio.setImageDrawable(drawableEjecutivo);
                }
            }
        });

        btnUbicaciónActual = (Button) findViewById(R.id.btnUbicacionActual);
        btnUbicaciónActual.setOnClickListener(this);

        btnOtraUbicacion = (Button) findViewById(R.id.btnOtraUbicacion);
        btnOtraUbicacion.setOnClickListener(this);

        geocoder = new Geocoder(this);
    }



    @Override
    public void onClick(View v) {
        // getLocation and the geocoder lookup both run on this click. With no fix yet, latitude
        // and longitude still hold 0.0 or the values from the last update.
        if(v == btnUbicaciónActual){
            Log.d(TAG, "Click: btnUbicaciónActual");
            List<Address> addressList = null;
            String strOrigen = "";

            getLocation();

            try {
                // getFromLocation runs synchronously and throws IOException when the lookup fails,
                // which the catch below reports with a toast.
                addressList = geocoder.getFromLocation(latitude, longitude, 1);

                // With no address, the screen does not navigate; only a log line is written.
                if (addressList != null && addressList.size() > 0){

                    Address addressT = addressList.get(0);
                    int nLinesMax = addressT.getMaxAddressLineIndex();

                    // getMaxAddressLineIndex() is the last valid index, so it is included
                    for(int i = 0; i <= nLinesMax; i++){
                        // Each line gets a " | " suffix, so lines A and B give "A | B | ". With no
                        // lines the max index is -1, the loop is skipped and the origin stays
                        // empty.
                        strOrigen += addressT.getAddressLine(i) + " | ";
                    }

                    // Stored before navigating so that LockingForACarActivity can read it in
                    // onCreate.
                    setServiceType();

                    Intent intent = new Intent(this, LockingForACarActivity.class);
                    intent.putExtra("strOrigin",strOrigen);
                    intent.putExtra("latOrigin",latitude);
                    intent.putExtra("lonOrigin",longitude);

                    finish();
                    startActivity(intent);

                }else{
                    Log.d(TAG, "addressList = null");
                }
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(this, "No se pudo buscar la dirección, revise su conexión", Toast.LENGTH_LONG).show();
            }


        }
        if(v == btnOtraUbicacion) {

            setServiceType();
            Intent i = new Intent(this, SelectOrigin2Activity.class);
            finish();
            startActivity(i);
        }
    }

    /**
     * commit() writes synchronously, so the next screen sees the choice as soon as it starts.
     */
    private void setServiceType(){
        SharedPreferences sharedpreferences =
                getSharedPreferences("PreferenciasPermanentes", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString("service_type", serviceType);
        editor.commit();
    }


    /**
     * Needs fine or coarse location permission; without either, it returns and leaves the
     * coordinates unchanged. Otherwise it registers this activity for network updates with no
     * minimum time or distance and takes the last known network fix at once. A null fix also
     * leaves the coordinates unchanged.
     */
    public void getLocation() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "getLocation() sin permiso de ubicación");
            return;
        }
        locationManager = (LocationManager) this
                .getSystemService(LOCATION_SERVICE);
        locationManager.requestLocationUpdates(
                LocationManager.NETWORK_PROVIDER,
                0, 0, this);
        location = locationManager
                .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

        if(location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        }else{
            Log.d(TAG, "getLocation() ERROR: ");
        }
    }

    /**
     * Each update overwrites the coordinates that the next current-location click uses.
     */
    public void onLocationChanged(Location location) {
        latitude = location.getLatitude();
        longitude = location.getLongitude();
    }

    public void onProviderDisabled(String provider) {}

    public void onProviderEnabled(String provider) {}

    public void onStatusChanged(String provider, int status, Bundle extras) {}

    // The location updates asked for the origin end with the screen
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // locationManager is only set once getLocation has passed the permission check.
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    @Override
    public void onBackPressed(){
        new AlertDialog.Builder(this)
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
