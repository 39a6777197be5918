package json;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Looper;

import com.android.volley.*;
import com.android.volley.toolbox.ImageLoader;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.*;
import java.time.Duration;
import java.util.*;
import java.util.function.BooleanSupplier;

import json.fetch.*;
import json.groups.OWDEvent;
import json.groups.OWDGroup;
import json.shared.OWDStatus;
import json.signIn.OWDSignIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;

import standin.ThermostatService;
import valdalia.helpers.Helpers;
import valdalia.volley.*;

/**
 * Extending DataFetcherOWD lets its static calls, constants and BASEURL be used without a prefix.
 * The plain Application keeps the app's own application class out of the run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DataFetcherOWDTest extends DataFetcherOWD {
    Application app = RuntimeEnvironment.getApplication();

    /**
     * Records what the listener receives; the test thread reads value and error after waitFor.
     */
    static class Answer<T> implements ResponseListener<T> {
        T value;
        VolleyError error;
        public void onResponse(T response) { value = response; }
        public void onErrorResponse(VolleyError e) { error = e; }

        /**
         * Returns once either value or error arrives, or when the wait gives up. An error fails
         * the test, and a timeout returns null.
         */
        T await() throws InterruptedException {
            waitFor(() -> value != null || error != null);
            assertNull(error);
            return value;
        }
    }

    /**
     * Polls up to 200 times, 50 ms apart, so about 10 s at most, and returns quietly on timeout.
     * The sleep lets network threads progress, and the idle runs main-looper callbacks such as
     * Volley's deliveries.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    @Test
    public void serviceCallsAreAnsweredAndInvalidPostsFailAtOnce() throws Exception {
        // Port 0 lets the system pick a free port.
        ThermostatService service = new ThermostatService(0, "stubs/thermostats.json");
        service.start();
        try {
            init(app);
            BASEURL = service.getBaseUrl();
            Answer<OWDSignIn> signIn = new Answer<>();
            postSignIn(new PostOWDSignIn(APIKEY, "tester", "secret1", CUSTOMERID, 1), signIn);
            String session = signIn.await().getSessionId();
            Answer<OWDGroup> groups = new Answer<>();
            getGroups(session, groups);
            assertEquals("Bedroom", groups.await().getGroupContents().get(1).getGroupName());
            int bedroom = groups.value.getGroupContents().get(1).getGroupId();

            Answer<OWDStatus> rename = new Answer<>();
            postRenameGroup(session, new PostOWDRenameGroup(APIKEY, bedroom, "Attic"), rename);
            assertEquals(0, rename.await().getErrorCode());
            PostOWDRenameGroup invalid = new PostOWDRenameGroup(APIKEY, bedroom, "Cellar");
            // A text GroupId makes the post invalid. The error is already set when the call
            // returns, so it is checked with no wait.
            invalid.put("GroupId", "one");
            postRenameGroup(session, invalid, rename = new Answer<>());
            assertNotNull(rename.error);
            assertEquals("\"Attic\"", service.groups("tester").get(1).getAsJsonObject().get("GroupName").toString());
        } finally {
            service.stop();
        }
    }

    /**
     * Shape of the echo server's JSON reply, read back with Gson.
     */
    static class Echo {
        String method, type, query, body;
    }

    @Test
    public void otherRequestKindsAndTheImageLoader() throws Exception {
        Bitmap image = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every path echoes the request as JSON except /png, which returns the image bytes.
        server.createContext("/", x -> {
            Echo echo = new Echo();
            echo.method = x.getRequestMethod();
            echo.type = x.getRequestHeaders().getFirst("Content-Type");
            echo.query = x.getRequestURI().getQuery();
            echo.body = Helpers.inputStreamAsString(x.getRequestBody());
            byte[] body = x.getRequestURI().getPath().equals("/png") ? png.toByteArray() : new Gson().toJson(echo).getBytes("UTF-8");
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        try {
            init(app);
            String url = "http://127.0.0.1:" + server.getAddress().getPort();
            // A value with a space shows how each request kind encodes parameters.
            HashMap<String, Object> params = new HashMap<>(Collections.singletonMap("k", "v w"));
            Answer<String> text = new Answer<>();
            requestPlain(POST, String.class, url, null, params, text);
            Echo echo = new Gson().fromJson(text.await(), Echo.class);
            // requestPlain sends the map's toString as a text/plain UTF-8 body.
            assertEquals("text/plain; charset=utf-8 {k=v w}\n", echo.type + " " + echo.body);
            requestHttp(PUT, String.class, url, null, params, text = new Answer<>());
            echo = new Gson().fromJson(text.await(), Echo.class);
            // requestHttp sends the form encoded, with the space as + and a trailing &.
            assertEquals("PUT k=v+w&\n", echo.method + " " + echo.body);
            Answer<Echo> json = new Answer<>();
            Map<String, IDMultipartRequest.DataPart> parts = Collections.singletonMap("f", new IDMultipartRequest.DataPart("a.txt", "hi".getBytes(), "text/plain"));
            // The params replace the URL's own old=1 query: the echo sees only p=q.
            requestJsonFormData(url + "/form?old=1", Echo.class, null, Collections.singletonMap("p", "q"), parts, json);
            assertEquals("p=q", json.await().query);
            // The file part carries its file name and content type ahead of its bytes.
            assertTrue(json.value.body.contains("filename=\"a.txt\"\nContent-Type: text/plain\n\nhi\n"));

            Bitmap[] loaded = new Bitmap[1];
            // The shared Volley image loader fetches the PNG; a decoded width of 4 shows that the
            // image arrived intact.
            ImageLoader loader = IDVolley.getInstance(app).getImageLoader();
            loader.get(url + "/png", new ImageLoader.ImageListener() {
                public void onResponse(ImageLoader.ImageContainer c, boolean immediate) { loaded[0] = c.getBitmap(); }
                public void onErrorResponse(VolleyError error) {}
            });
            waitFor(() -> loaded[0] != null);
            assertEquals(4, loaded[0].getWidth());
            // Each LruBitmapCache here is a new instance, yet a later one finds the key that an
            // earlier one stored.
            new LruBitmapCache(app).putBitmap("key", image);
            waitFor(() -> new LruBitmapCache(app).hasBitmap("key"));
            assertTrue(new LruBitmapCache(app).hasBitmap("key"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void endpointTemplatesKeepEscapedBrackets() {
        // '<<' and '>>' stand for literal brackets, and each <name> takes the next argument, so
        // a<<b<x>c>> with 1 gives a<b1c>.
        assertEquals("a<b1c>", combinedString("a<<b<x>c>>", 1));
        // Three '<' give a literal '<' followed by a placeholder; the two placeholders take 1 and
        // 2 in order.
        assertEquals("<12", combinedString("<<<x><y>", 1, 2));
    }

    @Test
    public void eventTimeFollowsItsClockAndDay() {
        OWDEvent event = new OWDEvent();
        event.setClock("07:30:15");
        // 07:30:15 is 7·3600 + 30·60 + 15 = 27015 seconds after midnight.
        assertEquals(27015, event.getTime());
        event.setClock("08:00:00");
        assertEquals(28800, event.getTime());
        event.setEventIsOnNextDay(true);
        // A next-day event adds one day of 86400 s.
        assertEquals(28800 + 86400, event.getTime());
    }
}
