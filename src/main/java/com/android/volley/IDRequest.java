package com.android.volley;

import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A request whose body and response each have a Type: JSON is the params object written and the
 * response read with Gson, PLAIN is text, HTTP is form-encoded params (a response read as text).
 */
public class IDRequest<T> extends Request<T> {
    public enum Type {PLAIN, HTTP, JSON}

    /**
     * One Gson is shared by all requests; Gson instances are thread-safe.
     */
    private static final Gson gson = new Gson();

    private final Type requestType;
    private final Type responseType;
    private final Class<T> returnClass;
    private final Map<String, String> headers;
    private final Object params;
    private final ResponseListener<T> listener;

    public IDRequest(Type requestType, Type responseType, int method, Class<T> returnClass, String url, Map<String, String> headers, Object params, ResponseListener<T> listener) {
        super(method, url, listener);
        this.requestType = requestType;
        this.responseType = responseType;
        this.returnClass = returnClass;
        this.headers = headers;
        this.params = params;
        this.listener = listener;
    }

    @Override
    public Map<String, String> getHeaders() {
        // Null headers send none of Volley's default headers.
        return headers != null ? headers : Collections.<String, String>emptyMap();
    }

    // HTTP: each entry of a params map becomes a form field (Volley encodes them in getBody).
    @Override
    protected Map<String, String> getParams() {
        // Params that are not a Map give no form fields. Keys go through String.valueOf and null
        // values become empty strings.
        if (!(params instanceof Map))
            return null;
        Map<String, String> form = new HashMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) params).entrySet())
            form.put(String.valueOf(entry.getKey()), entry.getValue() == null ? "" : entry.getValue().toString());
        return form;
    }

    @Override
    public String getBodyContentType() {
        switch (requestType) {
            case JSON:
                return "application/json; charset=utf-8";
            case PLAIN:
                return "text/plain; charset=utf-8";
            default:
                // HTTP keeps Volley's form-urlencoded content type.
                return super.getBodyContentType();
        }
    }

    // A null params object sends no body.
    @Override
    public byte[] getBody() throws AuthFailureError {
        if (params == null)
            return null;
        switch (requestType) {
            case JSON:
                return gson.toJson(params).getBytes(Charset.forName("UTF-8"));
            case PLAIN:
                return params.toString().getBytes(Charset.forName("UTF-8"));
            default:
                // Volley builds the form body from getParams here.
                return super.getBody();
        }
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        return parse(response, responseType, returnClass);
    }

    // JSON is parsed into returnClass (a bad document is a ParseError); PLAIN and HTTP give the
    // text itself, so returnClass must be String.
    static <T> Response<T> parse(NetworkResponse response, Type responseType, Class<T> returnClass) {
        try {
            // The charset comes from the response's Content-Type, UTF-8 when it names none.
            String text = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            // For PLAIN and HTTP, a returnClass other than String fails this cast and gives a
            // ParseError.
            T result = responseType == Type.JSON ? gson.fromJson(text, returnClass) : returnClass.cast(text);
            return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
        } catch (JsonSyntaxException | ClassCastException | java.io.UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        // Volley calls this on the main thread; errors reach the same listener through
        // onErrorResponse.
        listener.onResponse(response);
    }
}
