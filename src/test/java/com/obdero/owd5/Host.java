package com.obdero.owd5;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import json.DataFetcherOWD;
import standin.ThermostatService;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Android host's part that Robolectric leaves to the runner (starting the activities the app
 * asks for, running the main looper until Volley and the hub have answered), and the service
 * stand-in started in-process for each test.
 */
public final class Host {
    private Host() {
    }

    /**
     * A fresh stand-in on a free port, with the app pointed at it and no session: call from
     * {@code @Before}, and {@code stop()} it in {@code @After}.
     */
    public static ThermostatService service() throws Exception {
        // Robolectric then creates and binds the manifest's services the way Android does.
        System.setProperty("robolectric.bindRealServices", "true");
        ThermostatService service = new ThermostatService(0, "stubs/thermostats.json");
        service.start();
        DataFetcherOWD.BASEURL = service.getBaseUrl();
        Config.SESSION_ID = null;
        return service;
    }

    /** The stored state of a user who logged in earlier, as a restart finds it. */
    public static void loggedIn(String user, String password) {
        Prefs.setDemoMode(false);
        Prefs.setUsernamePassword(user, password);
        Prefs.setLoggedIn(true);
    }

    /** Starts an activity as the launcher or another app would. */
    public static <T extends Activity> T start(Class<T> activity, Intent intent) {
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    /** Waits until the activity asked for another one, and starts that one as the host would. */
    @SuppressWarnings("unchecked")
    public static Activity follow(Activity from) throws Exception {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return start((Class<? extends Activity>) Class.forName(next[0].getComponent().getClassName()), next[0]);
    }

    /** Runs the main looper (Volley answers, hub pushes, delays) until the condition holds, at most 20 s. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The shown view under root whose text is exactly this, or null. */
    public static View find(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** Whether the activity shows a view with exactly this text. */
    public static boolean shows(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text) != null;
    }

    public static String text(View root, int id) {
        TextView view = root == null ? null : root.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    /** A request of another client of the service; the answer must carry ErrorCode 0. */
    public static String post(ThermostatService service, String endpoint, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(service.getBaseUrl() + "/" + endpoint).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        char[] buffer = new char[65536];
        int n = new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8).read(buffer);
        String answer = new String(buffer, 0, n);
        assertTrue(answer, answer.contains("\"ErrorCode\":0"));
        return answer;
    }
}
