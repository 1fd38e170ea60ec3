/*
 * Shows the trip history page in a WebView, with JavaScript enabled and a WebInterface object
 * exposed to the page's scripts under the name "Android". The back button only finishes this
 * screen. The stored apikey is loaded into a field after the page has started loading.
 */
package com.nordavex.taxis25julio;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

public class HistoryTripsActivity extends AppCompatActivity implements View.OnClickListener{

    private static String TAG = "HistoryTrip";
    private Button btnRegresar;
    private String apikey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_trips);

        getSupportActionBar().setTitle(Html.fromHtml("<font color=\"#000000\">Historial de Viajes</font>"));

        final WebView webview = (WebView) findViewById(R.id.wvHistoryTrips);
        WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webview.addJavascriptInterface(new WebInterface(this), "Android");

        webview.loadUrl("https://www.fleet-web.example/taxis_jf_conductores/getsHtml/historyList.html");

        btnRegresar = (Button) findViewById(R.id.btnRegresar);
        btnRegresar.setOnClickListener(this);

        sharedPreferences();
    }

    /**
     * Reads apikey from the PreferenciasPermanentes store, giving the empty string when none was
     * saved.
     */
    private void sharedPreferences(){
        SharedPreferences sharedpreferences = getSharedPreferences("PreferenciasPermanentes", Context.MODE_PRIVATE);
        apikey = sharedpreferences.getString("apikey", "");
    }

    @Override
    public void onClick(View v) {
        if( v == btnRegresar){
            finish();
        }
    }
}
