/*
 * Draws a pannable, zoomable tiled map on a SurfaceView for one selected time, and puts marker
 * overlays on top. Pinch, scroll and double-tap gestures change the visible bounding box bBox and
 * zoomLevel through setupBBAndTiles or moveMap. Those methods recompute the visible tile range,
 * notify the MapVisibleTilesChangedListener and flag a redraw for the MapThread that
 * surfaceCreated starts. doDraw builds each visible tile by stacking layer bitmaps from the
 * ITileDataProvider into a scratch tile. It caches that combined tile in the provider and caches
 * the whole frame in an LruCache keyed by time. After each frame it queues a PrepareTask that
 * preloads tiles for nextTime, and a thread that loads zoom-0 shape tiles. tileBitmapUpdated,
 * clearCaches and setLayers invalidate these caches, and per-frame flags stop an unfinished draw
 * from storing stale results.
 */
package fi.quavera.rainman.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.util.LruCache;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import fi.quavera.rainman.R;
import fi.quavera.rainman.RainmanApp;
import fi.quavera.rainman.map.model.BoundingBox;
import fi.quavera.rainman.map.model.Coordinates;
import fi.quavera.rainman.map.model.GeoPoint;
import fi.quavera.rainman.map.model.LightningMarker;
import fi.quavera.rainman.map.model.Map;
import fi.quavera.rainman.map.model.ObservationMarker;
import fi.quavera.rainman.map.model.Projection;
import fi.quavera.rainman.map.model.Radar;
import fi.quavera.rainman.map.model.Tile;
import fi.quavera.rainman.model.ExternalMapLayer;
import fi.quavera.rainman.model.FavoriteLocationOverlay;
import fi.quavera.rainman.model.ITileDataProvider;
import fi.quavera.rainman.model.Layer;
import fi.quavera.rainman.model.Lightning;
import fi.quavera.rainman.model.LightningsOverlay;
import fi.quavera.rainman.model.Location;
import fi.quavera.rainman.model.MapLayer;
import fi.quavera.rainman.model.Observation;
import fi.quavera.rainman.model.ObservationOverlay;
import fi.quavera.rainman.model.ObservationParameter;
import fi.quavera.rainman.model.RadarStationOverlay;
import fi.quavera.rainman.model.ShapeLayer;
import fi.quavera.rainman.model.TileBitmap;
import fi.quavera.rainman.model.TileDataProvider;
import fi.quavera.rainman.model.TimeResolution;
import fi.quavera.rainman.model.ViewTile;
import fi.quavera.rainman.service.MapThread;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * SurfaceView that owns the map state (bounding box, zoom, time, layers), the two render caches
 * and the overlays, and listens for tile data changes from the provider.
 */
public class MapView extends SurfaceView implements SurfaceHolder.Callback2, TileDataProvider.TileDataUpdatedListener {
    /**
     * Most recently queued preload task; prepareTime, onScroll and doDraw set its abort flag when
     * its work is no longer wanted.
     */
    PrepareTask prepareTask;


    /**
     * Callbacks to the hosting screen: visible-tile changes come from setupMap and
     * setupBBAndTiles, moves from every setupBBAndTiles, and add/delete place requests from long
     * presses.
     */
    public interface MapVisibleTilesChangedListener {
        void onMapVisibleTilesChanged(ArrayList<Tile> visibleTiles);

        void onMapMoved();

        void onAddPlace(float longitude, float latitude);

        void onDeletePlace(Location location);
    }

    public final static String LOG_TAG = "MapView";

    public static final long LAST_EVENT_OFFSET = 100;
    /**
     * Vertical offset, in pixels, added to popup text lines in renderMarker when the popup opens
     * downward from the marker.
     */
    public static final long MARKER_DISTANCE = 60;
    /**
     * Zoom levels below this one ask the provider for simplified observations; crossing it during
     * a pinch reloads the observation layer.
     */
    private static final int SIMPLIFIED_BORDER = 4;

    /**
     * A long press whose down time falls within 70 ms after the last scale callback is ignored, so
     * lifting fingers after a pinch does not add a place.
     */
    private static final long LAST_ACTION_REDRAW_OFFSET = 70;
    public Canvas canvas = new Canvas();
    private int visibleTileXMin = 0;
    private int visibleTileYMin = 0;
    private int visibleTilesX = 0;
    private int visibleTilesY = 0;
    private int width;
    private int height;
    private final Paint paint = new Paint();
    /**
     * Five minutes in milliseconds (300000); doubled it is the fallback time step for observations
     * and lightning, and it also shifts the lightning query window forward.
     */
    private static final long OBSERVATION_OFFSET = 5 * 60 * 1000;
    /**
     * Time of the displayed frame in milliseconds; it is the key of the frame cache, and 0 makes
     * the observation and lightning queries use the present moment.
     */
    private long currentTime = System.currentTimeMillis();
    /**
     * Time to preload after each frame through prepareTime; 0 means nothing is preloaded.
     */
    private long nextTime = 0;
    /**
     * Wall-clock time of the latest scale callback, compared against long-press times.
     */
    private long lastScale = 0;
    /**
     * Tile size divided by the longer view side; currentScale divided by this gives the
     * power-of-two factor that getZoomFromScale turns into a zoom level.
     */
    private float scaleAtZoom0 = 1.0f;
    private float originalScale = 1.0f;
    private float currentScale = 1.0f;
    /**
     * Visible area in projected map units (x as lon, y as lat); every pixel conversion and gesture
     * calculation reads it, and setupMap or setupBBAndTiles replace it with a new object.
     */
    public BoundingBox bBox = new BoundingBox(-1.0690605E06F, 5.664072E06F, 1.275932E06F, 8.0090645E06F);
    /**
     * The bBox object that the cached frames were rendered for; doDraw compares references, so any
     * replacement of bBox evicts all cached frames.
     */
    public BoundingBox cacheBbox = bBox;
    private boolean redraw = false;
    private ArrayList<Tile> visibleTiles = new ArrayList<Tile>();
    private ArrayList<Layer> layers = new ArrayList<Layer>();
    public long observationTimeStep;
    public TimeResolution resolution;
    /**
     * Concatenated layer names built by setLayers, used as the prefix of combined-tile cache keys;
     * it stays null until setLayers runs.
     */
    private String layersKey = null;
    public int zoomLevel = Map.ZOOM_DEFAULT;
    private Projection proj = new Projection();
    public Coordinates ownLocation;
    ArrayList<ViewTile> viewTiles = new ArrayList<ViewTile>();
    public ITileDataProvider tileDataProvider;
    private ObservationParameter observationParameter;
    /**
     * Marker whose popup renderMarker draws on every frame; updateObservationMarkerToDisplay swaps
     * it for the same station's marker from a new list.
     */
    private Coordinates markerToDisplay = null;
    private Rect markerToDisplayRect = null;
    public boolean ownLocationEnabled = false;
    public Location searchedLocation;
    public MapThread mapThread;
    private ArrayList<Location> favoriteLocations = new ArrayList<Location>();

    /**
     * Screen point on the map edge that limits zooming out, set by calculateMinimumBBoxScale and
     * used by onScale as a new pivot.
     */
    private Coordinates closestEdge = null;
    private ScaleGestureDetector.OnScaleGestureListener scaleListener = new ScaleGestureDetector.OnScaleGestureListener() {
        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            lastScale = System.currentTimeMillis();
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            lastScale = System.currentTimeMillis();
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Runs for each pinch step: it limits the step so the view stays inside the map,
            // accumulates it into currentScale, and rebuilds the bounding box around the pivot.
            lastScale = System.currentTimeMillis();
            BoundingBox newBB;
            float scale = detector.getScaleFactor();
            // Zooming in is ignored once zoomLevel has reached Map.ZOOM_MAX, but zooming out is
            // still processed.
            if (!(scale > 1 && zoomLevel >= Map.ZOOM_MAX)) {

                float midX = detector.getFocusX();
                float midY = detector.getFocusY();
                // When zooming out past the map limit, the pivot moves to the limiting edge while
                // the total scale stays above 1; otherwise the step is clamped. Example:
                // minAllowed 0.8 and step 0.7 give a pivot at closestEdge if currentScale*0.7 > 1,
                // and a step of 0.8 if not.
                if (scale < 1) {
                    float minAllowedScale = calculateMinimumBBoxScale(bBox, Map.getbBox(), midX, midY);
                    if (scale < minAllowedScale) {
                        if (closestEdge != null && currentScale * scale > 1) {
                            midX = (float) closestEdge.getX();
                            midY = (float) closestEdge.getY();
                        } else {
                            scale = minAllowedScale;
                        }
                    }
                }
                // currentScale is the product of all pinch steps since setupMap or moveMap reset
                // it, so the zoom level is derived from the running total and not from a single
                // step.
                currentScale = currentScale * scale;
                int oldZoom = zoomLevel;
                zoomLevel = getZoomFromScale(currentScale);

                // Reload observations only when the zoom crosses SIMPLIFIED_BORDER in either
                // direction, because the simplified flag depends on that side.
                if (zoomLevel < SIMPLIFIED_BORDER && oldZoom >= SIMPLIFIED_BORDER || zoomLevel >= SIMPLIFIED_BORDER && oldZoom < SIMPLIFIED_BORDER) {
                    updateObservationLayer(currentTime);
                }

                newBB = calculateZoomedBBox(bBox, Map.getbBox(), scale, midX, midY);
                setupBBAndTiles(newBB, bBox, zoomLevel);
                setNeedsRedraw(true);
                // Cached frames are tied to the old bBox, so they are evicted and flagged so that
                // an unfinished draw discards its buffer.
                clearCaches();
            }
            return true;
        }
    };
    private ScaleGestureDetector scaleDetector;
    private ObservationOverlay obsOverlay;
    private FavoriteLocationOverlay locOverlay;
    private LightningsOverlay lightningsOverlay;
    private RadarStationOverlay radarOverlay;
    private GestureDetector.OnGestureListener simpleOnGestureListener = new GestureDetector.SimpleOnGestureListener() {

        // Hit-tests in priority order: observation marker, then lightning, then favorite location,
        // then radar station. A favorite hit only blocks the radar test, and a radar hit switches
        // radar and shows a toast. It always requests a redraw and never consumes the event.
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
                Observation o = obsOverlay.onTouch(e);
                if (o != null) {
                    obsOverlay.setCurrentPopup(o);
                    lightningsOverlay.setCurrentPopup(null);
                } else {
                    obsOverlay.setCurrentPopup(null);
                    Lightning l = lightningsOverlay.onTouch(e);
                    if (l != null) {
                        lightningsOverlay.setCurrentPopup(l);
                    } else {
                        lightningsOverlay.setCurrentPopup(null);
                        Location loc = locOverlay.onTouch(e);
                        if (loc == null) {
                            Radar radar = radarOverlay.onTouch(e);

                            if (radar != null) {
                                switchRadar(radar);
                                Toast.makeText(getContext(), radar.getName() + " valittu", Toast.LENGTH_SHORT).show();
                            }
                        }

                    }
                }
                setNeedsRedraw(true);
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Zooms in one level around the current centre through moveMap, which resets the scale
            // for that level.
            if(zoomLevel < Map.ZOOM_MAX){
                moveMap(getCenter(),zoomLevel+1);
            }
            return true;
        }

        // Android passes the scroll distance as previous position minus current position, so it is
        // negated to get finger movement. Each axis is then clamped so bBox cannot pass the map
        // bounds. Example: a 50 px drag right with 20 px left to the map edge moves only 20 px.
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            float dX = -distanceX;
            float dY = -distanceY;
            if (dX > pixelsRemainingFromLeft()) {
                dX = pixelsRemainingFromLeft();
            }
            if (-dX > pixelsRemainingFromRight()) {
                dX = -pixelsRemainingFromRight();
            }
            if (dY > pixelsRemainingFromTop()) {
                dY = pixelsRemainingFromTop();
            }
            if (-dY > pixelsRemainingFromBottom()) {
                dY = -pixelsRemainingFromBottom();
            }

            // Screen y grows downward while lat grows upward, so a positive dY (finger moving
            // down) adds to lat and shows the area above. A positive dX subtracts from lon, so the
            // content follows the finger.
            BoundingBox newBB = new BoundingBox(bBox.getLonMin() - (getMetersPerPixelX() * dX), bBox.getLatMin() + (getMetersPerPixelY() * dY), bBox.getLonMax()
                    - (getMetersPerPixelX() * dX), bBox.getLatMax() + (getMetersPerPixelY() * dY));

            setupBBAndTiles(newBB, bBox, zoomLevel);
            clearCaches();
            // The preload task targets the old tile set, so it is told to stop.
            if (prepareTask != null) {
                prepareTask.abort = true;
            }
            setNeedsRedraw(true);
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // The down time uses the uptime clock; adding (currentTimeMillis - uptimeMillis)
            // converts it to wall-clock time so it can be compared with lastScale.
            long eventTime = System.currentTimeMillis() - SystemClock.uptimeMillis()
                    + e.getDownTime();
            if (lastScale + LAST_ACTION_REDRAW_OFFSET <= eventTime) {
                Location l = locOverlay.onTouch(e);
                // A long press on a favorite asks the listener to delete it; anywhere else it asks
                // the listener to add a place at the projected coordinates under the finger.
                if (l != null) {
                    if (areaChangedListener != null) {
                        areaChangedListener.onDeletePlace(l);
                    }
                } else {
                    if (areaChangedListener != null) {
                        areaChangedListener.onAddPlace(getLonForX(e.getX()), getLatForY(e.getY()));
                    }
                    setNeedsRedraw(true);
                }
            }
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }
    };


    /**
     * Registers for surface callbacks and creates every overlay disabled; the host enables them
     * through the set*Enabled methods.
     */
    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        SurfaceHolder holder = getHolder();
        holder.addCallback(this);
        fileDirPath = context.getFilesDir().getAbsolutePath();
        obsOverlay = new ObservationOverlay(this);
        obsOverlay.setEnabled(false);
        lightningsOverlay = new LightningsOverlay(this);
        lightningsOverlay.setEnabled(false);
        locOverlay = new FavoriteLocationOverlay(this);
        locOverlay.setEnabled(false);
        radarOverlay = new RadarStationOverlay(this);
        radarOverlay.setEnabled(false);
        gestureDetector = new GestureDetector(context, simpleOnGestureListener);
        scaleDetector = new ScaleGestureDetector(context, scaleListener);
    }

    public MapView(Context context) {
        this(context, null);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        this.width = width;
        this.height = height;
        constructCache(width,height);
        setNeedsRedraw(true);
        Log.d(LOG_TAG,"Surface changed");
    }

    /**
     * Rebuilds the frame cache only for a nonzero size that differs from cacheWidth and
     * cacheHeight. The old cache is evicted first so its buffers go back to the pool, and the pool
     * is then cleared so buffers sized for the old surface are not reused.
     */
    private void constructCache(int width, int height) {
        if(width!=0 && height != 0 && ((cacheWidth != width && cacheHeight != height))) {
            synchronized (cacheBitmaps) {
                Log.d(LOG_TAG,"Created a cache for "+cacheSize+" rendered tiles");
                cachedTiles.evictAll();
                // Frame buffers evicted from this cache go to availableCacheBitmaps for doDraw to
                // reuse, which avoids allocating a full-screen bitmap for each frame.
                cachedTiles = new LruCache<Long, Bitmap>(cacheSize) {
                    @Override
                    protected void entryRemoved(boolean evicted, Long key, Bitmap oldValue, Bitmap newValue) {
                        availableCacheBitmaps.add(oldValue);
                        super.entryRemoved(evicted, key, oldValue, newValue);
                    }
                };
                availableCacheBitmaps.clear();
                cacheBitmaps.clear();
            }
        }
    }

    /**
     * Creates the thread, associates it, and starts it
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d(LOG_TAG, "Surface created");
        width = holder.getSurfaceFrame().width();
        height = holder.getSurfaceFrame().height();
        constructCache(width,height);
        setNeedsRedraw(true);
        if(mapThread!= null){
            mapThread.setRunning(false);
        }

        mapThread = new MapThread(holder, super.getContext(), this);
        mapThread.setRunning(true);
        mapThread.start();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d(LOG_TAG, "Surface destroyed");
        setNeedsRedraw(false);
        mapThread.setRunning(false);

        boolean retry = true;
        while (retry) {
            try {
                Log.d(LOG_TAG, "retrying");
                //Wait to join mapthread to main thread
                mapThread.join();
                retry = false;
            } catch (Exception e) {
                Log.v(LOG_TAG, e.getMessage());
            }
        }
    }

    @Override
    public void surfaceRedrawNeeded(SurfaceHolder holder) {
        redraw = true;
    }



    public boolean needsRedraw() {
        return redraw;
    }

    @Override
    public void tileBitmapUpdated(Tile t, long time,Layer layer) {
        Rect tileRect = getTileRect(t);
        if (!rectOutOfScreen(tileRect) && t.getZoomLevel() == zoomLevel) {
            if (time == 0) {
                cachedTiles.evictAll();
                clearAllCached = true;
            } else {
                cachedTiles.remove(time);
                timesToRemove.add(time);
            }
        }
        removeCachedBitmap(time,t,layer.getName());
        if (!rectOutOfScreen(getTileRect(t)) && t.getZoomLevel() == zoomLevel && (time == 0 || time == currentTime)) {
            mapThread.requestRedrawTile(t);
        }
    }








    /**
     * Serves as the monitor that guards the frame cache, the buffer pool and moveMap against a
     * frame being rendered.
     */
    HashSet<Bitmap> cacheBitmaps = new HashSet<Bitmap>();
    /**
     * Pool of reusable full-screen RGB_565 buffers, filled by cache eviction and by frames that
     * doDraw decides not to cache.
     */
    Vector<Bitmap> availableCacheBitmaps = new Vector<Bitmap>();
    /**
     * Whole rendered frames keyed by frame time in milliseconds; capacity 1 until constructCache
     * replaces it with a cache of cacheSize entries.
     */
    LruCache<Long,Bitmap> cachedTiles = new LruCache<Long, Bitmap>(1);
    int cacheSize = 25;
    /**
     * Set whenever every cached frame is invalid; doDraw then re-renders even if it finds a cached
     * frame and throws the new buffer back into the pool. It is reset at the start of each full
     * draw.
     */
    boolean clearAllCached = false;
    /**
     * Frame times invalidated during the current draw, cleared at the start of each full draw and
     * checked before a finished buffer is cached.
     */
    Set<Long> timesToRemove = Collections.synchronizedSet(new HashSet<Long>());

    /**
     * Drops combined-tile entries that include the given layer name. The key for the current layer
     * combination at this time is first marked removed, so cacheCombinedBitmap will not store a
     * stale copy this frame. Keys listed for the tile are then matched by substring on the layer
     * name and on the time in seconds; time 0 matches every time. Example: time 90000 matches keys
     * that contain "90".
     */
    private void removeCachedBitmap(long time, Tile t, String layers) {
        synchronized (renderCacheLock) {
            String tileHash = t.getMapHash();
            Set<String> keySet = cacheKeysForTile.get(tileHash);
            if (layersKey.contains(layers)) {
                tilesRemovedFromCache.add(keyForTile(time, t, layersKey));
            }
            if (keySet != null) {
                Iterator<String> keys = keySet.iterator();
                String timestamp = String.valueOf(time / 1000);
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (key.contains(layers) && (time == 0 || key.contains(timestamp))) {
                        tileDataProvider.removeBitmap(key);
                        keys.remove();
                        tilesRemovedFromCache.add(key);
                    }
                }
            }
        }
    }
    /**
     * Stores a composed tile copy in the provider under its key and indexes the key by tile hash
     * so removeCachedBitmap can find it later. Keys marked removed during this frame are skipped,
     * and the check is repeated under the lock because a removal can happen between the two
     * checks. A null bitmap removes entries.
     */
    private void cacheCombinedBitmap(long time, Tile t, Bitmap bmap) {
        String cacheKey = keyForTile(time,t,layersKey);
        if (!tilesRemovedFromCache.contains(cacheKey)) {
            synchronized (renderCacheLock) {
                if (bmap == null) {
                    removeCachedBitmap(time, t, layersKey);
                } else if (!tilesRemovedFromCache.contains(cacheKey)) {
                    tileDataProvider.putBitmap(cacheKey, bmap);
                    String tileHash = t.getMapHash();
                    Set<String> keySet = cacheKeysForTile.get(tileHash);
                    if (keySet == null) {
                        keySet = new HashSet<String>();
                        cacheKeysForTile.put(tileHash, keySet);
                    }
                    keySet.add(cacheKey);
                }
            }
        }
    }
    /**
     * Looks up the composed tile for a time and layer combination; null means it must be rebuilt
     * from layers.
     */
    private Bitmap getCachedTile(long time, Tile t, String layers) {
        synchronized (renderCacheLock) {
            String cacheKey = keyForTile(time, t, layers);
            return tileDataProvider.getBitmap(cacheKey);
        }
    }

    /**
     * Builds keys such as "AB_h_90" from layers "AB", tile hash "h" and time 90500; integer
     * division drops milliseconds, so times within the same second share a key.
     */
    private String keyForTile(long time, Tile t, String layers) {
        return String.format("%s_%s_%d", layers, t.getMapHash(), time/1000);
    }

    /**
     * Guards cacheKeysForTile and the provider bitmap calls made by the removal, store and lookup
     * methods, which run on both the render and update paths.
     */
    private Object renderCacheLock = new Object();
    /**
     * Keys invalidated during the current frame; cleared at the end of the frame section of
     * doDraw.
     */
    private Set<String> tilesRemovedFromCache = Collections.synchronizedSet(new HashSet<String>());
    private Hashtable<String, Set<String>> cacheKeysForTile = new Hashtable<String, Set<String>>();
    /**
     * One worker thread, so preload tasks run one at a time in submission order.
     */
    ExecutorService preparator = Executors.newSingleThreadExecutor();

    /**
     * Setting true also wakes the render thread; setting false only clears the flag.
     */
    public synchronized void setNeedsRedraw(boolean needs) {
        redraw = needs;
        if (needs && mapThread != null) {
            mapThread.requestRedraw();
        }
    }

    public long getCurrentTime() {
        return currentTime;
    }

    /**
     * Changing the time reloads enabled observation and lightning data for that time and refreshes
     * favorite markers; it does not request a redraw.
     */
    public void setCurrentTime(long currentTime) {
        this.currentTime = currentTime;
        if (obsOverlay.isEnabled()) {
            updateObservationLayer(currentTime);
        }
        if (lightningsOverlay.isEnabled()) {
            updateLightningLayer(currentTime);
        }
        updateFavoriteLocations();
    }
    public void setNextTime(long time) {
        nextTime = time;
    }
    /**
     * Time 0 is ignored. A task still pending for another time is told to abort and a new one is
     * queued, and a request for the time already queued does nothing.
     */
    public void prepareTime(long time){
        if(time != 0) {
            if (prepareTask != null && prepareTask.time != time) {
                prepareTask.abort = true;
                if(prepareTask.time == time){
                    return;
                }
            }
            if(prepareTask == null || prepareTask.time != time) {
                prepareTask = new PrepareTask(time);
                preparator.execute(prepareTask);
            }
        }
    }

    /**
     * Loads zoom-0 shape tiles for every ShapeLayer on a separate thread. The flag stops a second
     * thread from starting while one runs, and the zoom-0 tile list is built once and then reused.
     */
    private void prepareHighestLevel(){
        if(!preparingHighestLevel) {
            preparingHighestLevel = true;
            new Thread() {
                public void run() {
                    if(highestLevelTiles == null) {
                        highestLevelTiles = new ArrayList<Tile>();
                        int maxX = Map.getNumberOfTilesXAtZoom(0);
                        int maxY = Map.getNumberOfTilesYAtZoom(0);
                        for (int x = 0; x < maxX; x++) {
                            for (int y = 0; y < maxY; y++) {
                                highestLevelTiles.add(Map.getTile(x,y,0));
                            }
                        }
                    }
                    for(Layer l: layers){
                        if(l instanceof ShapeLayer){
                            for(Tile t: highestLevelTiles) {
                                tileDataProvider.getShapeBitmap(t, (ShapeLayer) l, true, fileDirPath);
                            }
                        }
                    }
                    preparingHighestLevel = false;
                }
            }.start();
        }
    }
    /**
     * Preloads layer bitmaps for the visible tiles at one time into the provider, so a later draw
     * of that time finds them ready. It skips everything when the frame is already cached and
     * skips each tile whose composed bitmap is cached.
     */
    class PrepareTask implements Runnable {
        long time;
        PrepareTask(long time){
            this.time = time;
        }
        boolean abort;

        @Override
        public void run() {
            long start = System.currentTimeMillis();
            ArrayList<Tile> tiles = getVisibleTiles();
            if (cachedTiles.get(time) == null) {
                for(Tile t: tiles){
                    if(t != null) {
                        Bitmap cachedTile = getCachedTile(time,t,layersKey);
                        //Load missing tiles to cache
                        if(cachedTile == null){
                            for (Layer l : layers) {
                                // Checked before each layer fetch, so an abort takes effect within
                                // one layer request.
                                if (abort) {
                                    Log.d(LOG_TAG, "Preparator too slow, aborting");
                                    return;
                                }
                                boolean externalMapDrawn = false;
                                boolean satelliteDrawn = false;
                                if (l instanceof ShapeLayer) {
                                    if (!((ShapeLayer) l).isBorder() && (externalMapDrawn || satelliteDrawn)) {
                                        continue;
                                    }

                                    tileDataProvider.getShapeBitmap(t, (ShapeLayer) l, true, fileDirPath);
                                } else if (l instanceof ExternalMapLayer && t.getZoomLevel() > Tile.EXTERNAL_MAP_ZOOM_LEVEL && !satelliteDrawn) {
                                    tileDataProvider.getBitmap(t, (ExternalMapLayer) l, true);
                                } else if (l instanceof MapLayer) {
                                    tileDataProvider.getBitmap(t, (MapLayer) l, time, true);
                                }
                            }

                        }
                    }
                }
            }
            long duration = System.currentTimeMillis()-start;
            Log.d(LOG_TAG, String.format("Prepared next frame in %d ms",duration));
        }
    }
    public ITileDataProvider getTileDataProvider() {
        return tileDataProvider;
    }

    public void setTileDataProvider(ITileDataProvider tileDataProvider) {
        this.tileDataProvider = tileDataProvider;
    }

    /**
     * Places the map for the first time: the zoom gives a scale of scaleAtZoom0 * 2^zoom, clamped
     * to at least 1. The longer side spans Map width or height divided by that scale and the other
     * side follows the aspect ratio. Example: a 256 px tile on a 1024 px wide view gives
     * scaleAtZoom0 0.25, and zoom 3 gives scale 2, so half the map width is shown.
     */
    public void setupMap(int width, int height, GeoPoint center, int zoom) {

        zoomLevel = zoom;
        if(width>height) {
            scaleAtZoom0 = (float) Tile.TILE_SIZE / width;
        }
        else {
            scaleAtZoom0 = (float) Tile.TILE_SIZE / height;
        }
        originalScale = scaleAtZoom0 * (float)Math.pow(2, zoom);
        currentScale = scaleAtZoom0* (float)Math.pow(2, zoom);
        if(originalScale < 1){
            originalScale = 1.0f;
            currentScale = 1.0f;
        }
        float bBoxWidth;
        float bBoxHeight;
        if(width>height) {
            bBoxWidth = Map.getWidth() / originalScale;
            bBoxHeight = height * bBoxWidth / width;
        }
        else {
            bBoxHeight= Map.getHeight() / originalScale;
            bBoxWidth = width * bBoxHeight / height;
        }

        bBox = new BoundingBox(center.getLongitude() - bBoxWidth / 2, center.getLatitude()
                - bBoxHeight / 2, center.getLongitude() + bBoxWidth / 2,
                center.getLatitude() + bBoxHeight / 2);

        // The first tile column comes from the left edge (lonMin) and the first row from the top
        // edge (latMax), so row numbers grow downward like screen y.
        visibleTileXMin = Map.tileNumberXByCoordinateAndZoom(bBox.getLonMin(), zoom);
        visibleTileYMin = Map.tileNumberYByCoordinateAndZoom(bBox.getLatMax(), zoom);

        int visibleTileXMax = Map.tileNumberXByCoordinateAndZoom(bBox.getLonMax(), zoom);
        int visibleTileYMax = Map.tileNumberYByCoordinateAndZoom(bBox.getLatMin(), zoom);

        // Ranges are inclusive, so first 2 and last 4 give a count of 3 tiles.
        visibleTilesX = visibleTileXMax + 1 - visibleTileXMin;
        visibleTilesY = visibleTileYMax + 1 - visibleTileYMin;

        this.width = width;
        this.height = height;

        visibleTiles = getVisibleTiles();
        updateFavoriteLocations();

        if (areaChangedListener != null) {
            areaChangedListener.onMapVisibleTilesChanged(visibleTiles);
        } else {
            Log.d(LOG_TAG,"areaChangedListener is null");
        }
        setNeedsRedraw(true);
        surfaceRedrawNeeded(getHolder());
        if (mapThread != null) {
            mapThread.requestRedraw();
        }

    }
    /**
     * Same scale and box calculation as setupMap, but it uses the stored surface size, which must
     * be nonzero. It goes through setupBBAndTiles and clears caches. It holds the frame-cache lock
     * so a frame being rendered never sees a half-updated scale and box.
     */
    public void moveMap(GeoPoint center, int zoom) {
        synchronized (cacheBitmaps) {
            zoomLevel = zoom;

            if (width > height) {
                scaleAtZoom0 = (float) Tile.TILE_SIZE / width;
            } else {
                scaleAtZoom0 = (float) Tile.TILE_SIZE / height;
            }
            originalScale = scaleAtZoom0 * (float) Math.pow(2, zoom);
            currentScale = scaleAtZoom0 * (float) Math.pow(2, zoom);
            if (originalScale < 1) {
                originalScale = 1.0f;
                currentScale = 1.0f;
            }
            float bBoxWidth;
            float bBoxHeight;
            if (width > height) {
                bBoxWidth = Map.getWidth() / originalScale;
                bBoxHeight = height * bBoxWidth / width;
            } else {
                bBoxHeight = Map.getHeight() / originalScale;
                bBoxWidth = width * bBoxHeight / height;
            }

            BoundingBox newBB = new BoundingBox(center.getLongitude() - bBoxWidth / 2, center.getLatitude()
                    - bBoxHeight / 2, center.getLongitude() + bBoxWidth / 2,
                    center.getLatitude() + bBoxHeight / 2);
            setupBBAndTiles(newBB, bBox, zoomLevel);
            clearCaches();
            setNeedsRedraw(true);
        }
    }

    /**
     * Midpoint of bBox in projected units, used as the pivot for double-tap zoom.
     */
    public GeoPoint getCenter(){
        return new GeoPoint(((bBox.getLonMax()-bBox.getLonMin())/2)+bBox.getLonMin(),((bBox.getLatMax()-bBox.getLatMin())/2)+bBox.getLatMin());
    }

    public ArrayList<Layer> getLayers() {
        return layers;
    }
    /**
     * Removes nulls from the given list in place and keeps that list. Caches are cleared when the
     * layer count changes or a name is new; a reordering of the same names keeps the caches,
     * although layersKey (for example "baseradar" from "base" and "radar") changes.
     */
    public void setLayers(ArrayList<Layer> layers) {
        ListIterator<Layer> iter = layers.listIterator();
        while (iter.hasNext()) {
            Layer l = iter.next();
            if (l == null) {
                iter.remove();
            }
        }
        if (layers.size() == this.layers.size()) {
            for (Layer newLayer : layers) {
                boolean found = false;
                for (Layer currentLayer : this.layers) {
                    if (newLayer.getName().equals(currentLayer.getName())) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    clearCaches();
                    break;
                }
            }
        } else {
            clearCaches();
        }
        this.layers = layers;
        StringBuilder sb = new StringBuilder();
        for (Layer l : layers) {
            sb.append(l.getName());
        }
        layersKey = sb.toString();
        setNeedsRedraw(true);
    }

    /**
     * Linear map from projected x to pixels. Example: lon 0..1000 on a 500 px wide view puts lon
     * 250 at pixel 125.
     */
    public int getPixelXForLon(float lon) {
        return (int) ((lon - bBox.getLonMin()) * width / (bBox.getLonMax() - bBox.getLonMin()));
    }

    /**
     * The denominator is latMin - latMax, so latMax maps to pixel 0 and latMin to the view height,
     * which flips the axis to screen orientation.
     */
    public int getPixelYForLat(float lat) {
        return (int) ((lat - bBox.getLatMax()) * height / (bBox.getLatMin() - bBox.getLatMax()));
    }


    /**
     * Inverse of getPixelXForLon, returning projected x for a screen pixel, including fractional
     * and off-screen pixels.
     */
    public float getLonForX(float x) {
        return bBox.getLonMin() + (x / width) * (bBox.getLonMax() - bBox.getLonMin());
    }

    public float getLatForY(float y) {
        return bBox.getLatMax() + (y / height) * (bBox.getLatMin() - bBox.getLatMax());
    }

    /**
     * Same mapping against an explicit box, which doDraw uses with its snapshot so tiles line up
     * even if bBox changes during the draw.
     */
    public int getPixelXForLon(float lon, BoundingBox box) {
        return (int) ((lon - box.getLonMin()) * width / (box.getLonMax() - box.getLonMin()));
    }

    public int getPixelYForLat(float lat, BoundingBox box) {
        return (int) ((lat - box.getLatMax()) * height / (box.getLatMin() - box.getLatMax()));
    }

    /**
     * Projected units per horizontal pixel; scrolling and zoom pivots multiply pixel distances by
     * it.
     */
    public float getMetersPerPixelX() {
        return (bBox.getLonMax() - bBox.getLonMin()) / width;
    }

    public float getMetersPerPixelY() {
        return (bBox.getLatMax() - bBox.getLatMin()) / height;
    }

    /**
     * Returns a pixel rectangle from the tile's top-left (lonMin, latMax) to its bottom-right, or
     * null for a null tile.
     */
    public Rect getTileRect(Tile tile, BoundingBox box) {
        return (tile == null) ? null : new Rect(getPixelXForLon(tile.getBoundingBox().getLonMin(), box), getPixelYForLat(tile.getBoundingBox().getLatMax(), box),
                getPixelXForLon(tile.getBoundingBox().getLonMax(), box), getPixelYForLat(tile.getBoundingBox().getLatMin(), box));
    }

    public Rect getTileRect(Tile tile) {
        return (tile == null) ? null : new Rect(getPixelXForLon(tile.getBoundingBox().getLonMin()), getPixelYForLat(tile.getBoundingBox().getLatMax()),
                getPixelXForLon(tile.getBoundingBox().getLonMax()), getPixelYForLat(tile.getBoundingBox().getLatMin()));
    }

    public BoundingBox getbBox() {
        return bBox;
    }

    public void setbBox(BoundingBox bBox) {
        this.bBox = bBox;
    }

    public int getZoomLevel() {
        return zoomLevel;
    }



    public void setZoomLevel(int zoomLevel) {
        this.zoomLevel = zoomLevel;
    }

    public ObservationParameter getObservationParameter() {
        return observationParameter;
    }

    public void setObservationParameter(ObservationParameter param) {
        observationParameter = param;
        obsOverlay.setObservationParameter(param);
        setNeedsRedraw(true);

    }

    /**
     * Pixels the view can still scroll before its edge reaches the full map extent; the value is
     * negative when the view already extends past that edge.
     */
    public int pixelsRemainingFromLeft() {
        return (int) ((bBox.getLonMin() - Map.getbBox().getLonMin()) / getMetersPerPixelX());
    }

    public int pixelsRemainingFromRight() {
        return (int) ((Map.getbBox().getLonMax() - bBox.getLonMax()) / getMetersPerPixelX());
    }

    public int pixelsRemainingFromTop() {
        return (int) ((Map.getbBox().getLatMax() - bBox.getLatMax()) / getMetersPerPixelY());
    }

    public int pixelsRemainingFromBottom() {
        return (int) ((bBox.getLatMin() - Map.getbBox().getLatMin()) / getMetersPerPixelY());
    }



    /**
     * For each side, divides the view's distance from the focus point to the edge by the map's
     * distance to that edge. A zoom step divides distances by scale, so the largest ratio is the
     * smallest scale that keeps the box inside the map. Example: left 200/400 = 0.5 and right
     * 300/300 = 1 give 1, with closestEdge on the right.
     */
    public float calculateMinimumBBoxScale(BoundingBox currentBBox, BoundingBox mapBBox, float x, float y) {
        float lonX = (x * getMetersPerPixelX()) + currentBBox.getLonMin();
        float latY = currentBBox.getLatMax() - (y * getMetersPerPixelY());
        float metersLeftCurrent = lonX - currentBBox.getLonMin();
        float metersLeftMap = lonX - mapBBox.getLonMin();
        float leftScale = metersLeftCurrent / metersLeftMap;

        float metersRightCurrent = currentBBox.getLonMax() - lonX;
        float metersRightMap = mapBBox.getLonMax() - lonX;
        float rightScale = metersRightCurrent / metersRightMap;

        float metersTopCurrent = currentBBox.getLatMax() - latY;
        float metersTopMap = mapBBox.getLatMax() - latY;
        float topScale = metersTopCurrent / metersTopMap;

        float metersBottomCurrent = latY - currentBBox.getLatMin();
        float metersBottomMap = latY - mapBBox.getLatMin();
        float bottomScale = metersBottomCurrent / metersBottomMap;

        float minAllowedScale = leftScale;
        closestEdge = new Coordinates(0, y);
        if (rightScale > minAllowedScale) {
            minAllowedScale = rightScale;
            closestEdge = new Coordinates(width, y);
        }
        if (topScale > minAllowedScale) {
            minAllowedScale = topScale;
            closestEdge = new Coordinates(x, 0);
        }
        if (bottomScale > minAllowedScale) {
            minAllowedScale = bottomScale;
            closestEdge = new Coordinates(x, height);
        }

        return minAllowedScale;
    }

    /**
     * Keeps the projected point under (x, y) fixed and divides each side's distance from it by
     * scale. Example: lon 0..1000 on 500 px with x 250 puts the pivot at 500, and scale 2 gives
     * 250..750.
     */
    public BoundingBox calculateZoomedBBox(BoundingBox currentBBox, BoundingBox mapBBox, float scale, float x, float y) {

        float lonX = (x * getMetersPerPixelX()) + currentBBox.getLonMin();
        float latY = currentBBox.getLatMax() - (y * getMetersPerPixelY());

        float newLonMin = lonX - ((lonX - currentBBox.getLonMin()) / scale);
        float newLonMax = lonX + ((currentBBox.getLonMax() - lonX) / scale);
        float newLatMin = latY - ((latY - currentBBox.getLatMin()) / scale);
        float newLatMax = latY + ((currentBBox.getLatMax() - latY) / scale);

        return new BoundingBox(newLonMin, newLatMin, newLonMax, newLatMax);
    }

    /**
     * Null counts as off screen; a rectangle that only touches an edge counts as on screen.
     */
    public boolean rectOutOfScreen(Rect rect) {
        return rect == null ||  rect.right < 0 || rect.left > width || rect.bottom < 0 || rect.top > height;
    }
    /**
     * Replaces markerToDisplay with the marker for the same station id from a new list; if no
     * station matches, the old marker stays.
     */
    public void updateObservationMarkerToDisplay(ObservationMarker mtd,ArrayList<ObservationMarker> oms){
        if(oms != null && mtd != null) {
            for (ObservationMarker om : oms) {
                if (om.getObservation().getStationId().intValue() == mtd.getObservation().getStationId().intValue()) {
                    markerToDisplay = om;
                    return;
                }
            }
        }
    }
    /**
     * Clears the markers first, so a missing provider leaves the layer empty. The window ends at
     * currentTime, or now when it is 0, and starts one time step earlier plus one second. Example:
     * a 600000 ms step gives end-599000 to end.
     */
    public void updateObservationLayer(long currentTime) {
        obsOverlay.clearMarkers();
        if (tileDataProvider == null) {
            Log.d(LOG_TAG, "Not loading observations with tileDataProvider=NULL");
            return;
        }
        boolean simplified = zoomLevel < SIMPLIFIED_BORDER;
        ArrayList<Observation> observations;

        long observationTimeStep = RainmanApp.getObservationLayer() != null ? RainmanApp.getObservationLayer().getTimeStep() : MapView.OBSERVATION_OFFSET * 2;
        if (currentTime == 0) {
            long now = System.currentTimeMillis();
            observations = tileDataProvider.getObservations(now - observationTimeStep + 1000, now, false, simplified);
        } else {
            observations = tileDataProvider.getObservations(1000 + (currentTime - observationTimeStep), currentTime, false, simplified);
        }
        if (observations != null) {
            for (Observation o : observations) {
                o.setProjectedCoordinates(proj.coordinatesToProjection(new Coordinates(o.getLon(), o.getLat())));
            }
            obsOverlay.setMarkers(observations);
        }
    }
    /**
     * Queries lightning over bBox widened by half its width on every side, converted to geographic
     * coordinates. The time window is shifted forward by five minutes: with a 600000 ms step, time
     * t gives t-300000 to t+300000. The result is iterated without a null check.
     */
    public void updateLightningLayer(long currentTime) {
        if (tileDataProvider != null) {
            float additionalEdge = (bBox.lonMax - bBox.lonMin) / 2.0f;
            Coordinates min = proj.projectionToCoordinates(new Coordinates(bBox.lonMin - additionalEdge, bBox.latMin - additionalEdge));
            Coordinates max = proj.projectionToCoordinates(new Coordinates(bBox.lonMax + additionalEdge, bBox.latMax + additionalEdge));

            ArrayList<Lightning> lightnings;

            long lightningTimeStep = (resolution != null) ? resolution.timeStep : OBSERVATION_OFFSET * 2;
            if (currentTime == 0) {
                long now = System.currentTimeMillis();
                lightnings = tileDataProvider.getLightningsFromCache(now - lightningTimeStep + OBSERVATION_OFFSET, OBSERVATION_OFFSET + now, (float) min.getX(), (float) min.getY(), (float) max.getX(), (float) max.getY(), true);
            } else {
                lightnings = tileDataProvider.getLightningsFromCache(currentTime - lightningTimeStep + OBSERVATION_OFFSET, OBSERVATION_OFFSET + currentTime, (float) min.getX(), (float) min.getY(), (float) max.getX(), (float) max.getY(), true);
            }
            for (Lightning l : lightnings) {
                l.setProjectedCoordinates(proj.coordinatesToProjection(new Coordinates(l.getLon(), l.getLat())));
            }
            lightningsOverlay.setMarkers(lightnings);
        } else {
            Log.w(LOG_TAG, "Not loading observations with tileDataProvider=NULL");
        }
    }

    /**
     * Projects only locations that have no projected coordinates yet, so each Location is
     * projected once and reused.
     */
    public void updateFavoriteLocations() {
        if (favoriteLocations != null) {
            ArrayList<Location> locations = this.favoriteLocations;
            for (Location l : locations) {
                if (l.getProjectedCoordinates() == null) {
                    l.setProjectedCoordinates(proj.coordinatesToProjection(new Coordinates(l.getLongitude(), l.getLatitude())));
                }
            }
            locOverlay.setMarkers(locations);

        }
    }

    /**
     * Radar id of the first MapLayer in the current layers, or null when there is none.
     */
    public String getCurrentRadarId() {
        String s = null;
        ArrayList<Layer> currentLayers = this.layers;
        if (currentLayers != null) {
            for (Layer l : currentLayers) {
                if (l instanceof MapLayer) {
                    s = ((MapLayer) l).getRadarId();
                    break;
                }
            }
        }
        return s;
    }

    /**
     * Stores the chosen radar id in preferences and marks it on the overlay; it does nothing for
     * null or for the radar already in use.
     */
    public void switchRadar(Radar radar) {
        if (radar != null && !radar.getId().equals(getCurrentRadarId())) {
            radarOverlay.setCurrentRadar(radar);
            RainmanApp.preferences.setRadarId(radar.getId());
            setNeedsRedraw(true);

        }
    }

    /**
     * Draws the pin centred on the projected position only when that position lies inside bBox;
     * the pin bitmap is decoded on every call.
     */
    public Canvas renderOwnLocation(Canvas dcanvas, Coordinates ownLocation) {
        if (ownLocationEnabled && ownLocation != null) {
            Coordinates projCoord = proj.coordinatesToProjection(ownLocation);
            GeoPoint point = new GeoPoint((float) projCoord.getX(), (float) projCoord.getY());
            if (this.bBox.contains(point)) {
                int x = getPixelXForLon((float) projCoord.getX());
                int y = getPixelYForLat((float) projCoord.getY());
                int drawable = R.drawable.map_pin_blue;
                Bitmap locationMarker = BitmapFactory.decodeResource(getResources(), drawable);

                dcanvas.drawBitmap(locationMarker, x - locationMarker.getWidth() / 2, y - locationMarker.getHeight() / 2, null);
            }

        }
        return dcanvas;
    }

    public Canvas renderSearchedLocation(Canvas dcanvas, Location searchedLocation) {

        if (searchedLocation != null) {
            Coordinates coord = new Coordinates(searchedLocation.getLongitude(), searchedLocation.getLatitude());
            Coordinates projCoord = proj.coordinatesToProjection(coord);
            GeoPoint point = new GeoPoint((float) projCoord.getX(), (float) projCoord.getY());
            if (this.bBox.contains(point)) {
                int x = getPixelXForLon((float) projCoord.getX());
                int y = getPixelYForLat((float) projCoord.getY());
                int drawable = R.drawable.map_pin_search;
                Bitmap locationMarker = BitmapFactory.decodeResource(getResources(), drawable);

                dcanvas.drawBitmap(locationMarker, x - locationMarker.getWidth() / 2, y - locationMarker.getHeight() / 2, null);
            }

        }
        return dcanvas;
    }

    /**
     * Draws a 270 px wide popup with n text lines at 30 px each plus room for three more lines,
     * for a height of (n+3)*30. Example: 2 lines give 150 px. The popup opens downward when the
     * marker is within 300 px of the top and upward otherwise.
     */
    public Canvas renderMarker(Canvas dcanvas, Coordinates marker) {

        ArrayList<String> text = new ArrayList<String>();
        if (marker instanceof ObservationMarker) {
            text = ((ObservationMarker) marker).getObservation().getDisplayText();
        } else if (marker instanceof LightningMarker) {
            text = ((LightningMarker) marker).getLightning().getDisplayText();
        }
        double x = marker.getX();
        double y = marker.getY();

        int lineHeight = 30;
        int margin = 30;
        int lines = text.size() + 3;


        markerToDisplayRect = new Rect();
        int drawable = R.drawable.pop_up_pin_down;
        boolean up = false;
        if (y < 300) {
            up = true;
            drawable = R.drawable.pop_up_pin_up;
        }
        Bitmap popup = BitmapFactory.decodeResource(getResources(), drawable);
        int popupHeight = lines * lineHeight;
        if (up) {
            markerToDisplayRect = new Rect((int) x - 135, (int) y, (int) x + 135, (int) y + popupHeight);

            dcanvas.drawBitmap(popup, null, markerToDisplayRect, null);
        } else {
            markerToDisplayRect = new Rect((int) x - 135, (int) y - popupHeight, (int) x + 135, (int) y);

            dcanvas.drawBitmap(popup, null, markerToDisplayRect, null);
        }

        paint.setTextAlign(Paint.Align.LEFT);
        paint.setStyle(Paint.Style.FILL);


        paint.setTextSize(25);

        paint.setColor(Color.BLACK);


        int line = 1;
        for (String s : text) {
            if (up) {
                dcanvas.drawText(s, (int) (x - 135 + margin), (int) (y + MARKER_DISTANCE + (lineHeight * line)), paint);
            } else {
                dcanvas.drawText(s, (int) (x - 135 + margin), (int) (y - popupHeight + (lineHeight * line)), paint);
            }
            line++;
        }

        int length = markerToDisplayRect.right - markerToDisplayRect.left;
        markerToDisplayRect = new Rect(((int) x - 10 - length / 2), (int) (markerToDisplayRect.top + y) - 10, (int) (markerToDisplayRect.right + x + 20.0 - length / 2),
                (int) y + 10);
        paint.setColor(Color.BLACK);
        return dcanvas;
    }

    /**
     * Full draw of the current visible tiles, followed by preload work for nextTime and for zoom-0
     * shape tiles, so preloading follows each frame.
     */
    public void doDraw(Canvas canvas) {
        ArrayList<Tile> tiles = getVisibleTiles();
        doDraw(canvas,tiles,false);
        prepareTime(nextTime);
        prepareHighestLevel();
    }
    boolean preparingHighestLevel = false;
    /**
     * Single scratch tile where layers are stacked before the result is scaled into the frame;
     * doDraw clears it for each tile and copies it before caching because the next tile reuses it.
     */
    Bitmap preScaleBitmap = Bitmap.createBitmap(Tile.TILE_SIZE, Tile.TILE_SIZE, Bitmap.Config.RGB_565);
    Canvas preScaleCanvas = new Canvas(preScaleBitmap);
    ArrayList<Tile> highestLevelTiles = null;

    private String fileDirPath;


    /**
     * With partialDraw true the tiles argument is ignored and the full draw of doDraw(Canvas) runs
     * instead.
     */
    public void doDraw(final Canvas canvas, ArrayList<Tile> tiles, boolean partialDraw) {
        if(partialDraw) {
            doDraw(canvas);
        }else{
            // The flag is cleared before drawing so a redraw requested during the draw is still
            // visible at the caching decision below.
            setNeedsRedraw(false);
            // This draw builds the frame for the current time itself, so a preload task for the
            // same time is no longer needed.
            if (prepareTask != null && prepareTask.time == currentTime) {
                prepareTask.abort = true;
            }
            timesToRemove.clear();
            clearAllCached = false;
            // Time, zoom, box and layers are copied once so that gestures changing the fields
            // mid-draw cannot mix two states in one frame.
            final long currentTime = this.currentTime;
            final long zoomLevel = this.zoomLevel;
            long now = System.currentTimeMillis();
            long drawTime = 0;
            long bufferDrawTime = 0;

            final BoundingBox drawStartBBox = new BoundingBox(bBox.lonMin, bBox.latMin, bBox.lonMax, bBox.latMax);
            if (cacheBbox != bBox) {
                cachedTiles.evictAll();
                cacheBbox = bBox;
            }
            final ArrayList<Layer> layers = this.layers;

            long zoomKey = currentTime;
            long alloc = Map.allocTime;
            long keyAlloc = TileDataProvider.keyAllocations;


            synchronized (cacheBitmaps) {
                Bitmap cached = cachedTiles.get(zoomKey);
                // A cached frame is reused only when no full invalidation happened; otherwise the
                // frame is composed tile by tile into a pooled or new full-screen buffer.
                if (cached == null || clearAllCached) {
                    Bitmap newBuffer = (availableCacheBitmaps.size() > 0) ? availableCacheBitmaps.remove(0) : Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                    Canvas cacheCanvas = new Canvas(newBuffer);
                    Rect identityRect = new Rect(0, 0, Tile.TILE_SIZE, Tile.TILE_SIZE);
                    for (Tile tile : tiles) {
                        // Tiles of another zoom level can remain in the list after a pinch and are
                        // skipped.
                        if (tile != null && tile.getZoomLevel() == zoomLevel) {
                            Rect tileRect = getTileRect(tile, drawStartBBox);
                            if (!rectOutOfScreen(tileRect)) {
                                paint.setColor(Color.WHITE);
                                try {
                                    // Layer order matters: once an external map or a satellite
                                    // layer has been drawn for this tile, later shape layers are
                                    // drawn only if they are borders, and external maps are
                                    // skipped after a satellite layer.
                                    boolean externalMapDrawn = false, satelliteDrawn = false;
                                    Bitmap cachedTileBitmap = getCachedTile(currentTime, tile, layersKey);
                                    if (cachedTileBitmap != null) {
                                        cacheCanvas.drawBitmap(cachedTileBitmap, identityRect, tileRect, null);
                                    } else {

                                        preScaleCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                                        for (Layer l : layers) {
                                            TileBitmap bitmap;
                                            if (l instanceof ShapeLayer) {
                                                if (((ShapeLayer) l).isBorder() || (!externalMapDrawn && !satelliteDrawn)) {
                                                    bitmap = tileDataProvider.getShapeBitmapFromExisting(tile, (ShapeLayer) l, fileDirPath);
                                                    drawTime -= System.currentTimeMillis();
                                                    if(bitmap != null) {
                                                        bitmap.drawToCanvas(preScaleCanvas);
                                                    } else {
                                                        // A missing shape bitmap fills the scratch tile with
                                                        // the white paint set above.
                                                        preScaleCanvas.drawPaint(paint);
                                                    }
                                                    drawTime += System.currentTimeMillis();
                                                }
                                            } else if (l instanceof ExternalMapLayer && tile.getZoomLevel() > Tile.EXTERNAL_MAP_ZOOM_LEVEL && !satelliteDrawn) {
                                                bitmap = tileDataProvider.getBitmap(tile, (ExternalMapLayer) l, false);
                                                drawTime -= System.currentTimeMillis();
                                                if (bitmap != null) {
                                                    externalMapDrawn = true;
                                                    bitmap.drawToCanvas(preScaleCanvas);
                                                }
                                                drawTime += System.currentTimeMillis();

                                            } else if (l instanceof MapLayer) {
                                                bitmap = tileDataProvider.getBitmap(tile, (MapLayer) l, currentTime, false);
                                                drawTime -= System.currentTimeMillis();
                                                if (bitmap != null) {
                                                    if (RainmanApp.isSatellite((MapLayer) l)) {
                                                        satelliteDrawn = true;
                                                    }
                                                    bitmap.drawToCanvas(preScaleCanvas);
                                                }
                                                drawTime += System.currentTimeMillis();


                                            }
                                        }

                                        bufferDrawTime -= System.currentTimeMillis();
                                        // A copy is cached because preScaleBitmap is overwritten
                                        // for the next tile.
                                        cacheCombinedBitmap(currentTime, tile, preScaleBitmap.copy(preScaleBitmap.getConfig(),false));
                                        cacheCanvas.drawBitmap(preScaleBitmap, identityRect, tileRect, null);
                                        bufferDrawTime += System.currentTimeMillis();

                                    }

                                } catch (Exception e) {
                                    // Any failure while composing is rethrown as an unchecked
                                    // exception to the caller.
                                    throw new IllegalStateException(e);
                                }
                            }
                        }
                    }
                    bufferDrawTime -= System.currentTimeMillis();

                    canvas.drawBitmap(newBuffer, 0, 0, null);
                    bufferDrawTime += System.currentTimeMillis();

                    // The finished buffer returns to the pool instead of the frame cache if the
                    // caches were cleared, this time was invalidated, or a redraw was requested
                    // during the draw while the time stayed the same.
                    if (clearAllCached || timesToRemove.contains(currentTime) || (currentTime == this.currentTime && needsRedraw())) {
                        availableCacheBitmaps.add(newBuffer);
                    } else {
                        cachedTiles.put(currentTime, newBuffer);
                    }

                } else {
                    canvas.drawBitmap(cached, 0, 0, paint);
                }


                // Removal marks only protect the frame that was being drawn, so they are reset
                // here.
                tilesRemovedFromCache.clear();
            }
            // Overlays are drawn directly onto the target canvas each frame and never cached.
            // Markers come first, then observation and lightning bubbles above them, then the
            // popup, own location and searched location.
            long overlayStart = System.currentTimeMillis();

            Canvas overlayCanvas = canvas;
            if (locOverlay.isEnabled()) {
                locOverlay.setActiveDrawingBbox(drawStartBBox);
                locOverlay.drawMarkers(overlayCanvas);
            }
            if (radarOverlay.isEnabled()) {
                radarOverlay.setActiveDrawingBbox(drawStartBBox);
                radarOverlay.drawMarkers(overlayCanvas);
            }
            if (obsOverlay.isEnabled()) {
                obsOverlay.setActiveDrawingBbox(drawStartBBox);
                obsOverlay.drawMarkers(overlayCanvas);
            }
            if (lightningsOverlay.isEnabled()) {
                lightningsOverlay.setActiveDrawingBbox(drawStartBBox);
                lightningsOverlay.drawMarkers(overlayCanvas);
            }
            if (obsOverlay.isEnabled()) {
                obsOverlay.setActiveDrawingBbox(drawStartBBox);
                obsOverlay.drawBubbleIfExists(overlayCanvas);
            }
            if (lightningsOverlay.isEnabled()) {
                lightningsOverlay.setActiveDrawingBbox(drawStartBBox);
                lightningsOverlay.drawBubbleIfExists(overlayCanvas);
            }

            if (markerToDisplay != null) {

                renderMarker(overlayCanvas, markerToDisplay);
            }
            if (ownLocationEnabled && ownLocation != null) {
                renderOwnLocation(overlayCanvas, ownLocation);
            }
            if (searchedLocation != null) {
                renderSearchedLocation(overlayCanvas, searchedLocation);
            }
            Log.d(LOG_TAG, String.format("Drawing time: %dms Map: %dms Overlay: %dms Drawing tiles: %dms bufferdrawing: %d Key generating: %dns", (System.currentTimeMillis() - now), (overlayStart - now), (System.currentTimeMillis() - overlayStart), drawTime, bufferDrawTime, (TileDataProvider.keyAllocations-keyAlloc)));

        }
    }

    public Coordinates findClosestMarker(Coordinates origin) {
        ArrayList<Coordinates> markers = new ArrayList<Coordinates>();
        if (markers.isEmpty()) {
            return null;
        }
        Coordinates closest = markers.get(0);
        double distance = origin.getDistance(closest);
        for (Coordinates m : markers) {
            double newDistance = origin.getDistance(m);
            if (newDistance < distance) {
                distance = newDistance;
                closest = m;
            }
        }
        return closest;
    }
    int cacheWidth;
    int cacheHeight;

    /**
     * Replaces bBox and recomputes the visible tile range at the given zoom, capping counts to the
     * tile grid. The listener hears about tile changes only when the range changed, and about the
     * move every time. It reloads lightning if enabled and sets the redraw flag without waking the
     * thread.
     */
    public void setupBBAndTiles(BoundingBox newBB, BoundingBox oldBB, int zoom) {

        int minX = visibleTileXMin;
        // These hold the previous tile counts, not maximum indices, and are compared with the new
        // counts below.
        int maxX = visibleTilesX;

        int minY = visibleTileYMin;
        int maxY = visibleTilesY;

        bBox = newBB;
        visibleTileXMin = Map.tileNumberXByCoordinateAndZoom(bBox.getLonMin(), zoom);
        visibleTileYMin = Map.tileNumberYByCoordinateAndZoom(bBox.getLatMax(), zoom);

        int visibleTileXMax = Map.tileNumberXByCoordinateAndZoom(bBox.getLonMax(), zoom);
        int visibleTileYMax = Map.tileNumberYByCoordinateAndZoom(bBox.getLatMin(), zoom);

        visibleTilesX = visibleTileXMax + 1 - visibleTileXMin;
        visibleTilesY = visibleTileYMax + 1 - visibleTileYMin;


        // Caps the count at the grid edge. Example: 8 columns with first column 6 and count 4
        // gives count 2.
        if(visibleTileXMin + visibleTilesX > Map.getNumberOfTilesXAtZoom(zoom)){
            visibleTilesX = Map.getNumberOfTilesXAtZoom(zoom) - visibleTileXMin;
        }
        if(visibleTileYMin + visibleTilesY > Map.getNumberOfTilesYAtZoom(zoom)){
            visibleTilesY = Map.getNumberOfTilesYAtZoom(zoom) - visibleTileYMin;
        }


        if ((minY != visibleTileYMin || minX != visibleTileXMin || maxX != visibleTilesX || maxY != visibleTilesY) && areaChangedListener != null) {
            areaChangedListener.onMapVisibleTilesChanged(getVisibleTiles());
        }

        if (areaChangedListener != null) {
            areaChangedListener.onMapMoved();
        }
        if (lightningsOverlay.isEnabled()) {
            updateLightningLayer(currentTime);
        }
        updateFavoriteLocations();
        redraw = true;

        surfaceRedrawNeeded(getHolder());
    }



    public MapVisibleTilesChangedListener areaChangedListener;

    /**
     * Returns i such that 2^i <= factor < 2^(i+1), with 0 below 2 and ZOOM_MAX at the top.
     * Example: factor 5 fails 5 < 4 at i=1 and passes 5 < 8 at i=2, giving 2.
     */
    int getZoomFromScale(float scale) {
        float factor = scale / scaleAtZoom0;
        if (factor < 2) {
            return 0;
        }

        for (int i = 1; i < Map.ZOOM_MAX; i++) {
            if (factor < scaleFactorByZoom(i + 1)) {
                return i;
            }
        }
        return Map.ZOOM_MAX;


    }

    int scaleFactorByZoom(int zoom) {

        return (int) Math.pow(2.0, zoom);


    }

    /**
     * Range that visibleTiles was last built from, used to skip rebuilding the list when nothing
     * changed.
     */
    int oldTilesX;
    int oldTilesY;
    int oldTileXMin;
    int oldTileYmin;

    /**
     * Rebuilds the tile list column by column (x outer) only when the range differs from the last
     * build, so repeated getVisibleTiles calls return the same list object.
     */
    public synchronized void updateVisibleTiles() {
        if (visibleTiles == null || oldTilesX != visibleTilesX || oldTilesY != visibleTilesY || oldTileXMin != visibleTileXMin || oldTileYmin != visibleTileYMin) {
            ArrayList<Tile> tileList = new ArrayList<Tile>();
            for (int x = visibleTileXMin; x < visibleTileXMin + visibleTilesX; x++) {
                for (int y = visibleTileYMin; y < visibleTileYMin + visibleTilesY; y++) {
                    tileList.add(Map.getTile(x, y, zoomLevel));
                }
            }
            oldTilesX = visibleTilesX;
            oldTilesY = visibleTilesY;
            oldTileXMin = visibleTileXMin;
            oldTileYmin = visibleTileYMin;
            visibleTiles = tileList;
        }
    }

    public ArrayList<Tile> getVisibleTiles() {
        updateVisibleTiles();
        return visibleTiles;
    }

    public void setAreaChangedListener(MapVisibleTilesChangedListener areaChangedListener) {
        this.areaChangedListener = areaChangedListener;
    }

    /**
     * Also flags and wakes the surface renderer, because normal view invalidation does not redraw
     * a SurfaceView's surface.
     */
    @Override
    public void invalidate() {
        super.invalidate();
        setNeedsRedraw(true);
    }

    /**
     * Acts only on a change, and reloads lightning data even when disabling.
     */
    public void setLightningsEnabled(boolean enabled) {
        if (enabled != lightningsOverlay.isEnabled()) {
            lightningsOverlay.setEnabled(enabled);
            updateLightningLayer(currentTime);
            setNeedsRedraw(true);
        }
    }

    public void setObservationsEnabled(boolean enabled) {
        if (enabled != obsOverlay.isEnabled()) {
            obsOverlay.setEnabled(enabled);
            updateObservationLayer(currentTime);
            setNeedsRedraw(true);
        }
    }

    public void setFavoriteLocationsEnabled(boolean enabled) {
        if (enabled != locOverlay.isEnabled()) {
            locOverlay.setEnabled(enabled);
            updateFavoriteLocations();
            setNeedsRedraw(true);
        }
    }

    private Dictionary<String, Radar> stations;

    public Dictionary<String, Radar> getRadarStations() {
        return stations;
    }

    /**
     * Projects each station's coordinates once and hands the list to the radar overlay; stations
     * must be non-null.
     */
    public void setRadarStations(Dictionary<String, Radar> stations) {
        this.stations = stations;

        ArrayList<Radar> radars = new ArrayList<Radar>();
        Enumeration<Radar> e = stations.elements();
        Projection proj = new Projection();
        while (e.hasMoreElements()) {
            Radar r = e.nextElement();
            Coordinates coord = new Coordinates(r.getLongitude(), r.getLatitude());
            r.setProjectedCoordinates(proj.coordinatesToProjection(coord));
            radars.add(r);
        }
        radarOverlay.setMarkers(radars);
    }


    public void setActiveStation(Radar station) {
        radarOverlay.setCurrentRadar(station);
        setNeedsRedraw(true);
    }

    private GestureDetector gestureDetector;
    private boolean showRadarStations;

    public boolean isShowRadarStations() {
        return showRadarStations;
    }

    /**
     * Toggles the radar overlay without requesting a redraw.
     */
    public void setShowRadarStations(boolean showRadarStations) {
        this.showRadarStations = showRadarStations;
        radarOverlay.setEnabled(showRadarStations);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Stops parent views from stealing the gesture, so map pans are not taken as parent
        // scrolls.
        this.getParent().requestDisallowInterceptTouchEvent(true);
        scaleDetector.onTouchEvent(event);
        // The scale detector sees every event, but the gesture detector is skipped during a pinch
        // so scroll does not also move the map.
        if (!scaleDetector.isInProgress()) {
            gestureDetector.onTouchEvent(event);
        }
        if (mapThread != null) {
            mapThread.requestRedraw();
        }
        return true;
    }

    /**
     * The list must be an ArrayList, or the cast throws ClassCastException; the list is kept, not
     * copied.
     */
    public void setFavoriteLocations(List<Location> favoriteLocations) {
        this.favoriteLocations = (ArrayList<Location>) favoriteLocations;
        updateFavoriteLocations();
        setNeedsRedraw(true);
    }
    /**
     * Evicts whole frames (returning their buffers to the pool once constructCache has built the
     * cache) and flags an unfinished draw to discard its buffer; composed tiles in the provider
     * are kept.
     */
    public void clearCaches(){
        cachedTiles.evictAll();
        clearAllCached = true;
    }
    /**
     * Same eviction and flag as clearCaches, logged as a low-memory response.
     */
    public void disableRenderCache(){
        Log.d(LOG_TAG,"Caches cleared. Low memory");
        cachedTiles.evictAll();
        clearAllCached = true;
    }

}
