/*
 * Keeps one lazily created LruCache for the process. Entries are weighed by their bitmap's byte
 * count, so the bound is memory rather than the number of icons.
 */
package imagecache;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Process-wide cache of small bitmaps (server icons), keyed by their URL and bounded by bytes.
 */
public class BitmapCache {

    private static BitmapCache instance;

    /**
     * The capacity is 4 MiB, because sizeOf reports bytes. A 64x64 ARGB_8888 icon counts 16384
     * bytes, so about 256 such icons fit before the least recently used ones are evicted.
     */
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(4 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    /**
     * Synchronized, so first calls racing on different threads still share one instance.
     */
    public static synchronized BitmapCache getInstance() {
        if (instance == null) {
            instance = new BitmapCache();
        }
        return instance;
    }

    /**
     * Returns null on a miss; a hit also marks the entry as most recently used.
     */
    public Bitmap get(String url) {
        return cache.get(url);
    }

    /**
     * A null bitmap (an icon that could not be decoded) is not kept.
     */
    public void put(String url, Bitmap bitmap) {
        if (bitmap != null) {
            cache.put(url, bitmap);
        }
    }
}
