package com.obdero.owd5;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.obdero.owd5.activity.ActMain;
import com.obdero.owd5.activity.ActSettings;
import com.obdero.owd5.activity.ActStart;
import com.obdero.owd5.fragment.BaseFragment;
import com.obdero.owd5.fragment.start.FrgLogin;
import com.obdero.owd5.fragment.start.FrgSplash;
import com.obdero.owd5.fragment.start.FrgWelcome;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import json.DataFetcherOWD;
import json.groups.OWDGroupContent;
import standin.ThermostatService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1-3: start, demo mode, log in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rUS")
public class StartLoginTest {
    /**
     * Stays null in the tests that need no service, which is why tearDown checks it first.
     */
    private ThermostatService service;

    @After
    public void tearDown() {
        if (service != null) service.stop();
    }

    @Test
    public void startShowsSplashThenWelcomeOrMainWhenLoggedIn() throws Exception {
        service = Host.service();
        Activity start = Host.start(ActStart.class, null);
        // The splash fragment is current right after launch, before its delay has run.
        assertTrue(BaseFragment.currentFragment instanceof FrgSplash);
        Host.at(FrgWelcome.class);
        assertTrue(Host.shows(start, "Log in") && Host.shows(start, "Create account") && Host.shows(start, "Demo"));
        // Logged out, the start activity stays where it is and starts nothing else.
        assertNull(shadowOf(start).getNextStartedActivity());

        // With stored credentials, a new start skips welcome and ends in the main activity.
        Host.loggedIn("tester", "secret1");
        assertTrue(Host.follow(Host.start(ActStart.class, null)) instanceof ActMain);
    }

    @Test
    public void demoRunsWithoutServiceAndKeepsChangesUntilLogOut() throws Exception {
        Activity first = welcome();
        first.findViewById(R.id.demo_mode_btn).performClick();
        Activity main = Host.follow(first);
        assertTrue(main instanceof ActMain && Prefs.isDemoMode());
        // No bound service connections: demo mode contacts no server.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
        // A demo change, made as the add-thermostat screens make it.
        OWDGroupContent group = ThermostatHelper.Assets.group();
        group.setGroupId(1);
        group.setGroupName("Demo zone");
        ThermostatHelper.updateGroup(group, ThermostatHelper.ACTION_ADD);
        // The list fills asynchronously, so the row is awaited rather than checked at once.
        Host.waitFor(() -> Host.row(main, "Demo zone") != null);
        main.finish();

        // A restart of the app finds it again.
        ThermostatHelper.init(RuntimeEnvironment.getApplication());
        // The zone must survive the helper's reinitialisation and a new start.
        Activity again = Host.follow(Host.start(ActStart.class, null));
        Host.waitFor(() -> Host.row(again, "Demo zone") != null);

        // Menu -> Profile -> Log out removes it.
        again.findViewById(R.id.btn_menu).performClick();
        Activity settings = Host.follow(again);
        assertTrue(settings instanceof ActSettings);
        Host.click(settings, "Profile");
        Host.waitFor(() -> Host.shows(settings, "Log out"));
        Host.find(settings.getWindow().getDecorView(), "Log out").performClick();
        Activity start = Host.follow(settings);
        Host.at(FrgWelcome.class);
        // Log out clears both flags, and the start activity is back at the welcome screen.
        assertFalse(Prefs.isLoggedIn() || Prefs.isDemoMode());

        ThermostatHelper.init(RuntimeEnvironment.getApplication());
        // Entering demo mode again after a fresh init must begin from empty demo data.
        start.findViewById(R.id.demo_mode_btn).performClick();
        Activity fresh = Host.follow(start);
        // Runs pending main-looper work so the list is up to date before the row is checked as
        // absent.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(Host.row(fresh, "Demo zone"));
        assertTrue(ThermostatHelper.getGroups().isEmpty());
    }

    @Test
    public void loginEnablesOnLengthsReportsErrorsAndOpensMain() throws Exception {
        service = Host.service();
        Activity start = welcome();
        start.findViewById(R.id.login_btn).performClick();
        Host.at(FrgLogin.class);
        EditText user = start.findViewById(R.id.input_username), password = start.findViewById(R.id.input_password);
        View login = start.findViewById(R.id.start_btn);
        // The button starts disabled and follows the field lengths. A one-letter name or a
        // five-letter password keeps it off; a six-letter name with a seven-letter password turns
        // it on.
        assertFalse(login.isEnabled());
        type(user, "t", password, "secret1");
        assertFalse(login.isEnabled());
        type(user, "tester", password, "secre");
        assertFalse(login.isEnabled());
        type(user, "tester", password, "wrong12");
        assertTrue(login.isEnabled());

        login.performClick();
        Host.waitFor(() -> Host.shows(start, "Wrong user name or password"));
        // A rejected login empties both fields, which in turn disables the button again.
        assertEquals("", user.getText().toString() + password.getText());
        assertFalse(login.isEnabled());

        // A request that gets no answer says so.
        String url = DataFetcherOWD.BASEURL;
        // Port 1 on loopback is expected to have no listener, so the request fails without any
        // answer.
        DataFetcherOWD.BASEURL = "http://127.0.0.1:1";
        type(user, "tester", password, "secret1");
        login.performClick();
        Host.waitFor(() -> Host.shows(start, "No answer from the server"));

        DataFetcherOWD.BASEURL = url;
        // The fields still hold the values typed before the unanswered try, so this click logs in
        // against the restored address.
        login.performClick();
        Activity main = Host.follow(start);
        assertTrue(main instanceof ActMain);
        assertEquals("tester", service.userOfSession(com.obdero.owd5.Config.SESSION_ID));
        assertTrue(Prefs.isLoggedIn() && !Prefs.isDemoMode());
        assertEquals("tester", Prefs.getUsername());
        assertEquals("secret1", Prefs.getPassword());
    }

    @Test
    public void loginFailingAfterLeavingIsDropped() throws Exception {
        // No service runs here and nothing is asserted after answerAfter. The test passes as long
        // as the failure, arriving after the activity is destroyed, causes no exception.
        ActivityController<ActStart> c = Robolectric.buildActivity(ActStart.class).setup();
        Host.at(FrgWelcome.class);
        c.get().findViewById(R.id.login_btn).performClick();
        Host.at(FrgLogin.class);
        // Set before typing, so the login request goes to a port with no answer.
        DataFetcherOWD.BASEURL = "http://127.0.0.1:1";
        type(c.get().findViewById(R.id.input_username), "tester", c.get().findViewById(R.id.input_password), "secret1");
        // Back leaves the login screen and the app before the request fails.
        Host.answerAfter(c.get(), () -> {
            c.get().findViewById(R.id.start_btn).performClick();
            c.get().onBackPressed();
            c.pause().stop().destroy();
        });
    }

    /** ActStart started logged out, once it shows the welcome screen. */
    private static Activity welcome() {
        Activity start = Host.start(ActStart.class, null);
        Host.at(FrgWelcome.class);
        return start;
    }

    /**
     * The name is set first, then the password; callers check the button only after both.
     */
    private static void type(EditText user, String name, EditText password, String pw) {
        user.setText(name);
        password.setText(pw);
    }
}
