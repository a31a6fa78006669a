/*
 * Keeps decoded tile bitmaps in a memory LRU cache sized in kilobytes, with the encoded bytes in a
 * 64 MB TileCache on disk. get tries memory, then decodes disk bytes and promotes the bitmap into
 * memory. The three-argument put fills both levels, while getBytes and putBytes touch only the
 * disk.
 */
package fi.quavera.rainman.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;
import android.util.Log;

public class BitmapCache {
    private static final String DISK_CACHE_NAME = "tileImageCache";
    private static final long DISK_CACHE_SIZE = 1024*1024*64; // 64 MB cache
    // Use maximum 1/3rd of the available memory for this memory cache.
    private final static int maxSize = (int) Runtime.getRuntime().maxMemory() / 1024;
    private final static int cacheSize = maxSize / 3;

    LruCache<String, Bitmap> memCache = createLruCache(BitmapCache.cacheSize);


    private LruCache<String, Bitmap> createLruCache(final int maxSize) {
        LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(maxSize) {
            volatile boolean trimming = false;

            @Override
            public int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }

            // Every removal with an old value (eviction, replacement or remove) trims the cache to
            // two thirds of its maximum, e.g. 58254 of 87381 KB. trimToSize itself fires
            // entryRemoved, so the trimming flag stops that nested call from trimming again.
            @Override
            protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
                // Trim to 2/3 of the max size whenever an entry is removed
                if(oldValue != null && !trimming) {
                    trimming = true;
                    trimToSize(maxSize() / 3 * 2);
                    trimming = false;
                }
                super.entryRemoved(evicted, key, oldValue, newValue);
            }
        };
        return cache;
    }


    TileCache diskCache;

    public BitmapCache(String diskCacheDir) {
        diskCache = new TileCache(diskCacheDir, DISK_CACHE_SIZE, DISK_CACHE_NAME);
    }

    public Bitmap put(String hash, Bitmap b) {
        return memCache.put(hash, b);
    }
    public void put(String hash, Bitmap b, byte[] data) {
        memCache.put(hash, b);
        diskCache.putTile(hash, data);
    }

    public Bitmap getFromMemCache(String hash) {
        return memCache.get(hash);
    }

    public void removeFromMemCache(String hash) {
        memCache.remove(hash);
    }

    /**
     * Disk bytes that fail to decode give null and are not cached in memory. A decoded hit goes
     * into memory only, since the disk already holds it.
     */
    public Bitmap get(String hash) {
        Bitmap b = memCache.get(hash);
        if (b == null) {
            byte[] data = diskCache.getTile(hash);
            if (null != data) {
                b = BitmapFactory.decodeByteArray(data, 0, data.length);
                Log.d("BitmapCache", "Disk cache hit " + hash);
                if (b != null) {
                    put(hash, b);
                }
            }
        }
        return b;
    }

    public byte[] getBytes(String hash) {
        return diskCache.getTile(hash);
    }
    public void putBytes(String hash, byte[] data) {
        diskCache.putTile(hash, data);
    }

}
