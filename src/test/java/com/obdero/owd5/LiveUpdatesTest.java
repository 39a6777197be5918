package com.obdero.owd5;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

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
        Host.waitFor(() -> row(main, "Living room") != null && row(main, "Bedroom") != null);
        assertEquals("tester", service.userOfSession(com.obdero.owd5.Config.SESSION_ID));
    }

    @Test
    public void changeByAnotherClientAppearsInZoneRow() throws Exception {
        ActivityController<ActMain> main = Robolectric.buildActivity(ActMain.class).setup();
        Host.waitFor(() -> service.hub.connections("tester") == 1 && row(main.get(), "Living room") != null);
        String sid = Host.post(service, "UserProfile/SignIn", "{\"UserName\":\"tester\",\"Password\":\"secret1\",\"CustomerId\":1}").split("\"SessionId\":\"")[1].split("\"")[0];
        int groupId = service.groups("tester").get(0).getAsJsonObject().get("GroupId").getAsInt();
        Host.post(service, "Group/UpdateGroup?sessionid=" + sid, "{\"SetGroup\":{\"GroupId\":" + groupId + ",\"RegulationMode\":3,\"ManualModeSetpoint\":2350}}");
        // 23.5 degC shown as 74.3 degF in the US.
        Host.waitFor(() -> "74".equals(Host.text(row(main.get(), "Living room"), R.id.degrees_primary)));
        assertEquals(".3°F", Host.text(row(main.get(), "Living room"), R.id.degrees_secondary));
        main.pause().stop();
        Host.waitFor(() -> service.hub.connections("tester") == 0);
    }

    /** The overview row of the zone with this name in the zone list, or null. */
    private static View row(Activity activity, String name) {
        RecyclerView list = activity.findViewById(R.id.list);
        for (int i = 0; i < list.getChildCount(); i++)
            if (name.equals(Host.text(list.getChildAt(i), R.id.name))) return list.getChildAt(i);
        return null;
    }

}
