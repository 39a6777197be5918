package com.obdero.owd5;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import json.DataFetcherOWD;
import json.energyUsage.OWDEnergy;
import json.groups.OWDBase;
import json.groups.OWDDay;
import json.groups.OWDEvent;
import json.groups.OWDGroup;
import json.groups.OWDGroupContent;
import json.groups.OWDSchedule;
import json.groups.OWDThermostat;

import org.threeten.bp.DayOfWeek;
import org.threeten.bp.LocalDate;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.Month;
import org.threeten.bp.ZoneId;
import org.threeten.bp.ZoneOffset;
import org.threeten.bp.ZonedDateTime;
import org.threeten.bp.format.DateTimeFormatter;
import org.threeten.bp.format.FormatStyle;
import org.threeten.bp.format.TextStyle;

/**
 * The in-memory zones (groups) with their thermostats, and the helpers to show and send them.
 * Every change goes through initGroups, updateGroup or updateThermostat, which tell the registered
 * callbacks the ids that changed. In demo mode these zones are the only store; they are kept in
 * SharedPreferences until Assets.demoRemove().
 */
public class ThermostatHelper {
    /**
     * Any action other than ACTION_DELETE adds or replaces; 2, the replace action of the comments,
     * has no constant.
     */
    public static final int ACTION_ADD = 1;
    public static final int ACTION_DELETE = 3;

    /**
     * Earliest and latest start (seconds from midnight of the event's day) per schedule type, the
     * index of an event within its day. Six events 15 minutes apart fit from 00:00; the last ones
     * may start on the next day, up to 01:00.
     */
    public static final int[] MinTimeLimits = {0, 900, 1800, 2700, 3600, 4500};
    /**
     * Index i allows i * 900 to 85500 + i * 900 seconds: index 0 runs from 00:00 to 23:45, index 5
     * from 01:15 to 01:00 of the next day (90000).
     */
    public static final int[] MaxTimeLimits = {85500, 86400, 87300, 88200, 89100, 90000};

    private static final String DEMO_GROUPS = "GROUPS";
    private static final Gson gson = new Gson();
    /**
     * No offset is written; getCalendar reads this same local form back.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    private static Context context;
    /**
     * initGroups replaces this list, so a list taken from getGroups() is no longer the live one
     * afterwards; updateGroup and updateThermostat change it in place.
     */
    private static ArrayList<OWDGroupContent> groups = new ArrayList<>();
    /**
     * A copy-on-write list lets a callback add or remove callbacks while they are being called.
     */
    private static final CopyOnWriteArrayList<UpdateCallback> callbacks = new CopyOnWriteArrayList<>();
    /**
     * True only while groups holds the demo zones; saveDemo writes nothing otherwise, so account
     * zones never overwrite the stored demo ones.
     */
    private static boolean demoLoaded;

    public interface UpdateCallback {
        void callback(HashSet<Integer> thermostatIds, HashSet<Integer> groupIds);
    }

    /**
     * Called from OWDApplication.onCreate: starts with no zones, or the stored ones in demo mode.
     */
    public static void init(Context context) {
        // Set before loadDemo, which needs it for the demo preferences; the application context
        // outlives any screen.
        ThermostatHelper.context = context.getApplicationContext();
        groups = new ArrayList<>();
        demoLoaded = false;
        callbacks.clear();
        if (Prefs.isDemoMode()) loadDemo();
    }

    public static void addCallback(UpdateCallback callback) {
        // No duplicates, so a screen that registers on every start is called once per change.
        if (!callbacks.contains(callback)) callbacks.add(callback);
    }

    /**
     * Screens unregister when they stop; in demo mode the changes they made in place are stored
     * then.
     */
    public static void removeCallback(UpdateCallback callback) {
        callbacks.remove(callback);
        saveDemo();
    }

    public static ArrayList<OWDGroupContent> getGroups() {
        return groups;
    }

    public static OWDGroupContent getGroup(int id) {
        for (OWDGroupContent group : groups)
            if (group.getGroupId() == id) return group;
        return null;
    }

    public static OWDThermostat getThermostat(int id) {
        for (OWDGroupContent group : groups)
            for (OWDThermostat thermostat : group.getThermostats())
                if (thermostat.getId() == id) return thermostat;
        return null;
    }

    /**
     * Replaces all zones. Objects whose content did not change are kept, and only the ids of
     * added, removed or changed zones and thermostats are reported.
     */
    public static void initGroups(List<OWDGroupContent> newGroups) {
        HashSet<Integer> thermostatIds = new HashSet<>();
        HashSet<Integer> groupIds = new HashSet<>();
        HashMap<Integer, OWDGroupContent> oldGroups = new HashMap<>();
        HashMap<Integer, OWDThermostat> oldThermostats = new HashMap<>();
        // Every old id starts as changed, so zones and thermostats missing from newGroups are
        // reported as removed.
        for (OWDGroupContent group : groups) {
            oldGroups.put(group.getGroupId(), group);
            groupIds.add(group.getGroupId());
            for (OWDThermostat thermostat : group.getThermostats()) {
                oldThermostats.put(thermostat.getId(), thermostat);
                thermostatIds.add(thermostat.getId());
            }
        }
        ArrayList<OWDGroupContent> list = new ArrayList<>();
        for (OWDGroupContent group : newGroups) {
            // A zone without a thermostat list gets an empty one, so the loops below and later
            // readers need no null check.
            if (group.getThermostats() == null) group.setThermostats(new ArrayList<OWDThermostat>());
            OWDGroupContent old = oldGroups.get(group.getGroupId());
            // Content is compared as Gson JSON; an unchanged zone keeps its old object,
            // thermostats included. Example: old zones 1 and 2, a new list holding only zone 1
            // unchanged: zone 2 and its thermostats are reported.
            if (old != null && gson.toJson(old).equals(gson.toJson(group))) {
                list.add(old);
                groupIds.remove(group.getGroupId());
                for (OWDThermostat thermostat : old.getThermostats())
                    thermostatIds.remove(thermostat.getId());
                continue;
            }
            groupIds.add(group.getGroupId());
            ArrayList<OWDThermostat> thermostats = group.getThermostats();
            for (int i = 0; i < thermostats.size(); i++) {
                OWDThermostat oldThermostat = oldThermostats.get(thermostats.get(i).getId());
                // In a changed zone each unchanged thermostat is swapped for its old object, so
                // references already held stay the ones in the list.
                if (oldThermostat != null && gson.toJson(oldThermostat).equals(gson.toJson(thermostats.get(i)))) {
                    thermostats.set(i, oldThermostat);
                    thermostatIds.remove(oldThermostat.getId());
                } else thermostatIds.add(thermostats.get(i).getId());
            }
            list.add(group);
        }
        groups = list;
        // Set before changed, so its saveDemo stores the zones only when they are demo zones.
        demoLoaded = Prefs.isDemoMode();
        changed(thermostatIds, groupIds);
    }

    /**
     * Loads the zones: in demo mode the stored ones (once), otherwise Group/GroupContents of the
     * session. Without a session (after a restart) SignalRService signs in again and calls this.
     */
    public static void checkGroups() {
        if (Prefs.isDemoMode()) {
            if (!demoLoaded) loadDemo();
            return;
        }
        // Without a session nothing is fetched; SignalRService calls this again after signing in.
        if (Config.SESSION_ID != null)
            DataFetcherOWD.getGroups(Config.SESSION_ID, new OWDResponseListener<OWDGroup>() {
                @Override
                public void onResponse(OWDGroup response) {
                    // Demo mode is checked again, since it may have been switched on while the
                    // request ran.
                    if (response.getErrorCode() == 0 && response.getGroupContents() != null && !Prefs.isDemoMode())
                        initGroups(response.getGroupContents());
                }
            });
    }

    /**
     * action 1 adds the zone (or replaces one with its id), 2 replaces the zone with its id, 3
     * deletes it.
     */
    public static void updateGroup(OWDGroupContent group, int action) {
        HashSet<Integer> thermostatIds = new HashSet<>();
        HashSet<Integer> groupIds = new HashSet<>();
        int index = -1;
        // There is no break, so with duplicate ids the last match is used.
        for (int i = 0; i < groups.size(); i++)
            if (groups.get(i).getGroupId() == group.getGroupId()) index = i;
        // The old zone's thermostat ids are reported too, so thermostats that went away with a
        // replace or delete are included.
        if (index != -1)
            for (OWDThermostat thermostat : groups.get(index).getThermostats())
                thermostatIds.add(thermostat.getId());
        if (action == ACTION_DELETE) {
            if (index != -1) groups.remove(index);
        } else if (index != -1) groups.set(index, group);
        else groups.add(group);
        if (action != ACTION_DELETE)
            for (OWDThermostat thermostat : group.getThermostats())
                thermostatIds.add(thermostat.getId());
        // The zone id is always reported, so the callbacks always run, even for a delete of an
        // unknown id.
        groupIds.add(group.getGroupId());
        changed(thermostatIds, groupIds);
    }

    /**
     * action 1 adds the thermostat to the zone of its GroupId, 2 replaces the thermostat with its
     * id (moving it when its GroupId changed), 3 deletes it from whichever zone holds it.
     */
    public static void updateThermostat(OWDThermostat thermostat, int action) {
        HashSet<Integer> thermostatIds = new HashSet<>();
        HashSet<Integer> groupIds = new HashSet<>();
        OWDGroupContent oldGroup = null;
        int index = -1;
        // Finds the zone holding the thermostat now, by id (the last match with duplicates), and
        // the zone its GroupId names.
        for (OWDGroupContent group : groups)
            for (int i = 0; i < group.getThermostats().size(); i++)
                if (group.getThermostats().get(i).getId() == thermostat.getId()) {
                    oldGroup = group;
                    index = i;
                }
        OWDGroupContent target = null;
        for (OWDGroupContent group : groups)
            if (group.getGroupId() == thermostat.getGroupId()) target = group;

        // In the same zone it is replaced in place, keeping its position; otherwise it leaves the
        // old zone and is appended to the target.
        if (action != ACTION_DELETE && oldGroup != null && oldGroup == target) {
            target.getThermostats().set(index, thermostat);
        } else {
            if (oldGroup != null) oldGroup.getThermostats().remove(index);
            // When no zone has its GroupId, the thermostat only leaves its old zone.
            if (action != ACTION_DELETE && target != null) target.getThermostats().add(thermostat);
        }
        if (oldGroup != null) groupIds.add(oldGroup.getGroupId());
        if (target != null) groupIds.add(target.getGroupId());
        thermostatIds.add(thermostat.getId());
        changed(thermostatIds, groupIds);
    }

    private static void changed(HashSet<Integer> thermostatIds, HashSet<Integer> groupIds) {
        // Saved even when no id changed, so in-place edits to demo zones are stored.
        saveDemo();
        if (thermostatIds.isEmpty() && groupIds.isEmpty()) return;
        // All callbacks get the same two sets, so a callback that changes them changes what the
        // later ones see.
        for (UpdateCallback callback : callbacks)
            callback.callback(thermostatIds, groupIds);
    }

    private static void saveDemo() {
        if (!Prefs.isDemoMode() || !demoLoaded) return;
        demoPrefs().edit().putString(DEMO_GROUPS, gson.toJson(groups)).apply();
    }

    private static void loadDemo() {
        // With nothing stored there are no zones; initGroups still marks the empty list as the
        // demo zones.
        String json = demoPrefs().getString(DEMO_GROUPS, null);
        ArrayList<OWDGroupContent> list = json == null ? new ArrayList<OWDGroupContent>()
                : gson.<ArrayList<OWDGroupContent>>fromJson(json, new TypeToken<ArrayList<OWDGroupContent>>() {}.getType());
        initGroups(list);
    }

    private static SharedPreferences demoPrefs() {
        return context.getSharedPreferences("owd5_demo", Context.MODE_PRIVATE);
    }

    /**
     * Copies the settings of from into to: modes, set points, end times, vacation, frost
     * protection and (a copy of) the schedule; ids and names stay.
     */
    public static void copySettings(OWDBase to, OWDBase from) {
        to.setRegulationMode(from.getRegulationMode());
        to.setLastPrimaryModeIsAuto(from.getLastPrimaryModeIsAuto());
        to.setManualModeSetpoint(from.getManualModeSetpoint());
        to.setComfortSetpoint(from.getComfortSetpoint());
        to.setComfortEndTime(from.getComfortEndTime());
        to.setBoostEndTime(from.getBoostEndTime());
        to.setVacationEnabled(from.getVacationEnabled());
        to.setVacationBeginDay(from.getVacationBeginDay());
        to.setVacationEndDay(from.getVacationEndDay());
        to.setVacationTemperature(from.getVacationTemperature());
        to.setFrostProtectionTemperature(from.getFrostProtectionTemperature());
        // The schedule is copied through JSON, so later edits to it leave from's schedule alone.
        to.setSchedule(from.getSchedule() == null ? null : gson.fromJson(gson.toJson(from.getSchedule()), OWDSchedule.class));
    }

    /**
     * The settings of an object as the service's UpdateGroup and UpdateThermostat take them.
     * Null values are left out of the JSON.
     */
    private static void putSettings(HashMap<String, Object> map, OWDBase object, boolean vacation, boolean schedule) {
        map.put("RegulationMode", object.getRegulationMode());
        map.put("LastPrimaryModeIsAuto", object.getLastPrimaryModeIsAuto());
        map.put("ManualModeSetpoint", object.getManualModeSetpoint());
        map.put("ComfortSetpoint", object.getComfortSetpoint());
        map.put("ComfortEndTime", object.getComfortEndTime());
        map.put("BoostEndTime", object.getBoostEndTime());
        map.put("FrostProtectionTemperature", object.getFrostProtectionTemperature());
        if (vacation) {
            map.put("VacationEnabled", object.getVacationEnabled());
            map.put("VacationBeginDay", object.getVacationBeginDay());
            map.put("VacationEndDay", object.getVacationEndDay());
            map.put("VacationTemperature", object.getVacationTemperature());
        }
        if (schedule) map.put("Schedule", object.getSchedule());
    }

    /**
     * The SetGroup payload of Group/UpdateGroup: the zone's id, name and settings, applied to the
     * zone and its thermostats except ExcludedSerialNumbers. excludeVacation leaves the vacation
     * fields out, so the service keeps its own.
     */
    public static class SetGroup extends HashMap<String, Object> {
        public SetGroup(OWDGroupContent group) {
            // The one-argument form sends the vacation fields and the schedule, with no excluded
            // serials.
            this(group, null, false);
        }

        public SetGroup(OWDGroupContent group, List<String> excludedSerials, boolean excludeVacation) {
            put("GroupId", group.getGroupId());
            put("GroupName", group.getGroupName());
            putSettings(this, group, !excludeVacation, true);
            // Without excluded serials the key is left out rather than sent as an empty list.
            if (excludedSerials != null) put("ExcludedSerialNumbers", excludedSerials);
        }
    }

    /**
     * The SetThermostat payload of Thermostat/UpdateThermostat: the thermostat's name and settings;
     * the schedule is included only with includeSchedule (after it took its zone's settings).
     */
    public static class SetThermostat extends HashMap<String, Object> {
        public SetThermostat(OWDThermostat thermostat) {
            // The one-argument form leaves the schedule out.
            this(thermostat, false);
        }

        public SetThermostat(OWDThermostat thermostat, boolean includeSchedule) {
            put("ThermostatName", thermostat.getThermostatName());
            putSettings(this, thermostat, true, includeSchedule);
        }
    }

    /**
     * The set point the object regulates to now: by its mode, 1 the schedule's current event, 2
     * comfort, 3 manual, 4 vacation, 6 frost protection, 8 boost (the maximum) and 9 eco (the
     * schedule's lowest temperature).
     */
    public static int getSetPoint(OWDBase object) {
        // Mode 3 and any unlisted mode use the manual set point.
        switch (object.getRegulationMode()) {
            case 1:
                return scheduleSetPoint(object);
            case 2:
                return object.getComfortSetpoint();
            case 4:
                return object.getVacationTemperature();
            case 6:
                return object.getFrostProtectionTemperature();
            case 8:
                return maxSetPoint(object);
            case 9:
                return ecoSetPoint(object);
            default:
                return object.getManualModeSetpoint();
        }
    }

    private static ArrayList<OWDDay> days(OWDBase object) {
        // Never null, so callers only check for empty.
        if (object.getSchedule() == null || object.getSchedule().getDays() == null) return new ArrayList<>();
        return object.getSchedule().getDays();
    }

    /**
     * The temperature of the last active event started before now, looking back up to a week. Days
     * are in order from Monday.
     */
    private static int scheduleSetPoint(OWDBase object) {
        ArrayList<OWDDay> days = days(object);
        if (days.isEmpty()) return object.getManualModeSetpoint();
        ZonedDateTime now = getCalendar(object);
        // Monday is 0, matching the order of days.
        int today = now.getDayOfWeek().getValue() - 1;
        int seconds = now.toLocalTime().toSecondOfDay();
        int best = Integer.MIN_VALUE;
        int temperature = object.getManualModeSetpoint();
        // back runs up to days.size(), so today is visited twice: with seven days, back 7 is today
        // a week ago. Example: a single event Monday 07:00, now Monday 06:00: only back 7 finds
        // it, at 25200 - 604800.
        for (int back = 0; back <= days.size(); back++) {
            // Java's % can be negative: today 0 and back 1 give (-1 % 7 + 7) % 7 = 6, Sunday. With
            // fewer than seven days the list repeats.
            OWDDay day = days.get(((today - back) % days.size() + days.size()) % days.size());
            if (day.getEvents() == null) continue;
            for (OWDEvent event : day.getEvents()) {
                // Events after midnight stay on their own day: 87300 on yesterday's day becomes
                // 900, 00:15 today.
                int time = event.getTime() - back * 86400;
                // The latest start not after now wins; with no active event the manual set point
                // stays.
                if (event.getActive() && time <= seconds && time > best) {
                    best = time;
                    temperature = event.getTemperature();
                }
            }
        }
        return temperature;
    }

    private static int ecoSetPoint(OWDBase object) {
        int lowest = Integer.MAX_VALUE;
        for (OWDDay day : days(object))
            if (day.getEvents() != null)
                for (OWDEvent event : day.getEvents())
                    if (event.getActive()) lowest = Math.min(lowest, event.getTemperature());
        // With no active event the manual set point is used.
        return lowest == Integer.MAX_VALUE ? object.getManualModeSetpoint() : lowest;
    }

    /**
     * The measured temperature: the floor sensor's for a floor-sensing thermostat (SensorAppl 3),
     * otherwise the room's.
     */
    public static int getTemperature(OWDThermostat thermostat) {
        if (thermostat == null) return 0;
        return thermostat.getSensorAppl() == 3 ? thermostat.getFloorTemperature() : thermostat.getRoomTemperature();
    }

    /**
     * A temperature in hundredths of a degree Celsius as text with one decimal, in degrees
     * Fahrenheit when Config.FAHRENHEIT: 2150 gives "21.5" or "70.7".
     */
    public static String getTemperature(int value) {
        // value * 9 stays an int and the division by 500.0 is in double, so no decimals are lost:
        // 2150 * 9 / 500.0 = 38.7, plus 32 gives 70.7.
        double degrees = Config.FAHRENHEIT ? value * 9 / 500.0 + 32 : value / 100.0;
        // The device locale may use a comma: "21,5".
        return String.format(Locale.getDefault(), "%.1f", degrees);
    }

    /**
     * Whole degrees into primary, the decimal and the unit into secondary: "21" and ".5°C".
     */
    public static void setDegrees(TextView primary, TextView secondary, int value) {
        String text = getTemperature(value);
        // The last two characters, separator and decimal, are cut off, so a dot and a comma both
        // work.
        primary.setText(text.substring(0, text.length() - 2));
        secondary.setText(text.substring(text.length() - 2) + (Config.FAHRENHEIT ? "°F" : "°C"));
    }

    /**
     * A thermostat's own lower limit; for a zone the highest lower limit of its thermostats. 500
     * when none is known.
     */
    public static int minSetPoint(OWDBase object) {
        int min = 0;
        if (object instanceof OWDThermostat) min = ((OWDThermostat) object).getMinSetpoint();
        else if (object instanceof OWDGroupContent)
            for (OWDThermostat thermostat : ((OWDGroupContent) object).getThermostats())
                min = Math.max(min, thermostat.getMinSetpoint());
        // Values of 0 or less count as unknown. A zone with limits 500 and 700 gives 700, which
        // every thermostat accepts.
        return min > 0 ? min : 500;
    }

    /**
     * A thermostat's own upper limit; for a zone the lowest upper limit of its thermostats. 4000
     * when none is known.
     */
    public static int maxSetPoint(OWDBase object) {
        int max = Integer.MAX_VALUE;
        // A thermostat without a positive limit gets 4000; the zone branch is not tried for it.
        if (object instanceof OWDThermostat && ((OWDThermostat) object).getMaxSetpoint() > 0)
            max = ((OWDThermostat) object).getMaxSetpoint();
        else if (object instanceof OWDGroupContent)
            for (OWDThermostat thermostat : ((OWDGroupContent) object).getThermostats())
                if (thermostat.getMaxSetpoint() > 0) max = Math.min(max, thermostat.getMaxSetpoint());
        // A zone with limits 3000 and 3500 gives 3000; limits of 0 or less are skipped.
        return max != Integer.MAX_VALUE ? max : 4000;
    }

    public static int imageRes(OWDBase object) {
        // Mode 1 and any unlisted mode show the auto image.
        switch (object.getRegulationMode()) {
            case 2:
                return R.drawable.mode_comfort;
            case 3:
                return R.drawable.mode_manual;
            case 4:
                return R.drawable.mode_vacation;
            case 6:
                return R.drawable.mode_frost;
            case 8:
                return R.drawable.mode_boost;
            case 9:
                return R.drawable.mode_eco;
            default:
                return R.drawable.mode_auto;
        }
    }

    /**
     * True when the zone has a vacation set that is not running and whose end day has not passed.
     */
    public static boolean futureVacation(OWDGroupContent group) {
        return group.getVacationEnabled() && group.getRegulationMode() != 4 && group.getVacationEndDay() != null
                && getCalendar(group, group.getVacationEndDay()).plusDays(1).isAfter(getCalendar(group));
    }

    /**
     * The object's time zone: a thermostat's offset (plus an hour while daylight saving is
     * active), a zone's first thermostat's, otherwise the device's.
     */
    private static ZoneId zone(OWDBase object) {
        OWDThermostat thermostat = null;
        if (object instanceof OWDThermostat) thermostat = (OWDThermostat) object;
        else if (object instanceof OWDGroupContent && !((OWDGroupContent) object).getThermostats().isEmpty())
            thermostat = ((OWDGroupContent) object).getThermostats().get(0);
        if (thermostat != null)
            return ZoneOffset.ofTotalSeconds(thermostat.getTimeZone() + (thermostat.getDaylightSavingActive() ? 3600 : 0));
        // The device's offset at this instant, daylight saving included.
        return ZoneOffset.ofTotalSeconds(TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000);
    }

    /**
     * Now, in the object's time zone.
     */
    public static ZonedDateTime getCalendar(OWDBase object) {
        return ZonedDateTime.now(zone(object));
    }

    /**
     * A date of the service ("yyyy-MM-ddTHH:mm:ss") in the object's time zone; now when there is
     * none.
     */
    public static ZonedDateTime getCalendar(OWDBase object, String date) {
        if (date == null) return getCalendar(object);
        // The text has no offset, so it is read as local time in the object's zone.
        return LocalDateTime.parse(date).atZone(zone(object));
    }

    /**
     * The date as the service takes it: local time "yyyy-MM-ddTHH:mm:ss".
     */
    public static String getDate(ZonedDateTime dateTime) {
        // The offset and anything below seconds are dropped.
        return dateTime.format(DATE);
    }

    /**
     * Day i of the week from Monday (0) to Sunday (6), in the device's language.
     */
    public static String getDayOfWeek(int i) {
        // i outside 0 to 6 throws a DateTimeException.
        return DayOfWeek.of(i + 1).getDisplayName(TextStyle.FULL, Locale.getDefault());
    }

    public static String getShortDayOfWeek(int i) {
        return DayOfWeek.of(i + 1).getDisplayName(TextStyle.SHORT, Locale.getDefault());
    }

    public static String getSingleDayOfWeek(int i) {
        return DayOfWeek.of(i + 1).getDisplayName(TextStyle.NARROW, Locale.getDefault());
    }

    /**
     * Month i from January (0), short form for axis labels.
     */
    public static String getMonth(int i) {
        // i outside 0 to 11 throws a DateTimeException.
        return Month.of(i + 1).getDisplayName(TextStyle.SHORT, Locale.getDefault());
    }

    /**
     * The event's start time of day, "07:30" or with Config.AMPM "7:30 AM".
     */
    public static String clock(OWDEvent event) {
        return clock(event.getTime());
    }

    private static String clock(int seconds) {
        // % 86400 shows next-day starts as early morning: 90000 gives 01:00.
        int hour = seconds % 86400 / 3600;
        int minute = seconds % 3600 / 60;
        if (Config.AMPM)
            return String.format(Locale.US, "%d:%02d %s", hour % 12 == 0 ? 12 : hour % 12, minute, hour < 12 ? "AM" : "PM");
        // Locale.US keeps the digits ASCII in any device language.
        return String.format(Locale.US, "%02d:%02d", hour, minute);
    }

    /**
     * The texts that describe a mode.
     */
    public static class ModeString {
        private static int name(int mode) {
            switch (mode) {
                case 2:
                    return R.string.mode_text_comfort;
                case 3:
                    return R.string.mode_text_manual;
                case 4:
                    return R.string.mode_text_vacation;
                case 6:
                    return R.string.mode_text_frost;
                case 8:
                    return R.string.mode_text_boost;
                case 9:
                    return R.string.mode_text_eco;
                default:
                    // Mode 1 and any unlisted mode read as auto.
                    return R.string.mode_text_auto;
            }
        }

        /**
         * The mode's name; with details, comfort and boost add their end time and vacation its end
         * day ("Boost until 15:05").
         */
        public static String text(OWDBase object, boolean details) {
            String name = context.getString(name(object.getRegulationMode()));
            if (details) {
                switch (object.getRegulationMode()) {
                    case 2:
                    case 8:
                        // The end time is shown in the object's time zone; without one only the
                        // name is given.
                        String end = object.getRegulationMode() == 2 ? object.getComfortEndTime() : object.getBoostEndTime();
                        if (end != null)
                            return context.getString(R.string.mode_text_until, name,
                                    clock(getCalendar(object, end).toLocalTime().toSecondOfDay()));
                        break;
                    case 4:
                        if (object.getVacationEndDay() != null)
                            return context.getString(R.string.mode_text_until, name, day(object.getVacationEndDay()));
                        break;
                }
            }
            return name;
        }

        /**
         * What the mode does, or null for the modes whose countdown says it (comfort, boost).
         */
        public static String subDescription(OWDBase object) {
            switch (object.getRegulationMode()) {
                case 1:
                    return context.getString(R.string.mode_sub_auto);
                case 3:
                    return context.getString(R.string.mode_sub_manual);
                case 4:
                    return context.getString(R.string.mode_sub_vacation);
                case 6:
                    return context.getString(R.string.mode_sub_frost);
                case 9:
                    return context.getString(R.string.mode_sub_eco);
                default:
                    // Comfort, boost and any unlisted mode.
                    return null;
            }
        }

        /**
         * "Vacation from" the given begin day; empty without a day.
         */
        public static String textVacation(String beginDay) {
            if (beginDay == null) return "";
            return context.getString(R.string.mode_vacation_from, day(beginDay));
        }

        private static String day(String date) {
            // Only the first ten characters, the date, are read; the time part is ignored.
            return LocalDate.parse(date.substring(0, 10)).format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM));
        }
    }

    /**
     * The files in src/main/assets: demo templates and data, and the documents.
     */
    public static class Assets {
        private static String read(String name) {
            try {
                InputStream in = context.getAssets().open(name);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; )
                    out.write(buffer, 0, n);
                in.close();
                return new String(out.toByteArray(), Charset.forName("UTF-8"));
            } catch (IOException e) {
                // A missing asset is a packaging error, not a state to recover from.
                throw new IllegalStateException("Missing asset " + name, e);
            }
        }

        /**
         * A new demo zone with the default settings and no thermostats; id and name are set by the
         * caller.
         */
        public static OWDGroupContent group() {
            OWDGroupContent group = gson.fromJson(read("demo_group.json"), OWDGroupContent.class);
            // Any thermostats in the template are dropped.
            group.setThermostats(new ArrayList<OWDThermostat>());
            return group;
        }

        /**
         * A new demo thermostat in the device's time zone; id, name, zone and serial are set by
         * the caller.
         */
        public static OWDThermostat thermostat() {
            OWDThermostat thermostat = gson.fromJson(read("demo_thermostat.json"), OWDThermostat.class);
            // An offset in seconds, the form zone() reads.
            thermostat.setTimeZone(TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000);
            return thermostat;
        }

        public static OWDEnergy week() {
            return energy("Week");
        }

        public static OWDEnergy month() {
            return energy("Month");
        }

        public static OWDEnergy year() {
            return energy("Year");
        }

        private static OWDEnergy energy(String key) {
            // demo_energy.json holds one object per period under Week, Month and Year; a missing
            // key gives null.
            return gson.fromJson(gson.fromJson(read("demo_energy.json"), JsonObject.class).get(key), OWDEnergy.class);
        }

        public static String notificationHtml() {
            return read("notification.html");
        }

        public static String privacyHtml() {
            return read("privacy.html");
        }

        public static String eulaHtml() {
            return read("eula.html");
        }

        /**
         * Deletes the stored demo zones (log-out or profile delete in demo mode).
         */
        public static void demoRemove() {
            // Cleared first so a later saveDemo does not write the in-memory zones back; those
            // stay until the next initGroups.
            demoLoaded = false;
            demoPrefs().edit().remove(DEMO_GROUPS).apply();
        }
    }
}
