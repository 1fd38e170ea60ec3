/*
 * Finds the launcher activity from the app's manifest instead of naming it, builds it with the
 * launch intent, and checks that it is the start screen with its title and both login fields.
 * Pressing login with both fields empty must show the prompt for phone and password.
 */
package com.nordavex.taxis25julio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    @SuppressWarnings("unchecked")
    public void launcherOpensStartActivityAndAsksForBothFields() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class name comes from the manifest, so this cast is unchecked; the next cast fails
        // if the launcher is not StartActivity.
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        StartActivity activity = (StartActivity) Robolectric.buildActivity(cls, launch).setup().get();

        assertEquals("Servicio de Transporte", activity.getSupportActionBar().getTitle().toString());
        assertNotNull(activity.findViewById(R.id.txtUserName));
        assertNotNull(activity.findViewById(R.id.txtPassword));

        ((Button) activity.findViewById(R.id.btnIniciarSesion)).performClick();
        assertEquals("Debe capturar su móvil y el password", ShadowToast.getTextOfLatestToast());
    }
}
