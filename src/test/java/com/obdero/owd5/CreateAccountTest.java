/*
 * Drives the account-creation and add-thermostat screens under Robolectric against an in-process
 * ThermostatService, then checks both the screens shown and what the service stored. Each test
 * gets a fresh service in setUp, and tearDown stops it. Each test starts ActStart (or ActMain)
 * through Host, moves between screens with click and type on the current BaseFragment's views, and
 * waits on the main looper with Host.at and Host.waitFor. The camera tests write a QR PNG and
 * point CameraSource.IMAGE_PROPERTY at it. The static helpers at the end read and drive whatever
 * fragment BaseFragment.currentFragment holds at that moment.
 */
package com.obdero.owd5;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.vision.CameraSource;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;
import com.obdero.owd5.activity.ActMain;
import com.obdero.owd5.activity.ActStart;
import com.obdero.owd5.fragment.BaseFragment;
import com.obdero.owd5.fragment.start.FrgConnect;
import com.obdero.owd5.fragment.start.FrgCreateAccount;
import com.obdero.owd5.fragment.start.FrgCreateThermostat;
import com.obdero.owd5.fragment.start.FrgCreateThermostatAndGroup;
import com.obdero.owd5.fragment.start.FrgSerialQr;
import com.obdero.owd5.fragment.start.FrgSync;
import com.obdero.owd5.fragment.start.FrgTermsConditions;
import com.obdero.owd5.fragment.start.FrgWeb;
import com.obdero.owd5.fragment.start.FrgWelcome;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.time.Duration;

import json.groups.OWDGroupContent;
import json.groups.OWDThermostat;
import standin.ThermostatService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 4 and 8: create an account and add thermostats, the serial typed or read from a QR code. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rUS")
public class CreateAccountTest {
    /**
     * Set fresh in setUp and stopped in tearDown, so no test sees accounts or zones another test
     * created.
     */
    private ThermostatService service;
    /**
     * The QR image written by camera(); it stays null in tests that never call camera, so tearDown
     * only deletes a file that exists.
     */
    private File qr;

    /**
     * Grants CAMERA up front so the scanner screen can open the camera without a permission prompt
     * getting in the way of the flow.
     */
    @Before
    public void setUp() throws Exception {
        service = Host.service();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void tearDown() {
        // Cleared so a later test in the same JVM does not keep scanning this test's QR image.
        System.clearProperty(CameraSource.IMAGE_PROPERTY);
        if (qr != null) qr.delete();
        service.stop();
    }

    @Test
    public void newAccountFromWelcomeWithQrSerial() throws Exception {
        // Must run before the activity starts, so the QR image is already in place when the
        // scanner screen opens the camera.
        camera("100004");
        // A null intent starts at the welcome screen; the other tests pass MODE 1 and start at
        // FrgConnect instead.
        Activity start = Host.start(ActStart.class, null);
        Host.at(FrgWelcome.class);
        click(R.id.start_btn);
        Host.at(FrgTermsConditions.class);
        // Next is checked disabled before each of the three documents is opened; each document
        // opens FrgWeb, and Back returns to the terms screen.
        for (int doc : new int[]{R.id.tac_btn, R.id.pp_btn, R.id.eula_btn}) {
            assertFalse(view(R.id.start_btn).isEnabled());
            click(doc);
            Host.at(FrgWeb.class);
            start.onBackPressed();
            Host.at(FrgTermsConditions.class);
        }
        click(R.id.start_btn);
        Host.at(FrgConnect.class);
        click(R.id.start_btn);
        // The camera sees the QR code; the serial is validated and the names are asked for.
        Host.at(FrgCreateThermostatAndGroup.class);
        type(R.id.input_thermostat_name, "Hall");
        type(R.id.input_group_name, "Ground floor");
        click(R.id.start_btn);
        Host.at(FrgCreateAccount.class);
        type(R.id.input_username, "newuser");
        type(R.id.input_password, "secret2");
        type(R.id.input_password_again, "secret2");
        // The button is enabled asynchronously after the username is checked, so clicking straight
        // away could hit a disabled button.
        Host.waitFor(() -> view(R.id.start_btn).isEnabled());
        click(R.id.start_btn);
        Host.waitFor(() -> Host.dialog() != null);
        // Confirms the dialog that follows account creation; Host.button then idles the looper so
        // the confirmation's answer runs.
        Host.button(DialogInterface.BUTTON_POSITIVE);
        Host.at(FrgSync.class);
        // The new thermostat is reported (zones loaded on binding SignalRService, hub pushes) before the 10 s fallback.
        long begin = SystemClock.uptimeMillis();
        // Each Host.waitFor round advances looper time by 100 ms, so the bound below allows fewer
        // than 100 rounds before the 10 s fallback would enable Next anyway.
        Host.waitFor(() -> view(R.id.start_btn).isEnabled());
        assertTrue(SystemClock.uptimeMillis() - begin < 10000);
        click(R.id.start_btn);
        // Waits for the intent the sync screen fires and starts that activity, as the system
        // would.
        Activity main = Host.follow(start);
        assertTrue(main instanceof ActMain);
        // The first-setup bar is shown right after the first thermostat is added.
        assertTrue(main.findViewById(R.id.initial_setup).isShown());

        assertEquals("secret2", service.password("newuser"));
        JsonArray zones = service.groups("newuser");
        assertEquals(1, zones.size());
        JsonObject zone = zones.get(0).getAsJsonObject();
        assertEquals("Ground floor", zone.get("GroupName").getAsString());
        JsonObject t = zone.getAsJsonArray("Thermostats").get(0).getAsJsonObject();
        assertEquals("100004", t.get("SerialNumber").getAsString());
        assertEquals("Hall", t.get("ThermostatName").getAsString());
        // The default of 0 makes the check fail if the GROUP_ID extra is missing, unless the zone
        // id itself were 0.
        assertEquals(zone.get("GroupId").getAsInt(), main.getIntent().getIntExtra("GROUP_ID", 0));
    }

    @Test
    public void firstSetupBarAddsThermostatToZone() throws Exception {
        Host.loggedIn("tester", "secret1");
        // Index 1 is the second zone of the seeded user.
        int bedroom = service.groups("tester").get(1).getAsJsonObject().get("GroupId").getAsInt();
        // INITIAL shows the first-setup bar; GROUP_ID chooses the zone the new thermostat joins.
        Activity main = Host.start(ActMain.class, new Intent().putExtra("INITIAL", true).putExtra("GROUP_ID", bedroom));
        // The button is only clicked once ThermostatHelper holds the zone, so the add flow can
        // find it.
        Host.waitFor(() -> ThermostatHelper.getGroup(bedroom) != null);
        main.findViewById(R.id.btn_addthermostat).performClick();
        Activity start = Host.follow(main);
        Host.at(FrgConnect.class);
        click(R.id.start_btn);
        Host.at(FrgSerialQr.class);
        type(R.id.input_serial, "100005");
        click(R.id.start_btn);
        Host.at(FrgCreateThermostat.class);
        // A thermostat name is unique among all zones.
        type(R.id.input_thermostat_name, "sofa");
        click(R.id.start_btn);
        // The name check fails on the same screen and shows an inline error instead of moving on.
        assertEquals(start.getString(R.string.err_name_exists), error());
        type(R.id.input_thermostat_name, "Lamp");
        click(R.id.start_btn);
        Host.at(FrgSync.class);
        long begin = SystemClock.uptimeMillis();
        Host.waitFor(() -> view(R.id.start_btn).isEnabled());
        assertTrue(SystemClock.uptimeMillis() - begin < 10000);
        // In a zone with other thermostats the new one takes the zone's settings (manual 18 degC).
        Host.waitFor(() -> service.thermostat("100005").get("RegulationMode").getAsInt() == 3);
        assertEquals(1800, service.thermostat("100005").get("ManualModeSetpoint").getAsInt());
        // The new thermostat sits next to the existing one in the second zone.
        assertEquals(2, service.groups("tester").get(1).getAsJsonObject().getAsJsonArray("Thermostats").size());
        click(R.id.start_btn);
        Activity back = Host.follow(start);
        assertTrue(back instanceof ActMain);
        assertTrue(back.findViewById(R.id.initial_setup).isShown());
    }

    @Test
    public void unknownOrTakenSerialAndTakenUserName() throws Exception {
        // MODE 1 opens the add-thermostat flow at FrgConnect instead of the welcome screen.
        Activity start = Host.start(ActStart.class, new Intent().putExtra("MODE", 1));
        Host.at(FrgConnect.class);
        click(R.id.start_btn);
        Host.at(FrgSerialQr.class);
        // Pairs of serial and expected dialog message: unknown, already assigned, not online, and
        // wrong customer id.
        String[][] cases = {{"999999", start.getString(R.string.err_thermostatid_not_valid)},
                {"100001", start.getString(R.string.err_already_assigned)}, {"100006", start.getString(R.string.err_thermostat_not_online)},
                {"100007", start.getString(R.string.err_incorrect_customerid)}};
        for (String[] c : cases) {
            type(R.id.input_serial, c[0]);
            click(R.id.start_btn);
            Host.waitFor(() -> Host.dialog() != null);
            assertEquals(c[1], ((TextView) Host.dialog().findViewById(android.R.id.message)).getText().toString());
            // Dismissing matters, because Host.dialog() returns only a showing dialog; with the
            // old one gone, the next waitFor waits for the new dialog.
            Host.dialog().dismiss();
            // After each rejected serial the user stays on the serial screen.
            assertTrue(BaseFragment.currentFragment instanceof FrgSerialQr);
        }

        // The account screen with a serial that was taken after it was validated.
        ((AppCompatActivity) start).getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new FrgCreateAccount()
                .addArg("SERIAL", "100001").addArg("THERMOSTAT_NAME", "Hall").addArg("GROUP_NAME", "Hall")).commitNow();
        type(R.id.input_password, "secret2");
        type(R.id.input_password_again, "secret2");
        // The seeded user is "tester", so the name check must ignore case for this to give
        // err_name_exists.
        type(R.id.input_username, "Tester");
        Host.waitFor(() -> start.getString(R.string.err_name_exists).equals(error()));
        assertFalse(view(R.id.start_btn).isEnabled());
        type(R.id.input_username, "fresh");
        Host.waitFor(() -> view(R.id.start_btn).isEnabled());
        // The inline error is hidden again once a free name is typed.
        assertFalse(view(R.id.error).isShown());
        click(R.id.start_btn);
        // The serial was assigned after it was validated, so the error only appears when the
        // account is created.
        Host.waitFor(() -> start.getString(R.string.err_already_assigned).equals(error()));
        // Nothing was stored for "fresh", so a failed creation leaves no account with zones
        // behind.
        assertNull(service.groups("fresh"));
    }

    @Test
    public void demoAddsThermostatsLocally() throws Exception {
        // In demo mode thermostats are added only to ThermostatHelper's local groups, and the
        // service is not asked.
        Prefs.setDemoMode(true);
        Prefs.setLoggedIn(true);
        // With no GROUP_ID, add() creates both the zone and the thermostat.
        add(new Intent(), "Hall", "Ground floor");
        OWDGroupContent zone = ThermostatHelper.getGroups().get(0);
        // Mode 3 is set on the zone before the second add, so the next assertion can show that the
        // new thermostat copied it.
        zone.setRegulationMode(3);
        // A thermostat added to a zone with others takes the zone's settings.
        add(new Intent().putExtra("GROUP_ID", zone.getGroupId()), "Desk", null);
        assertEquals(1, ThermostatHelper.getGroups().size());
        OWDThermostat desk = ThermostatHelper.getGroup(zone.getGroupId()).getThermostats().get(1);
        assertEquals("Desk", desk.getThermostatName());
        assertEquals(3, desk.getRegulationMode());

        // A zone id not among the zones (the first-setup bar passes 0) gets the service's error.
        Activity start = Host.start(ActStart.class, new Intent().putExtra("MODE", 1).putExtra("GROUP_ID", 0));
        click(R.id.start_btn);
        Host.at(FrgSerialQr.class);
        // In demo mode an empty serial is accepted.
        click(R.id.start_btn);
        Host.at(FrgCreateThermostat.class);
        type(R.id.input_thermostat_name, "Lamp");
        click(R.id.start_btn);
        // The unknown zone ends in the generic error, and the screen stays on the name entry.
        assertEquals(start.getString(R.string.err_error), error());
    }

    @Test
    public void demoQrScanOpensTheNextScreenOnce() throws Exception {
        Prefs.setDemoMode(true);
        Prefs.setLoggedIn(true);
        camera("100004");
        AppCompatActivity start = (AppCompatActivity) Host.start(ActStart.class, new Intent().putExtra("MODE", 1));
        click(R.id.start_btn);
        while (!(BaseFragment.currentFragment instanceof FrgSerialQr)) shadowOf(Looper.getMainLooper()).runOneTask();
        // Frames keep coming before the UI thread moves on.
        Thread.sleep(1000);
        Host.at(FrgCreateThermostatAndGroup.class);
        shadowOf(Looper.getMainLooper()).idle();
        // Connect is replaced by the scanner screen and then by the name screen, giving two
        // back-stack entries; a scan that navigated twice would leave three.
        assertEquals(2, start.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void syncTimeoutHoldsAfterLeavingAndReturning() throws Exception {
        Host.loggedIn("tester", "secret1");
        // The controller is kept so the lifecycle can be driven below.
        ActivityController<ActStart> c = Robolectric.buildActivity(ActStart.class, new Intent().putExtra("MODE", 1)).setup();
        // A thermostat that does not report: Next comes after 10 s and stays when the user comes back.
        c.get().getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new FrgSync().addArg("SERIAL", "100099")).commitNow();
        assertFalse(view(R.id.start_btn).isEnabled());
        // 11 s of looper time passes the 10 s fallback that enables Next.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertTrue(view(R.id.start_btn).isEnabled());
        // A full leave-and-return round trip must not disable Next again.
        c.pause().stop().restart().resume();
        assertTrue(view(R.id.start_btn).isEnabled());
    }

    @Test
    public void leftScreensDropLateAnswers() throws Exception {
        Host.loggedIn("tester", "secret1");
        // The screens below are pushed directly and never pass a sign-in, so the session id is set
        // by hand.
        com.obdero.owd5.Config.SESSION_ID = Host.signIn(service, "tester", "secret1");
        AppCompatActivity start = (AppCompatActivity) Host.start(ActStart.class, new Intent().putExtra("MODE", 1).putExtra("GROUP_ID", 1));
        Host.at(FrgConnect.class);
        // Each screen is left with Back while its request runs; its late answer is dropped.
        push(start, new FrgSerialQr());
        type(R.id.input_serial, "100001");
        click(R.id.start_btn);
        // Back pops the serial screen while its check is still running; answerAfter then waits
        // until Volley delivers that answer to the screen that is gone.
        Host.answerAfter(start, start::onBackPressed);
        push(start, new FrgCreateThermostat().addArg("SERIAL", "100001"));
        type(R.id.input_thermostat_name, "Lamp");
        click(R.id.start_btn);
        Host.answerAfter(start, start::onBackPressed);
        // With no arguments only the username check runs, and typing the name starts that check.
        push(start, new FrgCreateAccount());
        type(R.id.input_username, "Tester");
        Host.answerAfter(start, start::onBackPressed);
        push(start, new FrgCreateAccount().addArg("SERIAL", "100001").addArg("THERMOSTAT_NAME", "Hall").addArg("GROUP_NAME", "Hall"));
        type(R.id.input_password, "secret2");
        type(R.id.input_password_again, "secret2");
        type(R.id.input_username, "fresh");
        Host.waitFor(() -> view(R.id.start_btn).isEnabled());
        click(R.id.start_btn);
        Host.answerAfter(start, start::onBackPressed);
        // Every push went on the back stack, so four Backs end at FrgConnect, with no late answer
        // having moved the flow on.
        Host.at(FrgConnect.class);
    }

    /** Opens the screen over the shown one, as go() does, less its animations. */
    private static void push(AppCompatActivity start, BaseFragment screen) {
        // Each replace goes on the back stack so Back pops it; a plain replace would leave Back
        // nothing to undo.
        start.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, screen).addToBackStack(null).commit();
        // Runs the commit now, so the new screen is BaseFragment.currentFragment before the caller
        // types into it.
        start.getSupportFragmentManager().executePendingTransactions();
    }


    /** Adds a thermostat in demo mode as Manage zones does, without a serial. */
    private static void add(Intent intent, String name, String zone) {
        // FINISH makes ActStart finish after the sync screen instead of opening another activity,
        // which the last assertion checks.
        Activity start = Host.start(ActStart.class, intent.putExtra("MODE", 1).putExtra("FINISH", true));
        click(R.id.start_btn);
        Host.at(FrgSerialQr.class);
        click(R.id.start_btn);
        // With a zone name a new zone is created together with the thermostat; without one the
        // thermostat joins the zone given by GROUP_ID.
        Host.at(zone == null ? FrgCreateThermostat.class : FrgCreateThermostatAndGroup.class);
        type(R.id.input_thermostat_name, name);
        if (zone != null) type(R.id.input_group_name, zone);
        click(R.id.start_btn);
        Host.at(FrgSync.class);
        // In demo mode Next on the sync screen can be clicked at once, with no wait for a report.
        click(R.id.start_btn);
        assertTrue(start.isFinishing());
    }

    /** The QR code of the text, as the camera stand-in's image. */
    private void camera(String text) throws Exception {
        // A temporary file; tearDown deletes it through the qr field.
        qr = File.createTempFile("serial", ".png");
        // A 300 by 300 pixel PNG holding the text as a QR code.
        MatrixToImageWriter.writeToPath(new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300), "PNG", qr.toPath());
        // The camera source reads its frames from the file named by this property.
        System.setProperty(CameraSource.IMAGE_PROPERTY, qr.getAbsolutePath());
    }

    private static String error() {
        // Null when the screen has no view or no R.id.error view.
        return Host.text(BaseFragment.currentFragment.getView(), R.id.error);
    }

    /** A view of the shown screen. */
    private static android.view.View view(int id) {
        // Throws NullPointerException if no screen is current or it has no view yet; callers first
        // wait with Host.at.
        return BaseFragment.currentFragment.getView().findViewById(id);
    }

    private static void click(int id) {
        // performClick is true only when a click listener ran, so a view with no handler fails the
        // test here.
        assertTrue(view(id).performClick());
    }

    /**
     * setText fires the field's text watchers, which is how the screens' validation runs.
     */
    private static void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }
}
