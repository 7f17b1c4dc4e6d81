/*
 * Holds decoded bitmaps in one process-wide LRU cache keyed by string, capped at an eighth of the
 * heap limit counted in kilobytes. getBitmap drops entries whose bitmap was recycled, and
 * putBitmap stores a bitmap only when no live one exists for that key.
 */
package net.nend.android.internal.cache;

import android.graphics.Bitmap;
import android.util.LruCache;

public final class BitmapCache {
    private static final int maxMemoryKb = (int) (Runtime.getRuntime().maxMemory() / 1024);
    /**
     * For example, a 256 MB heap limit gives 262144 KB, so the cap is 32768 KB.
     */
    private static final int cacheSize = maxMemoryKb / 8;
    private static LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(cacheSize) {
        @Override
        protected final int sizeOf(String key, Bitmap value) {
            // The size is in KB to match the cap's unit, so a bitmap under 1 KB counts as 0.
            return value.getByteCount() / 1024;
        }
    };

    public static Bitmap getBitmap(String key) {
        Bitmap bitmap = cache.get(key);
        if (null != bitmap && bitmap.isRecycled()) {
            cache.remove(key);
            bitmap = null;
        }
        return bitmap;
    }

    public static void putBitmap(String key, Bitmap bitmap) {
        Bitmap old = getBitmap(key);
        if (null == old || old.isRecycled()) {
            cache.put(key, bitmap);
        }
    }

}
