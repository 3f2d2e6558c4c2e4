package app.image.picker;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.LruCache;

/**
 * A least-recently-used cache bounded by the total size of its entries, as measured by sizeOf.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
public class SizedCache<K, V> {
    private LruCache<K, V> cache;

    /**
     * The size is in KB when sizeOf measures in KB, as BitmapCache does. By default every entry
     * counts as 1.
     */
    public SizedCache(int size) {
        cache = new LruCache<K, V>(size) {
            @Override
            protected int sizeOf(K key, V value) {
                return SizedCache.this.sizeOf(key, value);
            }
        };
    }

    protected int sizeOf(K key, V value) {
        return 1;
    }

    public V get(K key) {
        return this.cache.get(key);
    }

    public V put(K key, V value) {
        return this.cache.put(key, value);
    }

    public V remove(K key) {
        return this.cache.remove(key);
    }

    public void clear() {
        this.cache.evictAll();
    }
}
