package com.android.volley.toolbox;

/**
 * The network IDVolley's request queue performs its requests through, on the given stack.
 */
public class InputStreamNetwork extends BasicNetwork {
    public InputStreamNetwork(BaseHttpStack stack) {
        super(stack);
    }
}
