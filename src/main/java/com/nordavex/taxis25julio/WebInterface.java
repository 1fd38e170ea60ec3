/*
 * Bridges a WebView page to the device through @JavascriptInterface methods: toasts, the stored
 * apikey, a position, a looping sound, the dialer, a registration page and the app version.
 * getLocation reads the network provider's last known fix and subscribes this object for updates.
 * onLocationChanged saves the next fix and unsubscribes, so a later getLocation can return it.
 * latitude and longitude persist between calls and start at 0.0.
 */
package com.nordavex.taxis25julio;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

public class WebInterface implements LocationListener {
    private static String TAG = "WebInterface";

    Context mContext;
    SharedPreferences sharedpreferences;

    private LocationManager locationManager;
    private Location location;

    /**
     * Both start at 0.0, so before any fix getLocation returns "0.0_0.0".
     */
    private double longitude, latitude;

    /**
     * Returned unchanged by getAppVersion.
     */
    private int appVersion = 22;
    private String apikey = "";

    private MediaPlayer mMediaPlayer;


    WebInterface(Context c) {
        mContext = c;
        readSharedPreferences();
    }

    @JavascriptInterface
    public void showToast(String toast) {
        Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
    }

    @JavascriptInterface
    public String getValue() {
        return "Alex";
    }

    @JavascriptInterface
    public String getClient() {
        return apikey;
    }

    private void readSharedPreferences() {
        sharedpreferences = mContext.getSharedPreferences("PreferenciasPermanentes", Context.MODE_PRIVATE);
        apikey = sharedpreferences.getString("apikey", "");
    }

    // Returns the last known position as "latitude_longitude"; without the location permission, the last one it had
    @JavascriptInterface
    public String getLocation() {
        // Either permission alone is enough to go on.
        if (!checkPermission(Manifest.permission.ACCESS_FINE_LOCATION) && !checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            return latitude + "_" + longitude;
        }
        locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        // minTime and minDistance of 0 ask for the first update as soon as the provider has one;
        // onLocationChanged then unsubscribes.
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
        // May be null; then the previous values are returned unchanged.
        location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        }

        return latitude + "_" + longitude;
    }

    // One fresh position is enough for the next call, so the updates stop here
    @Override
    public void onLocationChanged(Location location) {
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        // locationManager is always set by getLocation before this listener is registered.
        locationManager.removeUpdates(this);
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

    @JavascriptInterface
    public void playSound() {
        if (mMediaPlayer == null) {
            mMediaPlayer = MediaPlayer.create(mContext, R.raw.censor_beep);
            // Looping is set only when the player is created; a later playSound restarts the same
            // player.
            mMediaPlayer.setLooping(true);
            mMediaPlayer.start();
        } else {
            mMediaPlayer.start();
        }
    }

    @JavascriptInterface
    public void stopSound() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            // Nulling after release makes the next playSound build a new player instead of
            // touching the released one.
            mMediaPlayer = null;
        }
    }

    @JavascriptInterface
    public String getUser() {
        // Returns the same stored apikey as getClient.
        return apikey;
    }


    private boolean checkPermission(String permission) {
        int permissionCheck = ContextCompat.checkSelfPermission(mContext, permission);
        return (permissionCheck == PackageManager.PERMISSION_GRANTED);
    }

    @JavascriptInterface
    public void dialPhone(String cel_usuario) {
        // ACTION_DIAL only fills in the number in the dialer, so it needs no CALL_PHONE
        // permission.
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + cel_usuario));
        mContext.startActivity(intent);
    }

    @JavascriptInterface
    public void openRegister() {
        String url = "https://www.taxi-service.example/lite/registro.html";
        // The fixed registration page opens in whichever app handles ACTION_VIEW for it.
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        mContext.startActivity(i);
    }

    @JavascriptInterface
    public int getAppVersion() {
        return appVersion;
    }
}
