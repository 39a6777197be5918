/*
 * Drives the thermostat info and energy statistics screens from the settings menu, checking the
 * text shown and the bars drawn against values reported to the in-process ThermostatService or
 * read from the demo assets. bars() reads the drawn bars back out of the three IDGraphView
 * instances: it reflects into their path, flattens it, and keys each height by its rounded x. Each
 * test gets a fresh service in setUp, and tearDown stops it; the demo test builds its zone locally
 * instead.
 */
package com.obdero.owd5;

import android.app.Activity;
import android.graphics.Path;
import android.view.View;

import com.obdero.owd5.activity.ActSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import json.energyUsage.OWDUsage;
import json.groups.OWDGroupContent;
import json.groups.OWDThermostat;
import standin.ThermostatService;
import valdalia.views.graph.IDGraphView;

import static org.junit.Assert.assertEquals;

/** Jobs 12 and 13: thermostat info (and its flash request), energy statistics. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rUS")
public class InfoEnergyTest {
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
    public void infoShowsThermostatValuesAndFlashesIt() throws Exception {
        // The thermostat reports values that take the less common branches of the screen.
        service.report("100003", "TimeZone", -12600);
        service.report("100003", "ErrorCode", 2);
        service.report("100003", "SensorAppl", 3);
        service.report("100003", "OpenWindow", true);
        Activity a = Host.settings(service);
        Host.click(a, a.getString(R.string.menu_info));
        Host.click(a, "Bed");
        // Opening the info screen also sends a flash request to the thermostat, which the service
        // records.
        Host.waitFor(() -> service.flashed("100003") == 10);
        View v = a.getWindow().getDecorView();
        // The values fill in asynchronously, so the test waits for the title before reading the
        // fields.
        Host.waitFor(() -> "Bed".equals(Host.text(v, R.id.title)));
        assertEquals(Arrays.asList("1.40", "UTC-3.5", "Enabled", "Disabled", "Floor", "100003", "1", "Floor sensor disconnected"),
                Arrays.asList(Host.text(v, R.id.software_version), Host.text(v, R.id.time_zone), Host.text(v, R.id.open_window),
                        Host.text(v, R.id.adaptive_func), Host.text(v, R.id.sensor_app), Host.text(v, R.id.serial_number),
                        Host.text(v, R.id.customer_id), Host.text(v, R.id.error)));
    }

    @Test
    public void weekAndYearDrawTheReadingsAndNoReadingsShowNoData() throws Exception {
        Activity a = Host.settings(service);
        Host.click(a, a.getString(R.string.menu_energy));
        Host.click(a, "Sofa");
        // Stand-in readings of 100001 from yesterday back; yesterday is the rightmost bar (x 0).
        List<Float> week = Arrays.asList(7.8f, 8.1f, 8.2f, 8.0f, 7.6f, 7.4f, 7.5f);
        Host.waitFor(() -> bars(a).equals(week));
        assertEquals(View.GONE, a.findViewById(R.id.no_data).getVisibility());
        // The year: 12 monthly sums up to this month, the last whole month from the readings.
        a.findViewById(R.id.btn_year).performClick();
        // Waits for the year layout of 12 bars with a second bar above 100, rather than the seven
        // bars still shown from the week.
        Host.waitFor(() -> bars(a).size() == 12 && bars(a).get(1) > 100);
        a.onBackPressed();
        Host.click(a, "Window");
        // A thermostat with no readings still draws seven bars, all flat, and shows the no-data
        // label.
        Host.waitFor(() -> bars(a).size() == 7);
        assertEquals(Arrays.asList(0f, 0f, 0f, 0f, 0f, 0f, 0f), bars(a));
        assertEquals(View.VISIBLE, a.findViewById(R.id.no_data).getVisibility());
    }

    @Test
    public void demoYearViewDrawsTheDemoData() throws Exception {
        Prefs.setDemoMode(true);
        Prefs.setLoggedIn(true);
        // The demo zone and thermostat are built from the bundled assets and handed to
        // ThermostatHelper, with no service call.
        OWDGroupContent zone = ThermostatHelper.Assets.group();
        zone.setGroupId(1);
        zone.setGroupName("Demo zone");
        OWDThermostat thermostat = ThermostatHelper.Assets.thermostat();
        thermostat.setId(1);
        thermostat.setThermostatName("Demo thermostat");
        thermostat.setSerialNumber("1");
        thermostat.setGroupId(1);
        zone.getThermostats().add(thermostat);
        ThermostatHelper.initGroups(new ArrayList<>(Arrays.asList(zone)));
        Activity a = Host.start(ActSettings.class, null);
        Host.click(a, a.getString(R.string.menu_energy));
        Host.click(a, "Demo thermostat");
        Host.waitFor(() -> bars(a).size() == 7);
        a.findViewById(R.id.btn_year).performClick();
        List<Float> year = new ArrayList<>();
        // The expected year bars are the asset's monthly usage values, in order.
        for (OWDUsage u : ThermostatHelper.Assets.year().getEnergyUsage().get(0).getUsage()) year.add(u.getEnergyKWattHour());
        Host.waitFor(() -> bars(a).equals(year));
        assertEquals(12, year.size());
    }

    /** The bar heights of the three graphs by x (bar index), as the graphs hold them. */
    private static List<Float> bars(Activity a) {
        // Sorted by x, so the values come out in bar order.
        TreeMap<Integer, Float> bars = new TreeMap<>();
        try {
            // The drawn path is private to IDGraphView, so it is read through reflection.
            Field field = IDGraphView.class.getDeclaredField("realPath");
            field.setAccessible(true);
            for (int id : new int[]{R.id.graph0, R.id.graph1, R.id.graph2}) {
                IDGraphView graph = a.findViewById(id);
                // An empty result while a graph is not laid out yet keeps the caller's waitFor
                // polling.
                if (graph == null) return new ArrayList<>();
                // approximate returns triples of (fraction, x, y), hence the step of 3 and the
                // offsets +1 and +2.
                float[] points = ((Path) field.get(graph)).approximate(0.1f);
                for (int i = 0; i < points.length; i += 3)
                    bars.merge(Math.round(points[i + 1]), points[i + 2], Math::max);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return new ArrayList<>(bars.values());
    }
}
