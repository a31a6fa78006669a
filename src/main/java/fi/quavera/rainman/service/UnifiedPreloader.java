/*
 * Combines three preloaders, for map tiles, observations and lightnings, behind one listener that
 * identifies each source by an integer code. It tracks which sources are enabled, routes layer,
 * time-span and tile changes to the matching preloader and restarts loading. Per-source loaded
 * times are merged so that a time is forwarded only once every enabled source has it. Radar and
 * satellite share one tile preloader, one set of loaded times and its single set of start, finish
 * and failure callbacks. A listener must be set for any callback or default span to reach the
 * caller.
 */
package fi.quavera.rainman.service;

import android.util.SparseArray;

import fi.quavera.rainman.RainmanApp;
import fi.quavera.rainman.map.model.Tile;
import fi.quavera.rainman.map.source.LightningsLoader;
import fi.quavera.rainman.map.source.ObservationLoader;
import fi.quavera.rainman.map.source.TileLoader;
import fi.quavera.rainman.model.ITileDataProvider;
import fi.quavera.rainman.model.LightningService;
import fi.quavera.rainman.model.MapLayer;
import fi.quavera.rainman.model.ObservationService;
import fi.quavera.rainman.model.TimeResolution;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

public class UnifiedPreloader {
    /**
     * Last span given to setTimeResolution; null until the first call, which therefore always
     * counts as a change of limits.
     */
    TimeResolution timeResolution;

    /**
     * Source codes used as keys of loadedTimes and passed to the listener's start, finish and
     * failure callbacks.
     */
    public static final int SATELLITE = 2;
    public static final int RADAR = 1;
    public static final int OBSERVATIONS = 3;
    public static final int LIGHTNINGS = 4;

    public static interface PreloaderListener {
        void restrictionsChanged(TimeResolution newTimeResolution);

        void onTimeStepsLoaded(ArrayList<Long> timeSteps);

        void onLoadedTimesCleared();

        void onLoadingStarted(int what);

        void onLoadingFinished(int what);

        void onLoadingFailed(int what);
    }

    TilePreLoader tilePreloader;
    ObservationsPreLoader obsPreloader;
    LightningsPreLoader lightningsPreloader;

    PreloaderListener listener;

    /**
     * Times each source has reported since the last clear; RADAR and SATELLITE map to the same
     * set.
     */
    SparseArray<HashSet<Long>> loadedTimes = new SparseArray<>();

    /**
     * Enabled flags; radar and satellite follow whether the last layer added under that type was
     * non-null.
     */
    boolean lightnings;
    boolean observations;
    boolean radar;
    boolean satellite;


    private ObservationsPreLoader.ObservationsPreLoaderListener observationListener = new ObservationsPreLoader.ObservationsPreLoaderListener() {
        @Override
        public void onStartLoading() {
            notifyLoading(OBSERVATIONS);
        }

        @Override
        public void onObservationsTimeStepsLoaded(Long ... timeSteps) {
            timesLoaded(OBSERVATIONS, timeSteps);
        }

        // Observation restrictions are ignored; only the tile preloader and
        // useDefaultTimeResolution send spans to the listener.
        @Override
        public void onObservationsRestrictionsChanged(TimeResolution newRestrictions) {
        }

        @Override
        public void onFinishedLoading() {
            notifyLoadingFinished(OBSERVATIONS);
        }

        @Override
        public void onTimesCleared() {
            notifyTimesCleared();
        }
    };


    private TilePreLoader.TilePreLoaderListener tileListener = new TilePreLoader.TilePreLoaderListener() {

        @Override
        public void onTimeStepsLoaded(Long ... timeSteps) {
            // Tile times are stored under SATELLITE, the same set as RADAR, so they count for
            // either layer.
            timesLoaded(SATELLITE, timeSteps);
        }

        @Override
        public void onRestrictionsChanged(TimeResolution newRestrictions) {
            if (listener ==  null)
                return;
            // Forwarded only while a radar or satellite layer is active; otherwise
            // useDefaultTimeResolution supplies the span.
            if (satellite || radar) {
                listener.restrictionsChanged(newRestrictions);
            }
        }

        @Override
        public void onLoadingStarted(boolean radar, boolean satellite) {
            if (radar) {
                notifyLoading(RADAR);
            }
            if (satellite) {
                notifyLoading(SATELLITE);
            }
        }

        @Override
        public void onLoadingFinished() {
            // The tile preloader has one finish event for both layers, so both codes are ended
            // even if only one was started.
            notifyLoadingFinished(SATELLITE);
            notifyLoadingFinished(RADAR);
        }

        @Override
        public void onLoadedTimesCleared() {
            if (radar || satellite) {
                notifyTimesCleared();
            }
        }

        @Override
        public void onLoadingFailed() {
            // Tile failures are reported under RADAR alone, also when only satellite is active.
            notifyLoadingFailed(RADAR);
        }
    };


    private LightningsPreLoader.LightningsPreLoaderListener lightningsListener = new LightningsPreLoader.LightningsPreLoaderListener() {
        @Override
        public void onStartLoading() {
            notifyLoading(LIGHTNINGS);
        }

        @Override
        public void onLightningsTimeStepsLoaded(Long ... timeStep) {
            timesLoaded(LIGHTNINGS, timeStep);
        }

        @Override
        public void onFinishedLoading() {
            notifyLoadingFinished(LIGHTNINGS);
        }
    };

    public UnifiedPreloader(ITileDataProvider dataProvider) {
        tilePreloader = new TilePreLoader();
        tilePreloader.setWorker(new TileLoader(dataProvider));
        tilePreloader.addTilePreLoaderListener(tileListener);

        obsPreloader = new ObservationsPreLoader();
        obsPreloader.setWorker(new ObservationLoader(dataProvider));
        obsPreloader.addObservationsPreLoaderListener(observationListener);

        lightningsPreloader = new LightningsPreLoader();
        lightningsPreloader.setWorker(new LightningsLoader(dataProvider));
        lightningsPreloader.addLightningsPreLoaderListener(lightningsListener);

        loadedTimes.put(RADAR, new HashSet<Long>());
        // Satellite reuses radar's set rather than getting its own.
        loadedTimes.put(SATELLITE, loadedTimes.get(RADAR)); //These share times

        loadedTimes.put(OBSERVATIONS, new HashSet<Long>());

        loadedTimes.put(LIGHTNINGS, new HashSet<Long>());
    }

    public void setLightningsEnabled(boolean enabled) {
        // Only an actual change resets the default span and restarts every enabled preloader.
        if (lightnings != enabled) {
            lightnings = enabled;
            useDefaultTimeResolution();
            startLoading();
        }
    }

    public void setObservationsEnabled(boolean enabled) {
        if (observations != enabled) {
            observations = enabled;
            useDefaultTimeResolution();
            startLoading();
        }
    }

    public void addActiveLayer(MapLayer layer, String type) {
        // Forecast is matched ignoring case and leaves the radar and satellite flags alone; other
        // types match exactly, and a type that is neither radar nor satellite still goes to the
        // tile preloader but sets no flag.
        if (TilePreLoader.FORECAST.equalsIgnoreCase(type)) {
            tilePreloader.setForecastLayer(layer);
        } else {
            if (TilePreLoader.SATELLITE.equals(type)) {
                satellite = layer != null;
            } else if (TilePreLoader.RADAR.equals(type)) {
                radar = layer != null;
            }
            tilePreloader.addActiveLayer(layer, type);
        }
        useDefaultTimeResolution();
        // Every layer change restarts all enabled sources, not only tiles.
        startLoading(); //Restart loading
    }

    public void clearActiveLayers() {
        // Loading is neither stopped nor restarted here.
        radar = false;
        satellite = false;
        tilePreloader.clearActiveLayers();
    }

    public void setTimeResolution(TimeResolution timeResolution) {
        boolean limitsChanged = false;
        // A change of step alone does not count: the new value is still passed on, but loaded
        // times are kept and loading is not restarted.
        if (this.timeResolution == null || this.timeResolution.endTime != timeResolution.endTime ||
                this.timeResolution.startTime != timeResolution.startTime)
        {
            limitsChanged = true;
        }
        this.timeResolution = timeResolution;
        tilePreloader.setTimeResolution(timeResolution);
        obsPreloader.setTimeResolution(timeResolution);
        lightningsPreloader.setTimeResolution(timeResolution);

        if (limitsChanged) {
            // The shared radar/satellite set is visited twice; clearing it again has no effect.
            for (int i = 0; i < loadedTimes.size(); i++) {
                HashSet<Long> times = loadedTimes.valueAt(i);
                times.clear();
            }
            startLoading();
        }
    }

    public void setTargetTiles(ArrayList<Tile> tiles) {
        tilePreloader.setTargetTiles(tiles);
        // New tiles clear only the tile times, even with no tile layer active; observation and
        // lightning times are kept and only the tile preloader restarts.
        loadedTimes.get(RADAR).clear();
        if (radar || satellite) {
            tilePreloader.stopLoadingTiles();
            tilePreloader.startLoadingTiles();
        }
    }

    public void setListener(PreloaderListener listener) {
        this.listener = listener;
    }

    private void useDefaultTimeResolution() {

        // Applies only with no tile layer, a listener set, and observations or lightnings enabled;
        // otherwise the tile preloader supplies the span.
        if (!radar && !satellite && listener != null) {
            ObservationService obs = null;
            LightningService lis = null;
            if (RainmanApp.config != null) {
                obs = RainmanApp.config.getObservationService();
                lis = RainmanApp.config.getLightningService();
            }

            long timeStep = 300000;
            // Observations decide the step when both sources are enabled; each falls back to a
            // fixed step when the app config or its service is missing.
            if (observations) {
                timeStep = (obs != null ? obs.getTimeStep() : 600000);
            }
            else if (lightnings) {
                timeStep = (lis != null ? lis.getTimeStep() : 300000);
            }

            if ( !lightnings && !observations) {
                /* Null change, nothing to listen */
                return;
            }

            // Rounds down to a whole step: step 600000 at 1000700000 ms gives end 1000200000 and
            // start 654600000, 345600000 ms earlier.
            long endTime = System.currentTimeMillis()/timeStep*timeStep; //Bump to last timestep
            long startTime = endTime - 345600000; //Last 4 days

            /* Just an arbitrary resolution for triggering the data loading */
            TimeResolution res = new TimeResolution(startTime, endTime, timeStep);
            listener.restrictionsChanged(res);
        }
    }

    private void timesLoaded(int type, Long... loadedTimes) {
        ArrayList<Long> trulyLoadedTimes = new ArrayList<>();
        HashSet<Long> loaded = this.loadedTimes.get(type);

        // These local sets shadow the boolean fields, so the enabled flags below are read through
        // this.
        HashSet<Long> tiles = this.loadedTimes.get(SATELLITE);
        HashSet<Long> lightnings = this.loadedTimes.get(LIGHTNINGS);
        HashSet<Long> observations = this.loadedTimes.get(OBSERVATIONS);



        // A time passes once every enabled source has it: with radar and lightnings on, tile time
        // 600 is held back until lightnings also reports 600 and is then forwarded from that call;
        // a source that reports it again forwards it again.
        for (Long t : loadedTimes) {
            loaded.add(t);

            boolean tilesOk = !(this.radar || this.satellite) || tiles.contains(t);
            boolean lightningsOk = !(this.lightnings) || lightnings.contains(t);
            boolean observationsOk = !(this.observations) || observations.contains(t);

            if (tilesOk && lightningsOk && observationsOk) {
                trulyLoadedTimes.add(t);
            }
        }

        if (!trulyLoadedTimes.isEmpty()) {
            notifyTimesLoaded(trulyLoadedTimes);
        }
    }

    private void notifyTimesLoaded(Collection<Long> loadedTimes) {
        if (listener != null) {
            // The listener receives a new list, not the one built in timesLoaded.
            listener.onTimeStepsLoaded(new ArrayList<>(loadedTimes));
        }
    }

    private void notifyTimesCleared() {
        if (listener != null) {
            listener.onLoadedTimesCleared();
        }
    }

    private void notifyLoading(int type) {
        if (listener != null)
            listener.onLoadingStarted(type);
    }

    private void notifyLoadingFinished(int type) {
        if (listener != null)
            listener.onLoadingFinished(type);
    }

    private void notifyLoadingFailed(int type) {
        if (listener != null)
            listener.onLoadingFailed(type);
    }

    /**
     * Each preloader is stopped whether or not it is enabled.
     */
    public void stopLoading() {
        obsPreloader.stopLoading();
        tilePreloader.stopLoadingTiles();
        lightningsPreloader.stopLoading();
    }

    public void startLoading() {
        // Running tasks are cancelled before any new start, and the listener is told to drop its
        // loaded times although loadedTimes itself is not cleared here.
        stopLoading(); //Stop these anyway
        notifyTimesCleared();
        if (observations) {
            obsPreloader.startLoading();
        }
        if (radar || satellite) {
            tilePreloader.startLoadingTiles();
        }
        if (lightnings) {
            lightningsPreloader.startLoading();
        }
    }
}
