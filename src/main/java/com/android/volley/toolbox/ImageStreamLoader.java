package com.android.volley.toolbox;

import com.android.volley.RequestQueue;

/**
 * The image loader IDVolley hands out: images come through the queue and are kept in the cache.
 */
public class ImageStreamLoader extends ImageLoader {
    public ImageStreamLoader(RequestQueue queue, ImageCache cache) {
        super(queue, cache);
    }
}
