/*
 * Pre-loads map tiles for a set of layers across a time span on a background thread and reports
 * progress to weakly held listeners. Layers are registered by ID, and each change recomputes a
 * common time span from them and pushes it to listeners. The span that is actually loaded is the
 * one last given to setTimeResolution. startLoadingTiles cancels any running task and starts an
 * AsyncTask that loads the span's endpoints and then its subdivision points through the worker,
 * publishing each batch of loaded times back on the main thread. A worker, target tiles and a
 * non-zero time step must be in place before loading yields anything.
 */
package fi.quavera.rainman.service;

import android.os.AsyncTask;
import android.util.Log;

import fi.quavera.rainman.map.model.Tile;
import fi.quavera.rainman.model.MapLayer;
import fi.quavera.rainman.model.TimeResolution;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class TilePreLoader {
    /**
     * Callbacks for changes to the allowed span, batches of loaded times, and the start, end and
     * failure of a loading run; restrictionsUpdated follows every onRestrictionsChanged with
     * onLoadedTimesCleared.
     */
    public static interface TilePreLoaderListener {
        void onRestrictionsChanged(TimeResolution newRestrictions);
        void onTimeStepsLoaded(Long ... timeSteps);
        void onLoadingStarted(boolean radar, boolean satellite);
        void onLoadingFinished();
        void onLoadedTimesCleared();
        void onLoadingFailed();
    }

    /**
     * Called from the background thread with one batch of times; loadTileDatas treats a returned
     * vector shorter than the request as a failed batch.
     */
    public static interface TilePreLoaderWorker {
        Vector<Long> loadMapTilesForTimes(Vector<Long> tilesToLoad, final ArrayList<Tile> targetTiles,
                                          final Dictionary<String, MapLayer> layers);
    }

    /**
     * Layer IDs: startLoadingTiles checks the radar and satellite entries, and
     * updateTimeResolution looks up radar and forecast under the same strings.
     */
    public static final String RADAR = "radar";
    public static final String SATELLITE = "satellite";
    public static final String FORECAST = "forecast";

    public static final String LOG_TAG = "TilePreLoader";

    /**
     * Span and step that startLoadingTiles loads; only setTimeResolution and the constructor
     * assign it, not updateTimeResolution, and a zero step keeps loading from starting.
     */
    TimeResolution resolution = new TimeResolution(0, 0, 0);

    /**
     * Active layers keyed by layer ID; the worker receives this dictionary itself, from the
     * background thread.
     */
    Dictionary<String, MapLayer> layers = new Hashtable<>();
    TilePreLoaderWorker worker;
    /**
     * Listeners are held weakly, so a collected listener is skipped rather than removed;
     * WeakReference compares by identity, so adding the same listener twice gives two entries and
     * doubled callbacks.
     */
    Set<WeakReference<TilePreLoaderListener>> listeners;
    ArrayList<Tile> targetTiles;
    /**
     * Task of the latest startLoadingTiles call; its callbacks compare themselves with this field
     * so that a superseded task does not report the end of loading.
     */
    AsyncTask<TimeResolution,Long,Long> preLoadTask;

    /* Only single layer for each layerID is supported */
    public void addActiveLayer(MapLayer layer, String layerID) {
        Log.d(LOG_TAG, "Adding layer");
        // A null layer removes the entry under layerID; either way the span is recomputed and
        // listeners are told their loaded times are cleared, but loading is not restarted here.
        if (layer == null)
            layers.remove(layerID);
        else {
            layers.put(layerID, layer);
            Log.d(LOG_TAG, "Added layer " + layer.getName());
        }
        updateTimeResolution();
    }

    public void clearActiveLayers() {
        // Listeners are not notified and the span is not recomputed until the next addActiveLayer
        // call or a change of target tiles.
        layers = new Hashtable<>();
    }

    public void setTimeResolution(TimeResolution newResolution) {
        // Replaces the loading span only when it differs by equals; it does not start or restart
        // loading.
        if (!newResolution.equals(this.resolution)) {
            resolution = newResolution;
        }
    }

    private void updateTimeResolution() {
        // A step of Long.MIN_VALUE marks that no layer has contributed yet, while start 0 and end
        // Long.MAX_VALUE are the neutral values for the max and min below.
        TimeResolution newResolution = new TimeResolution(0, Long.MAX_VALUE, Long.MIN_VALUE);

        MapLayer radar = layers.get("radar");
        MapLayer forecast = layers.get("forecast");
        // A radar layer and its own forecast, with no other layer, are joined end to end rather
        // than intersected: radar 1000–5000 step 300 with a forecast ending at 9000 step 600 gives
        // 1000–9000 step 600, and the forecast layer is changed to start right after the radar's
        // end.
        if (layers.size() == 2 && radar != null && forecast != null
                && forecast.getName().equals(radar.getForecast())) {
            newResolution.startTime = radar.getStartTime();
            newResolution.endTime = forecast.getEndTime();
            newResolution.timeStep = Math.max(radar.getTimeStep(), forecast.getTimeStep());
            forecast.setStartTime(radar.getEndTime()+1);
        }
        else {
            // Any other set of layers is intersected, skipping the forecast: the latest start,
            // earliest end and coarsest step win, so radar 1000–5000 step 300 with satellite
            // 2000–6000 step 900 gives 2000–5000 step 900.
            Enumeration<MapLayer> mapLayers = layers.elements();
            while(mapLayers.hasMoreElements()) {
                MapLayer l = mapLayers.nextElement();
                if (l == forecast)
                    continue;
                long start = l.getStartTime();
                newResolution.startTime = Math.max(newResolution.startTime, start);
                newResolution.endTime = Math.min(newResolution.endTime, l.getEndTime());
                newResolution.timeStep = Math.max(newResolution.timeStep, l.getTimeStep());
            }
        }

        // An empty intersection, or no layer in it (only a forecast without its radar), gives the
        // all-zero resolution, which listeners receive and which stops startLoadingTiles from
        // running.
        if (newResolution.startTime > newResolution.endTime || newResolution.timeStep == Long.MIN_VALUE) { //No overlapping layers
            if (layers.size() == 0) {
                Log.d(LOG_TAG, "No layers selected");
            }
            else {
                Log.d("TilePreloader", "Layers do not have overlapping timespan");
            }
            newResolution.startTime = 0;
            newResolution.endTime = 0;
            newResolution.timeStep = 0;
        }
        // Listeners are notified even when the span has not changed.
        restrictionsUpdated(newResolution);
    }

    private void restrictionsUpdated(TimeResolution resolution) {
        for(WeakReference<TilePreLoaderListener> ref : listeners) {
            TilePreLoaderListener listener = ref.get();
            if(listener != null) {
                listener.onRestrictionsChanged(resolution);
                listener.onLoadedTimesCleared();
            }
        }
    }

    /**
     * Runs on the main thread from onProgressUpdate, passing each batch of times as it was
     * published.
     */
    private void notifyTimesLoaded(Long ... times) {
        for(WeakReference<TilePreLoaderListener> ref : listeners) {
            TilePreLoaderListener listener = ref.get();
            if(listener != null) {
                listener.onTimeStepsLoaded(times);
            }
        }
    }

    public void addTilePreLoaderListener(TilePreLoaderListener l) {
        listeners.add(new WeakReference<>(l));
    }

    public void startLoadingTiles() {
        // cancel(true) interrupts the running task, whose sleep then throws so it returns early;
        // on the single-thread executor the new task runs only after that.
        if (preLoadTask != null)
            preLoadTask.cancel(true);
        // A zero step is both the "no overlapping layers" value and the divisor in doInBackground,
        // so this guard also keeps that division from dividing by zero.
        if (resolution.timeStep == 0 || layers.isEmpty()) {
            return;
        }
        preLoadTask = new AsyncTask<TimeResolution, Long, Long>()
        {
            @Override
            protected void onPreExecute() {
                // Listeners see a finish before every start, which resets state left by a
                // cancelled task whose own finish was suppressed because preLoadTask no longer
                // pointed at it.
                notifyLoadingStopped();
                notifyLoadingStarted(layers.get(RADAR) != null, layers.get(SATELLITE) != null);
            }

            // Set once any batch comes back incomplete and read in onPostExecute after the loop
            // ends.
            private boolean errorFlag = false;

            @Override
            protected Long doInBackground(TimeResolution... args)
            {
                Thread.currentThread().setName("AsyncTask [startLoadingTiles]");

                /* Each executable can run multiple instances of doInBackground concurrently if the
                 * Executor is not limited to a single thread (See AsyncTask docs). This includes the
                 * old instances of this task we attempt to cancel. */

                // Now we have <whole time resolution> as input, and the
                // objective of this algorithm is to pre-load tiles by
                // repeatedly splitting the time span, so that the loaded
                // times spread evenly over the whole span.
                //
                // A span whose step count is divisible by three is split in
                // three, any other span at its middle. A span of at most one
                // time step is not split any further, and loading stops when
                // no span is left to split.

                TimeResolution activeSpan = args[0];

                // load the endpoints of the whole span first
                Vector<Long> stripTimes = new Vector<Long>(2);
                stripTimes.add(activeSpan.startTime);
                stripTimes.add(activeSpan.endTime);
                // A failed endpoint load is recorded but does not stop the subdivision that
                // follows.
                boolean firstTimesLoaded = loadTileDatas(stripTimes);
                errorFlag = errorFlag || !firstTimesLoaded;
                if (isCancelled())
                    return 0L;

                publishProgress(activeSpan.startTime, activeSpan.endTime);
                // An interrupt from cancel(true) lands here, so a cancelled task returns without
                // waiting for the next isCancelled check.
                try { Thread.sleep(10); } catch (InterruptedException e) { return 0L; }

                // spans to split in the next 'peel' operation
                Vector<TimeResolution> ranges = new Vector<>();
                // spans being split in the current 'peel' operation
                Vector<TimeResolution> newRanges = new Vector<>();
                // times to peel from ranges
                Vector<Long> peelTimes = new Vector<>();

                ranges.add(activeSpan);

                // ... and finally. Start the actual pre-loading
                while(!ranges.isEmpty() && !isCancelled()) {
                    {
                        // swap the buffers so the spans of the previous pass are
                        // iterated while the new spans are collected
                        Vector<TimeResolution> swap = newRanges;
                        newRanges = ranges;
                        ranges = swap;
                        ranges.clear();
                        peelTimes.clear();
                    }
                    for(TimeResolution range : newRanges) {
                        // Integer division counts whole steps: 0–1800 at step 300 is 6 steps, cut
                        // in three at 600 and 1200, and each 2-step third is then halved at 300,
                        // 900 and 1500, leaving 1-step spans that the next pass skips, so the list
                        // empties and the loop ends.
                        long timeSteps = (range.endTime - range.startTime) / range.timeStep;
                        if (timeSteps <= 1)
                            continue;

                        if (timeSteps  % 3 == 0) {
                            // With a count divisible by three both cuts fall exactly on step
                            // boundaries.
                            long middle1 = range.startTime + timeSteps / 3 * range.timeStep;
                            long middle2 = range.startTime + 2*timeSteps / 3 * range.timeStep;
                            peelTimes.add(middle1);
                            peelTimes.add(middle2);
                            // Neighbouring spans share their cut point, which is loaded in this
                            // pass, so later passes only peel new interior points.
                            ranges.add(new TimeResolution(range.startTime, middle1, range.timeStep));
                            ranges.add(new TimeResolution(middle1, middle2, range.timeStep));
                            ranges.add(new TimeResolution(middle2, range.endTime, range.timeStep));
                        }
                        else {
                            // Truncation puts an odd count's extra step in the second half: 5
                            // steps from 0 at step 300 peel 600, leaving spans of 2 and 3 steps.
                            long middle = range.startTime + (timeSteps / 2) * range.timeStep;
                            peelTimes.add(middle);
                            ranges.add(new TimeResolution(range.startTime, middle, range.timeStep));
                            ranges.add(new TimeResolution(middle, range.endTime, range.timeStep));
                        }
                    }

                    // Checked after computing the cuts and before the load, so a task cancelled
                    // during the previous load does not start another.
                    if(isCancelled()) {
                        Log.d(LOG_TAG, "Cancelled old pre-loading task");
                        break;
                    }

                    // The whole pass goes to the worker in one call; a shortfall only marks the
                    // run as failed.
                    boolean loadingOk = loadTileDatas(peelTimes);
                    errorFlag = errorFlag || !loadingOk;

                    // finally ping activity with the new progress state
                    publishProgress(peelTimes.toArray(new Long[0]));

                    try { Thread.sleep(10); } catch (InterruptedException e) { return 0L; }
                }
                Log.d(LOG_TAG, "Finished loading tiles");
                // Null marks normal completion; the cancelled paths return 0, which onCancelled
                // receives but does not use.
                return null;
            }

            @Override
            protected void onProgressUpdate(Long ... loadedTimes) {
                notifyTimesLoaded(loadedTimes);
            }

            @Override
            protected void onPostExecute(Long res_unused) {
                // only the current task reports the end of loading
                if (preLoadTask == this|| preLoadTask == null)  {
                    notifyLoadingStopped();
                }

                // Reported after onLoadingFinished, so listeners see the failure last.
                if (errorFlag) {
                    notifyLoadingStoppedWithErrors();
                }
            }

            @Override
            protected void onCancelled(Long res) {
                // A cancelled task reports the end only while no newer task has replaced it, as
                // after stopLoadingTiles.
                if (preLoadTask == this || preLoadTask == null) {
                    notifyLoadingStopped();
                }
            }

        }.executeOnExecutor(executor, resolution);
    }

    private boolean loadTileDatas(Vector<Long> tilesToLoad) {
        // True only if a worker is set and it returns at least as many times as were requested;
        // with no worker every batch counts as a failure.
        boolean loadingOk = false;
        if (worker != null) {
            Vector<Long> loadedTimes = worker.loadMapTilesForTimes(tilesToLoad, targetTiles, layers);
            if (loadedTimes.size() >= tilesToLoad.size()) {
                loadingOk = true;
            }
        } else {
            Log.w(LOG_TAG, "No worker defined, tiles won't be pre-loaded!");
        }
        return loadingOk;
    }

    public void setWorker(TilePreLoaderWorker worker) {
        this.worker = worker;
    }

    public void setTargetTiles(ArrayList<Tile> tiles) {
        Log.d(LOG_TAG, "TilePreLoader: tiles set");
        // Replaces the tiles with a shallow ArrayList.clone copy only when some tile is not
        // already in the current list, then recomputes the span; null, an empty list or a list of
        // known tiles changes nothing.
        if (tiles != null) {
            Log.d(LOG_TAG, "tiles: " + tiles.size());
            for (Tile t : tiles) {
                if (targetTiles.contains(t)) {
                    continue;
                }
                Log.d(LOG_TAG, "In set target tiles");
                this.targetTiles = (ArrayList<Tile>)tiles.clone();
                updateTimeResolution();
                return;
            }
        }
        return;
    }

    public void stopLoadingTiles() {
        // preLoadTask is kept, so the cancelled task's onCancelled still sees itself as current
        // and reports the end of loading.
        if (preLoadTask != null)
            preLoadTask.cancel(true);
    }

    /**
     * The forecast goes in under its fixed ID, where updateTimeResolution looks for it.
     */
    public void setForecastLayer(MapLayer forecastLayer) {
        addActiveLayer(forecastLayer, FORECAST);
    }

    private void notifyLoadingStarted(boolean radar, boolean satellite) {
        for(WeakReference<TilePreLoaderListener> ref : listeners) {
            TilePreLoaderListener loader = ref.get();
            if(loader != null) {
                loader.onLoadingStarted(radar, satellite);
            }
        }
    }

    /**
     * Called from onPreExecute as well as at the end of a run.
     */
    private void notifyLoadingStopped() {
        for(WeakReference<TilePreLoaderListener> ref : listeners) {
            TilePreLoaderListener loader = ref.get();
            if(loader != null) {
                loader.onLoadingFinished();
            }
        }
    }

    private void notifyLoadingStoppedWithErrors() {
        for(WeakReference<TilePreLoaderListener> ref : listeners) {
            TilePreLoaderListener loader = ref.get();
            if(loader != null) {
                loader.onLoadingFailed();
            }
        }
    }

    public TilePreLoader() {
        super();
        // Replaces the all-zero value set by the field initializer.
        resolution = new TimeResolution();
        listeners = new HashSet<>();
        targetTiles = new ArrayList<>();
    }

    /**
     * Instance field initializers run before the constructor body, so this executor exists before
     * any method uses it; its single minimum-priority thread runs tasks one at a time, queuing a
     * new task behind a cancelled one that is still running.
     */
    ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "TilePreLoader");
            t.setPriority(Thread.MIN_PRIORITY);
            return t;
        }
    });
}
