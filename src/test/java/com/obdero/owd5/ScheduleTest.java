package com.obdero.owd5;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.NumberPicker;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.obdero.owd5.activity.ActSettings;
import com.obdero.owd5.fragment.settings.FrgScheduleChoice;
import com.obdero.owd5.fragment.settings.FrgScheduleCopy;
import com.obdero.owd5.fragment.settings.FrgScheduleSetup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import json.groups.OWDDay;
import json.groups.OWDEvent;
import json.groups.OWDGroupContent;
import json.groups.OWDThermostat;
import standin.ThermostatService;
import valdalia.views.IDSwipeView;
import valdalia.views.IDSwipeViewAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Job 9: the weekly schedule from the menu, against the stand-in and in demo mode. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rGB")
public class ScheduleTest {
    /**
     * The six event clocks that Monday and Tuesday both start with at the service.
     */
    private static final String MONDAY = "06:30:00 08:00:00 12:00:00 13:30:00 16:30:00 22:30:00";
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
    public void changedTimeAndCopiedDayAreSavedForZoneAndThermostats() throws Exception {
        Activity a = open(Host.settings(service), "Living room");

        // An edit left through Back and "Leave" is dropped.
        turn(editor(a, 0, 1), R.id.picker_hour, 10);
        a.onBackPressed();
        // The negative button is "Leave", so the edit is dropped.
        Host.button(DialogInterface.BUTTON_NEGATIVE);
        Host.at(FrgScheduleChoice.class);
        Host.click(a, "Living room");
        Host.at(FrgScheduleSetup.class);
        // After the edit is dropped, Monday's second event is back at 08:00.
        assertEquals("08:00", Host.text(row(a, 0, 1), R.id.time));

        // Monday's second event to 09:00, Monday copied to Wednesday, saved.
        turn(editor(a, 0, 1), R.id.picker_hour, 9);
        assertEquals("09:00", Host.text(row(a, 0, 1), R.id.time));
        Host.click(a, a.getString(R.string.copy_schedule));
        Host.at(FrgScheduleCopy.class);
        Host.click(a, "Wednesday");
        Host.click(a, a.getString(R.string.ok));
        Host.at(FrgScheduleSetup.class);
        Host.click(a, a.getString(R.string.ok));
        Host.at(FrgScheduleChoice.class);

        String monday = MONDAY.replace("08:00", "09:00");
        // Waits on Wednesday, the day the copy went to, then checks that Monday was saved as well.
        Host.waitFor(() -> monday.equals(clocks(Host.zone(service, "Living room"), 2)));
        assertEquals(monday, clocks(Host.zone(service, "Living room"), 0));
        // Tuesday, neither edited nor copied to, is unchanged.
        assertEquals(MONDAY, clocks(Host.zone(service, "Living room"), 1));
        // The zone's thermostats get the same schedule as the zone.
        for (JsonElement t : Host.zone(service, "Living room").getAsJsonArray("Thermostats")) {
            assertEquals(monday, clocks(t.getAsJsonObject(), 0));
            assertEquals(monday, clocks(t.getAsJsonObject(), 2));
        }
    }

    @Test
    public void failedSaveIsReported() throws Exception {
        Activity a = open(Host.settings(service), "Living room");
        // With the session ended, the save fails.
        Host.post(service, "UserProfile/SignOut?sessionid=" + com.obdero.owd5.Config.SESSION_ID, "{}");
        turn(editor(a, 0, 1), R.id.picker_hour, 9);
        Host.click(a, a.getString(R.string.ok));
        Host.at(FrgScheduleChoice.class);
        Host.waitFor(() -> a.getString(R.string.err_error).equals(ShadowToast.getTextOfLatestToast()));
        // After the failed save, Monday at the service is still as it was.
        assertEquals(MONDAY, clocks(Host.zone(service, "Living room"), 0));
    }

    /**
     * Neighbouring active events stay 15 minutes apart across midnight, both ways (AM/PM editors,
     * demo mode: saved through the leave dialog's "Save changes", kept locally only).
     */
    @Test
    @Config(qualifiers = "en-rUS")
    public void spacingPushesEventsAcrossMidnight() throws Exception {
        Prefs.setDemoMode(true);
        Prefs.setLoggedIn(true);
        ThermostatHelper.checkGroups();
        OWDGroupContent group = ThermostatHelper.Assets.group();
        group.setGroupId(1);
        group.setGroupName("Home");
        OWDThermostat thermostat = ThermostatHelper.Assets.thermostat();
        thermostat.setId(1);
        thermostat.setGroupId(1);
        // The thermostat takes the group's settings, so both start with the same schedule.
        ThermostatHelper.copySettings(thermostat, group);
        ThermostatHelper.updateGroup(group, ThermostatHelper.ACTION_ADD);
        ThermostatHelper.updateThermostat(thermostat, ThermostatHelper.ACTION_ADD);
        Activity a = open(Host.start(ActSettings.class, null), "Home");

        // Tuesday's first event 6:30 AM -> 12:30 AM.
        turn(editor(a, 1, 0), R.id.picker_hour, 0);
        // Monday's fifth event 4:30 PM -> 12:30 PM -> 12:30 AM, which is on Tuesday: the sixth
        // follows 15 minutes later, Tuesday's first 15 minutes after that.
        turn(editor(a, 0, 4), R.id.picker_hour, 0);
        // On the AM/PM wheel, 0 selects AM.
        turn(editor(a, 0, 4), R.id.picker_ampm, 0);
        // With the editor open at position 5, the sixth event sits at position 6; 12:30 AM + 15
        // minutes = 12:45 AM.
        assertEquals("12:45 AM", Host.text(row(a, 0, 6), R.id.time));
        // A "+" marks events that fall on Tuesday.
        assertEquals("06:30:00 08:00:00 12:00:00 13:30:00 +00:30:00 +00:45:00", clocks(FrgScheduleSetup.schedule.get(0)));
        // Tuesday's first event moves from 00:30 to 01:00, 15 minutes after Monday's last one at
        // 00:45.
        assertEquals("01:00:00", FrgScheduleSetup.schedule.get(1).getEvents().get(0).getClock());
        // Tuesday's first event to midnight pulls Monday's last two back before it.
        turn(editor(a, 1, 0), R.id.picker_hour, 0);
        // Monday's last two are pulled back 15 minutes apart before midnight: 23:45, then 23:30
        // before it.
        String monday = "06:30:00 08:00:00 12:00:00 13:30:00 23:30:00 23:45:00";
        assertEquals(monday, clocks(FrgScheduleSetup.schedule.get(0)));

        a.onBackPressed();
        // The positive button is "Save changes".
        Host.button(DialogInterface.BUTTON_POSITIVE);
        Host.at(FrgScheduleChoice.class);
        // Leaving the editor clears the schedule it was editing.
        assertNull(FrgScheduleSetup.schedule);
        assertEquals(monday, clocks(ThermostatHelper.getGroup(1).getSchedule().getDays().get(0)));
        assertEquals(monday, clocks(ThermostatHelper.getThermostat(1).getSchedule().getDays().get(0)));
        assertEquals("00:00:00", ThermostatHelper.getGroup(1).getSchedule().getDays().get(1).getEvents().get(0).getClock());
    }

    /** The menu's schedule row in ActSettings, then the zone's row. */
    private static Activity open(Activity a, String zone) {
        Host.click(a, a.getString(R.string.menu_schedule));
        Host.click(a, zone);
        Host.at(FrgScheduleSetup.class);
        return a;
    }

    /** The list of events of a day's page, after a tap on the day's tab. */
    private static RecyclerView day(Activity a, int day) {
        // Day tabs are found by their resource names "d" plus the day index, 0 being Monday.
        a.findViewById(a.getResources().getIdentifier("d" + day, "id", a.getPackageName())).performClick();
        IDSwipeView pager = a.findViewById(R.id.view_pager);
        // Both the selected page and that page's view must exist before its list can be read.
        Host.waitFor(() -> pager.getCurrentItem() == day && ((IDSwipeViewAdapter<?>) pager.getAdapter()).getViewAtPosition(day) != null);
        return ((IDSwipeViewAdapter<?>) pager.getAdapter()).getViewAtPosition(day).findViewById(R.id.list);
    }

    private static View row(Activity a, int day, int position) {
        RecyclerView list = day(a, day);
        Host.waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Opens the time editor of an event (closing any other) and returns it. */
    private static View editor(Activity a, int day, int event) {
        // An open editor is its own row, right after its event at position event + 1.
        View editor = row(a, day, event + 1);
        if (editor.findViewById(R.id.picker_hour) == null) {
            row(a, day, event).findViewById(R.id.time_container).performClick();
            // Fetched again, because the tap inserted the editor row.
            editor = row(a, day, event + 1);
        }
        return editor;
    }

    /** Turns a wheel of the editor to the value, as a user's swipe does. */
    private static void turn(View editor, int wheel, int value) {
        NumberPicker picker = editor.findViewById(wheel);
        int old = picker.getValue();
        picker.setValue(value);
        // NumberPicker.setValue does not call the change listener, so it is called here as a swipe
        // would.
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, value);
        // Runs the work the change posted, so the rows show the new time.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A day's event clocks in the service's JSON. */
    private static String clocks(JsonObject owner, int day) {
        StringBuilder s = new StringBuilder();
        // Days are indexed from Monday at 0; the clocks are joined with single spaces.
        for (JsonElement e : owner.getAsJsonObject("Schedule").getAsJsonArray("Days").get(day).getAsJsonObject().getAsJsonArray("Events"))
            s.append(s.length() > 0 ? " " : "").append(e.getAsJsonObject().get("Clock").getAsString());
        return s.toString();
    }

    /** A day's event clocks, "+" marking those on the next day. */
    private static String clocks(OWDDay day) {
        ArrayList<String> s = new ArrayList<>();
        for (OWDEvent e : day.getEvents()) s.add((e.getEventIsOnNextDay() ? "+" : "") + e.getClock());
        return String.join(" ", s);
    }
}
