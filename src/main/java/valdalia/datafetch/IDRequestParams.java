/*
 * Holds the settings for one outgoing request: a list of header parameters, a list of request
 * parameters, a post body string, and connection and socket timeouts that both start at 20000.
 * Parameters are added, read and overwritten by name with a linear scan of the list. Headers can
 * be flattened into a name-to-string map. validateRequestParams first calls getValidParams when
 * validParams is null; subclasses can override that public method to fill the map. It then checks
 * every parameter's name against that map.
 */
package valdalia.datafetch;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class IDRequestParams {
    private ArrayList<IDParam> headers, params;
    private String postBody = "";
    private int connectionTimeout, socketTimeout;

    /**
     * Only the keys are consulted by validateRequestParams; the Boolean values are never read in
     * this class.
     */
    protected Map<String, Boolean> validParams;

    public IDRequestParams() {
        headers = new ArrayList<IDParam>();
        params = new ArrayList<IDParam>();
        postBody = "";
        connectionTimeout = 20000;
        socketTimeout = 20000;
    }

    public ArrayList<IDParam> getHeaders() {
        return headers;
    }

    /**
     * Builds a new map on each call; if two headers share a name, the later one in the list wins
     * because put overwrites.
     */
    public Map<String, String> getHeaderMap() {
        Map<String, String> params = new HashMap<String, String>();

        for(IDParam p : headers) {
            params.put(p.getName(), p.getStringValue());
        }

        return params;
    }

    public void setHeaders(ArrayList<IDParam> headers) {
        this.headers = headers;
    }

    public ArrayList<IDParam> getParams() {
        return params;
    }

    public void setParams(ArrayList<IDParam> params) {
        this.params = params;
    }

    public String getPostBody() {
        return postBody;
    }

    public void setPostBody(String postBody) {
        this.postBody = postBody;
    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public int getSocketTimeout() {
        return socketTimeout;
    }

    public void setSocketTimeout(int socketTimeout) {
        this.socketTimeout = socketTimeout;
    }

    public void addParam(String name, Object value, IDParam.IDParamType type, IDParam.IDParamRequestType requestType) {
        params.add(new IDParam(name, value, type, requestType));
    }

    /**
     * Returns the value of the first parameter whose name matches. When none matches it returns an
     * empty string rather than null, so callers cannot tell a missing name from a parameter whose
     * value is "".
     */
    public Object getParam(String name) {
        for(IDParam p : params) {
            if(p.getName().equals(name)) {
                return p.getValue();
            }
        }

        return "";
    }

    /**
     * Only the first matching parameter is updated; an unknown name is silently ignored and no
     * parameter is added.
     */
    public void setParam(String name, Object value) {
        for(IDParam p : params) {
            if(p.getName().equals(name)) {
                p.setValue(value);
                return;
            }
        }
    }

    public void getValidParams() {

    }

    /**
     * Stops at the first parameter whose name is not a key of validParams or whose string value is
     * null, logs why under the "IDDataFetcher" tag, and returns false; an empty parameter list
     * returns true.
     */
    public boolean validateRequestParams() {
        if (validParams == null) {
            getValidParams();
        }

        for (IDParam param : getParams()) {
            if (!validParams.containsKey(param.getName())) {
                Log.e("IDDataFetcher", "Invalid parameter found: " + param.getName());
                return false;
            } else if (param.getStringValue() == null) {
                Log.e("IDDataFetcher", "Value must be set for parameter : " + param.getName());
                return false;
            }
        }

        return true;
    }

}
