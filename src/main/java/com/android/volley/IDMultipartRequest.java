/*
 * Builds a POST whose body is multipart/form-data: subclasses supply the parts through
 * getByteData, getBody writes each one as a boundary-delimited section, and parseNetworkResponse
 * hands the reply to IDRequest.parse as JSON into returnClass. getBodyContentType and getBody both
 * use the same per-instance boundary, so the declared content type always matches the body.
 */
package com.android.volley;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Map;

/**
 * POSTs the parts of getByteData() as a multipart/form-data body and parses the JSON response
 * into returnClass.
 */
public abstract class IDMultipartRequest<T> extends Request<T> {
    /**
     * The timestamp makes the boundary differ between requests made at different milliseconds.
     */
    private final String boundary = "IDMultipart" + System.currentTimeMillis();
    private final Class<T> returnClass;
    private final Map<String, String> headers;
    private final ResponseListener<T> listener;

    /** One file part: name is the file name, sent with the given mime type. */
    public static class DataPart {
        private final String name;
        private final byte[] data;
        private final String mimeType;

        public DataPart(String name, byte[] data, String mimeType) {
            this.name = name;
            this.data = data;
            this.mimeType = mimeType;
        }
    }

    public IDMultipartRequest(String url, Class<T> returnClass, Map<String, String> headers, ResponseListener<T> listener) {
        super(Method.POST, url, listener);
        this.returnClass = returnClass;
        this.headers = headers;
        this.listener = listener;
    }

    /** The parts to send, keyed by form field name. */
    protected abstract Map<String, DataPart> getByteData() throws AuthFailureError;

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // A null headers map falls back to Volley's default headers.
        return headers != null ? headers : super.getHeaders();
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Charset utf8 = Charset.forName("UTF-8");
        try {
            Map<String, DataPart> parts = getByteData();
            if (parts != null) {
                for (Map.Entry<String, DataPart> entry : parts.entrySet()) {
                    DataPart part = entry.getValue();
                    // Each part opens with "--" plus the boundary, then its disposition and type
                    // headers and a blank line before the raw bytes, e.g. name="photo";
                    // filename="a.jpg" followed by Content-Type: image/jpeg and CRLF CRLF.
                    out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey()
                            + "\"; filename=\"" + part.name + "\"\r\nContent-Type: " + part.mimeType + "\r\n\r\n").getBytes(utf8));
                    out.write(part.data);
                    // Ends the part's data so the next delimiter starts on its own line.
                    out.write("\r\n".getBytes(utf8));
                }
            }
            // The closing delimiter is written even when getByteData returns null, so that body is
            // this line alone.
            out.write(("--" + boundary + "--\r\n").getBytes(utf8));
        } catch (IOException e) {
            // getBody may only throw AuthFailureError, so the IOException is wrapped in one.
            throw new AuthFailureError("Could not build the multipart body", e);
        }
        return out.toByteArray();
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        return IDRequest.parse(response, IDRequest.Type.JSON, returnClass);
    }

    @Override
    protected void deliverResponse(T response) {
        listener.onResponse(response);
    }
}
