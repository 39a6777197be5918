/*
 * Caches decoded bitmaps by URL in a memory LRU bounded by bytes, backed by PNG files in a private
 * "volley" folder. A SharedPreferences file maps each URL to a random file name. Reads try memory,
 * then disk, and refill memory from disk. Writes go to memory at once and to disk on a background
 * thread.
 */
package valdalia.volley;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public class LruBitmapCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {
    File folder;
    SharedPreferences preference;

    public LruBitmapCache(Context context, int maxSize) {
        super(maxSize);
        preference = context.getSharedPreferences("CACHE", Context.MODE_PRIVATE);
        folder = new File(context.getApplicationContext().getFilesDir(), "volley");
        folder.mkdirs();
    }

    public LruBitmapCache(Context ctx) {
        this(ctx, getCacheSize(ctx));
    }

    public static int getCacheSize(Context ctx) {
        final DisplayMetrics displayMetrics = ctx.getResources().getDisplayMetrics();
        final int screenWidth = displayMetrics.widthPixels;
        final int screenHeight = displayMetrics.heightPixels;
        // 4 bytes per pixel
        final int screenBytes = screenWidth * screenHeight * 4;

        // The limit is two screens' worth of pixels, e.g. 1080×1920×4 = 8,294,400 bytes per
        // screen, giving 16,588,800.
        return screenBytes * 2;
    }

    /**
     * Counting bytes makes maxSize a byte budget rather than an entry count, matching
     * getCacheSize.
     */
    @Override protected int sizeOf(String key, Bitmap bitmap) {
        return bitmap.getRowBytes() * bitmap.getHeight();
    }

    /**
     * On a memory miss the disk copy is decoded and passed to putBitmap, which only refills memory
     * because hasBitmap is already true.
     */
    @Override public Bitmap getBitmap(String url) {
        Bitmap bitmap = get(url);
        if (bitmap == null && hasBitmap(url)) {
            String fn = preference.getString(url, null);
            bitmap = BitmapFactory.decodeFile(new File(folder, fn).getPath());
            if (bitmap != null)
                putBitmap(url, bitmap);
        }

        return bitmap;
    }

    @Override public void putBitmap(final String url, final Bitmap bitmap) {
        put(url, bitmap);
        if (!hasBitmap(url) && bitmap != null) {
            final String fn = UUID.randomUUID().toString();
            // The mapping is committed before the file is written, so hasBitmap also checks that
            // the file exists.
            preference.edit().putString(url, fn).commit();
            new Thread(new Runnable() {
                @Override public void run() {
                    try (FileOutputStream out = new FileOutputStream(new File(folder, fn))) {
                        // PNG is lossless, so the quality argument has no effect.
                        if (!bitmap.compress(Bitmap.CompressFormat.PNG, 95, out))
                            throw new IOException("Could not write " + fn);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Dropping the mapping on a failed write lets a later put try again.
                        preference.edit().remove(url).commit();
                    }
                }
            }).start();
        }
    }

    /**
     * A recorded name whose file is gone counts as absent, so the next putBitmap writes a new
     * file.
     */
    public boolean hasBitmap(String url) {
        return preference.contains(url) && new File(folder, preference.getString(url, null)).exists();
    }
}
