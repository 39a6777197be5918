package com.android.volley;

/**
 * One listener for both outcomes of a request, so it can be handed to Volley as its
 * Response.Listener and its Response.ErrorListener.
 */
public interface ResponseListener<T> extends Response.Listener<T>, Response.ErrorListener {
}
