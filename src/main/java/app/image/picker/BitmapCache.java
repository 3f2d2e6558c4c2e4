/*
 * Memory-bounded bitmap cache keyed by K, sized in kilobytes as a share of the runtime's max heap.
 * Every operation is delegated to a SizedCache whose sizeOf weighs each bitmap in KB.
 */
package app.image.picker;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
public class BitmapCache<K> {

    /**
     * Integer division truncates, so a bitmap under 1024 bytes weighs 0 KB; from KitKat the
     * allocation size is used, which can exceed the pixel data of a reused bitmap.
     */
    private static int bitmapSizeKb(Bitmap bitmap) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                ? bitmap.getAllocationByteCount() / 1024
                : bitmap.getRowBytes() * bitmap.getHeight() / 1024;
    }

    private SizedCache<K, Bitmap> cache;

    public BitmapCache() {
        this(20f);
    }

    public BitmapCache(float percentOfMaxMemory) {
        if (percentOfMaxMemory < 10f || percentOfMaxMemory > 90f) {
            throw new IllegalArgumentException("percentOfMaxMemory must be from 10.0 to 90.0");
        }
        int maxMemoryKb = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // With a 262144 KB heap at 20%, cacheSize is 52428 KB.
        int cacheSize = (int) (maxMemoryKb * (percentOfMaxMemory / 100));
        // Floor of 10240 KB applies when the percentage of a small heap is lower, e.g. 10% of
        // 65536 KB is 6553.
        if (cacheSize < 10 * 1024) { // 10M
            cacheSize = 10 * 1024;
        }

        cache = new SizedCache<K, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(K key, Bitmap value) {
                return bitmapSizeKb(value);
            }
        };
    }

    public void clear() {
        cache.clear();
    }

    public Bitmap get(K key) {
        return this.cache.get(key);
    }

    public void put(K key, Bitmap value) {
        this.cache.put(key, value);
    }

    public Bitmap remove(K key) {
        return this.cache.remove(key);
    }
}
