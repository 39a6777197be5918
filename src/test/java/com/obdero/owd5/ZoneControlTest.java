package com.obdero.owd5;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.obdero.owd5.activity.ActMain;
import com.obdero.owd5.activity.ActSettings;
import com.obdero.owd5.activity.ActStart;
import com.obdero.owd5.fragment.BaseFragment;
import com.obdero.owd5.fragment.main.FrgModeGroup;
import com.obdero.owd5.fragment.main.FrgModeThermostat;
import com.obdero.owd5.view.PercentSlider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.threeten.bp.Duration;
import org.threeten.bp.ZonedDateTime;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import json.groups.OWDGroupContent;
import json.groups.OWDThermostat;
import standin.ThermostatService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 5-7: zone list, zone control and thermostat control, and the set-point rules they show. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rUS")
public class ZoneControlTest {
    private ThermostatService service;

    @Before
    public void setUp() throws Exception {
        service = Host.service();
        // Stores credentials, so ActMain starts as a logged-in user.
        Host.loggedIn("tester", "secret1");
    }

    @After
    public void tearDown() {
        service.stop();
    }

    @Test
    public void zoneListShowsZonesAndExpandsOne() throws Exception {
        String sid = Host.signIn(service, "tester", "secret1");
        // A zone created with only a name; scrolling down later shows its bar with 0 thermostats.
        Host.post(service, "Group/Create?sessionid=" + sid, "{\"GroupName\":\"Study\"}");
        // INITIAL shows the first-setup bar. GROUP_ID is the zone the add button passes on,
        // checked below as 5.
        ActMain main = Host.start(ActMain.class, new Intent().putExtra("INITIAL", true).putExtra("GROUP_ID", 5));
        Host.waitFor(() -> Host.row(main, "Living room") != null && Host.row(main, "Bedroom") != null);
        // Bedroom: manual 18.0 degC = 64.4 degF. Sessions: this test's and the one SignalRService made.
        View bedroom = Host.row(main, "Bedroom");
        assertEquals("64.4°F Manual", Host.text(bedroom, R.id.degrees_primary) + Host.text(bedroom, R.id.degrees_secondary)
                + " " + Host.text(bedroom, R.id.description));
        assertEquals(2, service.sessions("tester"));
        assertTrue(Host.shows(main, "1 thermostat"));
        RecyclerView list = main.findViewById(R.id.list);
        // Scrolling to item 5 brings the far end of the list into view; the wait gives the adapter
        // time to bind it.
        list.scrollToPosition(5);
        Host.waitFor(() -> Host.shows(main, "0 thermostats"));
        list.scrollToPosition(0);
        Host.waitFor(() -> Host.find(main.getWindow().getDecorView(), "2 thermostats") != null);
        // The count label sits inside the clickable bar, so its parent takes the click that
        // expands or collapses the zone's thermostats.
        View bar = (View) Host.find(main.getWindow().getDecorView(), "2 thermostats").getParent();
        bar.performClick();
        Host.waitFor(() -> Host.shows(main, "Sofa") && Host.shows(main, "Window"));
        bar.performClick();
        Host.waitFor(() -> !Host.shows(main, "Sofa"));

        // First-setup bar: add opens the add-thermostat start for the zone; done asks, then hides the bar.
        main.findViewById(R.id.btn_addthermostat).performClick();
        Intent add = shadowOf(main).getNextStartedActivity();
        assertEquals(ActStart.class.getName(), add.getComponent().getClassName());
        assertEquals(5, add.getIntExtra("GROUP_ID", 0));
        main.findViewById(R.id.btn_done).performClick();
        Host.button(DialogInterface.BUTTON_NEGATIVE);
        Host.waitFor(() -> main.findViewById(R.id.initial_setup).getVisibility() == View.GONE);
        main.findViewById(R.id.btn_menu).performClick();
        assertEquals(ActSettings.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void zoneBoostResumeAndManualSetPointHeldByService() {
        ActMain main = Host.start(ActMain.class, null);
        Host.waitFor(() -> Host.row(main, "Living room") != null);
        Host.row(main, "Living room").performClick();
        Host.at(FrgModeGroup.class);
        View v = BaseFragment.currentFragment.getView();

        v.findViewById(R.id.icon_boost).performClick();
        Host.waitFor(() -> held(Host.zone(service, "Living room"), 8, null));
        String end = Host.zone(service, "Living room").get("BoostEndTime").getAsString();
        assertEndsIn(end, 60);
        // The description must show the same minutes as characters 14 and 15 of the end time; the
        // hour may have one or two digits.
        assertTrue(Host.text(v, R.id.description).matches("Boost until \\d\\d?:" + end.substring(14, 16) + ".*"));
        // The countdown starts at one hour, so while the test runs it reads 01:00:00 or somewhere
        // from 00:50:00 to 00:59:59.
        Host.waitFor(() -> Host.text(v, R.id.timer_text).matches("00:5\\d:\\d\\d|01:00:00"));

        v.findViewById(R.id.resume_btn).performClick();
        // Resume returns the zone and its thermostats to mode 1.
        Host.waitFor(() -> held(Host.zone(service, "Living room"), 1, null));

        // The top of the ring is half way: 500 + 0.5 * (4000 - 500).
        drag(v, () -> held(Host.zone(service, "Living room"), 3, 2250));
        // The drag touches only Living room; Bedroom keeps its manual set point of 1800.
        assertEquals(1800, Host.zone(service, "Bedroom").get("ManualModeSetpoint").getAsInt());
    }

    /** A zone on vacation is known as such from the screen's first start: its boost leaves the vacation fields alone. */
    @Test
    public void boostOfZoneOnVacationKeepsTheVacationAtTheService() throws Exception {
        int id = Host.zone(service, "Bedroom").get("GroupId").getAsInt();
        Host.post(service, "Group/UpdateGroup?sessionid=" + Host.signIn(service, "tester", "secret1"),
                "{\"SetGroup\":{\"GroupId\":" + id + ",\"RegulationMode\":4,\"VacationEnabled\":true}}");
        ActMain main = Host.start(ActMain.class, null);
        Host.waitFor(() -> Host.row(main, "Bedroom") != null);
        Host.row(main, "Bedroom").performClick();
        Host.at(FrgModeGroup.class);
        BaseFragment.currentFragment.getView().findViewById(R.id.icon_boost).performClick();
        Host.waitFor(() -> held(Host.zone(service, "Bedroom"), 8, null));
        assertTrue(Host.zone(service, "Bedroom").get("VacationEnabled").getAsBoolean());
    }

    @Test
    public void thermostatShowsRoomAndTakesBoostAndManualSetPoint() {
        ActMain main = Host.start(ActMain.class, null);
        Host.waitFor(() -> Host.row(main, "Living room") != null);
        // Clicking the thermostat count expands Living room.
        Host.click(main, "2 thermostats");
        Host.waitFor(() -> Host.shows(main, "Window"));
        Host.click(main, "Window");
        Host.at(FrgModeThermostat.class);
        View v = BaseFragment.currentFragment.getView();
        assertEquals("67.1°F", Host.text(v, R.id.current_temp));
        assertEquals(View.VISIBLE, v.findViewById(R.id.fire).getVisibility());

        v.findViewById(R.id.icon_boost).performClick();
        Host.waitFor(() -> service.thermostat("100002").get("RegulationMode").getAsInt() == 8);
        assertEndsIn(service.thermostat("100002").get("BoostEndTime").getAsString(), 60);
        v.findViewById(R.id.resume_btn).performClick();
        Host.waitFor(() -> service.thermostat("100002").get("RegulationMode").getAsInt() == 1);
        // The drag must leave this thermostat in mode 3 at 2250, the top-of-ring value worked out
        // in the zone test.
        drag(v, () -> service.thermostat("100002").get("RegulationMode").getAsInt() == 3
                && service.thermostat("100002").get("ManualModeSetpoint").getAsInt() == 2250);
        // The zone and its other thermostat keep their schedule.
        assertEquals(1, Host.zone(service, "Living room").get("RegulationMode").getAsInt());
        assertEquals(1, service.thermostat("100001").get("RegulationMode").getAsInt());
    }

    @Test
    public void demoComfortStaysLocalAndIsKeptAfterRestart() {
        Prefs.setDemoMode(true);
        OWDGroupContent group = ThermostatHelper.Assets.group();
        group.setGroupId(7);
        group.setGroupName("Demo zone");
        OWDThermostat thermostat = ThermostatHelper.Assets.thermostat();
        thermostat.setId(70);
        thermostat.setGroupId(7);
        thermostat.setThermostatName("Demo");
        group.getThermostats().add(thermostat);
        // Demo data is built in memory as group 7 with thermostat 70 and handed to the helper. No
        // request supplies it.
        ThermostatHelper.initGroups(Arrays.asList(group));

        ActivityController<ActMain> controller = Robolectric.buildActivity(ActMain.class).setup();
        ActMain main = controller.get();
        Host.waitFor(() -> Host.row(main, "Demo zone") != null);
        Host.row(main, "Demo zone").performClick();
        Host.at(FrgModeGroup.class);
        View v = BaseFragment.currentFragment.getView();
        v.findViewById(R.id.icon_comfort).performClick();
        ((NumberPicker) v.findViewById(R.id.numberPicker)).setValue(3);
        v.findViewById(R.id.start_btn).performClick();
        // Asserted right after the click with no wait, so comfort sets mode 2 on this very
        // thermostat object synchronously.
        assertEquals(2, thermostat.getRegulationMode());
        assertEquals(thermostat.getComfortEndTime(), group.getComfortEndTime());
        assertEndsIn(group.getComfortEndTime(), 180);
        // Between two and three hours remain, so the hour field reads 02 or 03.
        Host.waitFor(() -> Host.text(v, R.id.timer_text).matches("0[23]:\\d\\d:\\d\\d"));
        assertEquals(0, service.sessions("tester"));

        controller.pause().stop().destroy();
        ThermostatHelper.init(RuntimeEnvironment.getApplication());
        // After teardown and a reinit, thermostat 70 and group 7 still carry the comfort mode and
        // end time.
        assertEquals(2, ThermostatHelper.getThermostat(70).getRegulationMode());
        assertEquals(group.getComfortEndTime(), ThermostatHelper.getGroup(7).getComfortEndTime());
    }

    @Test
    public void setPointByModeAndLimits() {
        // The thermostat's clock is put at noon (then at 3 am) through its time zone.
        OWDGroupContent zone = zoneAt(12);
        zone.setManualModeSetpoint(1900);
        zone.setComfortSetpoint(2200);
        zone.setVacationTemperature(1500);
        zone.setFrostProtectionTemperature(700);
        // Pairs are mode, then expected set point. At noon the 11:00 event's 2100 applies, because
        // the 11:30 one is inactive. Modes 2, 3, 4 and 6 take the comfort, manual, vacation and
        // frost values set above.
        int[][] modeSetPoint = {{1, 2100}, {2, 2200}, {3, 1900}, {4, 1500}, {6, 700}, {8, 3500}, {9, 1600}};
        for (int[] c : modeSetPoint) {
            zone.setRegulationMode(c[0]);
            assertEquals("mode " + c[0], c[1], ThermostatHelper.getSetPoint(zone));
        }
        // Before the day's first event the previous day's last one holds.
        zone = zoneAt(3);
        zone.setRegulationMode(1);
        // 3 am comes before 06:00, so the 13:00 event's 2300 applies.
        assertEquals(2300, ThermostatHelper.getSetPoint(zone));
        // A zone takes the narrowest limits of its thermostats; without limits 500..4000.
        assertEquals(800, ThermostatHelper.minSetPoint(zone));
        assertEquals(3500, ThermostatHelper.maxSetPoint(zone));
        assertEquals(500, ThermostatHelper.minSetPoint(new OWDThermostat()));
        assertEquals(4000, ThermostatHelper.maxSetPoint(new OWDThermostat()));
    }

    @Test
    public void degreesInCelsiusAndFahrenheit() {
        TextView primary = new TextView(RuntimeEnvironment.getApplication()), secondary = new TextView(primary.getContext());
        // Config.FAHRENHEIT is a static switch that the helper reads each time it formats.
        com.obdero.owd5.Config.FAHRENHEIT = false;
        ThermostatHelper.setDegrees(primary, secondary, 2150);
        // 2150 is split into whole degrees in one view and the tenth in the other.
        assertEquals("21 .5°C", primary.getText() + " " + secondary.getText());
        assertEquals("5.0", ThermostatHelper.getTemperature(500));
        com.obdero.owd5.Config.FAHRENHEIT = true;
        ThermostatHelper.setDegrees(primary, secondary, 2150);
        // 21.5 × 9/5 + 32 = 70.7 °F; likewise 5.0 °C is 41.0 °F.
        assertEquals("70 .7°F", primary.getText() + " " + secondary.getText());
        assertEquals("41.0", ThermostatHelper.getTemperature(500));
    }

    /**
     * A zone of two thermostats whose clock shows the given hour now; each day: 06:00 16.0,
     * 11:00 21.0, 11:30 25.0 (off), 13:00 23.0.
     */
    private static OWDGroupContent zoneAt(int hour) {
        int utc = ZonedDateTime.now(org.threeten.bp.ZoneOffset.UTC).toLocalTime().toSecondOfDay();
        // For hour 12 at 10:00 UTC (36000 s): 43200 − 36000 = 7200, (7200 + 129600) % 86400 =
        // 50400, and 50400 − 43200 = +7200 s. The added 86400 keeps Java's remainder positive, and
        // the 43200 shift keeps the offset within half a day either way.
        int offset = ((hour * 3600 - utc) % 86400 + 86400 + 43200) % 86400 - 43200;
        String day = "{\"Events\":[" + event("06:00", 1600, true) + "," + event("11:00", 2100, true) + ","
                + event("11:30", 2500, false) + "," + event("13:00", 2300, true) + "]}";
        // The same day repeats for all seven days, so the weekday never matters.
        String days = String.join(",", java.util.Collections.nCopies(7, day));
        // Both thermostats share the TimeZone offset; only their limits differ.
        String t = "{\"TimeZone\":" + offset + ",\"MinSetpoint\":%d,\"MaxSetpoint\":%d}";
        return new Gson().fromJson("{\"Schedule\":{\"Days\":[" + days + "]},\"Thermostats\":["
                + String.format(t, 800, 4000) + "," + String.format(t, 500, 3500) + "]}", OWDGroupContent.class);
    }

    private static String event(String clock, int temperature, boolean active) {
        // Seconds are appended to the clock, as in 06:00:00.
        return "{\"Clock\":\"" + clock + ":00\",\"Temperature\":" + temperature + ",\"Active\":" + active + "}";
    }

    /** The end time (thermostat clock, seconds dropped) is within the last minute before now + minutes. */
    private static void assertEndsIn(String end, int minutes) {
        assertTrue(end, end.endsWith(":00"));
        // The first thermostat of the first group is looked up through the helper by id and
        // supplies the clock.
        OWDThermostat t = ThermostatHelper.getThermostat(ThermostatHelper.getGroups().get(0).getThermostats().get(0).getId());
        // Seconds from the thermostat's current time to the end time, both on its clock.
        long left = Duration.between(ThermostatHelper.getCalendar(t), ThermostatHelper.getCalendar(t, end)).getSeconds();
        // For 60 minutes, left must be from 3539 to 3600 seconds: room for up to 59 dropped
        // seconds plus a little delay.
        assertTrue(end + " " + left, left > minutes * 60 - 62 && left <= minutes * 60);
    }

    /**
     * Drags the slider's thumb to the top of the ring, once the set-point animation has ended, until the service holds
     * the drag: a push of an earlier change that comes in late locks or moves the thumb for a moment.
     */
    private static void drag(View screen, BooleanSupplier held) {
        PercentSlider slider = screen.findViewById(R.id.slider);
        // Each attempt first advances the main looper by a second so a running animation can end,
        // then repeats the whole drag until the condition holds.
        Host.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
            // Fails at once if the slider has not been laid out.
            assertTrue(slider.getWidth() > 0);
            // The touch lies on the vertical centre line, 12.5 dp inside a ring whose radius is
            // half the width. For a 200 px wide slider at density 1, y = height/2 − 87.5.
            float x = slider.getWidth() / 2f, y = slider.getHeight() / 2f - (slider.getWidth() / 2f - 12.5f * slider.getResources().getDisplayMetrics().density);
            long now = SystemClock.uptimeMillis();
            // Down, move and up at one point and one time place the thumb straight onto that spot.
            for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP})
                slider.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
            return held.getAsBoolean();
        });
    }

    /** Whether the zone and all its thermostats hold the mode (and the manual set point). */
    private static boolean held(JsonObject zone, int mode, Integer manual) {
        // Works on a copy, so adding the zone to the list leaves the zone's own Thermostats array
        // unchanged.
        JsonArray all = zone.getAsJsonArray("Thermostats").deepCopy();
        all.add(zone);
        for (JsonElement o : all)
            if (o.getAsJsonObject().get("RegulationMode").getAsInt() != mode
                    || manual != null && o.getAsJsonObject().get("ManualModeSetpoint").getAsInt() != manual) return false;
        return true;
    }
}
