/*
 * Stand-in for the thermostat service's SignalR hub (ASP.NET Core SignalR, JSON hub protocol) that the
 * app's SignalRService connects to at DataFetcherOWD.BASEURL + "/hub?sessionid=<session id>".
 * It offers the LongPolling transport only: POST <hub>/negotiate, GET polls, POST sends, DELETE closes;
 * records end with 0x1e. After each change of a profile's zones or thermostats it pushes the invocation
 * "GroupContents" (argument: the profile's groups as GroupContents sends them) to every connected
 * session of that profile. Served by ThermostatService under the path PATH.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class Hub implements HttpHandler {
    public static final String PATH = "/api/hub";
    static final String RS = "\u001e", PING = "{\"type\":6}" + RS;
    /** A poll waits this long for records, then answers a ping (the client drops the link after 30 s of silence). */
    static final int POLL_SECONDS = 10;

    static class Connection {
        final String userName;
        final BlockingQueue<String> out = new LinkedBlockingQueue<>();
        /** polled: the first poll was answered; open: the handshake was answered, so pushes may follow. */
        boolean polled, open;

        Connection(String userName) {
            this.userName = userName;
        }
    }

    private final ThermostatService service;
    private final Map<String, Connection> connections = new ConcurrentHashMap<>();

    public Hub(ThermostatService service) {
        this.service = service;
    }

    /** Called by the service after each change of a profile's zones or thermostats. */
    void changed(String userName) {
        JsonArray groups = service.groups(userName);
        if (groups == null) return;
        JsonObject message = new JsonObject();
        message.addProperty("type", 1);
        message.addProperty("target", "GroupContents");
        JsonArray arguments = new JsonArray();
        arguments.add(groups);
        message.add("arguments", arguments);
        for (Connection c : connections.values())
            synchronized (c) {
                if (c.open && c.userName.equalsIgnoreCase(userName)) c.out.offer(message + RS);
            }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getRawQuery(), id = ThermostatService.param(query, "id");
        Connection c = id == null ? null : connections.get(id);
        int status = 200;
        String out = "";
        if (ex.getRequestURI().getPath().endsWith("/negotiate")) {
            String sid = ThermostatService.param(query, "sessionid"), userName = sid == null ? null : service.userOfSession(sid);
            if (userName == null) status = 401;
            else {
                id = UUID.randomUUID().toString();
                connections.put(id, new Connection(userName));
                // The token equals the id here; ASP.NET Core SignalR issues a separate token,
                // which the client then sends as id.
                out = "{\"connectionId\":\"" + id + "\",\"connectionToken\":\"" + id + "\",\"negotiateVersion\":1,"
                        + "\"availableTransports\":[{\"transport\":\"LongPolling\",\"transferFormats\":[\"Text\"]}]}";
            }
        } else if (c == null) {
            status = 404;
        } else if (ex.getRequestMethod().equals("GET")) {
            // The client sends its handshake only after the first poll returns, so that one returns at once.
            if (c.polled) try {
                String record = c.out.poll(POLL_SECONDS, TimeUnit.SECONDS);
                StringBuilder records = new StringBuilder(record == null ? PING : record);
                while ((record = c.out.poll()) != null) records.append(record);
                out = records.toString();
            } catch (InterruptedException e) {
                status = 204;
            }
            c.polled = true;
            if (!connections.containsKey(id)) status = 204;
        } else if (ex.getRequestMethod().equals("POST")) {
            // Handshake {"protocol":"json","version":1} is answered by {}; pings and other records need no answer.
            if (read(ex.getRequestBody()).contains("\"protocol\"")) synchronized (c) {
                c.out.offer("{}" + RS);
                c.open = true;
            }
        } else if (ex.getRequestMethod().equals("DELETE")) {
            connections.remove(id);
            c.out.offer(PING);
        }
        byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, status == 204 || bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0 && status != 204) ex.getResponseBody().write(bytes);
        ex.close();
    }

    /** The number of connections of a profile that completed the handshake and are not closed. */
    public int connections(String userName) {
        int n = 0;
        for (Connection c : connections.values()) if (c.open && c.userName.equalsIgnoreCase(userName)) n++;
        return n;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
