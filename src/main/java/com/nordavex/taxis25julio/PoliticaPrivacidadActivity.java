/*
 * Shows the privacy policy screen with a next button, and during onCreate loads the stored API key
 * into a field. The button is registered for clicks, but its handler does nothing, and apikey is
 * not read anywhere else in this class.
 */
package com.nordavex.taxis25julio;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.widget.Button;

public class PoliticaPrivacidadActivity extends AppCompatActivity implements View.OnClickListener {
    private static String TAG = "PoliticaPrivacidad";

    private String apikey;

    private Button btnCardNext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_politica_privacidad);

        //Take the super.actionbar
        getSupportActionBar().setTitle(Html.fromHtml("<font color=\"#000000\">Politica de Privacidad</font>"));

        //Take the components
        btnCardNext=(Button) findViewById(R.id.btnCardNext);
        btnCardNext.setOnClickListener(this);


        sharedPreferences();
    }

    private void sharedPreferences(){
        SharedPreferences prefs = getSharedPreferences("PreferenciasPermanentes", MODE_PRIVATE);
        // Falls back to an empty string when nothing is stored under "apikey".
        apikey = prefs.getString("apikey", "");
    }

    @Override
    public void onClick(View v) {

    }
}
