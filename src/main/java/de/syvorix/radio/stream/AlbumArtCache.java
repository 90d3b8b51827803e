/*
 * Holds album art for the whole process through one static instance. fetch first checks an
 * LruCache keyed by url. On a miss it loads the bitmap on a single background thread, stores it
 * and posts the result to the main thread. Every delivery goes through the main Handler, so
 * listeners never run inside fetch itself.
 */
package de.syvorix.radio.stream;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;

import de.syvorix.radio.stream.utils.BitmapHelper;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads album art off the main thread and keeps the loaded bitmaps in a small memory cache.
 */
public class AlbumArtCache {
    private static final String TAG = AlbumArtCache.class.getSimpleName();
    /**
     * The limit counts bytes, because sizeOf returns getByteCount. At 4 bytes per pixel a 480x480
     * bitmap takes 921,600 bytes, so four of them fit in the 4,194,304 bytes.
     */
    private static final int MAX_CACHE_BYTES = 4 * 1024 * 1024;
    private static final AlbumArtCache instance = new AlbumArtCache();

    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(MAX_CACHE_BYTES) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };
    /**
     * One thread, so loads run one after another in call order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface FetchListener {
        void onFetched(String artUrl, Bitmap bitmap);
    }

    public static AlbumArtCache getInstance() {
        return instance;
    }

    private AlbumArtCache() {
    }

    /**
     * Delivers the bitmap for the url on the main thread, from the cache when it was loaded before.
     * Nothing is delivered when the image can't be loaded.
     */
    public void fetch(final String url, final FetchListener listener) {
        // On a hit the answer is still posted, not given directly, so the listener always runs on
        // the main thread.
        final Bitmap cached = cache.get(url);
        if (cached != null) {
            mainHandler.post(new Runnable() {
                public void run() {
                    listener.onFetched(url, cached);
                }
            });
            return;
        }

        // The cache was checked before queuing, so two fetches of the same url made before the
        // first load ends both download it.
        executor.execute(new Runnable() {
            public void run() {
                try {
                    final Bitmap bitmap = BitmapHelper.fetchAndRescaleBitmap(url);
                    // The listener is never called when no bitmap came back.
                    if (bitmap == null) {
                        Log.w(TAG, "fetch: no image at " + url);
                        return;
                    }
                    cache.put(url, bitmap);
                    mainHandler.post(new Runnable() {
                        public void run() {
                            listener.onFetched(url, bitmap);
                        }
                    });
                } catch (IOException | RuntimeException e) {
                    // Failures are only logged; the listener gets no call.
                    Log.e(TAG, "fetch: " + url, e);
                }
            }
        });
    }
}
