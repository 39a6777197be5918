/*
 * Static helpers for subclasses that build network requests: each request method wraps its
 * arguments in an IDRequest or IDMultipartRequest and adds it to the IDVolley queue stored by
 * init. Gson and the retry policy are created in the static block, but the queue stays null until
 * init runs, so every request method checks it and otherwise only logs through missingInit. The
 * other helpers build URLs, header maps and strings that subclasses pass into those request
 * methods.
 */
package valdalia.network;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.IDMultipartRequest;
import com.android.volley.IDRequest;
import com.android.volley.Request;
import com.android.volley.ResponseListener;
import com.android.volley.RetryPolicy;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import valdalia.volley.IDVolley;

/**
 * Base class for requests, holding the shared request settings
 */

@SuppressWarnings({"unused", "UnusedReturnValue", "deprecation"})
public class ADataFetcher {

    // Handed to each IDRequest when it is built, so setDefaultRetryPolicy affects only requests
    // made after the change.
    private static RetryPolicy defaultRetryPolicy;
    private static IDVolley volley;
    private static Gson gson;
    // Method codes passed straight into IDRequest, which hands them to Volley's Request.
    protected static final int GET = Request.Method.GET;
    protected static final int POST = Request.Method.POST;
    protected static final int PUT = Request.Method.PUT;
    protected static final int DELETE = Request.Method.DELETE;
    protected static final int HEAD = Request.Method.HEAD;
    protected static final int OPTIONS = Request.Method.OPTIONS;
    protected static final int TRACE = Request.Method.TRACE;
    protected static final int PATCH = Request.Method.PATCH;
    protected static final int DEPRECATED_GET_OR_POST = Request.Method.DEPRECATED_GET_OR_POST;

    static {
        gson = new Gson();
        defaultRetryPolicy = new DefaultRetryPolicy();
    }

    //use in onCreate of Application
    public static void init(Context context) {
        volley = IDVolley.getInstance(context);
    }

    //change default settings for timeout of requests
    public static void setDefaultRetryPolicy(RetryPolicy policy) {
        defaultRetryPolicy = policy;
    }

    // Converts by round-tripping through JSON: Gson serializes the object and parses the text back
    // as classType, so fields are matched by their JSON names. For example, a model object can
    // become a HashMap of its fields.
    protected static <T> T toMap(Object object, Class<T> classType) {
        return gson.fromJson(gson.toJson(object), classType);
    }

    // These five request methods differ only in the pair of IDRequest.Type values passed first.
    // The request is built and queued only when init has run; otherwise missingInit logs and
    // nothing is sent.
    protected static <T> void requestPlain(int method, Class<T> returnClass, String url, HashMap<String, String> headers, HashMap<String, Object> params, ResponseListener<T> responseListener) {
        if (volley != null)
            volley.addToRequestQueue(new IDRequest<>(IDRequest.Type.PLAIN, IDRequest.Type.PLAIN, method, returnClass, url, headers, params, responseListener).setRetryPolicy(defaultRetryPolicy));
        else missingInit();
    }

    protected static <T> void requestHttp(int method, Class<T> returnClass, String url, HashMap<String, String> headers, HashMap<String, Object> params, ResponseListener<T> responseListener) {
        if (volley != null)
            volley.addToRequestQueue(new IDRequest<>(IDRequest.Type.HTTP, IDRequest.Type.HTTP, method, returnClass, url, headers, params, responseListener).setRetryPolicy(defaultRetryPolicy));
        else missingInit();
    }

    protected static <T> void requestJson(int method, Class<T> returnClass, String url, Map<String, String> headers, Object params, ResponseListener<T> responseListener) {
        if (volley != null)
            volley.addToRequestQueue(new IDRequest<>(IDRequest.Type.JSON, IDRequest.Type.JSON, method, returnClass, url, headers, params, responseListener).setRetryPolicy(defaultRetryPolicy));
        else missingInit();
    }

    protected static <T> void requestHttpJson(int method, Class<T> returnClass, String url, HashMap<String, String> headers, HashMap<String, Object> params, ResponseListener<T> responseListener) {
        if (volley != null)
            volley.addToRequestQueue(new IDRequest<>(IDRequest.Type.HTTP, IDRequest.Type.JSON, method, returnClass, url, headers, params, responseListener).setRetryPolicy(defaultRetryPolicy));
        else missingInit();
    }

    protected static <T> void requestPlainJson(int method, Class<T> returnClass, String url, HashMap<String, String> headers, HashMap<String, Object> params, ResponseListener<T> responseListener) {
        if (volley != null)
            volley.addToRequestQueue(new IDRequest<>(IDRequest.Type.PLAIN, IDRequest.Type.JSON, method, returnClass, url, headers, params, responseListener).setRetryPolicy(defaultRetryPolicy));
        else missingInit();
    }

    // The bytes travel as a single multipart part stored under the map key "key". Unlike the
    // IDRequest methods, no retry policy is set here.
    protected static <T> void requestBinaryJson(String url, final Class<T> returnClass, HashMap<String, String> headers, final byte[] data, ResponseListener<T> responseListener) {
        IDMultipartRequest idMultipartRequest = new IDMultipartRequest(url, returnClass, headers, responseListener) {
            @Override
            protected Map<String, DataPart> getByteData() throws AuthFailureError {
                HashMap<String, DataPart> map = new HashMap<>();
                map.put("key", new DataPart("name", data, "binary/octet-stream"));
                return map;
            }
        };
        if (volley != null)
            volley.addToRequestQueue(idMultipartRequest);
        else missingInit();
    }

    // params must not be null, since its keys are iterated; pass an empty map for no query.
    // getByteData returns the caller's byte map itself.
    protected static <T> void requestJsonFormData(String url, final Class<T> returnClass, HashMap<String, String> headers, final Map<String, String> params, final Map<String, IDMultipartRequest.DataPart> byteDataMapping, ResponseListener<T> responseListener) {
        Uri uri = Uri.parse(url);
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.scheme(uri.getScheme()).encodedAuthority(uri.getEncodedAuthority()).path(uri.getPath());
        for (String key : params.keySet()) {
            uriBuilder.appendQueryParameter(key, params.get(key));
        }
        IDMultipartRequest idMultipartRequest = new IDMultipartRequest(uriBuilder.build().toString(), returnClass, headers, responseListener) {

            @Override
            protected Map<String, DataPart> getByteData() throws AuthFailureError {
                return byteDataMapping;
            }

        };
        if (volley != null)
            volley.addToRequestQueue(idMultipartRequest);
        else missingInit();
    }

    // A null object throws NullPointerException, unlike encoded, which maps null to an empty
    // string.
    protected static String string(Object object) {
        return object.toString();
    }

    // Takes alternating names and values, so headers("Accept", "text/plain") gives one entry. An
    // empty or odd-length list returns null, a repeated name keeps its last value, and a null
    // element throws on toString.
    protected static HashMap<String, String> headers(Object... objects) {
        if (objects.length == 0 || objects.length % 2 != 0)
            return null;
        HashMap<String, String> headers = new HashMap<>();
        for (int i = 0; i < objects.length; i += 2)
            headers.put(objects[i].toString(), objects[i + 1].toString());
        return headers;
    }

    //Format string replaces <> with objects.toString, supports << and >> for escape char <, >
    protected static String combinedString(String formatString, Object... objects) {
        String combinedString = "";
        int lastEndIndex = 0;
        int objectIndex = 0;
        // Each pass finds the next unescaped '<', copies the text before it with the escapes
        // undone, and replaces the whole <...> span, any text inside included, with the next
        // object. For example, "a<>b" with X gives "aXb", and "x<<y<>" with X gives "x<yX".
        // Objects are used in order, so there must be at least as many objects as placeholders.
        while (true) {
            int beginIndex = formatString.indexOf('<', lastEndIndex);
            if (beginIndex < 0)
                break;
            //handle <<
            while (beginIndex >= 0 && beginIndex + 1 < formatString.length() && formatString.charAt(beginIndex + 1) == '<')
                beginIndex = formatString.indexOf('<', beginIndex + 2);
            if (beginIndex < 0)
                break;

            combinedString += formatString.substring(lastEndIndex, beginIndex).replace("<<", "<").replace(">>", ">");
            int endIndex = formatString.indexOf('>', beginIndex);
            //invalid amount of <>, something wrong: the rest is kept as text
            if (endIndex < 0) {
                lastEndIndex = beginIndex;
                break;
            }
            //handle >>
            while (endIndex + 1 < formatString.length() && formatString.charAt(endIndex + 1) == '>') {
                endIndex++;
                endIndex++;
            }
            lastEndIndex = endIndex + 1;
            combinedString += objects[objectIndex].toString();
            objectIndex++;
        }
        // Appends what follows the last placeholder, or the unmatched '<' and everything after it,
        // with the same escapes undone.
        combinedString += formatString.substring(lastEndIndex).replace("<<", "<").replace(">>", ">");
        return combinedString;
    }

    //Simple url encoding of non-null {[object]}
    protected static String encoded(Object object) {
        if (object == null) return "";
        try {
            // URLEncoder does form encoding, so a space becomes "+". Every Java platform must
            // support UTF-8, so the catch branch is not expected to run.
            return URLEncoder.encode(object.toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    // Only logs; the request that led here is not queued.
    private static void missingInit() {
        Log.e("Setup", "Missing ADataFetcher.init(getApplicationContext()); on onCreate() in your App, or similar");
    }
}
