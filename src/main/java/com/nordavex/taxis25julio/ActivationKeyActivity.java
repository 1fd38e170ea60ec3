/*
 * Lets a user confirm their account with the key sent to them by text message, using the apikey
 * handed in by the launching Intent. The send button checks that a key was typed, then posts
 * method to_activate with the key and apikey to Constants.URL_BASE on a background task, and reads
 * the JSON "response" object back on the main thread. The resend button posts resend_sms with the
 * apikey alone. After a successful activation the screen swaps its send button for a login button,
 * which simply finishes the activity.
 */
package com.nordavex.taxis25julio;

import android.app.ProgressDialog;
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
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivationKeyActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "ActivationKeyActivity";

    private TextView lblRespuesta;
    private EditText txtActivationKey;
    private Button btnEnviar;
    private Button btnReenvioSms;
    private Button btnIniciarSesion;

    /**
     * Set once in onCreate from the launching Intent and sent with both server calls.
     */
    private String apikey = "";
    private SharedPreferences sharedpreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activation_key);
        getSupportActionBar().setTitle(Html.fromHtml("<font color=\"#000000\">Movilidad Ejemplo</font>"));
        lblRespuesta = (TextView)findViewById(R.id.lblRespuesta);
        txtActivationKey = (EditText)findViewById(R.id.txtActivationKey);
        btnEnviar = (Button)findViewById(R.id.btnEnviar);
        btnReenvioSms = (Button)findViewById(R.id.btnReenvioSms);
        btnIniciarSesion = (Button)findViewById(R.id.btnIniciarSesion);
        btnEnviar.setOnClickListener(this);
        btnReenvioSms.setOnClickListener(this);
        btnIniciarSesion.setOnClickListener(this);
        Intent intent = getIntent();
        // getExtras() is null when the Intent carries no extras, so whoever starts this screen
        // must put an "apikey" extra; a missing key inside present extras leaves apikey null.
        apikey = intent.getExtras().getString("apikey");
    }

    @Override
    public void onClick(View v){
        if(v == btnEnviar){
            sendToActivate();
        }
        if(v == btnReenvioSms){
            enviaOtroSms();
        }
        if(v == btnIniciarSesion){
            // Login only closes this screen, returning to whatever activity is below it on the
            // back stack.
            finish();
        }
    }

    // Asks the server to send the activation key again by SMS
    private void enviaOtroSms(){
        class ResendSms extends AsyncTask<String,Void,String>{
            SendDataToServerClass sendData = new SendDataToServerClass();

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                try {
                    // The server's description is shown as it comes; a reply without response.desc
                    // is only logged, and the label keeps its old text.
                    JSONObject response = new JSONObject(s).getJSONObject("response");
                    ActivationKeyActivity.this.lblRespuesta.setText(response.getString("desc"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected String doInBackground(String... params) {
                HashMap<String, String> data = new HashMap<String,String>();
                data.put("method",params[0]);
                data.put("apikey",params[1]);
                return sendData.sendPostRequest(Constants.URL_BASE,data);
            }
        }
        // Parameters are read by position in doInBackground: params[0] is the method name and
        // params[1] the apikey.
        new ResendSms().execute("resend_sms", apikey);
    }

    private void sendToActivate(){
        String METHOD = "to_activate";
        String activationkey = txtActivationKey.getText().toString();
        // An empty field never reaches the server; the user gets a toast instead. Whitespace-only
        // input counts as filled.
        if(!activationkey.equals("")){
            sendDataToServer(METHOD,activationkey,apikey);
        }else{
            Toast.makeText(getApplicationContext(),"Debe capturar la clave de activación que le llegó por mensaje de texto a su celular",Toast.LENGTH_LONG).show();
        }
    }

    private void sendDataToServer(String method,String activationkey,String apikey){
        Log.d(TAG,"method: "+method+" | "+activationkey+" | "+apikey);

        class ToActivateUser extends AsyncTask<String,Void,String>{
            ProgressDialog loading;
            SendDataToServerClass sendData = new SendDataToServerClass();

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Indeterminate and cancelable; onPostExecute dismisses it before parsing,
                // whatever the reply was.
                loading = ProgressDialog.show(ActivationKeyActivity.this, "Porfavor espere", null, true, true);
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                loading.dismiss();
                //Setting the data to textviews
                try {
                    JSONObject jsonObj = new JSONObject(s);
                    JSONObject response = jsonObj.getJSONObject("response");
                    String success = response.getString("success");
                    String desc = response.getString("desc");
                    // success is compared as text. "true" shows the description, disables send and
                    // resend, hides send and reveals the login button; "false" only shows the
                    // server's description; any other value changes nothing.
                    if(success.equals("true")){
                        ActivationKeyActivity.this.lblRespuesta.setText(desc);
                        ActivationKeyActivity.this.btnEnviar.setEnabled(false);
                        ActivationKeyActivity.this.btnReenvioSms.setEnabled(false);
                        ActivationKeyActivity.this.btnEnviar.setVisibility(View.INVISIBLE);
                        ActivationKeyActivity.this.btnIniciarSesion.setVisibility(View.VISIBLE);
                    }
                    if(success.equals("false")){
                        ActivationKeyActivity.this.lblRespuesta.setText(desc);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // A reply that isn't JSON, or lacks response.success or response.desc, lands
                    // here and shows a generic retry message.
                    ActivationKeyActivity.this.lblRespuesta.setText("No se pudo activar su cuenta, intente de nuevo");
                }
            }

            @Override
            protected String doInBackground(String... params) {
                HashMap<String, String> data = new HashMap<String,String>();//DATA ENVIADA DE LA APP AL WEBSERVICE
                data.put("method",params[0]);
                data.put("activationkey",params[1]);
                data.put("apikey",params[2]);
                String result = sendData.sendPostRequest(Constants.URL_BASE,data);
                return  result;
            }
        }
        ToActivateUser oT = new ToActivateUser();
        // Argument order must match doInBackground's indices: method, activation key, apikey.
        oT.execute(method,activationkey,apikey);
    }
}
