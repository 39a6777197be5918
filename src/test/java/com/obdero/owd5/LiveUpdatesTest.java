/*
 * Robolectric tests of a logged-in start and of live zone updates, each run against a fresh
 * ThermostatService from Host.service() that tearDown stops. One test starts ActStart, follows it
 * to ActMain, waits for both zone rows and checks that the service ties the app's session to the
 * seeded user. The other opens ActMain, waits for its hub connection, changes a zone's setpoint
 * from a second session and waits for the pushed value to reach the zone row. It then checks that
 * the connection is dropped once the activity stops.
 */
package com.obdero.owd5;

import android.app.Activity;

import com.obdero.owd5.activity.ActMain;
import com.obdero.owd5.activity.ActStart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;


import standin.ThermostatService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Jobs 1 and 5: session restore on start, and live updates from the hub through SignalRService. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rUS")
public class LiveUpdatesTest {
    private ThermostatService service;

    @Before
    public void setUp() throws Exception {
        service = Host.service();
        Host.loggedIn("tester", "secret1");
    }

    @After
    public void tearDown() {
        service.stop();
    }

    @Test
    public void loggedInStartRestoresSessionAndShowsZones() throws Exception {
        Activity main = Host.follow(Host.start(ActStart.class, null));
        assertTrue(main instanceof ActMain);
        Host.waitFor(() -> Host.row(main, "Living room") != null && Host.row(main, "Bedroom") != null);
        assertEquals("tester", service.userOfSession(com.obdero.owd5.Config.SESSION_ID));
    }

    @Test
    public void changeByAnotherClientAppearsInZoneRow() throws Exception {
        ActivityController<ActMain> main = Robolectric.buildActivity(ActMain.class).setup();
        Host.waitFor(() -> service.hub.connections("tester") == 1 && Host.row(main.get(), "Living room") != null);
        // A second sign-in gives a separate session, so the change arrives as another client's,
        // not through the activity's own request.
        String sid = Host.signIn(service, "tester", "secret1");
        int groupId = service.groups("tester").get(0).getAsJsonObject().get("GroupId").getAsInt();
        Host.post(service, "Group/UpdateGroup?sessionid=" + sid, "{\"SetGroup\":{\"GroupId\":" + groupId + ",\"RegulationMode\":3,\"ManualModeSetpoint\":2350}}");
        // 23.5 degC shown as 74.3 degF in the US.
        Host.waitFor(() -> "74".equals(Host.text(Host.row(main.get(), "Living room"), R.id.degrees_primary)));
        assertEquals(".3°F", Host.text(Host.row(main.get(), "Living room"), R.id.degrees_secondary));
        main.pause().stop();
        Host.waitFor(() -> service.hub.connections("tester") == 0);
    }
}
