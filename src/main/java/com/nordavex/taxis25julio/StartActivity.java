/*
 * Entry screen offering login by phone number and password, registration, a call button and a web
 * page opened in a browser, and asking for fine-location permission on start. Login posts method
 * "login_user", cel and password through a Volley queue to Constants.URL_BASE; loginUser_pj reads
 * the reply's status and opens ActivationKeyActivity for NEW, shows the message for UNKNOWN, or
 * saves apikey and the phone to "PreferenciasPermanentes" and opens AvailableTaxisActivity2 for
 * ACTIVATED. The phone saved on activation is read back in onCreate to prefill the user field, and
 * the queue is stopped in onDestroy.
 */
package com.nordavex.taxis25julio;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StartActivity extends AppCompatActivity implements View.OnClickListener {

    private static String TAG = "StartActivity";
    private EditText txtPassword, txtUserName;

    private Button btnRegistro, btnIniciarSesion, btnLlamanos, btnPoliticaP;
    /**
     * Same preference file that loginUser_pj writes; holds apikey, idTrip and cel_usuario.
     */
    private SharedPreferences sharedpreferences;
    private RequestQueue requestQueue;

    /**
     * Request codes identifying the call and location permission prompts.
     */
    private int CALL_PHONE_CODE = 101;
    private int ACCESS_FINE_LOCATION_CODE = 102;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        requestQueue = Volley.newRequestQueue(this);
        getSupportActionBar().setTitle(Html.fromHtml("<font color=\"#000000\">Servicio de Transporte</font>"));

        txtPassword = (EditText) findViewById(R.id.txtPassword);
        txtUserName = (EditText) findViewById(R.id.txtUserName);
        // Only the keyboard changes to a phone pad; any characters can still be entered.
        txtUserName.setRawInputType(InputType.TYPE_CLASS_PHONE);

        btnRegistro = (Button) findViewById(R.id.btnRegistro);
        btnIniciarSesion = (Button) findViewById(R.id.btnIniciarSesion);
        btnLlamanos = (Button) findViewById(R.id.btnLlamanos);
        btnPoliticaP = (Button) findViewById(R.id.btnPoliticaP);

        btnRegistro.setOnClickListener(this);
        btnIniciarSesion.setOnClickListener(this);
        btnLlamanos.setOnClickListener(this);
        btnPoliticaP.setOnClickListener(this);

        sharedpreferences = getSharedPreferences("PreferenciasPermanentes",
                Context.MODE_PRIVATE);

        // Defaults to "", so the field is empty until a login has been activated once.
        String cel_usuario = sharedpreferences.getString("cel_usuario", "");
        txtUserName.setText(cel_usuario);

        Log.d(TAG,"Ejecucion 5");
        // Runs on every creation; when fine location is already granted the call does nothing.
        ubicationPermission();
    }

    @Override
    public void onClick(View v) {
        // Separate ifs, but only one button can match a given view.
        if(v == btnIniciarSesion){
            loginUser();
        }
        if(v == btnLlamanos) {
            dialPhone();
        }

        if(v== btnRegistro){
            // RegisterActivity opens on top, so back from it returns to this screen.
            Intent intent = new Intent(this, RegisterActivity.class);
            startActivity(intent);
        }

        if(v == btnPoliticaP){
            String url = "http://www.taxi-info.example/docs/pp.html";
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
        }
    }

    public void dialPhone(){
        // ACTION_CALL places the call directly, which needs the CALL_PHONE permission checked
        // below.
        Intent intent = new Intent(Intent.ACTION_CALL);

        intent.setData(Uri.parse("tel:5550123"));
        // Without permission only the prompt is shown and no call is placed; the user must press
        // the button again after granting.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED){
            // Request missing call permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CALL_PHONE)) {
            }

            ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.CALL_PHONE },
                    CALL_PHONE_CODE);

        } else {
            startActivity(intent);
        }
    }

    public void ubicationPermission(){
        // Only fine location is requested; the toast appears only when the system reports that a
        // rationale should be shown.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED){
            // Request missing location permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                Toast.makeText(getApplicationContext(),"Por favor ACTIVE el permiso de UBICACIÓN para que la app funcione correctamente.",Toast.LENGTH_LONG).show();
            }

            ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.ACCESS_FINE_LOCATION },
                    ACCESS_FINE_LOCATION_CODE);
        }
    }

    private void loginUser(){

        final String METHOD = "login_user";
        // Phone and password are only trimmed; unlike registration, nothing is lowercased or
        // passed through MCrypt, so they are posted as typed.
        final String userName = txtUserName.getText().toString().trim();
        final String password = txtPassword.getText().toString().trim();

        boolean allFields = true;
        if(userName.equals("")){
            allFields = false;
        }
        if (password.equals("")){
            allFields = false;
        }


        if(allFields) {
            // Calls the overload that takes the server method name along with the credentials.
            loginUser(METHOD, userName, password);
        }else{
            Toast.makeText(this, "Debe capturar su móvil y el password", Toast.LENGTH_LONG).show();
        }
    }

    //Method for login passing
    private void loginUser(String method, String userName, String password){

        Log.d(TAG, "method: " + method + " |" + userName);
        // Final copies let the anonymous request's getParams, called when Volley builds the body,
        // capture the values.
        final String methodT = method;
        final String userNameT = userName;
        final String passwordT = password;

        //Requesting user login
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Constants.URL_BASE,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String strResponse) {
                        // Volley delivers this on the main thread, so loginUser_pj may show toasts
                        // and start activities.
                        loginUser_pj(strResponse);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(StartActivity.this, error.toString(), Toast.LENGTH_LONG).show();
                    }
                }){
            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to login url

                Map<String, String> params = new HashMap<String, String>();

                params.put("method", methodT);
                params.put("cel", userNameT);
                params.put("password", passwordT);

                return params;
            }
        };

        // Adding request to request queue
        requestQueue.add(stringRequest);
}

    private void loginUser_pj(String strT){

        try {
            // Expects "response" with success, status, desc, apikey and card; any missing key or
            // non-JSON body throws JSONException and shows the retry toast. card is read and
            // discarded, but its absence still fails the login.
            JSONObject jsonOb = new JSONObject(strT);

            JSONObject jsonRes = jsonOb.getJSONObject("response");

            String success = jsonRes.getString("success");
            String status = jsonRes.getString("status");
            String desc = jsonRes.getString("desc");
            String apikey = jsonRes.getString("apikey");
            jsonRes.getString("card");

            // When success is not "true" (ignoring case), the method ends without any message.
            if(success.equalsIgnoreCase("true")){
                // status is matched exactly, so "new" in lower case falls to the default branch.
                switch(status) {
                    case "NEW":
                        // An empty apikey on NEW does nothing; otherwise the key is saved before
                        // activation and this screen stays beneath ActivationKeyActivity.
                        if(!apikey.equals("")) {
                            //Save apikey
                            sharedpreferences = getSharedPreferences("PreferenciasPermanentes",
                                    Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedpreferences.edit();
                            editor.putString("apikey", apikey);
                            editor.commit();

                            Intent intent = new Intent(this, ActivationKeyActivity.class);
                            intent.putExtra("apikey", apikey);
                            startActivity(intent);
                        }
                        break;

                    case "UNKNOWN":
                        Toast.makeText(this, desc, Toast.LENGTH_LONG).show();
                        break;

                    case "ACTIVATED":
                        Log.d(TAG, "StartActivity ...");

                        //Save apikey and user data in preferences
                        sharedpreferences = getSharedPreferences("PreferenciasPermanentes",
                                Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedpreferences.edit();
                        editor.putString("apikey", apikey);
                        // idTrip is reset to "" on each activated login; cel_usuario stores the
                        // field's raw text, not the trimmed userName, so " 555 " is saved with its
                        // spaces.
                        editor.putString("idTrip", "");
                        editor.putString("cel_usuario", txtUserName.getText().toString());
                        editor.commit();


                        Intent intent = new Intent(this, AvailableTaxisActivity2.class);
                        // finish() removes the login screen from the back stack before the taxi
                        // list opens.
                        finish();
                        startActivity(intent);
                        break;
                    default:
                        // Any other status shows a generic toast.
                        Toast.makeText(this, "Otro", Toast.LENGTH_LONG).show();
                }



            }

        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this, "No se pudo iniciar sesión, intente de nuevo", Toast.LENGTH_LONG).show();
        }
    }

    // The screen's request queue ends with it
    @Override
    protected void onDestroy() {
        super.onDestroy();
        requestQueue.stop();
    }
}
