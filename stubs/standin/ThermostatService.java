/*
 * Stand-in for the cloud thermostat service that the app reaches through json.DataFetcherOWD.BASEURL.
 * It is not the real service: it keeps profiles, sessions, zones (groups) and thermostats in memory and
 * answers every endpoint the app calls from that state, with the JSON keys of the app's models.
 * The known thermostats (devices), the settings of new zones and seeded profiles come from a data file
 * (default stubs/thermostats.json). Listens on 127.0.0.1 only; port 0 takes any free port.
 * By hand: java -cp <classes>:<gson.jar> [-Dstandin.data=stubs/thermostats.json] standin.ThermostatService [port]
 * (port also from -Dstandin.port, default 8080). The base URL for the app is getBaseUrl(); the SignalR hub
 * (Hub) is at getBaseUrl() + "/hub".
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ThermostatService {
    /** The settings of a zone or thermostat (OWDSendBase keys and FrostProtectionTemperature) that updates apply. */
    static final String[] SETTINGS = {"BoostEndTime", "ComfortEndTime", "ComfortSetpoint", "LastPrimaryModeIsAuto",
            "ManualModeSetpoint", "RegulationMode", "Schedule", "VacationBeginDay", "VacationEnabled", "VacationEndDay",
            "VacationTemperature", "FrostProtectionTemperature"};
    /** Endpoints answered without a session. */
    static final List<String> OPEN = Arrays.asList("UserProfile/ValidationUserName", "UserProfile/Create",
            "UserProfile/SignIn", "Thermostat/AssignValidationThermostat");

    static class Profile {
        String userName, password;
        int customerId;
        /** Zone objects as sent in GroupContents; each holds its thermostat objects under "Thermostats". */
        final JsonArray zones = new JsonArray();
    }

    private final Gson gson = new Gson();
    private final HttpServer server;
    /** The SignalR hub at getBaseUrl() + "/hub". */
    public final Hub hub;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final JsonObject defaults;
    private final Map<String, JsonObject> devices = new LinkedHashMap<>();
    /** Daily kWh per serial, [0] = yesterday in the device's time zone (TimeZone, as the app reckons it). */
    private final Map<String, JsonArray> energy = new HashMap<>();
    private final Map<String, Integer> flashes = new HashMap<>();
    private final Map<String, Profile> profiles = new HashMap<>();
    private final Map<String, Profile> sessions = new HashMap<>();
    private int nextGroupId = 1, nextThermostatId = 1;

    /** Port and data file from the system properties standin.port (default 0) and standin.data. */
    public ThermostatService() throws IOException {
        this(Integer.getInteger("standin.port", 0), System.getProperty("standin.data", "stubs/thermostats.json"));
    }

    public ThermostatService(int port, String dataFile) throws IOException {
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8)).getAsJsonObject();
        defaults = data.getAsJsonObject("Defaults");
        for (JsonElement e : data.getAsJsonArray("Thermostats")) {
            JsonObject t = e.getAsJsonObject();
            JsonElement readings = t.remove("Energy");
            energy.put(str(t, "SerialNumber"), readings != null ? readings.getAsJsonArray() : new JsonArray());
            apply(defaults, t, false);
            t.addProperty("Id", nextThermostatId++);
            devices.put(str(t, "SerialNumber"), t);
        }
        if (data.has("Profiles")) for (JsonElement e : data.getAsJsonArray("Profiles")) {
            JsonObject o = e.getAsJsonObject();
            Profile p = addProfile(str(o, "UserName"), str(o, "Password"), o.get("CustomerId").getAsInt());
            for (JsonElement z : o.getAsJsonArray("Zones")) {
                JsonObject zone = newZone(p, str(z.getAsJsonObject(), "GroupName"), z.getAsJsonObject());
                for (JsonElement th : z.getAsJsonObject().getAsJsonArray("Thermostats")) {
                    JsonObject t = devices.get(str(th.getAsJsonObject(), "SerialNumber"));
                    apply(zone, t, true);
                    assign(zone, t, str(th.getAsJsonObject(), "ThermostatName"));
                }
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.createContext(Hub.PATH, hub = new Hub(this));
        server.setExecutor(executor);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The value for DataFetcherOWD.BASEURL. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
    }

    /** The profile's GroupContents as the service sends them, or null when there is no such profile. */
    public synchronized JsonArray groups(String userName) {
        Profile p = profiles.get(key(userName));
        return p == null ? null : contents(p);
    }

    /** A copy of a thermostat's state (device values and settings). */
    public synchronized JsonObject thermostat(String serial) {
        return devices.get(serial).deepCopy();
    }

    public synchronized String password(String userName) {
        Profile p = profiles.get(key(userName));
        return p == null ? null : p.password;
    }

    /** The user name of a live session, or null. */
    public synchronized String userOfSession(String sessionId) {
        Profile p = sessions.get(sessionId);
        return p == null ? null : p.userName;
    }

    /** The number of live sessions of a profile. */
    public synchronized int sessions(String userName) {
        int n = 0;
        for (Profile p : sessions.values()) if (p.userName.equalsIgnoreCase(userName)) n++;
        return n;
    }

    /** Seconds of the last FlashThermostat sent to the thermostat, 0 when none. */
    public synchronized int flashed(String serial) {
        return flashes.getOrDefault(serial, 0);
    }

    /** The thermostat itself reports a value (e.g. RoomTemperature, Online, Heating). */
    public synchronized void report(String serial, String key, Object value) {
        JsonObject t = devices.get(serial);
        t.add(key, gson.toJsonTree(value));
        Profile p = ownerOf(t);
        if (p != null) changed(p);
    }

    private void handle(HttpExchange ex) throws IOException {
        String[] parts = ex.getRequestURI().getPath().split("/");
        String endpoint = parts.length < 2 ? "" : parts[parts.length - 2] + "/" + parts[parts.length - 1];
        String sid = param(ex.getRequestURI().getRawQuery(), "sessionid");
        int status = 200;
        JsonObject out;
        try {
            JsonElement body = JsonParser.parseReader(new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8));
            JsonObject in = body.isJsonObject() ? body.getAsJsonObject() : new JsonObject();
            synchronized (this) {
                Profile p = sid == null ? null : sessions.get(sid);
                if (p == null && !OPEN.contains(endpoint)) {
                    status = 401;
                    out = code(1);
                } else if ((out = answer(endpoint, p, sid, in)) == null) {
                    status = 404;
                    out = code(2);
                }
            }
        } catch (RuntimeException e) {
            status = 400;
            out = code(2);
        }
        byte[] bytes = gson.toJson(out).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    /** The answer of an endpoint (p = the session's profile), or null for an unknown endpoint. */
    private JsonObject answer(String endpoint, Profile p, String sid, JsonObject in) {
        JsonObject t, zone;
        switch (endpoint) {
            case "UserProfile/ValidationUserName":
                return code(str(in, "UserName").length() < 2 ? 2 : profiles.containsKey(key(str(in, "UserName"))) ? 1 : 0);
            case "UserProfile/Create":
                return create(in);
            case "UserProfile/SignIn": {
                Profile q = profiles.get(key(str(in, "UserName")));
                if (q == null || !q.password.equals(str(in, "Password")) || q.customerId != in.get("CustomerId").getAsInt())
                    return code(1);
                JsonObject out = code(0);
                out.addProperty("UserName", q.userName);
                out.addProperty("SessionId", newSession(q));
                return out;
            }
            case "UserProfile/ChangePassword":
                if (!p.userName.equalsIgnoreCase(str(in, "UserName"))) return code(1);
                if (str(in, "Password").length() < 6) return code(2);
                p.password = str(in, "Password");
                return code(0);
            case "UserProfile/SignOut":
                sessions.remove(sid);
                return code(0);
            case "UserProfile/Delete":
                if (!p.userName.equalsIgnoreCase(str(in, "UserName"))) return code(1);
                profiles.remove(key(p.userName));
                sessions.values().removeIf(s -> s == p);
                return code(0);
            case "Thermostat/AssignValidationThermostat":
                return code(check(str(in, "ThermostatID"), in.get("CustomerId").getAsInt()));
            case "Thermostat/AssignThermostat": {
                int c = check(str(in, "ThermostatID"), in.get("CustomerId").getAsInt());
                if (c != 0) return code(c);
                zone = in.has("GroupId") ? zone(p, in.get("GroupId").getAsInt()) : null;
                if (zone == null) zone = zoneNamed(p, str(in, "GroupName"));
                if (str(in, "ThermostatName").isEmpty() || zone == null && str(in, "GroupName").isEmpty()) return code(2);
                if (zone == null) zone = newZone(p, str(in, "GroupName"), null);
                assign(zone, devices.get(str(in, "ThermostatID")), str(in, "ThermostatName"));
                return changed(p);
            }
            case "Thermostat/UpdateThermostat": {
                if ((t = own(p, str(in, "ThermostatID"))) == null) return code(1);
                JsonObject set = in.getAsJsonObject("SetThermostat");
                apply(set, t, true);
                if (!str(set, "ThermostatName").isEmpty()) t.add("ThermostatName", set.get("ThermostatName"));
                return changed(p);
            }
            case "Thermostat/FlashThermostat":
                if ((t = own(p, str(in, "ThermostatID"))) == null) return code(1);
                if (!t.get("Online").getAsBoolean()) return code(2);
                flashes.put(str(in, "ThermostatID"), in.get("SecondFlash").getAsInt());
                return code(0);
            case "Thermostat/Delete":
                if ((t = own(p, str(in, "ThermostatID"))) == null) return code(1);
                unassign(t);
                return changed(p);
            case "Group/Create":
                if (str(in, "GroupName").isEmpty()) return code(2);
                if (zoneNamed(p, str(in, "GroupName")) != null) return code(1);
                newZone(p, str(in, "GroupName"), null);
                return changed(p);
            case "Group/Rename":
                if ((zone = zone(p, in.get("GroupId").getAsInt())) == null) return code(1);
                if (str(in, "GroupName").isEmpty()) return code(2);
                zone.add("GroupName", in.get("GroupName"));
                return changed(p);
            case "Group/Regroup":
                t = own(p, str(in, "ThermostatID"));
                if (t == null || (zone = zone(p, in.get("ToGroupId").getAsInt())) == null) return code(1);
                unassign(t);
                zone.getAsJsonArray("Thermostats").add(t);
                return changed(p);
            case "Group/CreateRegroup":
                if ((t = own(p, str(in, "ThermostatID"))) == null) return code(1);
                if (str(in, "NewGroupName").isEmpty()) return code(2);
                zone = zoneNamed(p, str(in, "NewGroupName"));
                if (zone == null) zone = newZone(p, str(in, "NewGroupName"), t);
                unassign(t);
                zone.getAsJsonArray("Thermostats").add(t);
                return changed(p);
            case "Group/UpdateGroup": {
                // The SetGroup payload: GroupId, the settings to apply, and optionally
                // ExcludedSerialNumbers, the thermostats of the zone that keep their own settings.
                JsonObject set = in.getAsJsonObject("SetGroup");
                if ((zone = zone(p, set.get("GroupId").getAsInt())) == null) return code(1);
                JsonArray excluded = set.has("ExcludedSerialNumbers") && set.get("ExcludedSerialNumbers").isJsonArray()
                        ? set.getAsJsonArray("ExcludedSerialNumbers") : new JsonArray();
                apply(set, zone, true);
                for (JsonElement e : zone.getAsJsonArray("Thermostats"))
                    if (!excluded.contains(e.getAsJsonObject().get("SerialNumber"))) apply(set, e.getAsJsonObject(), true);
                return changed(p);
            }
            case "Group/Delete":
                if ((zone = zone(p, in.get("GroupId").getAsInt())) == null || zone.getAsJsonArray("Thermostats").size() > 0)
                    return code(1);
                p.zones.remove(zone);
                return changed(p);
            case "Group/GroupContents": {
                JsonObject out = code(0);
                out.add("GroupContents", contents(p));
                return out;
            }
            case "EnergyUsage/GetEnergyUsage":
                return energyUsage(p, in);
        }
        return null;
    }

    /** UserProfile/Create: profile, zone, assigned thermostat and session, or the Response_* codes. */
    private JsonObject create(JsonObject in) {
        String name = str(in, "ProfileName");
        String password = str(in, "Password"), zoneName = str(in, "ZoneName"), serial = str(in, "ThermostatID");
        int validate = check(serial, in.get("CustomerId").getAsInt());
        JsonObject out = new JsonObject();
        out.addProperty("ProfileName", name);
        out.addProperty("Response_Profile", profiles.containsKey(key(name)) ? 3 : name.length() < 2 || password.length() < 6 ? 4 : 0);
        out.addProperty("Response_Zone", zoneName.isEmpty() ? 9 : 0);
        // validation codes 0-4 as: ok, already assigned (7), not online (6), wrong customer id (1), unknown (5)
        out.addProperty("Response_ThermostatValidate", new int[]{0, 7, 6, 1, 5}[validate]);
        out.addProperty("Response_ThermostatAssignRequest", str(in, "ThermostatName").isEmpty() ? 2 : 0);
        out.addProperty("Response_SignIn", 0);
        for (String k : out.keySet())
            if (k.startsWith("Response_") && out.get(k).getAsInt() != 0) return out;
        Profile p = addProfile(name, password, in.get("CustomerId").getAsInt());
        JsonObject zone = newZone(p, zoneName, null);
        assign(zone, devices.get(serial), str(in, "ThermostatName"));
        out.addProperty("SessionId", newSession(p));
        out.add("ZoneId", zone.get("GroupId"));
        out.addProperty("ZoneName", zoneName);
        changed(p);
        return out;
    }

    /**
     * EnergyUsage/GetEnergyUsage from the device's daily readings. ViewType 4: monthly sums, blocks of 12
     * months ending 11 months after the month of DateTime; other view types: daily values, blocks of 7 days
     * ending the day before DateTime. History = number of further blocks back. Newest value first.
     */
    private JsonObject energyUsage(Profile p, JsonObject in) {
        Matcher m = Pattern.compile("(\\d{4})-(\\d{2})-(\\d{2})").matcher(str(in, "DateTime"));
        if (own(p, str(in, "ThermostatID")) == null) return code(1);
        if (!m.find()) return code(2);
        LocalDate date = LocalDate.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
        JsonArray readings = energy.get(str(in, "ThermostatID")), uses = new JsonArray();
        LocalDate today = LocalDate.now(ZoneOffset.ofTotalSeconds(devices.get(str(in, "ThermostatID")).get("TimeZone").getAsInt()));
        boolean months = in.get("ViewType").getAsInt() == 4;
        for (int b = 0; b <= in.get("History").getAsInt(); b++) {
            JsonArray usage = new JsonArray();
            for (int k = 0; k < (months ? 12 : 7); k++) {
                double kwh = 0;
                if (months) {
                    YearMonth month = YearMonth.from(date).plusMonths(11 - 12 * b - k);
                    for (int d = 1; d <= month.lengthOfMonth(); d++) kwh += reading(readings, today, month.atDay(d));
                } else kwh = reading(readings, today, date.minusDays(1 + 7 * b + k));
                JsonObject u = new JsonObject();
                u.addProperty("EnergyKWattHour", Math.round(kwh * 100) / 100.0);
                usage.add(u);
            }
            JsonObject use = new JsonObject();
            use.add("Usage", usage);
            uses.add(use);
        }
        JsonObject out = code(0);
        out.add("EnergyUsage", uses);
        return out;
    }

    private double reading(JsonArray readings, LocalDate today, LocalDate day) {
        long i = ChronoUnit.DAYS.between(day, today.minusDays(1));
        return i >= 0 && i < readings.size() ? readings.get((int) i).getAsDouble() : 0;
    }

    /** AssignValidationThermostat codes: 0 ok, 1 already assigned, 2 not online, 3 wrong customer id, 4 unknown serial. */
    private int check(String serial, int customerId) {
        JsonObject t = devices.get(serial);
        if (t == null) return 4;
        if (t.get("CustomerId").getAsInt() != customerId) return 3;
        if (ownerOf(t) != null) return 1;
        return t.get("Online").getAsBoolean() ? 0 : 2;
    }

    private Profile addProfile(String userName, String password, int customerId) {
        Profile p = new Profile();
        p.userName = userName;
        p.password = password;
        p.customerId = customerId;
        profiles.put(key(userName), p);
        return p;
    }

    private String newSession(Profile p) {
        String id = UUID.randomUUID().toString();
        sessions.put(id, p);
        return id;
    }

    /** A new zone with the default settings, then those present in settingsFrom (may be null). */
    private JsonObject newZone(Profile p, String name, JsonObject settingsFrom) {
        JsonObject zone = new JsonObject();
        zone.addProperty("GroupId", nextGroupId++);
        zone.addProperty("GroupName", name);
        apply(defaults, zone, true);
        if (settingsFrom != null) apply(settingsFrom, zone, true);
        zone.add("Thermostats", new JsonArray());
        p.zones.add(zone);
        return zone;
    }

    private void assign(JsonObject zone, JsonObject t, String name) {
        unassign(t);
        t.addProperty("ThermostatName", name);
        zone.getAsJsonArray("Thermostats").add(t);
    }

    private void unassign(JsonObject t) {
        for (Profile p : profiles.values()) {
            JsonObject zone = zoneOf(p, t);
            if (zone != null) zone.getAsJsonArray("Thermostats").remove(t);
        }
    }

    /** Copies the settings present (and not null) in from; without overwrite only those that to lacks. */
    private static void apply(JsonObject from, JsonObject to, boolean overwrite) {
        for (String k : SETTINGS)
            if (from.has(k) && !from.get(k).isJsonNull() && (overwrite || !to.has(k))) to.add(k, from.get(k).deepCopy());
    }

    private JsonArray contents(Profile p) {
        for (JsonElement z : p.zones) {
            JsonArray ts = z.getAsJsonObject().getAsJsonArray("Thermostats");
            expire(z.getAsJsonObject(), ts.size() == 0 ? null : ts.get(0).getAsJsonObject());
            for (JsonElement t : ts) expire(t.getAsJsonObject(), t.getAsJsonObject());
        }
        JsonArray out = p.zones.deepCopy();
        for (JsonElement z : out)
            for (JsonElement t : z.getAsJsonObject().getAsJsonArray("Thermostats")) {
                t.getAsJsonObject().add("GroupId", z.getAsJsonObject().get("GroupId"));
                t.getAsJsonObject().add("GroupName", z.getAsJsonObject().get("GroupName"));
            }
        return out;
    }

    /**
     * Ends a boost or comfort period whose end time has passed on the thermostat's clock (a zone's:
     * its first thermostat's), as the thermostat does.
     */
    private static void expire(JsonObject o, JsonObject clock) {
        String mode = str(o, "RegulationMode"), end = str(o, mode.equals("8") ? "BoostEndTime" : "ComfortEndTime");
        if (clock == null || !(mode.equals("8") || mode.equals("2")) || end.length() < 19) return;
        int offset = clock.get("TimeZone").getAsInt() + (str(clock, "DaylightSavingActive").equals("true") ? 3600 : 0);
        if (LocalDateTime.parse(end.substring(0, 19)).isBefore(LocalDateTime.now(ZoneOffset.ofTotalSeconds(offset))))
            o.addProperty("RegulationMode", str(o, "LastPrimaryModeIsAuto").equals("true") ? 1 : 3);
    }

    private JsonObject changed(Profile p) {
        hub.changed(p.userName);
        return code(0);
    }

    private static JsonObject zoneOf(Profile p, JsonObject t) {
        for (JsonElement z : p.zones)
            for (JsonElement e : z.getAsJsonObject().getAsJsonArray("Thermostats"))
                if (e == t) return z.getAsJsonObject();
        return null;
    }

    private Profile ownerOf(JsonObject t) {
        for (Profile p : profiles.values()) if (zoneOf(p, t) != null) return p;
        return null;
    }

    /** The thermostat when it is assigned to a zone of p, else null. */
    private JsonObject own(Profile p, String serial) {
        JsonObject t = devices.get(serial);
        return t != null && zoneOf(p, t) != null ? t : null;
    }

    private static JsonObject zone(Profile p, int groupId) {
        for (JsonElement z : p.zones) if (z.getAsJsonObject().get("GroupId").getAsInt() == groupId) return z.getAsJsonObject();
        return null;
    }

    private static JsonObject zoneNamed(Profile p, String name) {
        for (JsonElement z : p.zones) if (str(z.getAsJsonObject(), "GroupName").equalsIgnoreCase(name)) return z.getAsJsonObject();
        return null;
    }

    private static JsonObject code(int errorCode) {
        JsonObject o = new JsonObject();
        o.addProperty("ErrorCode", errorCode);
        return o;
    }

    /** A string member, "" when missing or null. */
    private static String str(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
    }

    private static String key(String userName) {
        return userName.toLowerCase(Locale.ROOT);
    }

    static String param(String query, String name) throws IOException {
        if (query != null) for (String kv : query.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0 && kv.substring(0, i).equalsIgnoreCase(name)) return URLDecoder.decode(kv.substring(i + 1), "UTF-8");
        }
        return null;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("standin.port", 8080);
        ThermostatService service = new ThermostatService(port, System.getProperty("standin.data", "stubs/thermostats.json"));
        service.start();
        System.out.println("Thermostat service stand-in at " + service.getBaseUrl());
    }
}
