/*
 * Holds one process-wide Volley setup: a started request queue with an on-disk response cache, and
 * an ImageLoader whose bitmaps go through LruBitmapCache. Callers get the shared instance from
 * getInstance, then add requests or use the image loader. The constructor builds the queue before
 * the loader because the loader needs it.
 */
package valdalia.volley;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;

import java.io.File;

public class IDVolley {
    private static IDVolley mInstance;
    private static Context mCtx;
    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;

    private IDVolley(Context context) {
        // Only the application context is kept, so no activity is held by this static field.
        mCtx = context.getApplicationContext();
        mRequestQueue = getRequestQueue();

        mImageLoader = new ImageLoader(mRequestQueue, new LruBitmapCache(mCtx));
    }

    /**
     * Synchronized so that concurrent first calls build a single instance; the context argument is
     * used only on the first call, and later calls return the existing instance.
     */
    public static synchronized IDVolley getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new IDVolley(context);
        }
        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = getInputStreamRequestQueue();
        }
        return mRequestQueue;
    }

    /**
     * Responses are cached on disk in a "volley" folder under the app cache directory; the queue
     * is started here so added requests are dispatched at once.
     */
    private RequestQueue getInputStreamRequestQueue() {
        File cacheDir = new File(mCtx.getApplicationContext().getCacheDir(), "volley");

        RequestQueue queue = new RequestQueue(new DiskBasedCache(cacheDir), new BasicNetwork(new HurlStack()));
        queue.start();
        return queue;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().add(req);
    }

    public ImageLoader getImageLoader() {
        return mImageLoader;
    }
}
