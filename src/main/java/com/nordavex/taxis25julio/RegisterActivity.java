/*
 * Collects a registration form, requires the name, phone and first password to be non-empty and
 * both passwords to match, then passes the name, phone, password and (if given) email through
 * MCrypt.encrypt and MCrypt.bytesToHex before posting them. The POST goes through the Volley queue
 * created in onCreate to Constants.URL_BASE with method "add_user". register_pj parses the reply,
 * shows its description and, when success is "true", opens ActivationKeyActivity with the returned
 * apikey and closes this screen. The queue is stopped in onDestroy.
 */
package com.nordavex.taxis25julio;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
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

public class RegisterActivity extends AppCompatActivity implements View.OnClickListener {

    private EditText txtNombre, txtEmail, txtCel, txtPassword1, txtPassword2;
    private Button btnRegister;
    private static String TAG = "RegisterActivity";
    /**
     * Created once in onCreate and shared by every registration request; register() adds to it
     * directly, so it must exist before any click can arrive.
     */
    private RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        requestQueue = Volley.newRequestQueue(this);

        // Html.fromHtml renders the font tag, so the title text is drawn in black.
        getSupportActionBar().setTitle(Html.fromHtml("<font color=\"#000000\">Servicio de Transporte</font>"));

        txtNombre = (EditText) findViewById(R.id.txtNombre);
        txtCel = (EditText) findViewById(R.id.txtCel);
        // setRawInputType only switches the keyboard to a phone pad; it adds no filtering, so any
        // characters typed still reach registerUser.
        txtCel.setRawInputType(InputType.TYPE_CLASS_PHONE);
        txtEmail = (EditText) findViewById(R.id.txtEmail);
        txtPassword1 = (EditText) findViewById(R.id.txtPassword);
        txtPassword2 = (EditText) findViewById(R.id.txtPassword2);
        btnRegister = (Button) findViewById(R.id.btnRegister);

        btnRegister.setOnClickListener(this);
    }

    // Fills the form with sample values for testing
    private void setTextValues(){
        txtNombre.setText("usuario1");
        txtCel.setText("5550000000");
        txtEmail.setText("usuario@correo.example");
        txtPassword1.setText("password");
        txtPassword2.setText("password");
    }

    @Override
    public void onClick(View v) {
        // The check keeps registration tied to the register button even if this listener is
        // attached to other views.
        if(v == btnRegister){
            registerUser();
        }
    }

    private void registerUser(){
        boolean allFields = true;

        // Name, phone and email are trimmed and lowercased before the checks; the passwords are
        // only trimmed, so their case is kept. For example " Ana " becomes "ana".
        String nombre = txtNombre.getText().toString().trim().toLowerCase();
        String tel = txtCel.getText().toString().trim().toLowerCase();
        String email = txtEmail.getText().toString().trim().toLowerCase();
        String password1 = txtPassword1.getText().toString().trim();
        String password2 = txtPassword2.getText().toString().trim();

        // Email is optional: only name, phone and the first password are tested, and all three
        // tests run before a single toast is shown.
        if(nombre.equals("")){
            allFields = false;
        }
        if(tel.equals("")){
            allFields = false;
        }

        if(password1.equals("")){
            allFields = false;
        }

        if(allFields){
            // Both passwords were trimmed, so "abc " and "abc" count as matching.
            if(password1.equals(password2)){
                MCrypt mcrypt = new MCrypt();

                try {
                    // Each value is replaced by the hex string of its MCrypt.encrypt output; email
                    // is converted only when non-empty, so an empty email is posted as "".
                    nombre = MCrypt.bytesToHex( mcrypt.encrypt(nombre));
                    tel = MCrypt.bytesToHex( mcrypt.encrypt(tel));
                    password1 = MCrypt.bytesToHex( mcrypt.encrypt(password1));
                    if(!email.equals("")) {
                        email = MCrypt.bytesToHex(mcrypt.encrypt(email));
                    }

                    Log.d(TAG, "Encriptados: " + nombre + " | " + tel + " | " + email);

                    // Reached only when every conversion succeeded; an exception in any of them
                    // skips the request and only prints a stack trace, with no message to the
                    // user.
                    register(nombre, tel, email, password1);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }else{
                Toast.makeText(getApplicationContext(), "No coinciden las contraseñas.", Toast.LENGTH_LONG).show();
            }

        }else{
            Toast.makeText(getApplicationContext(), "Debe llenar todos los campos.", Toast.LENGTH_LONG).show();
        }
    }

    private void register2(String nombre, String tel, String email, String password, String method1){
        class RegisterUser extends AsyncTask<String,Void,String>{

            ProgressDialog loading;
            SendDataToServerClass ruc=new SendDataToServerClass();

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                loading = ProgressDialog.show(RegisterActivity.this,"Porfavor espere",null,true,true);
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                loading.dismiss();

                try {
                    JSONObject jsonOb = new JSONObject(s);

                    JSONObject jsonRes = jsonOb.getJSONObject("response");

                    String success = jsonRes.getString("success");
                    String desc = jsonRes.getString("desc");
                    String apikey = jsonRes.getString("apikey");

                    Toast.makeText(RegisterActivity.this,desc,Toast.LENGTH_LONG).show();

                    if(success.equalsIgnoreCase("true")){
                        Intent intent = new Intent(RegisterActivity.this, ActivationKeyActivity.class);
                        intent.putExtra("apikey", apikey);
                        startActivity(intent);
                        finish();
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }

            @Override
            protected String doInBackground(String... params) {
                HashMap<String,String> data = new HashMap<>();
                data.put("name",params[0]);
                data.put("tel",params[1]);
                data.put("email",params[2]);
                data.put("password",params[3]);
                data.put("method",params[4]);

                String result = ruc.sendPostRequest(Constants.URL_BASE, data);

                return  result;

            }
        }

        RegisterUser ru = new RegisterUser();
        ru.execute(nombre,tel,email,password,method1);
    }


    private void register(String nombre, String tel, String email, String password) {

        // Keys for the form body; getParams runs later, when Volley builds the request, so the
        // arguments are copied into final locals the anonymous class can capture.
        final String METH = "method";
        final String NAME = "name";
        final String EMAIL= "email";
        final String TEL = "tel";
        final String PASSWORD = "password";

        final String nombreT = nombre;
        final String telT = tel;
        final String emailT = email;
        final String passwordT = password;

        //Requesting user registration
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Constants.URL_BASE,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String strResponse) {
                        // Volley delivers responses on the main thread, so register_pj can show
                        // toasts and start activities directly.
                        register_pj(strResponse);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network or HTTP failures show the VolleyError text as a toast; the form
                        // keeps its contents for another try.
                        Toast.makeText(RegisterActivity.this, error.toString(), Toast.LENGTH_LONG).show();
                    }
                }){
            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to registration url

                Map<String, String> params = new HashMap<String, String>();

                // The "method" value selects the server action; StartActivity posts to the same
                // Constants.URL_BASE with "login_user" instead.
                params.put(METH, "add_user");
                params.put(NAME, nombreT);
                params.put(EMAIL, emailT);
                params.put(TEL, telT);
                params.put(PASSWORD, passwordT);

                return params;
            }
        };

        // Adding request to request queue
        requestQueue.add(stringRequest);
    }

    /**
     * Expects a body shaped like {"response":{"success","desc","apikey"}}; a non-JSON body or any
     * missing key throws JSONException, which is only printed, so the user sees nothing.
     */
    private void register_pj(String s){
        try {
            JSONObject jsonOb = new JSONObject(s);

            JSONObject jsonRes = jsonOb.getJSONObject("response");

            String success = jsonRes.getString("success");
            String desc = jsonRes.getString("desc");
            String apikey = jsonRes.getString("apikey");

            // The description is shown before success is tested, so a refused registration still
            // displays the server's message.
            Toast.makeText(this,desc,Toast.LENGTH_LONG).show();

            // success is compared as text ignoring case, so "TRUE" also passes; finish() after
            // startActivity takes the form off the back stack.
            if(success.equalsIgnoreCase("true")){
                Intent intent = new Intent(this, ActivationKeyActivity.class);
                intent.putExtra("apikey", apikey);
                startActivity(intent);
                finish();
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // The screen's request queue ends with it
    @Override
    protected void onDestroy() {
        super.onDestroy();
        requestQueue.stop();
    }
}
