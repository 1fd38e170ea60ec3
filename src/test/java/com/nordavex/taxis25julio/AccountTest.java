/*
 * Checks the account screens end to end against a server process that the Backend rule starts
 * afresh for each test. The tests cover registration, activation by SMS key, resending the key,
 * login of activated and new users, and the start screen's call, privacy and permission actions.
 * Screens are filled in and clicked through Backend's helpers. Answers that arrive from network
 * threads are awaited with waitFor or nextStarted, which run the main looper while they poll.
 */
package com.nordavex.taxis25julio;

import static com.nordavex.taxis25julio.Backend.click;
import static com.nordavex.taxis25julio.Backend.nextStarted;
import static com.nordavex.taxis25julio.Backend.text;
import static com.nordavex.taxis25julio.Backend.type;
import static com.nordavex.taxis25julio.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * A new server per test means each test registers its own users.
     */
    @Rule
    public Backend backend = new Backend();

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Opens the activation screen the way registration and login do, with the apikey as an intent
     * extra.
     */
    private ActivationKeyActivity activation(String apikey) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivationKeyActivity.class).putExtra("apikey", apikey);
        return Robolectric.buildActivity(ActivationKeyActivity.class, intent).setup().get();
    }

    /**
     * Returns the start screen so that the caller can read the screen it started or the toast it
     * showed.
     */
    private StartActivity login(String tel, String password) {
        StartActivity a = Robolectric.setupActivity(StartActivity.class);
        type(a, R.id.txtUserName, tel);
        type(a, R.id.txtPassword, password);
        click(a, R.id.btnIniciarSesion);
        return a;
    }

    @Test
    public void registerSendsEncryptedFieldsAndOpensActivation() throws Exception {
        RegisterActivity a = Robolectric.setupActivity(RegisterActivity.class);
        type(a, R.id.txtNombre, "Ana");
        type(a, R.id.txtCel, "5551110001");
        type(a, R.id.txtEmail, "ana@correo.example");
        type(a, R.id.txtPassword, "secreto");
        type(a, R.id.txtPassword2, "secreto");
        click(a, R.id.btnRegister);

        Intent next = nextStarted(a);
        assertEquals(ActivationKeyActivity.class.getName(), next.getComponent().getClassName());
        // The expected greeting has the name in lower case, although it was typed capitalised.
        assertTrue(toast(), toast().startsWith("Registro exitoso, ana."));
        // the server decrypted the phone and password: they log in, not yet activated
        assertEquals(next.getStringExtra("apikey"), backend.post("method", "login_user", "cel", "5551110001", "password", "secreto").getString("apikey"));
    }

    @Test
    public void registerChecksItsFields() {
        RegisterActivity a = Robolectric.setupActivity(RegisterActivity.class);
        type(a, R.id.txtNombre, "Ana");
        type(a, R.id.txtPassword, "uno");
        // The phone and the second password are still empty, so the check for missing fields
        // fires.
        click(a, R.id.btnRegister);
        assertEquals("Debe llenar todos los campos.", toast());

        type(a, R.id.txtCel, "5551110001");
        type(a, R.id.txtPassword2, "dos");
        // All fields are now filled, but the two passwords differ.
        click(a, R.id.btnRegister);
        assertEquals("No coinciden las contraseñas.", toast());
        // No SMS line means neither attempt reached the server's registration.
        assertEquals(null, backend.printed("SMS"));
    }

    @Test
    public void activationTakesOnlyThePrintedKey() throws Exception {
        ActivationKeyActivity a = activation(backend.register("5551110002", "pw", false));
        // An empty key is refused on the screen itself, before any request is sent.
        click(a, R.id.btnEnviar);
        assertTrue(toast().startsWith("Debe capturar la clave de activación"));

        type(a, R.id.txtActivationKey, "clave");
        click(a, R.id.btnEnviar);
        // A wrong key is refused by the server, and the send button stays visible for another try.
        waitFor(() -> text(a, R.id.lblRespuesta).equals("La clave de activación no es correcta."));
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnEnviar).getVisibility());

        // The right key is read from the SMS line that the server printed at registration.
        type(a, R.id.txtActivationKey, backend.smsKey("5551110002"));
        click(a, R.id.btnEnviar);
        waitFor(() -> text(a, R.id.lblRespuesta).startsWith("Su cuenta ha sido activada"));
        assertEquals(View.INVISIBLE, a.findViewById(R.id.btnEnviar).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnIniciarSesion).getVisibility());
        click(a, R.id.btnIniciarSesion);
        assertTrue(a.isFinishing());
    }

    @Test
    public void resendSmsSendsANewKeyThatActivates() throws Exception {
        ActivationKeyActivity a = activation(backend.register("5551110003", "pw", false));
        String first = backend.printed("SMS to 5551110003");
        click(a, R.id.btnReenvioSms);
        waitFor(() -> text(a, R.id.lblRespuesta).equals("Le enviamos una nueva clave de activación al 5551110003."));
        // A newer SMS line is printed for the same phone after the resend.
        assertTrue(backend.printed("SMS to 5551110003") != first);

        // The key comes from the newest SMS line, so the resent key is the one that activates.
        type(a, R.id.txtActivationKey, backend.smsKey("5551110003"));
        click(a, R.id.btnEnviar);
        waitFor(() -> text(a, R.id.lblRespuesta).startsWith("Su cuenta ha sido activada"));
    }

    @Test
    public void loginOfAnActivatedUserSavesItAndOpensTheMap() throws Exception {
        String apikey = backend.register("5551110004", "pw", true);
        StartActivity a = login("5551110004", "pw");
        assertEquals(AvailableTaxisActivity2.class.getName(), nextStarted(a).getComponent().getClassName());
        // Login stores the apikey in the preferences file that the ride screens read.
        assertEquals(apikey, a.getSharedPreferences("PreferenciasPermanentes", 0).getString("apikey", ""));
        // A fresh start screen shows the saved phone number.
        assertEquals("5551110004", text(Robolectric.setupActivity(StartActivity.class), R.id.txtUserName));
    }

    @Test
    public void loginOfANewUserOpensActivationWithItsApikey() throws Exception {
        String apikey = backend.register("5551110005", "pw", false);
        Intent next = nextStarted(login("5551110005", "pw"));
        assertEquals(ActivationKeyActivity.class.getName(), next.getComponent().getClassName());
        // The activation screen gets the same apikey that registration returned.
        assertEquals(apikey, next.getStringExtra("apikey"));
    }

    @Test
    public void loginWithAWrongPasswordShowsTheServersWord() throws Exception {
        backend.register("5551110006", "pw", true);
        login("5551110006", "otro");
        // The toast text comes from the server's answer, so the test waits for it to arrive.
        waitFor(() -> "Móvil o password incorrectos.".equals(toast()));
    }

    @Test
    public void callUsPrivacyLinkAndLocationPermission() {
        StartActivity a = Robolectric.setupActivity(StartActivity.class);
        // The start screen asks for fine location as soon as it opens.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);

        click(a, R.id.btnLlamanos);
        // Without the call permission, the first click only requests it.
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        click(a, R.id.btnLlamanos);
        // Once the permission is granted, the same click starts a direct call.
        Intent call = nextStarted(a);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5550123", call.getDataString());

        click(a, R.id.btnPoliticaP);
        // The privacy button starts its view intent at once, so no waiting is needed.
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://www.taxi-info.example/docs/pp.html", view.getDataString());
    }
}
