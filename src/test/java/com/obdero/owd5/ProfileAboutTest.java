/*
 * Robolectric tests of the profile screen (password change, profile delete, log out) and of About,
 * each against a fresh ThermostatService that tearDown stops. Most tests reach the screen through
 * Host.settings and the menu. Failure cases first end the app's session at the service with a
 * SignOut post, so the app's next request fails. The delete and log-out tests follow the app back
 * to ActStart and check that the login state and the session id are cleared. The About test opens
 * each document and compares the HTML its WebView loaded with the matching asset.
 */
package com.obdero.owd5;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.obdero.owd5.activity.ActStart;
import com.obdero.owd5.fragment.BaseFragment;
import com.obdero.owd5.fragment.start.FrgWelcome;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

import standin.ThermostatService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 15 and 16: the profile (change password, delete profile, log out) and About. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rUS")
public class ProfileAboutTest {
    private ThermostatService service;

    @Before
    public void setUp() throws Exception {
        service = Host.service();
    }

    @After
    public void tearDown() {
        service.stop();
    }

    @Test
    public void changedPasswordLogsInAtTheService() throws Exception {
        Activity a = profile();
        Host.click(a, a.getString(R.string.change_password));
        Host.waitFor(() -> a.findViewById(R.id.input_password) != null);
        View ok = a.findViewById(R.id.ok);
        type(a, "newpass1", "newpass2");
        // OK stays disabled while the two fields differ and is enabled once they match.
        assertFalse(ok.isEnabled());
        type(a, "newpass1", "newpass1");
        assertTrue(ok.isEnabled());
        ok.performClick();
        Host.waitFor(() -> "newpass1".equals(Prefs.getPassword()));
        // Signing in with the new password at the service checks that the change reached it, not
        // only Prefs.
        Host.signIn(service, "tester", "newpass1");
        // Back on the profile screen.
        Host.waitFor(() -> Host.shows(a, a.getString(R.string.log_out)));
    }

    @Test
    public void refusedPasswordChangeKeepsTheStoredOne() throws Exception {
        Activity a = profile();
        Host.click(a, a.getString(R.string.change_password));
        Host.waitFor(() -> a.findViewById(R.id.input_password) != null);
        // The session has ended at the service meanwhile: the request fails.
        Host.post(service, "UserProfile/SignOut?sessionid=" + com.obdero.owd5.Config.SESSION_ID, "{}");
        type(a, "newpass1", "newpass1");
        a.findViewById(R.id.ok).performClick();
        Host.waitFor(() -> Host.shows(a, a.getString(R.string.err_error)));
        // The failed request leaves the password unchanged both in Prefs and at the service.
        assertEquals("secret1", Prefs.getPassword());
        assertEquals("secret1", service.password("tester"));
        // Left (exit animation run) before the failure comes back, the service held meanwhile.
        synchronized (service) {
            a.findViewById(R.id.ok).performClick();
            a.onBackPressed();
            // One second of looper time runs the exit animation while the request's answer is
            // still held back.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // Once the monitor is released, the sleep lets the failing answer come back, and idle()
        // then runs its callbacks on the main thread.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // The late failure must not disturb the profile screen that Back returned to, nor the
        // stored password.
        assertTrue(Host.shows(a, a.getString(R.string.log_out)));
        assertEquals("secret1", Prefs.getPassword());
    }

    @Test
    public void failedProfileDeleteIsReportedAndKeepsUserAndZones() throws Exception {
        Activity a = profile();
        // Ending the session before the delete makes that request fail.
        Host.post(service, "UserProfile/SignOut?sessionid=" + com.obdero.owd5.Config.SESSION_ID, "{}");
        Host.click(a, a.getString(R.string.delete_profile));
        // In the delete dialog the negative button is the one that confirms.
        Host.button(DialogInterface.BUTTON_NEGATIVE);
        Host.waitFor(() -> Host.dialog() != null && Host.find(Host.dialog().getWindow().getDecorView(), a.getString(R.string.err_error)) != null);
        // Both zones of the seeded user are still held locally after the failure.
        assertEquals(2, ThermostatHelper.getGroups().size());
        assertTrue(Prefs.isLoggedIn());
        assertEquals("secret1", service.password("tester"));
    }

    @Test
    public void deletedProfileIsGoneAndTheAppIsBackAtTheStart() throws Exception {
        Activity a = profile();
        assertTrue(Host.shows(a, "tester"));
        Host.click(a, a.getString(R.string.delete_profile));
        Host.button(DialogInterface.BUTTON_NEGATIVE);
        assertAtStartWithLogout(Host.follow(a));
        // A null password means the user no longer exists at the service.
        assertNull(service.password("tester"));
        assertNull(Prefs.getUsername());
        assertNull(Prefs.getPassword());
    }

    @Test
    public void demoLogOutClearsPrefsAndDemoData() throws Exception {
        Prefs.setDemoMode(true);
        Prefs.setLoggedIn(true);
        // A demo login has no username or password.
        Prefs.setUsernamePassword(null, null);
        ThermostatHelper.checkGroups();
        json.groups.OWDGroupContent zone = ThermostatHelper.Assets.group();
        zone.setGroupId(1);
        // One zone in the demo data, which log-out is expected to remove.
        ThermostatHelper.updateGroup(zone, ThermostatHelper.ACTION_ADD);
        Activity a = Host.start(com.obdero.owd5.activity.ActSettings.class, null);
        Host.click(a, a.getString(R.string.menu_profile));
        Host.waitFor(() -> Host.shows(a, a.getString(R.string.demo)));
        a.findViewById(R.id.log_out).performClick();
        assertAtStartWithLogout(Host.follow(a));
        assertFalse(Prefs.isDemoMode());
        // A new demo starts without the old zone.
        Prefs.setDemoMode(true);
        // Starting a new demo reloads groups, so an empty list proves that the old zone was
        // deleted, not just hidden.
        ThermostatHelper.checkGroups();
        assertTrue(ThermostatHelper.getGroups().isEmpty());
    }

    @Test
    public void aboutOpensTheThreeDocuments() throws Exception {
        Activity a = Host.settings(service);
        Host.click(a, a.getString(R.string.menu_about));
        Host.waitFor(() -> Host.shows(a, "Version 1.04 (1040)"));
        String[] documents = {a.getString(R.string.notification_form), a.getString(R.string.privacy_policy),
                a.getString(R.string.end_user_license_agreement)};
        // The expected HTML for each document, in the same order as the titles.
        String[] html = {ThermostatHelper.Assets.notificationHtml(), ThermostatHelper.Assets.privacyHtml(), ThermostatHelper.Assets.eulaHtml()};
        for (int i = 0; i < 3; i++) {
            Host.click(a, documents[i]);
            Host.waitFor(() -> a.findViewById(R.id.webView) != null);
            assertEquals(documents[i], Host.text(a.getWindow().getDecorView(), R.id.title));
            assertEquals(html[i], shadowOf((WebView) a.findViewById(R.id.webView)).getLastLoadData().data);
            a.onBackPressed();
            // Waits for the document screen to close before the next title is clicked.
            Host.waitFor(() -> a.findViewById(R.id.webView) == null);
        }
    }

    /** The profile screen of the seeded user, opened from the menu. */
    private Activity profile() throws Exception {
        Activity a = Host.settings(service);
        Host.click(a, a.getString(R.string.menu_profile));
        Host.waitFor(() -> a.findViewById(R.id.log_out) != null);
        return a;
    }

    private static void type(Activity a, String password, String again) {
        ((EditText) a.findViewById(R.id.input_password)).setText(password);
        ((EditText) a.findViewById(R.id.input_password_again)).setText(again);
    }

    private static void assertAtStartWithLogout(Activity start) {
        assertTrue(start instanceof ActStart);
        // The LOGOUT extra marks a start reached by leaving the account, not a fresh launch.
        assertTrue(start.getIntent().hasExtra(BaseFragment.LOGOUT));
        Host.at(FrgWelcome.class);
        assertFalse(Prefs.isLoggedIn());
        // Config.SESSION_ID is cleared as well, so no later request reuses the ended session.
        assertNull(com.obdero.owd5.Config.SESSION_ID);
    }
}
