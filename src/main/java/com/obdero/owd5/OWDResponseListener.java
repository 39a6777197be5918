package com.obdero.owd5;

import android.util.Log;

import com.android.volley.ResponseListener;
import com.android.volley.VolleyError;

/**
 * Listener for the service calls: a failed request goes to onError(), which does nothing unless
 * overridden; callers that need the VolleyError override onErrorResponse instead.
 */
public abstract class OWDResponseListener<T> implements ResponseListener<T> {

    @Override
    public void onErrorResponse(VolleyError error) {
        // The error is logged before onError, also when onError is overridden.
        Log.e("OWDResponseListener", "request failed: " + error);
        onError();
    }

    public void onError() {
    }
}
