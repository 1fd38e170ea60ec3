/*
 * Lets the rider rate the driver of the trip stored in shared preferences. On creation the apikey
 * and idTrip are read, then getCarAndDriverData2 posts a request for the driver's full name and
 * thumbnail, which fill the label and the network image. Pressing send takes the star rating and
 * comment, and setRanking posts them with the trip. A reply with success "true" moves on to the
 * taxi map; any other reply shows the server's description. Back asks before closing.
 */
package com.nordavex.taxis25julio;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DriverRankingActivity extends AppCompatActivity implements View.OnClickListener {

    private static String TAG = "DriverRankingActivity";

    private TextView lblConductor;
    private EditText txtComentario;
    private NetworkImageView imageView;
    private RatingBar ratingbar1;
    private Button btnEnviar;

    /**
     * apikey and idTrip come from PreferenciasPermanentes in onCreate; stars and comentario are
     * filled by the send button just before setRanking reads them.
     */
    private String apikey = "";
    private String idTrip = "";
    private int stars = 0;
    private String comentario = "";

    /**
     * Fetched again from CustomVolleyRequest's shared instance on each loadImage call.
     */
    private ImageLoader imageLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driver_ranking);
        getSupportActionBar().setTitle(Html.fromHtml("<font color=\"#000000\">Movilidad Ejemplo</font>"));
        lblConductor = (TextView)findViewById(R.id.lblConductor);
        txtComentario = (EditText)findViewById(R.id.txtComentario);

        imageView = (NetworkImageView) findViewById(R.id.imageView);
        // The size comes from dimension resources before any image loads, so the thumbnail fills a
        // fixed box.
        imageView.getLayoutParams().height = (int) getResources().getDimension(R.dimen.imageview_height);
        imageView.getLayoutParams().width = (int) getResources().getDimension(R.dimen.imageview_width);

        ratingbar1 = (RatingBar)findViewById(R.id.ratingBar);
        // Whole steps only, so the int cast in onClick loses nothing.
        ratingbar1.setStepSize(1);

        btnEnviar = (Button)findViewById(R.id.btnEnviar);
        btnEnviar.setOnClickListener(this);

        sharedPreferences();
        // Needs the idTrip and apikey loaded by the line above; both default to empty strings when
        // nothing was saved.
        getCarAndDriverData2();
    }

    @Override
    public void onClick(View v) {
        // Only the send button is registered, so every click reads stars and comment afresh and
        // then calls setRanking.
        if(v == btnEnviar){
            stars = (int)ratingbar1.getRating();
            // No stars selected is sent as 4, so a rating of 0 never reaches the server.
            if(stars == 0){
                stars = 4;
            }
            comentario = txtComentario.getText().toString();
        }

        //Se envía por método
        setRanking();
    }

    private void sharedPreferences(){
        SharedPreferences sharedPreferences = getSharedPreferences("PreferenciasPermanentes", MODE_PRIVATE);
        apikey = sharedPreferences.getString("apikey","");
        idTrip = sharedPreferences.getString("idTrip","");
    }

    private void getCarAndDriverData2(){

        String method = "getCarAndDriverData2";
        String idTripT = ""+idTrip;
        String apikeyT = apikey;
        Log.d(TAG,method+" | "+idTripT+" | "+apikeyT);

        class SendToServer extends AsyncTask<String,Void,String> {
            SendDataToServerClass sendData = new SendDataToServerClass();

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                //Setting the data to textviews
                try {

                    JSONObject jsonObj = new JSONObject(s);
                    JSONObject response = jsonObj.getJSONObject("response");
                    String success = response.getString("success");
                    String desc = response.getString("desc");
                    // On any success value other than "true" the description is only logged, and
                    // the label and image stay empty.
                    if(success.equals("true")){
                        String nombre = response.getString("nombre_completo");//conductor
                        String thumbnail = response.getString("thumbnail");//imágen
                        lblConductor.setText(nombre);
                        // thumbnail is used as an image URL; an empty string shows a toast instead
                        // of loading anything.
                        loadImage(thumbnail);
                        Log.d(TAG,"thumbnail: "+thumbnail);
                    }else{
                        Log.d(TAG,desc);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Also covers a reply missing response, success or desc, or a "true" reply
                    // without nombre_completo or thumbnail.
                    Toast.makeText(DriverRankingActivity.this, "No se pudieron cargar los datos del conductor", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            protected String doInBackground(String... params) {
                HashMap<String, String> data = new HashMap<String,String>();//DATA ENVIADA DE LA APP AL WEBSERVICE
                data.put("method",params[0]);
                data.put("apikey",params[1]);
                data.put("idTrip",params[2]);
                String result = sendData.sendPostRequest(Constants.URL_BASE,data);
                return  result;
            }
        }
        SendToServer lu = new SendToServer();
        // Arguments are read by position: method, apikey, then idTrip, matching params[0] to
        // params[2].
        lu.execute(method,apikeyT,idTripT);

    }

    private void loadImage(String url){
        if(url.equals("")){
            Toast.makeText(this, "Please enter a URL", Toast.LENGTH_LONG).show();
        }else{
            imageLoader = CustomVolleyRequest.getInstance(this.getApplicationContext()).getImageLoader();
            // The listener shows ajax_loader while loading and the system alert icon on failure;
            // setImageUrl then binds the same URL to the NetworkImageView through the same loader.
            imageLoader.get(url, ImageLoader.getImageListener(imageView, R.drawable.ajax_loader, android.R.drawable.ic_dialog_alert));
            imageView.setImageUrl(url, imageLoader);
        }
    }

    private void setRanking(){

        String method = "setRanking";
        String idTripT = ""+idTrip;
        String apikeyT = apikey;
        String starsT = ""+stars;
        String comentarioT = comentario;
        Log.d(TAG,method+" | "+idTripT+" | "+apikeyT+" | "+starsT+" | "+comentarioT);

        class SendToServer extends AsyncTask<String,Void,String> {
            SendDataToServerClass sendData = new SendDataToServerClass();

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                try {
                    JSONObject jsonObj = new JSONObject(s);
                    JSONObject response = jsonObj.getJSONObject("response");
                    String success = response.getString("success");
                    String desc = response.getString("desc");
                    // Only "true" leaves the screen: the map opens and this activity is finished,
                    // so Back won't return to the rating form.
                    if(success.equals("true")){

                        Intent i = new Intent(DriverRankingActivity.this, AvailableTaxisActivity2.class);
                        finish();
                        startActivity(i);


                    }else{
                        Log.d(TAG,desc);
                        // The server's description tells the user why the rating was refused; the
                        // form stays open for another try.
                        Toast.makeText(DriverRankingActivity.this, desc, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(DriverRankingActivity.this, "No se pudo enviar su calificación, intente de nuevo", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            protected String doInBackground(String... params) {
                HashMap<String, String> data = new HashMap<String,String>();//DATA ENVIADA DE LA APP AL WEBSERVICE
                data.put("method",params[0]);
                data.put("apikey",params[1]);
                data.put("idTrip",params[2]);
                data.put("stars",params[3]);
                data.put("comment",params[4]);
                String result = sendData.sendPostRequest(Constants.URL_BASE,data);
                return  result;
            }
        }
        SendToServer lu = new SendToServer();
        // Argument order must match params[0] to params[4]: method, apikey, idTrip, stars,
        // comment.
        lu.execute(method,apikeyT,idTripT,starsT,comentarioT);
    }


    @Override
    public void onBackPressed() {
        // Back doesn't leave at once: a dialog asks first, only "Si" finishes this activity, and
        // "No" just closes the dialog.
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
