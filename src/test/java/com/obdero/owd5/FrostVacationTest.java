/*
 * Opens the settings menu for the seeded user through Host.settings, then tests the
 * frost-protection and vacation screens. Choices made through the UI are checked on the in-process
 * ThermostatService, and the zone list in ActMain is checked as well. menu() signs in, loads both
 * zones and waits for the chosen screen to list them; pickDay drives the date pickers. Changes
 * made by another client go straight to the service through Host.post.
 */
package com.obdero.owd5;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.obdero.owd5.activity.ActMain;
import com.obdero.owd5.fragment.BaseFragment;
import com.obdero.owd5.fragment.settings.FrgFrostChoice;
import com.obdero.owd5.fragment.settings.FrgVacation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.threeten.bp.LocalDate;
import org.threeten.bp.format.DateTimeFormatter;
import org.threeten.bp.format.FormatStyle;

import java.util.ArrayList;

import standin.ThermostatService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 10 and 11: frost protection and vacation chosen from the settings menu. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rGB")
public class FrostVacationTest {
    /**
     * A fresh service per test, started in setUp and stopped in tearDown.
     */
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
    public void frostChosenForOneZoneIsPostedAndHeld() throws Exception {
        Activity a = menu("Frost protection", FrgFrostChoice.class);
        Host.click(a, "Bedroom");
        a.findViewById(R.id.ok).performClick();
        // The zone gets mode 6 after frost is chosen, and the next line checks that its thermostat
        // follows.
        Host.waitFor(() -> Host.zone(service, "Bedroom").get("RegulationMode").getAsInt() == 6);
        assertEquals(6, Host.zone(service, "Bedroom").getAsJsonArray("Thermostats").get(0).getAsJsonObject().get("RegulationMode").getAsInt());
        // The zone that was not chosen keeps its mode.
        assertEquals(1, Host.zone(service, "Living room").get("RegulationMode").getAsInt());
    }

    /** Unchoosing frost returns to the last primary mode: manual (3) when it was not auto. */
    @Test
    public void frostUnchosenReturnsToLastPrimaryMode() throws Exception {
        int id = Host.zone(service, "Living room").get("GroupId").getAsInt();
        // Another client puts Living room into frost mode with a non-auto last primary mode before
        // the menu opens.
        Host.post(service, "Group/UpdateGroup?sessionid=" + Host.signIn(service, "tester", "secret1"),
                "{\"SetGroup\":{\"GroupId\":" + id + ",\"RegulationMode\":6,\"LastPrimaryModeIsAuto\":false}}");
        Activity a = menu("Frost protection", FrgFrostChoice.class);
        Host.click(a, "Living room");
        a.findViewById(R.id.ok).performClick();
        Host.waitFor(() -> Host.zone(service, "Living room").get("RegulationMode").getAsInt() == 3);
        for (JsonElement t : Host.zone(service, "Living room").getAsJsonArray("Thermostats"))
            assertEquals(3, t.getAsJsonObject().get("RegulationMode").getAsInt());
    }

    /** Only the expanded zone's arrow points up, also next to a row made after the expansion. */
    @Test
    @Config(qualifiers = "+h1000dp")
    public void onlyTheExpandedZoneShowsAnOpenArrow() throws Exception {
        Activity a = menu("Frost protection", FrgFrostChoice.class);
        View arrow = Host.row(a, "Living room").findViewById(R.id.arrow);
        arrow.performClick();
        Host.waitFor(() -> Host.shows(a, "Sofa") && arrow.getScaleY() == 1);
        // Another client creates a zone; checkGroups refetches, so a row is made after Living room
        // was expanded.
        Host.post(service, "Group/Create?sessionid=" + com.obdero.owd5.Config.SESSION_ID, "{\"GroupName\":\"Study\"}");
        ThermostatHelper.checkGroups();
        Host.waitFor(() -> Host.row(a, "Study") != null);
        assertEquals(-1, Host.row(a, "Study").findViewById(R.id.arrow).getScaleY(), 0);
        assertEquals(-1, Host.row(a, "Bedroom").findViewById(R.id.arrow).getScaleY(), 0);
        assertEquals(1, Host.row(a, "Living room").findViewById(R.id.arrow).getScaleY(), 0);
    }

    @Test
    public void vacationSetForZoneIsPostedHeldAndShownOnZoneList() throws Exception {
        Activity a = menu("Vacation", FrgVacation.class);
        // Both days lie in the future, so the vacation is still to come when the zone list is
        // shown.
        LocalDate begin = LocalDate.now().plusDays(3), end = begin.plusDays(5);
        pickDay(a, R.id.end_day, end);
        pickDay(a, R.id.begin_day, begin);
        a.findViewById(R.id.temperature).performClick();
        // Picks list item 25; the service stores temperatures in hundredths of a degree, so 17.5
        // arrives as 1750.
        Host.dialog().getListView().performItemClick(null, 25, 25);
        Host.click(a, "Bedroom");
        a.findViewById(R.id.ok).performClick();
        Host.waitFor(() -> Host.zone(service, "Bedroom").get("VacationEnabled").getAsBoolean());
        JsonObject bedroom = Host.zone(service, "Bedroom");
        // The days are posted as ISO dates at midnight, for example 2024-01-05T00:00:00.
        assertEquals(begin + "T00:00:00", bedroom.get("VacationBeginDay").getAsString());
        assertEquals(end + "T00:00:00", bedroom.get("VacationEndDay").getAsString());
        // 17.5 degrees: the 26th step from 5.0.
        assertEquals(1750, bedroom.get("VacationTemperature").getAsInt());
        assertTrue(bedroom.getAsJsonArray("Thermostats").get(0).getAsJsonObject().get("VacationEnabled").getAsBoolean());
        assertFalse(Host.zone(service, "Living room").get("VacationEnabled").getAsBoolean());

        // The zone list marks the coming vacation with its begin day.
        ThermostatHelper.initGroups(new ArrayList<>());
        ActivityController<ActMain> main = Robolectric.buildActivity(ActMain.class).setup();
        // The MEDIUM localized date, as the row writes it under the en-GB locale.
        String text = "Vacation from " + begin.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM));
        Host.waitFor(() -> Host.row(main.get(), "Bedroom") != null && Host.find(Host.row(main.get(), "Bedroom"), text) != null);
        assertEquals(View.GONE, Host.row(main.get(), "Living room").findViewById(R.id.vacation).getVisibility());
        // Stopping ActMain ends its hub connection; the wait makes sure it is closed before
        // tearDown stops the service.
        main.pause().stop();
        Host.waitFor(() -> service.hub.connections("tester") == 0);
    }

    /** ActSettings with the groups loaded, after a click on the menu row with this text. */
    private Activity menu(String row, Class<? extends BaseFragment> screen) throws Exception {
        Activity a = Host.settings(service);
        Host.click(a, row);
        // Waits both for the screen and for its zone list, since the zones appear only after
        // loading.
        Host.waitFor(() -> screen.isInstance(BaseFragment.currentFragment) && Host.shows(a, "Living room"));
        return a;
    }

    private static void pickDay(Activity a, int id, LocalDate day) {
        a.findViewById(id).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // LocalDate months run from 1 to 12, while DatePickerDialog months run from 0 to 11, hence
        // the minus 1.
        dialog.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog's buttons answer through the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
