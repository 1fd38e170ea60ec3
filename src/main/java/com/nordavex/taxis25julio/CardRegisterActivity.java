/*
 * Shows a web form for the user's credit card in a WebView with JavaScript enabled, then lets the
 * user move on to the taxi map. Scripts on the page can call a WebInterface bound to this activity
 * under the name Android.
 */
package com.nordavex.taxis25julio;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

public class CardRegisterActivity extends AppCompatActivity implements View.OnClickListener {

    private static String TAG = "CardRegisterActivity";

    private Button btnCardNext;

    private String apikey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_register);
        getSupportActionBar().setTitle(Html.fromHtml("<font color=\"#000000\">Datos de su tarjeta de crédito</font>"));

        WebView webview = (WebView) findViewById(R.id.wvCard);
        WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);

        // Registered before loadUrl so the page's scripts can reach the Android object from their
        // first run.
        webview.addJavascriptInterface(new WebInterface(this), "Android");

        webview.loadUrl("https://web.movilidad-ejemplo.example/user_extras/jquery/1.html");

        btnCardNext = (Button)findViewById(R.id.btnCardNext);
        btnCardNext.setOnClickListener(this);

        sharedPreferences();
    }

    private void sharedPreferences(){
        apikey = getSharedPreferences("PreferenciasPermanentes", MODE_PRIVATE).getString("apikey","");
    }

    @Override
    public void onClick(View v) {
        if(v == btnCardNext){
            Intent intent = new Intent(this,AvailableTaxisActivity2.class);
            // finish() first drops this screen from the back stack, so Back from the map won't
            // reopen the card form.
            finish();
            startActivity(intent);
        }
    }


}
