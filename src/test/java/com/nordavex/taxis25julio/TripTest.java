/*
 * Drives the ride screens against the per-test server. It covers nearby taxis, the choice of
 * origin, the quote, the search for a driver, waiting, the trip, payment, ranking and the
 * back-button prompt. It also checks recovery after a lost connection and cleanup when screens
 * close. The test plays the driver's side by posting driver methods straight to the server. It
 * sets the rider up through the app's shared preferences, feeds positions through the shadow
 * location manager and supplies addresses through Places. Screens poll on timers, so every
 * advances the main looper's clock while waitFor gives the network threads real time to answer.
 */
package com.nordavex.taxis25julio;

import static com.nordavex.taxis25julio.Backend.click;
import static com.nordavex.taxis25julio.Backend.nextStarted;
import static com.nordavex.taxis25julio.Backend.text;
import static com.nordavex.taxis25julio.Backend.type;
import static com.nordavex.taxis25julio.Backend.waitFor;
import static com.nordavex.taxis25julio.Places.address;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.Switch;
import android.widget.TextView;

import com.android.volley.NetworkDispatcher;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.time.Duration;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Places.class)
public class TripTest {

    @Rule
    public Backend backend = new Backend();

    /**
     * The same preferences file from which the screens read the apikey, the service type and the
     * trip id.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("PreferenciasPermanentes", 0);
    }

    private static void locate(String provider, double lat, double lon) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(lon);
        // Stamped with the current time so that the fix counts as fresh.
        l.setTime(System.currentTimeMillis());
        // Hands the fix for that provider to the shadow location manager, which passes it to the
        // registered listeners.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
    }

    /** A logged-in rider who asks for the service. */
    private String rider(String service) throws Exception {
        String apikey = backend.register("5552220001", "pw", true);
        // Saved with commit, so the values are written before any screen reads them.
        prefs().edit().putString("apikey", apikey).putString("service_type", service).commit();
        return apikey;
    }

    private String driver(String name, String service, double lat, double lon) throws Exception {
        // The plate and the driver's phone are fixed, which the waiting screen's labels and call
        // action check later.
        return backend.post("method", "driver_online", "name", name, "placas", "ABC-123", "cel", "5559990001",
                "service", service, "lat", "" + lat, "lon", "" + lon).getString("idDriver");
    }

    private void drive(String idDriver, String action) throws Exception {
        // Every action must be accepted by the server, so an action given out of order fails the
        // test here.
        assertEquals("true", backend.post("method", "driver_trip", "idDriver", idDriver, "action", action).getString("success"));
    }

    private void move(String idDriver, double lat, double lon) throws Exception {
        // The server's answer is ignored; screens see the new position on their next poll.
        backend.post("method", "driver_move", "idDriver", idDriver, "lat", "" + lat, "lon", "" + lon);
    }

    /** The rider's trip, offered to the driver and taken up to the given actions; its id is saved as the app does. */
    private void tripWith(String idDriver, String... actions) throws Exception {
        // Creates a trip at a fixed origin for a rider of the normal service and keeps the
        // server's trip id.
        String idTrip = backend.post("method", "tripStatusRequest", "apikey", rider("NORMAL"), "lat", "20.6", "lon", "-100.4",
                "strOrigin", "Av. Juárez 10").getString("idTrip");
        // Assigns the trip to the driver directly instead of going through the search screen.
        backend.post("method", "assignTripToDriver", "idDriver", idDriver, "idTrip", idTrip);
        for (String action : actions) {
            drive(idDriver, action);
        }
        // Stored last, so a screen opened afterwards reads a trip already in the state that the
        // actions left it in.
        prefs().edit().putString("idTrip", idTrip).commit();
    }

    /** Lets the app's timers run, the given seconds at a time, until the condition holds. */
    private static void every(int seconds, java.util.function.BooleanSupplier condition) {
        waitFor(() -> {
            // Each check first moves the main looper's clock forward by the given seconds, so a
            // screen polling every N seconds fires on each pass when N is at most that many
            // seconds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
            return condition.getAsBoolean();
        });
    }

    private static Intent startedAfter(Activity activity, int seconds) {
        Intent[] next = new Intent[1];
        // Unlike nextStarted, this counts a permission request as a started activity.
        every(seconds, () -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    private static String started(Activity activity, int seconds) {
        // The short name is relative to the package, hence the leading dot in the assertions.
        return startedAfter(activity, seconds).getComponent().getShortClassName();
    }

    private static GoogleMap map(Activity a, int id) {
        // The maps live in platform fragments, so they are found through getFragmentManager.
        return ((MapFragment) a.getFragmentManager().findFragmentById(id)).getMap();
    }

    private static void go(Activity a, int id, String text) {
        TextView field = a.findViewById(id);
        field.setText(text);
        // Emulates pressing Enter on the keyboard, which the screens take as the cue to look up
        // the text.
        field.onEditorAction(EditorInfo.IME_ACTION_GO);
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static Intent origin(Class<? extends Activity> cls) {
        // The origin extras that the search screen reads, matching the coordinates used in
        // tripWith.
        return new Intent(RuntimeEnvironment.getApplication(), cls).putExtra("strOrigin", "Av. Juárez 10").putExtra("latOrigin", 20.6).putExtra("lonOrigin", -100.4);
    }

    @Test
    public void nearbyTaxisOfTheChosenServiceAreShownAndRefreshed() throws Exception {
        rider("EJECUTIVO");
        locate(LocationManager.GPS_PROVIDER, 20.6, -100.4);
        driver("Eva", "EJECUTIVO", 20.61, -100.41);
        String nico = driver("Nico", "NORMAL", 20.62, -100.42);
        AvailableTaxisActivity2 a = Robolectric.setupActivity(AvailableTaxisActivity2.class);
        GoogleMap map = map(a, R.id.map_available2);

        // Two markers appear: the rider's own position and the only driver of the executive
        // service.
        waitFor(() -> map.getMarkers().size() == 2);
        assertEquals(new LatLng(20.6, -100.4), map.getCameraPosition().target);
        // The rider's marker comes first, so index 1 is the driver.
        assertEquals("Yo", map.getMarkers().get(0).getTitle());
        assertEquals(new LatLng(20.61, -100.41), map.getMarkers().get(1).getPosition());
        assertEquals(R.drawable.car32, map.getMarkers().get(1).getIcon().resourceId);

        ((Switch) a.findViewById(R.id.switch1)).setChecked(true);
        // Switching on selects the normal service, whose driver takes the second marker with the
        // taxi icon.
        waitFor(() -> map.getMarkers().get(1).getIcon().resourceId == R.drawable.taxi32);
        assertEquals(new LatLng(20.62, -100.42), map.getMarkers().get(1).getPosition());

        move(nico, 20.63, -100.43);
        // Moves in steps of ten simulated seconds until the map's next poll picks up the moved
        // driver.
        every(10, () -> map.getMarkers().get(1).getPosition().latitude == 20.63);

        click(a, R.id.btnSolicitar);
        // Requesting leads to the choice of origin, and estimating leads to the quote screen.
        assertEquals(".MyOrOtherOriginActivity", nextStarted(a).getComponent().getShortClassName());
        click(a, R.id.btnEstimar);
        assertEquals(".QuotesActivity", nextStarted(a).getComponent().getShortClassName());
    }

    @Test
    public void serviceSwitchAndCurrentOrOtherOrigin() {
        // Only coarse permission is granted, so the network provider's fix is used.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        locate(LocationManager.NETWORK_PROVIDER, 20.6, -100.4);
        Places.here = List.of(address(20.6, -100.4, "Av. Juárez 10", "Centro"));
        MyOrOtherOriginActivity a = Robolectric.setupActivity(MyOrOtherOriginActivity.class);
        ImageView image = a.findViewById(R.id.imgTipoServicio);
        // With the switch off the screen shows the executive picture, and turning it on shows the
        // taxi.
        assertEquals(R.drawable.ejecutivo, shadowOf(image.getDrawable()).getCreatedFromResId());
        ((Switch) a.findViewById(R.id.switch1)).setChecked(true);
        assertEquals(R.drawable.taxi, shadowOf(image.getDrawable()).getCreatedFromResId());

        click(a, R.id.btnUbicacionActual);
        Intent next = nextStarted(a);
        assertEquals(".LockingForACarActivity", next.getComponent().getShortClassName());
        // Each address line is followed by " | ", so two lines end with a trailing separator.
        assertEquals("Av. Juárez 10 | Centro | ", next.getStringExtra("strOrigin"));
        assertEquals(-100.4, next.getDoubleExtra("lonOrigin", 0), 1e-9);
        // Leaving with the switch on saves the normal service.
        assertEquals("NORMAL", prefs().getString("service_type", ""));

        MyOrOtherOriginActivity b = Robolectric.setupActivity(MyOrOtherOriginActivity.class);
        click(b, R.id.btnOtraUbicacion);
        assertEquals(".SelectOrigin2Activity", nextStarted(b).getComponent().getShortClassName());
        // A new screen starts with the switch off, and leaving it saves the executive service
        // again.
        assertEquals("EJECUTIVO", prefs().getString("service_type", ""));
    }

    @Test
    public void otherOriginIsGeocodedOrChosen() {
        Places.byName.put("Juarez", List.of(address(20.61, -100.41, "Av. Juárez 10")));
        Places.byName.put("Centro", List.of(address(1, 2, "Centro Norte"), address(3, 4, "Centro Sur")));
        SelectOrigin2Activity a = Robolectric.setupActivity(SelectOrigin2Activity.class);
        click(a, R.id.btnSetOrigin);
        // There is no permission and no typed text, so the screen has no place to use.
        assertEquals("No se pudo obtener su ubicación actual", toast());
        type(a, R.id.txtOrigen, "Juarez");
        click(a, R.id.btnSetOrigin);
        // Typed text counts only after Enter has looked it up.
        assertEquals("Debe capturar un origen y presionar Enter", toast());

        go(a, R.id.txtOrigen, "Centro");
        // Two matches open a chooser, and item 1 picks the second address.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // The chosen address line is written back with a trailing space.
        assertEquals("Centro Sur ", text(a, R.id.txtOrigen));

        go(a, R.id.txtOrigen, "Juarez");
        // A single match fills in the field directly, with no chooser.
        assertEquals("Av. Juárez 10 ", text(a, R.id.txtOrigen));
        click(a, R.id.btnSetOrigin);
        Intent next = nextStarted(a);
        assertEquals(".LockingForACarActivity", next.getComponent().getShortClassName());
        assertEquals("Av. Juárez 10 ", next.getStringExtra("strOrigin"));
        assertEquals(20.61, next.getDoubleExtra("latOrigin", 0), 1e-9);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        locate(LocationManager.NETWORK_PROVIDER, 20.6, -100.4);
        SelectOrigin2Activity here = Robolectric.setupActivity(SelectOrigin2Activity.class);
        click(here, R.id.btnSetOrigin);
        // With no text typed and a fix available, the current position becomes the origin.
        assertEquals(20.6, nextStarted(here).getDoubleExtra("latOrigin", 0), 1e-9);
    }

    @Test
    public void quoteFromTheTypedOriginToTheDestination() throws Exception {
        // The current position is far from the typed origin, to show that the typed one is what
        // gets quoted.
        locate(LocationManager.NETWORK_PROVIDER, 19.4, -99.1);
        Places.byName.put("Juarez", List.of(address(20.6, -100.4, "Av. Juárez 10")));
        Places.byName.put("Zocalo", List.of(address(20.62, -100.4, "Zócalo")));
        QuotesActivity a = Robolectric.setupActivity(QuotesActivity.class);
        click(a, R.id.btnCotizar);
        // Quoting needs a destination that has been looked up.
        assertEquals("Debe capturar un destino y presionar Enter", toast());

        go(a, R.id.txtOrigen, "Juarez");
        go(a, R.id.txtDestino, "Zocalo");
        click(a, R.id.btnCotizar);
        waitFor(() -> !text(a, R.id.lblMonto).isEmpty());
        // Both filled-in texts end in a space, hence the double space before the joining word.
        assertEquals("De Av. Juárez 10  a Zócalo ", text(a, R.id.lblUbicaciones));
        // The fare is asked of the server for the same coordinates, so the expected amount is not
        // fixed in the test.
        String monto = backend.post("method", "getEstimation", "latO", "20.6", "lonO", "-100.4", "latD", "20.62", "lonD", "-100.4").getString("monto");
        assertEquals("$ " + monto, text(a, R.id.lblMonto));

        click(a, R.id.btnContinuar);
        assertEquals(".AvailableTaxisActivity2", nextStarted(a).getComponent().getShortClassName());
    }

    @Test
    public void requestGoesToTheNearestDriverThenTheNextWhenRejected() throws Exception {
        rider("NORMAL");
        // The first driver is 0.001 degrees away and the second 0.01; the third is nearer still
        // but executive, so the normal rider's request goes to the first.
        String nico = driver("Nico", "NORMAL", 20.601, -100.4);
        String fer = driver("Fer", "NORMAL", 20.61, -100.4);
        driver("Eva", "EJECUTIVO", 20.6001, -100.4);
        LockingForACarActivity a = Robolectric.buildActivity(LockingForACarActivity.class, origin(LockingForACarActivity.class)).setup().get();

        waitFor(() -> "Solicitando el servicio a Nico".equals(toast()));
        drive(nico, "reject");
        // After the refusal the search moves on to the next nearest driver of the service;
        // nine-second steps let its timer run.
        every(9, () -> "Solicitando el servicio a Fer".equals(toast()));
        drive(fer, "accept");
        assertEquals(".WaitSelectedTaxiActivity2", started(a, 9));
        // The trip id is saved on acceptance, and on a fresh server the first trip is "1".
        assertEquals("1", prefs().getString("idTrip", ""));
    }

    @Test
    public void requestWithNoTaxiOnlineGoesBackToTheMap() throws Exception {
        rider("NORMAL");
        driver("Eva", "EJECUTIVO", 20.6001, -100.4);
        LockingForACarActivity a = Robolectric.buildActivity(LockingForACarActivity.class, origin(LockingForACarActivity.class)).setup().get();
        // The only driver online offers the other service, so no driver can be asked.
        waitFor(() -> "En este momento no hay carros disponibles.".equals(toast()));
        // The screen returns to the map after a timer.
        assertEquals(".AvailableTaxisActivity2", started(a, 4));
    }

    @Test
    public void waitShowsTheDriverAndFollowsTheTrip() throws Exception {
        String nico = driver("Nico", "NORMAL", 20.61, -100.4);
        tripWith(nico, "accept");
        locate(LocationManager.GPS_PROVIDER, 20.6, -100.4);
        WaitSelectedTaxiActivity2 a = Robolectric.setupActivity(WaitSelectedTaxiActivity2.class);
        // Calling the driver stays disabled until the taxi has arrived.
        assertFalse(a.findViewById(R.id.btnLlamalo).isEnabled());
        waitFor(() -> text(a, R.id.lblConductor).equals("Nico"));
        assertEquals("Placas: ABC-123", text(a, R.id.lblPlacas));
        ImageView photo = a.findViewById(R.id.imageView);
        // The photo comes through the shared image loader; the check waits, one simulated second
        // at a time, for a decoded bitmap 64 pixels wide.
        every(1, () -> photo.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == 64);

        GoogleMap map = map(a, R.id.map_wait_selected2);
        move(nico, 20.605, -100.4);
        // The driver's marker follows the driver's position on the next poll.
        every(10, () -> map.getMarkers().size() == 2 && map.getMarkers().get(1).getPosition().latitude == 20.605);
        assertEquals("Yo", map.getMarkers().get(0).getTitle());

        drive(nico, "arrive");
        every(10, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Two more ten-second rounds of polling must not open a second alert for the same arrival.
        every(10, () -> true);
        every(10, () -> true);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals("Su taxi llegó", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        assertTrue(a.findViewById(R.id.btnLlamalo).isEnabled());
        click(a, R.id.btnLlamalo);
        // Without the call permission, the click starts nothing.
        assertEquals(null, shadowOf(a).getNextStartedActivity());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        click(a, R.id.btnLlamalo);
        Intent call = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5559990001", call.getDataString());

        drive(nico, "start");
        // When the driver starts the trip, the rider moves to the travelling screen.
        assertEquals(".TravellingActivity2", started(a, 10));
    }

    @Test
    public void waitEndsWhenTheDriverCancels() throws Exception {
        String nico = driver("Nico", "NORMAL", 20.61, -100.4);
        // The trip is already cancelled when the screen opens, so its first poll sends the rider
        // back to the map with the reason.
        tripWith(nico, "accept", "cancel");
        WaitSelectedTaxiActivity2 a = Robolectric.setupActivity(WaitSelectedTaxiActivity2.class);
        assertEquals(".AvailableTaxisActivity2", started(a, 10));
        assertEquals("Cancelado por el Conductor.", toast());
    }

    @Test
    public void searchAndMapGoOnAfterALostConnection() throws Exception {
        rider("NORMAL");
        locate(LocationManager.GPS_PROVIDER, 20.6, -100.4);
        String nico = driver("Nico", "NORMAL", 20.601, -100.4);
        String eva = driver("Eva", "EJECUTIVO", 20.61, -100.4);
        // Two polling screens are open: the search, waiting on the first driver, and the
        // nearby-taxis map.
        LockingForACarActivity a = Robolectric.buildActivity(LockingForACarActivity.class, origin(LockingForACarActivity.class)).setup().get();
        waitFor(() -> "Solicitando el servicio a Nico".equals(toast()));
        AvailableTaxisActivity2 m = Robolectric.setupActivity(AvailableTaxisActivity2.class);
        GoogleMap map = map(m, R.id.map_available2);
        waitFor(() -> map.getMarkers().size() == 2);

        // Each of the two screens fails one poll.
        lostConnectionFor(2);
        drive(nico, "accept");
        move(eva, 20.605, -100.4);
        // After the server resumes, the map catches up with the executive driver's move and the
        // search sees the acceptance.
        every(10, () -> map.getMarkers().get(1).getPosition().latitude == 20.605);
        assertEquals(".WaitSelectedTaxiActivity2", started(a, 9));
    }

    @Test
    public void waitingAndTravelGoOnAfterALostConnection() throws Exception {
        String nico = driver("Nico", "NORMAL", 20.61, -100.4);
        // The taxi has already arrived, so the waiting screen's alert shows that its polling is
        // running.
        tripWith(nico, "accept", "arrive");
        locate(LocationManager.GPS_PROVIDER, 20.6, -100.4);
        WaitSelectedTaxiActivity2 w = Robolectric.setupActivity(WaitSelectedTaxiActivity2.class);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        TravellingActivity2 t = Robolectric.setupActivity(TravellingActivity2.class);

        // Again two screens, waiting and travelling, each fail one poll.
        lostConnectionFor(2);
        drive(nico, "start");
        assertEquals(".TravellingActivity2", started(w, 10));
        drive(nico, "finish");
        assertEquals(".PaymentActivity", started(t, 10));
    }

    /** The server stops answering until the screens' next polls, the given number, have failed. */
    private void lostConnectionFor(int polls) throws Exception {
        // Counted before the pause so that only toasts shown during the outage count.
        int shown = ShadowToast.shownToastCount();
        // The stopped process keeps connections open without answering, so requests fail by
        // timeout rather than by refusal.
        backend.pause(true);
        // Ten simulated seconds make every screen's polling timer fire into the silent server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Each failed poll shows one toast, and each caller passes one poll per open polling
        // screen.
        waitFor(() -> ShadowToast.shownToastCount() == shown + polls);
        assertTrue(toast().contains("TimeoutError"));
        // The process resumes, and the next polls get answers again.
        backend.pause(false);
    }

    @Test
    public void leavingAScreenEndsItsPollingAndItsThreads() throws Exception {
        // Live dispatcher threads before this test's screens start.
        long threads = dispatchers();
        rider("NORMAL");
        locate(LocationManager.GPS_PROVIDER, 20.6, -100.4);
        String nico = driver("Nico", "NORMAL", 20.601, -100.4);
        String eva = driver("Eva", "EJECUTIVO", 20.61, -100.4);
        ActivityController<AvailableTaxisActivity2> m = Robolectric.buildActivity(AvailableTaxisActivity2.class).setup();
        GoogleMap map = map(m.get(), R.id.map_available2);
        ActivityController<LockingForACarActivity> a = Robolectric.buildActivity(LockingForACarActivity.class, origin(LockingForACarActivity.class)).setup();
        waitFor(() -> "Solicitando el servicio a Nico".equals(toast()));
        // Both screens must be polling before they are closed.
        every(9, () -> map.getMarkers().size() == 2);
        // From here on, changes on the server must reach none of the closed screens.
        m.destroy();
        a.destroy();
        drive(nico, "accept");
        move(eva, 20.605, -100.4);

        ActivityController<WaitSelectedTaxiActivity2> w = Robolectric.buildActivity(WaitSelectedTaxiActivity2.class).setup();
        ActivityController<TravellingActivity2> t = Robolectric.buildActivity(TravellingActivity2.class).setup();
        waitFor(() -> text(w.get(), R.id.lblConductor).equals("Nico"));
        // The waiting screen must be showing both markers before it is closed.
        every(10, () -> map(w.get(), R.id.map_wait_selected2).getMarkers().size() == 2);
        w.destroy();
        t.destroy();
        drive(nico, "arrive");
        drive(nico, "start");
        drive(nico, "finish");
        // Three rounds of ten simulated seconds give any leftover timer a chance to fire.
        for (int i = 0; i < 3; i++) {
            every(10, () -> true);
        }
        // The closed map still shows the executive driver where it was before the move.
        assertEquals(20.61, map.getMarkers().get(1).getPosition().latitude, 1e-9);
        for (Activity left : new Activity[] {m.get(), a.get(), w.get(), t.get()}) {
            // None of the closed screens started another.
            assertEquals(null, shadowOf(left).getNextStartedActivity());
        }
        assertEquals(0, ShadowDialog.getShownDialogs().size());
        // only the shared image loader's queue stays
        waitFor(() -> dispatchers() <= threads + 4);
    }

    /**
     * Counts live Volley network threads across the JVM; Volley starts four per queue by default,
     * which is the allowance the final check gives the shared image loader's queue.
     */
    private static long dispatchers() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher && t.isAlive()).count();
    }

    @Test
    public void leavingAScreenEndsItsLocationUpdates() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Places.byName.put("Zocalo", List.of(address(20.62, -100.4, "Zócalo")));
        ActivityController<QuotesActivity> quotes = Robolectric.buildActivity(QuotesActivity.class).setup();
        go(quotes.get(), R.id.txtDestino, "Zocalo");
        click(quotes.get(), R.id.btnCotizar);
        // There is no location fix yet, so the quote cannot use the current position.
        assertEquals("No se pudo obtener su ubicación actual", toast());
        ActivityController<SelectOrigin2Activity> other = Robolectric.buildActivity(SelectOrigin2Activity.class).setup();
        click(other.get(), R.id.btnSetOrigin);
        ActivityController<MyOrOtherOriginActivity> mine = Robolectric.buildActivity(MyOrOtherOriginActivity.class).setup();
        click(mine.get(), R.id.btnUbicacionActual);
        ActivityController<TravellingActivity2> travel = Robolectric.buildActivity(TravellingActivity2.class).setup();
        // Runs work that the screens posted, such as listener registrations, before counting.
        shadowOf(Looper.getMainLooper()).idle();
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // One location listener for each open screen: quote, other origin, own origin and travel.
        assertEquals(4, shadowOf(lm).getLocationUpdateListeners().size());
        quotes.destroy();
        other.destroy();
        mine.destroy();
        travel.destroy();
        // Destroying the screens removes every listener.
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void travelFollowsTheRiderAndEndsWithTheFare() throws Exception {
        String nico = driver("Nico", "NORMAL", 20.6, -100.4);
        tripWith(nico, "accept", "arrive", "start");
        locate(LocationManager.GPS_PROVIDER, 20.6, -100.4);
        TravellingActivity2 a = Robolectric.setupActivity(TravellingActivity2.class);
        GoogleMap map = map(a, R.id.map_travelling2);
        // Only the rider's own marker is on the travel map.
        waitFor(() -> map.getMarkers().size() == 1);
        assertEquals("Yo", map.getMarkers().get(0).getTitle());
        locate(LocationManager.GPS_PROVIDER, 20.61, -100.4);
        // The marker follows each new fix.
        waitFor(() -> map.getMarkers().get(0).getPosition().latitude == 20.61);

        move(nico, 20.61, -100.4);
        every(10, () -> true);
        // A move by the driver alone does not end the trip.
        assertEquals(null, shadowOf(a).getNextStartedActivity());
        drive(nico, "finish");
        // The finish is seen on a poll, in steps of ten simulated seconds.
        Intent pay = startedAfter(a, 10);
        assertEquals(".PaymentActivity", pay.getComponent().getShortClassName());
        // The distance and the total arrive as text with two decimals.
        assertEquals("1.11", pay.getStringExtra("distanciaRecorrida"));
        assertEquals("13.90", pay.getStringExtra("total"));
    }

    @Test
    public void paymentShowsTheFareAndLeadsToTheRanking() {
        // The extras are named as the screen reads them, and all of them are text.
        Intent fare = new Intent(RuntimeEnvironment.getApplication(), PaymentActivity.class).putExtra("distanciaRecorrida", "1.11").putExtra("unidad", "km")
                .putExtra("tarifa", "12.50").putExtra("subtotal", "13.90").putExtra("dejadasExtra", "0")
                .putExtra("minutosEspera", "2").putExtra("total", "13.90").putExtra("formaPago", "Efectivo");
        PaymentActivity a = Robolectric.buildActivity(PaymentActivity.class, fare).setup().get();
        // The distance label joins the value with the unit extra.
        assertEquals("Distancia: 1.11 km", text(a, R.id.lblDistancia));
        assertEquals("Tiempo de espera: 2", text(a, R.id.lblMinutosE));
        assertEquals("Total: 13.90", text(a, R.id.lblTotal));
        assertEquals("Forma de Pago: Efectivo", text(a, R.id.lblFormaPago));
        click(a, R.id.btnAceptar);
        assertEquals(".DriverRankingActivity", nextStarted(a).getComponent().getShortClassName());
    }

    @Test
    public void rankingIsStoredWithTheTripAndNoStarsCountAsFour() throws Exception {
        String nico = driver("Nico", "NORMAL", 20.6, -100.4);
        tripWith(nico, "accept", "arrive", "start", "finish");
        DriverRankingActivity a = Robolectric.setupActivity(DriverRankingActivity.class);
        // The driver's name is fetched for the finished trip that tripWith saved.
        waitFor(() -> text(a, R.id.lblConductor).equals("Nico"));
        type(a, R.id.txtComentario, "Muy amable");
        // With no stars touched, 4 is sent, as the server's printed line shows.
        click(a, R.id.btnEnviar);
        assertEquals(".AvailableTaxisActivity2", nextStarted(a).getComponent().getShortClassName());
        // The server prints each ranking with the trip id, the stars and the comment.
        assertNotNull(backend.printed("Ranking of trip 1: 4 stars, Muy amable"));

        DriverRankingActivity b = Robolectric.setupActivity(DriverRankingActivity.class);
        ((RatingBar) b.findViewById(R.id.ratingBar)).setRating(2);
        click(b, R.id.btnEnviar);
        // The stars are set to 2 and there is no comment, so the line ends right after the
        // separator.
        waitFor(() -> backend.printed("Ranking of trip 1: 2 stars, ") != null);
    }

    @Test
    public void backAsksBeforeClosingTheApp() {
        // Screens that need extras are built with them, so each one opens fully before back is
        // pressed.
        Activity[] screens = {
                Robolectric.buildActivity(PaymentActivity.class, new Intent(RuntimeEnvironment.getApplication(), PaymentActivity.class).putExtra("total", "1")).setup().get(),
                Robolectric.setupActivity(DriverRankingActivity.class),
                Robolectric.setupActivity(MyOrOtherOriginActivity.class),
                Robolectric.setupActivity(SelectOrigin2Activity.class),
                Robolectric.setupActivity(QuotesActivity.class),
                Robolectric.buildActivity(LockingForACarActivity.class, origin(LockingForACarActivity.class)).setup().get()};
        for (Activity a : screens) {
            // Back only shows the prompt, and the screen stays open.
            a.onBackPressed();
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("¿Decea cerrar la app?", shadowOf(dialog).getMessage().toString());
            assertFalse(a.isFinishing());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Runs whatever the positive button posted before checking that the screen is
            // finishing.
            shadowOf(Looper.getMainLooper()).idle();
            // The class name in the message shows which screen failed.
            assertTrue(a.getClass().getSimpleName(), a.isFinishing());
        }
    }
}
