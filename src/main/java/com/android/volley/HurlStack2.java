package com.android.volley;

import com.android.volley.toolbox.HurlStack;

/**
 * The HttpURLConnection stack used by IDVolley's request queue.
 */
public class HurlStack2 extends HurlStack {
}
