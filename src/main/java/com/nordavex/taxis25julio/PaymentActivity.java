/*
 * Shows the fare breakdown of a finished trip in seven labels, with every value taken from string
 * extras of the starting Intent. onCreate reads each extra, logs it and writes it into its label
 * with a Spanish caption; nothing is computed here. The accept button closes this screen and opens
 * DriverRankingActivity, while Back asks for confirmation before closing.
 */
package com.nordavex.taxis25julio;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class PaymentActivity extends AppCompatActivity implements View.OnClickListener {

    private static String TAG = "PaymentActivity";

    private TextView lblDistancia, lblTarifa, lblSubtotal, lblDejadasE, lblMinutosE, lblTotal, lblFormaPago;
    private Button btnAceptar;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);

        //Take the super.actionbar
        getSupportActionBar().setTitle(Html.fromHtml("<font color=\"#000000\">Taxis 25 de Julio</font>"));

        //Receive data of the intent
        Intent intent = getIntent();
        // Every value arrives as a String. A key that was not put in the Intent yields null, which
        // the concatenations below print as the text "null". The key read into dejadasExtras is
        // "dejadasExtra", without the final s.
        String distanciaRecorrida = intent.getExtras().getString("distanciaRecorrida");
        String unidad = intent.getExtras().getString("unidad");
        String tarifa = intent.getExtras().getString("tarifa");
        String subtotal = intent.getExtras().getString("subtotal");
        String dejadasExtras = intent.getExtras().getString("dejadasExtra");
        String minutosEspera = intent.getExtras().getString("minutosEspera");

        String total = intent.getExtras().getString("total");
        String formaPago = intent.getExtras().getString("formaPago");
        Log.d(TAG, distanciaRecorrida+" | "+unidad+" | "+subtotal+" | "+dejadasExtras+" | "+minutosEspera+" | "+total+" | "+tarifa+" | "+formaPago);


        //Setup the components
        //TextViews
        lblDistancia=(TextView) findViewById(R.id.lblDistancia);
        lblTarifa=(TextView) findViewById(R.id.lblTarifa);
        lblSubtotal=(TextView) findViewById(R.id.lblSubtotal);
        lblDejadasE=(TextView) findViewById(R.id.lblDejadasE);
        lblMinutosE=(TextView) findViewById(R.id.lblMinutosE);
        lblTotal=(TextView) findViewById(R.id.lblTotal);
        lblFormaPago=(TextView) findViewById(R.id.lblFormaPago);
        //Buttons
        btnAceptar=(Button) findViewById(R.id.btnAceptar);
        btnAceptar.setOnClickListener(this);



        //Show data
        lblDistancia.setText("Distancia: "+distanciaRecorrida+" "+unidad);
        lblTarifa.setText("Tarifa: "+tarifa);
        lblSubtotal.setText("Subtotal: "+subtotal);
        lblDejadasE.setText("Dejadas Extra: "+dejadasExtras);
        lblMinutosE.setText("Tiempo de espera: "+minutosEspera);
        lblTotal.setText("Total: "+total);
        lblFormaPago.setText("Forma de Pago: "+formaPago);

    }

    @Override
    public void onClick(View v) {
        // Compares by reference against the stored button, the only view given this listener.
        if(v == btnAceptar){
            Intent i = new Intent(this, DriverRankingActivity.class);
            // Finishing before starting the next screen keeps this one off the back stack, so Back
            // from the ranking screen does not return to the fare.
            this.finish();
            startActivity(i);
        }
    }

    @Override
    public void onBackPressed() {
        // Back never leaves directly: only the "Si" button finishes the activity, and "No" has no
        // listener, so it just closes the dialog.
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("Cerrando")
                .setMessage("¿Decea cerrar la app?")
                .setPositiveButton("Si", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PaymentActivity.this.finish();
                    }

                })
                .setNegativeButton("No", null)
                .show();
    }
}
