/*
 * Robolectric tests that open Manage zones in ActSettings and drive its list with MotionEvents
 * sent straight to the RecyclerView, checking results in the service's JSON and in local
 * ThermostatHelper data. setUp signs in once and stores that session in Config.SESSION_ID, so the
 * app's requests and the test's Host.post calls share one session. It also pauses the
 * Choreographer, so frames come only as the main looper's clock is moved by idleFor. Every gesture
 * helper moves time in steps, draws the list and then settles it, so ItemTouchHelper's drag start,
 * move callbacks and drop animations run in order. The demo test builds its zone and tiles locally
 * instead of loading them from the service.
 */
package com.obdero.owd5;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.gson.JsonElement;
import com.obdero.owd5.activity.ActSettings;
import com.obdero.owd5.activity.ActStart;
import com.obdero.owd5.fragment.BaseFragment;
import com.obdero.owd5.fragment.settings.FrgManageGroups;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import json.groups.OWDGroupContent;
import json.groups.OWDThermostat;
import standin.ThermostatService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 14: Manage zones from the menu, against the stand-in and in demo mode. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rUS-w360dp-h1000dp")
public class ManageZonesTest {
    private ThermostatService service;
    private String sid;
    /**
     * Set by open(); tests use it for strings, dialogs and the next started activity, so it is
     * null until open() runs.
     */
    private Activity settings;

    @Before
    public void setUp() throws Exception {
        service = Host.service();
        Host.loggedIn("tester", "secret1");
        sid = Host.signIn(service, "tester", "secret1");
        com.obdero.owd5.Config.SESSION_ID = sid;
        // Frames by the clock: ItemTouchHelper scrolls on every frame while a row is held at the edge.
        ShadowChoreographer.setPaused(true);
        // At 16 ms per frame, a 250 ms idle runs about 15 frames, each of which can scroll the
        // list while a row is held at an edge.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
    }

    @After
    public void tearDown() {
        service.stop();
    }

    @Test
    public void thermostatDraggedToAnotherZoneIsRegroupedAndTakesItsSettings() {
        RecyclerView list = open();
        drag(list, row(list, "Window"), row(list, "Bed"));
        // The mode change on 100002 is the sign that the regroup and settings copy reached the
        // service, so membership and setpoint are read only after it.
        Host.waitFor(() -> service.thermostat("100002").get("RegulationMode").getAsInt() == 3);
        assertEquals("[100001]", serials("Living room"));
        // The moved thermostat is appended after the zone's existing one.
        assertEquals("[100003, 100002]", serials("Bedroom"));
        assertEquals(1800, service.thermostat("100002").get("ManualModeSetpoint").getAsInt());
    }

    @Test
    public void thermostatDraggedOntoItsNextNeighbourTakesItsPlace() {
        RecyclerView list = open();
        View sofa = row(list, "Sofa"), window = row(list, "Window");
        // The rows sit side by side, so dy is 0; with Sofa at left 0 and Window at left 180 with
        // width 180, dx = 180 + 45 = 225, a quarter past Window's left edge.
        drag(list, sofa, window.getLeft() - sofa.getLeft() + window.getWidth() / 4f, 0);
        // Sofa and Window swap adapter positions 3 and 4.
        assertEquals(4, list.getChildAdapterPosition(row(list, "Sofa")));
        assertEquals(3, list.getChildAdapterPosition(row(list, "Window")));
    }

    @Test
    public void tapRenamesZoneByTheNameRulesAndAddRowOpensAddThermostat() {
        RecyclerView list = open();
        int bedroom = Host.zone(service, "Bedroom").get("GroupId").getAsInt();
        // Held past 200 ms it is a drag (dropped in place, back to its size), not a tap.
        tap(list, row(list, "Bedroom"), 300);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(1f, row(list, "Bedroom").getScaleX(), 0);
        // A quick tap opens the name dialog; the name that differs from Living room only in case
        // leaves the local group name unchanged.
        tap(list, row(list, "Bedroom"), 0);
        rename("living ROOM");
        assertEquals("Bedroom", ThermostatHelper.getGroup(bedroom).getGroupName());
        tap(list, row(list, "Bedroom"), 0);
        rename("Guest room");
        // Waiting for pending adapter updates as well lets row() find the renamed header before
        // its position is read.
        Host.waitFor(() -> Host.zone(service, "Guest room") != null && !list.hasPendingAdapterUpdates());
        assertEquals(bedroom, Host.zone(service, "Guest room").get("GroupId").getAsInt());

        // The zone's add row follows its header and its one thermostat.
        list.findViewHolderForAdapterPosition(list.getChildAdapterPosition(row(list, "Guest room")) + 2).itemView.performClick();
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(ActStart.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra(BaseFragment.MODE, 0));
        assertEquals(bedroom, next.getIntExtra(BaseFragment.GROUP_ID, 0));
    }

    @Test
    public void onlyAnEmptyZoneDroppedOnTheTrashIsDeleted() throws Exception {
        // Attic is created at the service before open(), so it loads as an empty zone.
        Host.post(service, "Group/Create?sessionid=" + sid, "{\"GroupName\":\"Attic\"}");
        RecyclerView list = open();
        toTrash(list, row(list, "Bedroom"));
        // Bedroom still holds a thermostat, so the dialog shows both refusal strings joined by a
        // blank line and nothing is deleted.
        assertTrue(shows(settings.getString(R.string.delete_zone_unable1) + "\n\n" + settings.getString(R.string.delete_zone_unable2)));
        Host.button(DialogInterface.BUTTON_POSITIVE);

        toTrash(list, row(list, "Attic"));
        // In this dialog the negative button confirms the deletion, as the following wait for
        // Attic to vanish shows.
        Host.button(DialogInterface.BUTTON_NEGATIVE);
        Host.waitFor(() -> Host.zone(service, "Attic") == null);
        assertEquals("[100003]", serials("Bedroom"));
        // The row disappears only after the list reloads, so it is waited for separately from the
        // service.
        Host.waitFor(() -> row(list, "Attic") == null);
    }

    @Test
    public void zoneOfAnotherTimeZoneRefusesTheThermostat() throws Exception {
        Host.post(service, "Thermostat/AssignThermostat?sessionid=" + sid, "{\"ThermostatID\":\"100008\",\"CustomerId\":1,\"GroupName\":\"Attic\",\"ThermostatName\":\"Roof\"}");
        RecyclerView list = open();
        // A snapshot of the service's groups before the drag, compared after the refusal to prove
        // no change was sent.
        String before = service.groups("tester").toString();
        drag(list, row(list, "Sofa"), row(list, "Roof"));
        assertTrue(shows(settings.getString(R.string.manage_timezone_error_title)));
        // Gives any request sent by mistake time to reach the service before the comparison.
        Thread.sleep(500);
        assertEquals(before, service.groups("tester").toString());
        assertEquals("[100001, 100002]", serials("Living room"));
        // The refused drop leaves Sofa at adapter position 3.
        assertEquals(3, list.getChildAdapterPosition(row(list, "Sofa")));
    }

    @Test
    public void thermostatDroppedOnNewZoneGetsANewZoneShownHere() {
        RecyclerView list = open();
        toNewZone(list, row(list, "Sofa"));
        rename("Study");
        Host.waitFor(() -> row(list, "Study") != null);
        // The new zone holds only Sofa's serial, and Living room keeps the other one.
        assertEquals("[100001]", serials("Study"));
        assertEquals("[100002]", serials("Living room"));
    }

    @Test
    public void demoThermostatDroppedOnNewZoneMakesTheZoneAroundIt() {
        Prefs.setDemoMode(true);
        ThermostatHelper.checkGroups();
        OWDGroupContent home = ThermostatHelper.Assets.group();
        home.setGroupId(1);
        home.setGroupName("Home");
        ThermostatHelper.updateGroup(home, ThermostatHelper.ACTION_ADD);
        for (int id = 1; id <= 2; id++) {
            OWDThermostat t = ThermostatHelper.Assets.thermostat();
            t.setId(id);
            t.setGroupId(1);
            t.setThermostatName("Tile " + id);
            ThermostatHelper.updateThermostat(t, ThermostatHelper.ACTION_ADD);
        }
        // A setpoint set only on tile 2 shows whether the new zone takes its settings from the
        // dropped thermostat.
        ThermostatHelper.getThermostat(2).setManualModeSetpoint(2450);
        RecyclerView list = open();
        toNewZone(list, row(list, "Tile 2"));
        rename("Study");
        Host.waitFor(() -> row(list, "Study") != null);
        // The new zone is the second entry, after Home.
        OWDGroupContent study = ThermostatHelper.getGroups().get(1);
        assertEquals("Study", study.getGroupName());
        assertEquals(2, study.getThermostats().get(0).getId());
        assertEquals(2450, study.getManualModeSetpoint());
        assertEquals(1, ThermostatHelper.getGroup(1).getThermostats().size());
    }

    /** Loads the zones, starts the menu and opens Manage zones from it. */
    private RecyclerView open() {
        ThermostatHelper.checkGroups();
        if (!Prefs.isDemoMode())
            Host.waitFor(() -> ThermostatHelper.getGroups().size() == service.groups("tester").size());
        settings = Host.start(ActSettings.class, null);
        Host.click(settings, settings.getString(R.string.menu_manage_groups));
        // More than three laid-out children means the first zone rows are on screen for row() to
        // find.
        Host.waitFor(() -> BaseFragment.currentFragment instanceof FrgManageGroups && list().getChildCount() > 3);
        return list();
    }

    private static RecyclerView list() {
        return BaseFragment.currentFragment.getView().findViewById(R.id.list);
    }

    /** The row (zone header or tile) with this text. */
    private static View row(RecyclerView list, String text) {
        // Only children that are laid out are searched, so a row scrolled off screen gives null.
        for (int i = 0; i < list.getChildCount(); i++)
            if (Host.find(list.getChildAt(i), text) != null) return list.getChildAt(i);
        return null;
    }

    /** A user's drag over the target row until it lies a quarter past it. */
    private static void drag(RecyclerView list, View from, View to) {
        // The quarter height goes in the direction of travel: with from at top 100 and to at top
        // 300 with height 80, dy = 200 + 1 * 20 = 220. Rows on one line give signum 0 and dy 0.
        drag(list, from, to.getLeft() - from.getLeft(), to.getTop() - from.getTop() + Integer.signum(to.getTop() - from.getTop()) * to.getHeight() / 4f);
    }

    /**
     * Held 200 ms with a wobble (the holder starts the drag), moved in steps (ItemTouchHelper asks
     * the fragment to move it), drawn (the fragment's trash-strip test), released.
     */
    private static void drag(RecyclerView list, View from, float dx, float dy) {
        // Every event of the gesture shares this down time, so the view treats them as one touch
        // sequence.
        long down = SystemClock.uptimeMillis();
        float x = from.getLeft() + from.getWidth() / 2f, y = from.getTop() + from.getHeight() / 2f;
        touch(list, down, MotionEvent.ACTION_DOWN, x, y);
        touch(list, down, MotionEvent.ACTION_MOVE, x + 5, y + 5); // a finger's wobble
        // 250 ms is past the 200 ms hold that starts the drag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        for (int i = 1; i <= 10; i++) {
            // Each step moves a tenth of the way, and the 50 ms idle lets frames and move
            // callbacks run before the next step.
            touch(list, down, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        draw(list);
        touch(list, down, MotionEvent.ACTION_UP, x + dx, y + dy);
        settle(list);
    }

    /** A frame as the screen draws it (ItemTouchHelper ends its drop animations there). */
    private static void draw(RecyclerView list) {
        // Bitmap.createBitmap throws on a zero width or height, so the list must already be laid
        // out.
        list.draw(new Canvas(Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** Time and frames for the drop animation to run and end. */
    private static void settle(RecyclerView list) {
        // Three rounds of 300 ms with a drawn frame after each give the drop animation about 900
        // ms and the frames it ends on.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            draw(list);
        }
    }

    /** Dragged down until its middle is over the trash strip at the bottom. */
    private static void toTrash(RecyclerView list, View row) {
        // This puts the row's middle 10 px above the list's bottom: for a list height of 1000 and
        // a row at top 400 with height 100, dy = 1000 - 10 - 400 - 50 = 540, so the middle ends at
        // 990.
        drag(list, row, 0, list.getHeight() - 10 - row.getTop() - row.getHeight() / 2f);
    }

    /** Dragged up over the top "add thermostat" row, past the first zone's header. */
    private static void toNewZone(RecyclerView list, View tile) {
        // This moves the tile to the list's left edge with its top at y = 8, over the top row.
        drag(list, tile, -tile.getLeft(), 8 - tile.getTop());
    }

    private static void tap(RecyclerView list, View row, int holdMs) {
        long down = SystemClock.uptimeMillis();
        touch(list, down, MotionEvent.ACTION_DOWN, row.getLeft() + 5, row.getTop() + 5);
        // A hold of 0 gives a tap that opens the dialog; 300 ms passes the drag threshold and
        // makes it a drop in place.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs));
        touch(list, down, MotionEvent.ACTION_UP, row.getLeft() + 5, row.getTop() + 5);
        settle(list);
    }

    private static void touch(View view, long down, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        // Returns the event to MotionEvent's pool once the view has dispatched it.
        event.recycle();
    }

    private static boolean shows(String text) {
        return Host.find(Host.dialog().getWindow().getDecorView(), text) != null;
    }

    /** Types a name into the open name dialog and presses OK. */
    private static void rename(String name) {
        editText(Host.dialog().getWindow().getDecorView()).setText(name);
        Host.button(DialogInterface.BUTTON_POSITIVE);
    }

    private static EditText editText(View v) {
        // Depth-first, returning the first EditText found, or null if the tree has none.
        EditText e = v instanceof EditText ? (EditText) v : null;
        for (int i = 0; e == null && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            e = editText(((ViewGroup) v).getChildAt(i));
        return e;
    }

    private String serials(String zone) {
        List<String> serials = new ArrayList<>();
        // Serials follow the order of the service's Thermostats array. Host.zone gives null for a
        // missing zone, as an earlier wait relies on, so this throws for an unknown zone.
        for (JsonElement t : Host.zone(service, zone).getAsJsonArray("Thermostats")) serials.add(t.getAsJsonObject().get("SerialNumber").getAsString());
        return serials.toString();
    }
}
