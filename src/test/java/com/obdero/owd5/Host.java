package com.obdero.owd5;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.obdero.owd5.activity.ActSettings;
import com.obdero.owd5.fragment.BaseFragment;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import json.DataFetcherOWD;
import standin.ThermostatService;
import valdalia.volley.IDVolley;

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
        // Port 0 lets the system pick a free port; the JSON file seeds users and thermostats.
        ThermostatService service = new ThermostatService(0, "stubs/thermostats.json");
        service.start();
        // A static, so it is pointed at this test's port each time.
        DataFetcherOWD.BASEURL = service.getBaseUrl();
        // Clears a session left by an earlier test; the app then signs in by itself unless a test
        // sets one.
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
        // setup() runs create, start, resume and makes the window visible.
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    /** ActSettings (the menu) of the seeded user, signed in and with the zones loaded. */
    public static Activity settings(ThermostatService service) throws Exception {
        loggedIn("tester", "secret1");
        Config.SESSION_ID = signIn(service, "tester", "secret1");
        // Emptied and reloaded from the service; the seeded user has two zones.
        ThermostatHelper.initGroups(new ArrayList<>());
        ThermostatHelper.checkGroups();
        waitFor(() -> ThermostatHelper.getGroups().size() == 2);
        return start(ActSettings.class, null);
    }

    /** Waits until the activity asked for another one, and starts that one as the host would. */
    @SuppressWarnings("unchecked")
    public static Activity follow(Activity from) throws Exception {
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the first non-null one is kept
        // in the array.
        waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return start((Class<? extends Activity>) Class.forName(next[0].getComponent().getClassName()), next[0]);
    }

    /** Runs the main looper (Volley answers, hub pushes, delays) until the condition holds, at most 20 s. */
    public static void waitFor(BooleanSupplier condition) {
        // A wall-clock deadline, since idleFor moves only the looper's clock.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // 100 ms of looper time per round; the short real sleep lets Volley's and the hub's
            // threads post their answers.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs leave (the user leaving while a request runs), then the main looper until that request's answer is delivered. */
    public static void answerAfter(Activity activity, Runnable leave) {
        // Any request that finishes ends the wait, so only the request of the screen being left
        // should be running.
        RequestQueue queue = IDVolley.getInstance(activity).getRequestQueue();
        boolean[] done = {false};
        RequestQueue.RequestFinishedListener<Object> finished = r -> done[0] = true;
        queue.addRequestFinishedListener(finished);
        leave.run();
        waitFor(() -> done[0]);
        // Removed so that later requests do not reach this listener.
        queue.removeRequestFinishedListener(finished);
    }

    /** Waits until the shown screen (BaseFragment.currentFragment) is one of this class. */
    public static void at(Class<?> screen) {
        waitFor(() -> screen.isInstance(BaseFragment.currentFragment));
    }

    /** The shown view under root whose text is exactly this, or null. */
    public static View find(View root, String text) {
        // A hidden or gone view hides its whole subtree.
        if (root.getVisibility() != View.VISIBLE) return null;
        // Only an exact match of the whole text counts.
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

    /**
     * Clicks the shown enabled view with this text, or its nearest parent that takes clicks; scrolls
     * the list down to it.
     */
    public static void click(Activity activity, String text) {
        waitFor(() -> {
            if (shows(activity, text)) return true;
            // A RecyclerView makes only the rows in view, so it is scrolled 100 px per round until
            // the text appears.
            View list = activity.findViewById(R.id.list);
            if (list != null) list.scrollBy(0, 100);
            return false;
        });
        View v = find(activity.getWindow().getDecorView(), text);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        assertTrue(v.isEnabled());
        v.performClick();
    }

    /** The overview row of the zone with this name in the zone list, or null. */
    public static View row(Activity activity, String name) {
        RecyclerView list = activity.findViewById(R.id.list);
        for (int i = 0; i < list.getChildCount(); i++)
            if (name.equals(text(list.getChildAt(i), R.id.name))) return list.getChildAt(i);
        return null;
    }

    /** The latest dialog if it is an AlertDialog and still shown, or null. */
    public static AlertDialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // A dismissed dialog gives null, so waiting for a non-null one waits for a new dialog.
        return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
    }

    /** Presses a button of the shown dialog; its answer runs through the main looper. */
    public static void button(int which) {
        dialog().getButton(which).performClick();
        // Runs the button's answer before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of the TextView with this id under root, or null. */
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
        // The answer itself is the failure message.
        assertTrue(answer, answer.contains("\"ErrorCode\":0"));
        return answer;
    }

    /** Signs the user in as another client of the service does; returns the session id. */
    public static String signIn(ThermostatService service, String user, String password) throws Exception {
        // The session id is cut from the answer's raw text, between "SessionId":" and the next
        // quote.
        return post(service, "UserProfile/SignIn", "{\"UserName\":\"" + user + "\",\"Password\":\"" + password + "\",\"CustomerId\":1}")
                .split("\"SessionId\":\"")[1].split("\"")[0];
    }

    /** The stand-in's zone of the seeded user with this name, or null. */
    public static JsonObject zone(ThermostatService service, String name) {
        // Always the seeded user "tester".
        for (JsonElement z : service.groups("tester"))
            if (name.equals(z.getAsJsonObject().get("GroupName").getAsString())) return z.getAsJsonObject();
        return null;
    }
}
