/*
 * Shows the static activity_no_cars_now layout, with no logic beyond inflating it.
 */
package com.nordavex.taxis25julio;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class NoCarsNowActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_cars_now);
    }
}
