/*
 * Serves map tile bitmaps and raw tile bytes, shape-layer bitmaps, observations and lightnings.
 * Tile images are kept in a BitmapCache and fetched or drawn through an IDataProvider. A
 * non-loading getBitmap call answers at once from memory and queues the full load on a
 * low-priority pool. Until that load lands, it returns a crop of the nearest cached coarser tile,
 * or else the plain cache lookup. The loading call fetches bytes, decodes, caches and notifies the
 * listener, while the static pendingRequests set marks URLs and shape keys in flight so later
 * callers poll instead of fetching again.
 */
package fi.quavera.rainman.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.Log;

import fi.quavera.rainman.data.IDataProvider;
import fi.quavera.rainman.map.model.Tile;
import fi.quavera.rainman.map.source.ExternalMapTileSource;
import fi.quavera.rainman.map.source.WebTileSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TileDataProvider implements ITileDataProvider {
    public static final String LOG_TAG = "TileDataProvider";

    /**
     * Read and written from caller threads and from both pools, so it is volatile; all tile, byte
     * and shape entries go through this one cache.
     */
    volatile BitmapCache cache;
    TileDataUpdatedListener listener;
    Context context;
    IDataProvider dataProvider;

    /**
     * Static, so every instance shares it; it holds web tile URLs from the getBytes overloads and
     * shape cache keys from getShapeBitmap in the same set.
     */
    static volatile Set<String> pendingRequests = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Two minimum-priority threads that run the loading getBitmap calls queued by the non-loading
     * overloads; Executors.newFixedThreadPool queues extra tasks without bound.
     */
    ExecutorService backgroundLoader = Executors.newFixedThreadPool(2, new ThreadFactory() {
        @Override
        public Thread newThread( Runnable r ) {
            Thread tr = new Thread(r, "FallbackTileLoader");
            tr.setPriority(Thread.MIN_PRIORITY);
            return tr;
        }
    });


    /**
     * Unbounded queue behind shapeDrawer, so drawing requests pile up here when both ShapeRenderer
     * threads are busy.
     */
    LinkedBlockingDeque<Runnable> shapeQueue = new LinkedBlockingDeque<Runnable>();
    /**
     * Runs getShapeBitmap draws queued by getShapeBitmapFromExisting, on two threads one step
     * below normal priority.
     */
    ExecutorService shapeDrawer = new ThreadPoolExecutor(2, 2, 500, TimeUnit.MILLISECONDS, shapeQueue, new ThreadFactory() {
        @Override
        public Thread newThread( Runnable r ) {
            Thread tr = new Thread(r, "ShapeRenderer");
            tr.setPriority(4);
            return tr;
        }
    });

    /**
     * Called from whichever thread finished a load or draw, often a pool thread rather than the
     * caller's.
     */
    public interface TileDataUpdatedListener {
        void tileBitmapUpdated(Tile tile, long time, Layer layer);
    }


    /**
     * A null cache directory is rejected up front because the BitmapCache is built from it;
     * dataProvider and context are stored unchecked.
     */
    public TileDataProvider(String diskCacheDir, IDataProvider dataProvider, Context context) {
        if( diskCacheDir == null ) {
            throw new IllegalArgumentException("Cache dir cannot be NULL");
        }

        cache = new BitmapCache(diskCacheDir);
        this.dataProvider = dataProvider;
        this.context = context;
    }

    @Override
    public TileBitmap getBitmap( final Tile tile, final MapLayer layer, final long time, boolean loadIfNotInCache ) {
        // Outside the layer's time range there is no tile, so this returns null without touching
        // the cache or queuing any load.
        if (layer.getStartTime() > time || layer.getEndTime() < time) {
            return null;
        }


        String key = getKey(tile, layer.getName(), time);

        Bitmap b = cache.getFromMemCache(key);
        if( b != null ) {
            return new TileBitmap(b);
        }

        // Non-loading path: queue the real load unless that URL is already being fetched, then
        // return whatever is at hand now.
        if( !loadIfNotInCache ) {
            final String url = WebTileSource.getUrl(tile, layer, time);
            if (!pendingRequests.contains(url)) {
                backgroundLoader.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Re-enters this method with loading on, which goes through getBytes and
                        // notifies the listener once the bitmap is cached.
                        getBitmap(tile, layer, time, true);
                    }
                });
            }

            // Walk up to ever coarser tiles until one is in memory; its matching sub-square stands
            // in for this tile until the exact one arrives.
            Tile tmpTile = tile.getHigherLevelTile();
            while (tmpTile != null) {
                String higherLevelKey = getKey(tmpTile, layer.getName(), time);
                b = cache.getFromMemCache(higherLevelKey);

                if (b != null) {
                    return bitmapFromHigherLevelTile(tile, tmpTile, b);
                }

                tmpTile = tmpTile.getHigherLevelTile();
            }
            // Last resort is the cache's general get for the exact key; a miss here yields null
            // while the queued load is still running.
            b = cache.get(key);

            return b == null ? null : new TileBitmap(b);
        } else {
            byte[] data = getBytes(tile, layer, time, loadIfNotInCache);

            if( data != null ) {
                b = BitmapFactory.decodeByteArray(data, 0, data.length);
                if( b != null ) {
                   // The listener is told only when cache.put returns null; a decoded bitmap is
                   // still returned either way.
                   if (cache.put(key, b) == null) {
                        notifyTileUpdated(tile, time, layer);
                    }
                    return new TileBitmap(b);
                }
            }
        }

        return null;
    }


    @Override
    public byte[] getBytes(Tile tile, MapLayer layer, long time, boolean loadIfNotInCache) {
        String key = getKey(tile, layer.name, time);

        byte[] data = cache.getBytes(key);

        try {
            // A cache hit, or a miss with loading off, skips the network entirely and returns the
            // cached bytes or null.
            if( data == null && loadIfNotInCache ) {
                final String url = WebTileSource.getUrl(tile, layer, time);

                // Another thread is fetching this URL, so poll every 50 ms until it clears the set
                // and then reread the cache, which stays null if that fetch failed.
                if( pendingRequests.contains(url) ) {
                    Log.w(LOG_TAG, "Duplicate web resource request, waiting for the first one to complete instead");
                    while( pendingRequests.contains(url) ) {
                        try {
                            // Interrupts are swallowed, so the wait continues until the URL leaves
                            // the set.
                            Thread.sleep(50);
                        } catch( InterruptedException e ) {
                            // ignore
                        }
                    }
                    data = cache.getBytes(key);
                } else {
                    // After this add, the URL is removed again however getTileBytes ends, so
                    // waiters stop polling.
                    pendingRequests.add(url);

                    try {
                        data = dataProvider.getTileBytes(url);
                        // An empty array is not cached but is still returned to the caller.
                        if( data != null && data.length > 0 ) {
                            cache.putBytes(key, data);
                        } else {
                            Log.d(LOG_TAG, "Failed to load tile : " + layer + " " + time);
                        }
                    } finally {
                        pendingRequests.remove(url);
                    }
                }
            }
        } catch( Exception e ) {
            // Failures from URL building or the data provider are printed, and whatever data holds
            // at that point is returned.
            e.printStackTrace();
        }

        return data;
    }

    @Override
    public TileBitmap getBitmap( final Tile tile, final ExternalMapLayer layer, boolean loadIfNotInCache ) {
        String key = getKey(tile, layer.getName(), 0);

        Bitmap b = cache.getFromMemCache(key);
        if( b != null ) {
            return new TileBitmap(b);
        }

        if( !loadIfNotInCache ) {
            final String url = ExternalMapTileSource.getUrl(tile, layer);
            if (!pendingRequests.contains(url)) {
                backgroundLoader.execute(new Runnable() {
                    @Override
                    public void run() {
                        getBitmap(tile, layer, true);
                    }
                });
            }

            // Same coarser-tile fallback as the time-based overload, with time fixed at 0 in each
            // ancestor key.
            Tile tmpTile = tile.getHigherLevelTile();
            while (tmpTile != null) {
                b = cache.getFromMemCache(getKey(tmpTile, layer.getName(), 0));

                if (b != null) {
                    return bitmapFromHigherLevelTile(tile, tmpTile, b);
                }

                tmpTile = tmpTile.getHigherLevelTile();
            }
            b = cache.get(key);

            return b == null ? null : new TileBitmap(b);
        } else {
            byte[] data = getBytes(tile, layer, true);

            if( data != null ) {
                b = BitmapFactory.decodeByteArray(data, 0, data.length);
                if( b != null ) {
                    // Unlike the time-based overload, the listener is notified after every
                    // successful decode, whatever put returns.
                    cache.put(key, b);
                    notifyTileUpdated(tile, 0, layer);
                    return new TileBitmap(b);
                }
            }
        }

        return null;
    }

    @Override
    public byte[] getBytes(Tile tile, ExternalMapLayer layer, boolean loadIfNotInCache) {
        String key = getKey(tile, layer.getName(), 0);

        byte[] data = cache.getBytes(key);

        try {
            if( data == null && loadIfNotInCache ) {
                final String url = ExternalMapTileSource.getUrl(tile, layer);

                if( pendingRequests.contains(url) ) {
                    Log.w(LOG_TAG, "Duplicate web resource request, waiting for the first one to complete instead");
                    while( pendingRequests.contains(url) ) {
                        try {
                            Thread.sleep(50);
                        } catch( InterruptedException e ) {
                            // ignore
                        }
                    }
                    data = cache.getBytes(key);
                } else {
                    pendingRequests.add(url);

                    try {
                        data = dataProvider.getTileBytes(url);
                        if( data != null && data.length > 0 ) {
                            cache.putBytes(key, data);
                        }
                    } finally {
                        pendingRequests.remove(url);
                    }
                }
            }
        } catch( Exception e ) {
            e.printStackTrace();
        }

        return data;
    }


    /**
     * Adds up the nanoseconds spent formatting keys. += boxes a new Long each time, so the class
     * is the lock.
     */
    public static Long keyAllocations = 0l;

    /**
     * Keys look like mapHash_layerName_time; e.g. map hash abc, layer radar and time 1000 give
     * abc_radar_1000. Locale.ENGLISH keeps the digits ASCII whatever the device locale.
     */
    private static String getKey(Tile tile, String layerName, long time) {
        if( tile == null ) {
            Log.w(LOG_TAG, String.format("Getting key for null tile! layer: %s time: %d", layerName, time));
        }

        synchronized( TileDataProvider.class ) {
            keyAllocations -= System.nanoTime();
            String key = String.format(Locale.ENGLISH,"%s_%s_%d", tile.getMapHash(), layerName, time);
            keyAllocations += System.nanoTime();

            return key;
        }
    }

    /**
     * Shape keys are the prefix followed directly by the map hash, with no separator and no time,
     * since shape layers are time-independent.
     */
    private static String getKey(Tile tile, ShapeLayer layer) {
        if( tile == null ) {
            Log.w(LOG_TAG, "Getting key for shape layer with null tile!");
        }

        synchronized( TileDataProvider.class ) {
            keyAllocations -= System.nanoTime();
            String key = getShapeLayerPrefix(tile, layer) + tile.getMapHash();
            keyAllocations += System.nanoTime();

            return key;
        }
    }

    /**
     * Choosing a shared prefix makes different layers of these kinds produce the same key for
     * tiles outside Finland, so they reuse one cached bitmap.
     */
    private static final String getShapeLayerPrefix( Tile tile, ShapeLayer layer ) {
        // -- Border layers without names outside Finland share the default border prefix

        if (layer.isBorder && !layer.isNames() && !tile.isInFinland()) {
            return layer.getDefaultBorderHashPrefix();

        // -- Road layers with municipality or province outside Finland share the default non-border prefix

        } else if( !layer.isBorder && layer.isRoads() && (layer.isMunicipality() || layer.isProvince()) && !tile.isInFinland()) {
            return layer.getDefaultNonBorderHashPrefix();

        } else {
            return layer.getHashPrefix();
        }
    }


    @Override
    public ArrayList<Observation> getObservations(long time, boolean tryToGetFromServiceIfNotInCache, boolean useSimplifiedStationList) {
        Log.d(LOG_TAG, "Getting backend observations for " + time);

        // Example: a time of 10:37 gives a 10:00 to 10:50 window, and the filter below keeps only
        // readings between 10:32 and 10:42.
        long startTime = time - (time %3600000); // step down to hour
        long endTime = startTime+50*60*1000; // + 50mins
        ArrayList<Observation> results = getObservations(startTime, endTime, tryToGetFromServiceIfNotInCache, useSimplifiedStationList);
        // A null from the range overload means the data provider threw, and it is passed through
        // unchanged.
        if (results == null)
            return results;

        long maxDiff = 5 * 60 * 1000; // 5 mins
        Iterator<Observation> iter = results.iterator();
        while( iter.hasNext() ) {
            Observation o = iter.next();
            // Drops every observation more than 5 minutes from the requested time on either side.
            if( Math.abs(o.timestamp - time) > maxDiff ) {
                iter.remove();
            }
        }

        return results;
    }

    @Override
    public ArrayList<Observation> getObservations(long startTime, long endTime, boolean tryToGetFromServiceIfNotInCache, boolean useSimplifiedStationList) {
        // The end is clamped to now so no future span is requested; a start later than now still
        // goes through, leaving start after end.
        long currentTime = System.currentTimeMillis();
        if(endTime > currentTime )
            endTime = currentTime;
        Log.d(LOG_TAG, "Getting backend observations for " + startTime + " to " + endTime);

        ArrayList<Observation> obs = null;
        try {
            obs = dataProvider.getObservations(startTime, endTime, tryToGetFromServiceIfNotInCache, useSimplifiedStationList);

        } catch( Exception e ) {
            e.printStackTrace();
        }

        return obs;
    }

    @Override
    public ArrayList<Observation> getObservationsFromCache(long startTime, long endTime, float lonMin, float latMin, float lonMax, float latMax, boolean excludeOldObservations, boolean useSimplifiedStationList) {
        ArrayList<Observation> obs = null;
        try {
            obs = dataProvider.getObservationsFromCache(startTime, endTime, lonMin, latMin, lonMax, latMax, excludeOldObservations, useSimplifiedStationList);
        } catch( Exception e ) {
            e.printStackTrace();
        }

        return obs;
    }

    @Override
    public ArrayList<Lightning> getLightningsFromCache(long startTime, long endTime, float southWestLon, float southWestLat, float northEastLon, float northEastLat, boolean excludeOldDuplicates) {
        ArrayList<Lightning> lightnings = null;
        try{
            lightnings = dataProvider.getLightningsFromCache(startTime, endTime, southWestLon, southWestLat, northEastLon, northEastLat, excludeOldDuplicates);
        } catch( Exception e ) {
            e.printStackTrace();
        }
        return lightnings;
    }

    @Override
    public ArrayList<Lightning> getLightnings(long time, boolean tryToGetFromServiceIfNotInCache) {
        Log.d(LOG_TAG, "Getting backend lightnings for " + time);

        // Example: 12:00 gives 11:40 to 12:03; the range overload does not clamp the end to the
        // current time.
        long startTime = time - 20*60*1000; // -20 mins
        long endTime =   time + 3*60*1000;  // + 3mins
        return getLightnings(startTime, endTime, tryToGetFromServiceIfNotInCache);
    }

    @Override
    public ArrayList<Lightning> getLightnings(long startTime, long endTime, boolean tryToGetFromServiceIfNotInCache) {
        Log.d(LOG_TAG, "Getting backend lightnings for " + startTime + " to " + endTime);

        ArrayList<Lightning> lightnings = null;
        try {
            // Exceptions from the data provider are printed and leave the result null.
            lightnings = dataProvider.getLightnings(startTime, endTime, tryToGetFromServiceIfNotInCache);

        } catch( Exception e ) {
            e.printStackTrace();
        }

        return lightnings;
    }

    @Override
    public TileBitmap getShapeBitmapFromExisting( final Tile tile, final ShapeLayer layer, final String localPath ) {
        String key = getKey(tile, layer);

        Bitmap b = cache.getFromMemCache(key);
        if (b == null) {
            shapeDrawer.execute(new Runnable() {
                @Override
                public void run() {
                    getShapeBitmap(tile, layer, true, localPath);
                }
            });

            Tile tmpTile = tile.getHigherLevelTile();
            while (tmpTile != null) {
                key = getKey(tmpTile, layer);
                b = cache.getFromMemCache(key);
                if (b != null) {
                    return bitmapFromHigherLevelTile(tile, tmpTile, b);
                }
                tmpTile = tmpTile.getHigherLevelTile();
            }

            // Unlike getBitmap there is no cache.get fallback, so with no coarser tile in memory
            // the caller gets null.
            return null;
        } else {
            return new TileBitmap(b);
        }
    }

    @Override
    public TileBitmap getShapeBitmap( Tile tile, ShapeLayer layer, boolean drawIfNotInCache, String localPath ) {

        TileBitmap result = null;
        if( tile != null ) {
            String cacheKey = getKey( tile, layer );

            Bitmap b = cache.get( cacheKey );
            if (b == null && pendingRequests.contains( cacheKey ) && drawIfNotInCache ) {
                    while( pendingRequests.contains(cacheKey) ) {
                        try {
                            Thread.sleep(10);
                        } catch( InterruptedException e ) {
                            // ignore
                        }
                    }
                    b = cache.get( cacheKey );

            }
            if( b == null && drawIfNotInCache ) {
                pendingRequests.add(cacheKey);
                try {
                    b = dataProvider.getMapBitmap( tile, localPath, layer );
                    if( b != null ) {
                        cache.put( cacheKey, b );
                        notifyTileUpdated( tile, 0, layer );
                    }
                } catch( Exception ex ) {
                    // Exceptions are caught before the removal below, so the key also leaves
                    // pendingRequests after a failed draw and waiters stop polling.
                    ex.printStackTrace();
                }
                pendingRequests.remove(cacheKey);
            }
            if( b != null ) {
                result = new TileBitmap( b );
            }
        }

        return result;
    }



    public void setTileDataUpdatedListener(TileDataUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * Without a listener the update is only logged, so nothing redraws on its own.
     */
    private void notifyTileUpdated(Tile tile, long time, Layer layer) {
        if( listener != null ) {
            listener.tileBitmapUpdated(tile, time, layer);

        } else {
            Log.d(LOG_TAG, "Listener is null");
        }
    }


    /**
     * Example: target zoom 5 at (10,7) with source zoom 3 at (2,1) gives a diff of 2 and a factor
     * of 4. Each sub-square is TILE_SIZE/4 wide, and the start is 10−8=2 and 7−4=3 sub-squares in,
     * that is column 2, row 3 of the source's 4×4 grid.
     */
    private TileBitmap bitmapFromHigherLevelTile(Tile target, Tile source, Bitmap bmp) {

        // Identity comparison only; an equal but distinct Tile object goes through the arithmetic,
        // which yields the full source rectangle.
        if(target == source) {
            return new TileBitmap(bmp);
        }
        int zoomLevelDiff = target.getZoomLevel() - source.getZoomLevel();
        int outputSize = (int)(Tile.TILE_SIZE / Math.pow(2, zoomLevelDiff));
        int startX = (int)(outputSize * (target.getTileX() - (source.getTileX() * Math.pow(2, zoomLevelDiff))));
        int startY = (int)(outputSize * (target.getTileY() - (source.getTileY() * Math.pow(2, zoomLevelDiff))));

        Rect src = new Rect(startX, startY, startX + outputSize, startY + outputSize);
        return new TileBitmap(bmp, src);
    }

    /**
     * Raw-key access for callers that build their own keys; put goes through the general cache,
     * while get and remove touch only the memory cache.
     */
    @Override
    public void putBitmap(String key, Bitmap bmap ){
        cache.put(key,bmap);
    }

    @Override
    public Bitmap getBitmap(String key){
        return cache.getFromMemCache(key);
    }

    @Override
    public void removeBitmap(String key) {
        cache.removeFromMemCache(key);
    }
}
