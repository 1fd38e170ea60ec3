package com.nordavex.taxis25julio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.util.ReflectionHelpers;

/** Runs the stand-in server (stubs/BackendServer.java) for one test, and helps the test wait on the app. */
public class Backend extends ExternalResource {
    private Process process;
    private final List<String> output = new ArrayList<>();

    @Override
    protected void before() throws Exception {
        String port = String.valueOf(new URL(Constants.URL_BASE).getPort());
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/BackendServer.java", port)
                .redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"))) {
                for (String line; (line = r.readLine()) != null; ) {
                    synchronized (output) {
                        output.add(line);
                    }
                }
            } catch (Exception ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        waitFor(() -> printed("listening") != null);
    }

    @Override
    protected void after() {
        // The host drops the main looper's pending messages after each test, which would leave the
        // shared image loader waiting on a lost batch; a new app process starts without it.
        ReflectionHelpers.setStaticField(CustomVolleyRequest.class, "customVolleyRequest", null);
        process.destroyForcibly();
        try {
            process.waitFor();
        } catch (InterruptedException ignored) {
        }
    }

    /** Stops the server's process, or lets it go on: a connection lost for a while. */
    public void pause(boolean paused) throws Exception {
        new ProcessBuilder("kill", paused ? "-STOP" : "-CONT", String.valueOf(process.pid())).start().waitFor();
    }

    /** The last line that the server printed containing the text, or null. */
    public String printed(String text) {
        synchronized (output) {
            for (int i = output.size() - 1; i >= 0; i--) {
                if (output.get(i).contains(text)) {
                    return output.get(i);
                }
            }
        }
        return null;
    }

    /** The activation key of the last SMS sent to the phone. */
    public String smsKey(String tel) {
        String line = printed("SMS to " + tel);
        return line.substring(line.lastIndexOf(' ') + 1);
    }

    public JSONObject post(String... keysAndValues) throws Exception {
        HashMap<String, String> data = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return new JSONObject(new SendDataToServerClass().sendPostRequest(Constants.URL_BASE, data)).getJSONObject("response");
    }

    /** Registers a user as the app does, activated or not, and gives its apikey. */
    public String register(String tel, String password, boolean activate) throws Exception {
        MCrypt m = new MCrypt();
        String apikey = post("method", "add_user", "name", MCrypt.bytesToHex(m.encrypt("ana")), "email", "",
                "tel", MCrypt.bytesToHex(m.encrypt(tel)), "password", MCrypt.bytesToHex(m.encrypt(password))).getString("apikey");
        if (activate) {
            post("method", "to_activate", "apikey", apikey, "activationkey", smsKey(tel));
        }
        return apikey;
    }

    /** Runs the main looper until the condition holds, while the network threads answer. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits for the activity to start another one, permission requests aside, and gives its intent. */
    public static Intent nextStarted(Activity activity) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null
                && !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next[0].getAction()));
        return next[0];
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }
}
