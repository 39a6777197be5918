/*
 * Tests IDDataController against an HttpServer on the loopback address that each test starts on a
 * free port. setUp initialises IDDataPersister with the app cache directory before any controller
 * exists. The server answers from the pages map and records every requested path in hits. A path
 * with no page gets its request echoed back gzip-compressed, and a known page asked for with the
 * query "z" comes back deflate-compressed. Each Controller writes its version JSON and news body
 * into pages, registers its source and starts fetching. Tests then poll its callback counters
 * through await, which also runs whatever is queued on the main looper.
 */
package valdalia.datafetch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static valdalia.datafetch.IDAsyncDataFetcherContent.AsyncDataFetcherRequestMode.*;
import static valdalia.datafetch.IDDataController.IDDataControllerDataType.*;

import android.app.Application;
import android.os.Looper;

import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;

import valdalia.helpers.Helpers;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IDDataControllerTest {
    Application app = RuntimeEnvironment.getApplication();
    HttpServer server;
    String base;
    Map<String, String> pages = new ConcurrentHashMap<>();
    List<String> hits = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws IOException {
        IDDataPersister.init(IDDataPersister.IDDataPersisterPath.CACHE, app.getCacheDir(), app.getSharedPreferences("data", 0), app);
        // Port 0 lets the system choose a free port, so base is built afterwards from the port
        // actually bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", x -> {
            String path = x.getRequestURI().getPath(), body = pages.get(path);
            hits.add(path);
            // Echo mode applies only when no page is registered for the path, and deflate only to
            // registered pages whose query is exactly "z".
            boolean echo = body == null, deflate = !echo && "z".equals(x.getRequestURI().getQuery());
            if (deflate)
                x.getResponseHeaders().add("Content-Encoding", "deflate");
            if (echo) {
                // For example, a POST to /echo?q=1 with JSON body {"a":2} yields "POST q=1
                // application/json {"a":2}", the string asserted in the first test.
                body = x.getRequestMethod() + " " + x.getRequestURI().getQuery() + " " + x.getRequestHeaders().getFirst("Content-Type")
                        + " " + read(x.getRequestBody());
                x.getResponseHeaders().add("Content-Encoding", "gzip");
            }
            // A length of 0 sends the body chunked, so compressed output of unknown size can be
            // streamed.
            x.sendResponseHeaders(200, 0);
            OutputStream out = echo ? new GZIPOutputStream(x.getResponseBody()) : deflate ? new DeflaterOutputStream(x.getResponseBody()) : x.getResponseBody();
            out.write(body.getBytes());
            // Closing the compressing stream writes its trailer and ends the exchange; without it
            // the client would wait for more data.
            out.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    static String read(InputStream in) throws IOException {
        return Helpers.inputStreamAsString(in).trim();
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls at most 200 times at 50 ms, about ten seconds, and idles the main looper each
        // round so callbacks posted there can change the state being checked; the final assert
        // fails the test if the condition never held.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Keeps the last text it parsed and rejects text starting with "bad", which the tests use as a
     * corrupt download. ReadFromFile parses a stored file through the same path.
     */
    static class Parser implements IDDataParser {
        String text;
        public boolean Parse(String data) { text = data; return !data.startsWith("bad"); }
        public boolean Parse(InputStream stream) { return false; }
        public boolean WriteToFile(String fileName) { return false; }
        public boolean ReadFromFile(String path) {
            try {
                return Parse(read(new FileInputStream(path)));
            } catch (IOException e) {
                return false;
            }
        }
    }

    /**
     * Each call builds a fresh source and Parser for /news, so stored(news()) shows what was kept
     * rather than what one controller holds in memory.
     */
    IDDataSource news() {
        return new IDDataSource(base + "/news", new Parser(), "news", false);
    }

    /**
     * Formats "version text", for example "1 news one"; with no version the result starts with a
     * space, as in " cached news".
     */
    static String stored(IDDataSource source) {
        return source.getDataVersion() + " " + ((Parser) source.getParser()).text;
    }

    /**
     * Acts as its own callback delegate. The counters are volatile because await reads them while
     * callbacks may run on other threads.
     */
    class Controller extends IDDataController implements IDDataControllerDelegateI {
        volatile int complete, failed, cached, lost;
        volatile String loaded;
        volatile Thread failedOn;

        /**
         * Pages are written before startGetData so the server already has the content. A null
         * version skips the version source, but the /version page is still written.
         */
        Controller(IDDataSource source, String version, String news) {
            pages.put("/version", "{\"news\":\"" + version + "\"}");
            pages.put("/news", news);
            setCallbackDelegate(this);
            if (version != null)
                setVersionSource(new IDDataSource(base + "/version", new Parser(), "ver", false));
            registerDataSource(source, "news");
            startGetData();
        }

        /**
         * Reads the JSON last handed to the version source's parser and picks the entry keyed by
         * the source id, so {"news":"2"} gives "2" for id "news"; with no version source the
         * answer is "".
         */
        public String getNewestVersionForDataSource(IDDataSource ds) {
            if (getVersionSource() == null)
                return "";
            String json = ((Parser) getVersionSource().getParser()).text;
            return JsonParser.parseString(json).getAsJsonObject().get(ds.getSourceId()).getAsString();
        }
        public void OnDataLoadProgressUpdate(int percentage, String dataID) {}
        public void OnDataLoadSuccesfull(String dataID) {}
        public void OnDataLoadSuccesfull(IDAsyncDataFetcherContent content) { loaded = content.getDataID(); }
        public void OnDataLoadFail() { lost++; }
        public void dataLoadComplete() { complete++; }
        public void dataLoadFromCacheComplete() { cached++; }
        public void dataLoadFailed() { failed++; failedOn = Thread.currentThread(); }
    }

    @Test
    public void dataSourcesFilesAndJsonAreFetchedAndStored() throws Exception {
        IDDataSource source = news();
        Controller first = new Controller(source, "1", "news one");
        await(() -> first.complete == 1);
        assertEquals("1 news one", stored(news()));
        Controller same = new Controller(source, "1", "news two");
        await(() -> same.complete == 1);
        assertEquals("1 news one", stored(source));
        Controller newer = new Controller(source, "2", "news two");
        await(() -> newer.complete == 1);
        assertEquals("2 news two", stored(news()));
        assertEquals(2, Collections.frequency(hits, "/news"));

        pages.put("/pic", "picture");
        String file = new File(app.getCacheDir(), "pic.png").getPath();
        // The path is returned at once, and loaded is set when OnDataLoadSuccesfull reports "pic".
        assertEquals(file, newer.fetchFileIfNeededAndGetFilePathName(base + "/pic", "pic", file, IMAGE, GET, null));
        await(() -> "pic".equals(newer.loaded));
        assertEquals("picture", read(new FileInputStream(file)));
        // The file now exists, so this returns false and sends no request, as the single /pic hit
        // confirms.
        assertFalse(newer.fetchFileIfNeededAndGetBoolean(base + "/pic", "pic", file, IMAGE, GET, newer));
        assertEquals(1, Collections.frequency(hits, "/pic"));

        IDRequestParams params = new IDRequestParams();
        params.addParam("q", "1", IDParam.IDParamType.STRING, IDParam.IDParamRequestType.GET);
        params.addParam("a", 2, IDParam.IDParamType.INT, IDParam.IDParamRequestType.POST);
        String[] echo = new String[1];
        IDDownloadDelegateI ignore = new IDDownloadDelegateI() {
            public void onProgressUpdate(IDAsyncDataFetcherContent content, int percentage, String dataID) {}
            public void OnSucces(IDAsyncDataFetcherContent content) {}
            public void OnFail(IDAsyncDataFetcherContent content) {}
        };
        // /echo has no page, so the server echoes the request: the GET parameter lands in the
        // query and the POST parameter in a JSON body.
        newer.fetchJsonAndGetBoolean(base + "/echo", params, "echo", null, JSON, POST, ignore, (is, content) -> echo[0] = read(is));
        await(() -> echo[0] != null);
        assertEquals("POST q=1 application/json {\"a\":2}", echo[0]);
    }

    @Test
    public void failedDownloadsAreReportedAndKeepTheStoredCopy() throws Exception {
        Controller first = new Controller(news(), "1", "news one");
        await(() -> first.complete == 1);
        Controller corrupt = new Controller(news(), "2", "bad news");
        await(() -> corrupt.failed == 1);
        Controller down = new Controller(new IDDataSource("http://127.0.0.1:1/news", new Parser(), "news", false), "3", "");
        // Also waits until the fetcher queue is empty, so no request is still running when the
        // assertions read state.
        await(() -> down.failed == 1 && IDAsyncDataFetcherQueue.getInstance().activeTasksCount() == 0);
        assertEquals("1 news one", stored(news()));
        // a failed download is reported once, on the main thread, and not as a load
        assertEquals(Looper.getMainLooper().getThread(), down.failedOn);
        // The version source still loaded from the local server, so the last successful load is
        // the version tag, and the failed news source counts once in lost.
        assertEquals(IDDataController.VERSION_TAG, down.loaded);
        assertEquals(1, down.lost);

        Controller silent = new Controller(news(), "4", "bad news");
        // Even with the delegate cleared, the parse failure still reaches OnDataLoadFail and is
        // counted in lost.
        silent.setCallbackDelegate(null);
        await(() -> silent.lost == 1);
        IDDataController.init(app);
        // A direct JSON fetch to the refused port raises the failure count from 1 to 2.
        down.fetchJsonAndGetBoolean("http://127.0.0.1:1/x", (String) null, "x", null, null, JSON, GET, down, null);
        await(() -> down.failed == 2);
    }

    @Test
    public void sourcesLoadWithoutVersionSourceAndFromCacheAndDeflated() throws Exception {
        // The "?z" query makes the server deflate the body, and no version source is set. Both the
        // complete callback and the cache callback are expected.
        Controller plain = new Controller(new IDDataSource(base + "/news?z", new Parser(), "cached", true), null, "cached news");
        await(() -> plain.complete == 1 && plain.cached == 1);
        assertEquals(" cached news", stored(plain.getDataSource("news")));
    }
}
