/*
 * Holds the settings of one request and, once it has run, its results (body bytes, status code,
 * ETag), which the queue sets through the setters. getUrlConnection and getEntity build the wire
 * form from the one parameter list. A GET param goes into the query, a POST param into the body,
 * and a BOTH param into both. The headers' content type picks a JSON or a form body. The
 * file-writing permission is fixed in the constructor from the path, and compareTo orders contents
 * by priority.
 */
package valdalia.datafetch;

import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import valdalia.datafetch.IDDataController.IDDataControllerDataType;

/**
 * One download for IDAsyncDataFetcherQueue: where to fetch, how, what to do with the body and who
 * to tell. HIGH priority contents leave the queue before LOW ones.
 */
public class IDAsyncDataFetcherContent implements Comparable<IDAsyncDataFetcherContent> {

    public enum AsyncDataFetcherRequestMode {GET, POST, PUT, DELETE}

    public enum AsyncDataFetcherQueuePriority {HIGH, LOW}

    public enum ContentPermissions {WRITE_FILE_TO_DISK}

    private final String url;
    private final String path;
    private final IDDataControllerDataType dataType;
    private final String dataID;
    private final AsyncDataFetcherQueuePriority priority;
    private final IDDownloadDelegateI downloadHandler;
    /**
     * Never null after construction, so the builders loop over it without a check.
     */
    private final ArrayList<IDParam> params;
    private final AsyncDataFetcherRequestMode requestMode;
    /**
     * Filled only by the constructor; getPermissions hands out this same set.
     */
    private final EnumSet<ContentPermissions> permissions = EnumSet.noneOf(ContentPermissions.class);
    /**
     * Stays null until setHeaders and is passed to getContentType as is.
     */
    private ArrayList<IDParam> headers;
    private IDCustomStreamParser streamParser;
    /**
     * Result fields, empty until the queue fills them after the request.
     */
    private byte[] fileData;
    private int statusCode;
    private String eTag;
    private String postBody;
    /**
     * Both default to 20000 and change only together through setTimeout.
     */
    private int connectionTimeout = 20000;
    private int socketTimeout = 20000;

    /** A download kept in memory (getFileData). */
    public IDAsyncDataFetcherContent(String url, IDDataControllerDataType dataType, String dataID, AsyncDataFetcherQueuePriority priority, IDDownloadDelegateI downloadHandler) {
        // A null path leaves the permission set empty, and null params become an empty list.
        this(url, dataType, null, priority, downloadHandler, null, dataID, AsyncDataFetcherRequestMode.GET);
    }

    public IDAsyncDataFetcherContent(String url, IDDataControllerDataType dataType, String dataID, AsyncDataFetcherQueuePriority priority, IDDownloadDelegateI downloadHandler, AsyncDataFetcherRequestMode requestMode) {
        this(url, dataType, null, priority, downloadHandler, null, dataID, requestMode);
    }

    /** A GET download written to the file at path. */
    public IDAsyncDataFetcherContent(String url, String path, IDDataControllerDataType dataType, String dataID, AsyncDataFetcherQueuePriority priority, IDDownloadDelegateI downloadHandler) {
        this(url, dataType, path, priority, downloadHandler, null, dataID, AsyncDataFetcherRequestMode.GET);
    }

    /** A non-empty path means the body is written to that file (unless a stream parser takes it). */
    public IDAsyncDataFetcherContent(String url, IDDataControllerDataType dataType, String path, AsyncDataFetcherQueuePriority priority, IDDownloadDelegateI downloadHandler, ArrayList<IDParam> params, String dataID, AsyncDataFetcherRequestMode requestMode) {
        this.url = url;
        this.dataType = dataType;
        this.path = path;
        this.priority = priority;
        this.downloadHandler = downloadHandler;
        // Substitutes an empty list so a content built without params sends none.
        this.params = params != null ? params : new ArrayList<IDParam>();
        this.dataID = dataID;
        this.requestMode = requestMode;
        // An empty path counts as no path, so the body is not written to disk.
        if (path != null && !path.isEmpty())
            permissions.add(ContentPermissions.WRITE_FILE_TO_DISK);
    }

    @Override
    public int compareTo(IDAsyncDataFetcherContent other) {
        // Enum order decides, HIGH before LOW, so HIGH.compareTo(LOW) is negative and HIGH sorts
        // first; two contents of equal priority compare as 0.
        return priority.compareTo(other.priority);
    }

    private static boolean sentIn(IDParam p, IDParam.IDParamRequestType where) {
        IDParam.IDParamRequestType t = p.getIdParamRequestType();
        // BOTH matches either check, so such a param is sent in the query and in the body.
        return t == where || t == IDParam.IDParamRequestType.BOTH;
    }

    /** The URL with the GET (and BOTH) params added to its query string. */
    public String getUrlConnection() {
        Uri.Builder builder = Uri.parse(url).buildUpon();
        for (IDParam p : params)
            if (sentIn(p, IDParam.IDParamRequestType.GET))
                builder.appendQueryParameter(p.getName(), p.getStringValue());
        return builder.build().toString();
    }

    /**
     * The body of a POST or PUT: the post body if one is set, else the POST (and BOTH) params,
     * as a JSON object when the content type is JSON, form-encoded otherwise.
     */
    public HttpEntity getEntity() throws UnsupportedEncodingException {
        String contentType = IDAsyncDataFetcherQueue.getContentType(headers);
        // A set post body replaces all params. Only the media type before ";" is kept and the
        // charset becomes UTF-8, so "application/json; charset=ISO-8859-1" is sent as
        // application/json in UTF-8.
        if (postBody != null && !postBody.isEmpty())
            return new StringEntity(postBody, ContentType.create(contentType.split(";")[0].trim(), "UTF-8"));
        // Any content type containing "json" selects the JSON body.
        if (contentType.contains("json")) {
            JsonObject json = new JsonObject();
            Gson gson = new Gson();
            for (IDParam p : params)
                if (sentIn(p, IDParam.IDParamRequestType.POST))
                    json.add(p.getName(), p.getIdParamType() == IDParam.IDParamType.JSON
                            ? JsonParser.parseString(p.getStringValue()) : gson.toJsonTree(p.getValue()));
            return new StringEntity(json.toString(), ContentType.APPLICATION_JSON);
        }
        // Form fields keep repeated names, unlike the JSON object.
        List<NameValuePair> form = new ArrayList<>();
        for (IDParam p : params)
            if (sentIn(p, IDParam.IDParamRequestType.POST))
                form.add(new BasicNameValuePair(p.getName(), p.getStringValue()));
        return new UrlEncodedFormEntity(form, "UTF-8");
    }

    public AsyncDataFetcherRequestMode getRequestMode() {
        return requestMode;
    }

    public ArrayList<IDParam> getHeaders() {
        return headers;
    }

    public void setHeaders(ArrayList<IDParam> headers) {
        this.headers = headers;
    }

    public String getPath() {
        return path;
    }

    public EnumSet<ContentPermissions> getPermissions() {
        return permissions;
    }

    public IDCustomStreamParser getStreamParser() {
        return streamParser;
    }

    public boolean hasStreamParser() {
        return streamParser != null;
    }

    public void setStreamParser(IDCustomStreamParser streamParser) {
        this.streamParser = streamParser;
    }

    public byte[] getFileData() {
        return fileData;
    }

    public void setFileData(byte[] fileData) {
        this.fileData = fileData;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public void setETag(String eTag) {
        this.eTag = eTag;
    }

    public String getDataID() {
        return dataID;
    }

    public IDDataControllerDataType getDataType() {
        return dataType;
    }

    public IDDownloadDelegateI getDownloadHandler() {
        return downloadHandler;
    }

    /** Progress is reported under the data id. */
    public String getViewTag() {
        return dataID;
    }

    public void setPostBody(String postBody) {
        this.postBody = postBody;
    }

    public void setTimeout(int connectionTimeout, int socketTimeout) {
        this.connectionTimeout = connectionTimeout;
        this.socketTimeout = socketTimeout;
    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public int getSocketTimeout() {
        return socketTimeout;
    }
}
