package com.nordavex.taxis25julio;

import static com.nordavex.taxis25julio.Backend.click;
import static com.nordavex.taxis25julio.Backend.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WebTest {

    private static void saveApikey() {
        RuntimeEnvironment.getApplication().getSharedPreferences("PreferenciasPermanentes", 0).edit().putString("apikey", "clave-1").commit();
    }

    @Test
    public void historyLoadsItsPageWithTheBridgeAndRegresarCloses() {
        saveApikey();
        HistoryTripsActivity a = Robolectric.setupActivity(HistoryTripsActivity.class);
        WebView web = a.findViewById(R.id.wvHistoryTrips);
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertEquals("https://www.fleet-web.example/taxis_jf_conductores/getsHtml/historyList.html", shadowOf(web).getLastLoadedUrl());
        assertEquals("clave-1", ((WebInterface) shadowOf(web).getJavascriptInterface("Android")).getClient());
        click(a, R.id.btnRegresar);
        assertTrue(a.isFinishing());
    }

    @Test
    public void cardLoadsItsPageWithTheBridgeAndGoesOnToTheMap() {
        CardRegisterActivity a = Robolectric.setupActivity(CardRegisterActivity.class);
        WebView web = a.findViewById(R.id.wvCard);
        assertEquals("https://web.movilidad-ejemplo.example/user_extras/jquery/1.html", shadowOf(web).getLastLoadedUrl());
        assertTrue(shadowOf(web).getJavascriptInterface("Android") instanceof WebInterface);
        click(a, R.id.btnCardNext);
        assertEquals(".AvailableTaxisActivity2", nextStarted(a).getComponent().getShortClassName());
    }

    @Test
    public void bridgeAnswersThePage() {
        saveApikey();
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(20.6);
        here.setLongitude(-100.4);
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        HistoryTripsActivity a = Robolectric.setupActivity(HistoryTripsActivity.class);
        WebInterface bridge = (WebInterface) shadowOf((WebView) a.findViewById(R.id.wvHistoryTrips)).getJavascriptInterface("Android");

        assertEquals("0.0_0.0", bridge.getLocation());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals("20.6_-100.4", bridge.getLocation());
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        here.setLatitude(20.7);
        shadowOf(lm).simulateLocation(here);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        assertEquals("clave-1", bridge.getUser());
        assertEquals(22, bridge.getAppVersion());
        bridge.showToast("Hola");
        assertEquals("Hola", ShadowToast.getTextOfLatestToast());

        bridge.playSound();
        MediaPlayer player = ReflectionHelpers.getField(bridge, "mMediaPlayer");
        assertTrue(player.isPlaying() && player.isLooping());
        assertEquals(R.raw.censor_beep, shadowOf(player).getSourceResId());
        bridge.stopSound();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertNull(ReflectionHelpers.getField(bridge, "mMediaPlayer"));

        bridge.dialPhone("5551234");
        Intent dial = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5551234", dial.getDataString());
        bridge.openRegister();
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.taxi-service.example/lite/registro.html", view.getDataString());
    }

    @Test
    public void privacyAndNoCarsScreensOpenWithTheirLayouts() {
        PoliticaPrivacidadActivity privacy = Robolectric.setupActivity(PoliticaPrivacidadActivity.class);
        assertEquals("Politica de Privacidad", privacy.getSupportActionBar().getTitle().toString());
        assertNotNull(privacy.findViewById(R.id.btnCardNext));
        NoCarsNowActivity noCars = Robolectric.setupActivity(NoCarsNowActivity.class);
        assertEquals("Sin carros disponibles", noCars.getTitle().toString());
    }

    @Test
    public void pruebasLogsTheFirstListLessTheSecond() {
        Robolectric.setupActivity(PruebasActivity.class);
        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PruebasActivity")) {
            logged.add(item.msg);
        }
        assertEquals(List.of("2", "4", "6", "8", "10", "11", "12", "13", "14", "15", "16", "17"), logged);
    }
}
