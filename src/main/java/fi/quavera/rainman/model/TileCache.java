package fi.quavera.rainman.model;

import android.util.Log;
import android.util.LruCache;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A map tile cache class that stores the tile files to disk and keeps an LRU index of them in memory
 */
public class TileCache {
    /**
     * Size is rounded down to whole kilobytes, so files under 1024 bytes weigh zero and never push
     * the cache toward eviction.
     */
    static class IndexItem {
       File f;
       int sizeInKB;
        public IndexItem(File f) {
            this.f=f;
            sizeInKB = (int)f.length() / 1024;
        }
    }

    private LruCache<String,IndexItem> index;
    private String cacheName;
    private String cacheDirPath;
    private ExecutorService deleteExecutor =  Executors.newSingleThreadExecutor();

    public TileCache(final String cacheDirPath, final long maxSizeInBytes, final String cacheName) {
        this.cacheName = cacheName;
        this.cacheDirPath = cacheDirPath;
        if (this.cacheName == null || this.cacheName.length() < 1) {
            throw new IllegalArgumentException("cacheName must not be null or empty String");
        }
        // Capacity is in kilobytes to match sizeOf. The cast to int applies before dividing, so
        // sizes of 2 GB or more overflow.
        this.index = new LruCache<String, IndexItem>((int)maxSizeInBytes/1024) {
            @Override
            protected int sizeOf(String key, IndexItem indexItem) {
                return indexItem.sizeInKB;
            }

            @Override
            protected void entryRemoved(boolean evicted, String key, IndexItem oldValue, IndexItem newValue) {
                // Deletes the file only when an entry is dropped without replacement; replacing a
                // key with put keeps the file, which has just been rewritten.
                if (oldValue != null && newValue == null) {
                    final File toBeDeleted = oldValue.f.getAbsoluteFile();
                    // Deletions run on a single background thread so eviction does not block the
                    // caller holding the cache lock.
                    deleteExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            // A key saved again since its eviction keeps its new file.
                            synchronized (TileCache.this) {
                                if (index.get(key) == null) {
                                    toBeDeleted.delete();
                                }
                            }
                        }
                    });

                }
            }
        };

        File cacheDir = getCacheDir();
        loadCachedFilesToIndex(cacheDir, index);
        // index.size() is already in kilobytes here.
        Log.d("TileCache", String.format("Created TileCache %s/%s of max size %dkB/%dkB",cacheDirPath, cacheName, index.size(), maxSizeInBytes / 1024));

    }

    private static void loadCachedFilesToIndex(File cacheDir, LruCache<String, IndexItem> index) {
        // listFiles returns null if the directory cannot be read, which would throw here.
        File[] files = cacheDir.listFiles();
        for (File f : files) {
            index.put(f.getName(), new IndexItem(f));
        }
    }

    /*
     * Calculates the internalKey for this object
     */
    private static String internalKeyFor(String key) {
        return key;
    }

    /**
     * Saves the given bytes in the cache for the key
     * @param key the key to save the tile
     * @param data the tile data
     */
    public synchronized void putTile(String key, byte[] data) {
        String internalKey = internalKeyFor(key);
        saveToDisk(internalKey, data);
    }
    /**
     * Retrieves image tile bytes for the key if found to the cache, returns null if an image for
     * the key was not sent to cache
     * @param key
     */
    public synchronized byte[] getTile(String key) {
        String internalKey = internalKeyFor(key);
        return loadFromDisk(internalKey);
    }

    /*
        Returns cached file if exists, null if not found.
     */
    private byte[] loadFromDisk(String internalKey) {
        byte[] result = null;
        File f =null;
        IndexItem item = index.get(internalKey);
        if (item != null) {
            f = item.f;
        }
        if (f != null && f.exists()) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(f);
                // Reads the file in a single call sized by available(), so the result relies on
                // the whole file being returned at once.
                result = new byte[fis.available()];
                fis.read(result);
            } catch (IOException e) {
                e.printStackTrace();
                result = null;
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return result;
    }

    private void saveToDisk(String internalKey, byte[] data) {
       File f =null;
        IndexItem item = index.get(internalKey);
        if (item != null) {
            f = item.f;
        }
        if (f == null) {
            File directory = getCacheDir();
            f = new File(directory, internalKey);
        }
        // The index is updated in finally even when writing failed, so a key can point to a
        // missing file, as a failed write deletes its partial file; loadFromDisk checks existence
        // before reading.
        FileOutputStream fos;
        BufferedOutputStream bos = null;
        try {
            fos = new FileOutputStream(f);
             bos = new BufferedOutputStream(fos, Math.max(data.length, 1));
            bos.write(data);
            bos.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.e("TileCache", "Could not cache tile to disk " + e.getMessage());
        } catch (IOException e) {
            Log.e("TileCache", "Could not cache tile to disk " + e.getMessage());
            f.delete();

        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            index.put(internalKey, new IndexItem(f));
        }


    }


    private File getCacheDir() {
        // Creates the directory on demand; mkdirs failing is not checked, so later file writes
        // would fail instead.
        File cacheFile = new File(cacheDirPath + File.separator + cacheName);
        if (!cacheFile.exists()) {
            cacheFile.mkdirs();
        }
        return cacheFile;
    }
}
