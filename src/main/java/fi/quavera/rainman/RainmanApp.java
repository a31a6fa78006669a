/*
 * Holds app-wide state: lazily built backend, data and tile providers, plus a static config that a
 * daemon timer refreshes from the server. startUpdatingConfig first applies the JSON cached in
 * preferences, then fetches new JSON every three minutes on the timer thread, caches it and parses
 * it into a RainmanConfig. The result is posted through updateHandler so that config is replaced
 * and the weakly held listeners are notified on the thread that ran onCreate. The static getters
 * read that config together with user choices from preferences, and most return null while no
 * config has been loaded.
 */
package fi.quavera.rainman;

import android.app.Application;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import fi.quavera.rainman.backend.BackendConnector;
import fi.quavera.rainman.backend.IBackendConnector;
import fi.quavera.rainman.data.DataProvider;
import fi.quavera.rainman.data.IDataProvider;
import fi.quavera.rainman.map.model.Radar;
import fi.quavera.rainman.model.ExternalMapLayer;
import fi.quavera.rainman.model.ExternalMapService;
import fi.quavera.rainman.model.ITileDataProvider;
import fi.quavera.rainman.model.LegendData;
import fi.quavera.rainman.model.LightningLayer;
import fi.quavera.rainman.model.LightningService;
import fi.quavera.rainman.model.MapLayer;
import fi.quavera.rainman.model.MapService;
import fi.quavera.rainman.model.ObservationLayer;
import fi.quavera.rainman.model.ObservationParameter;
import fi.quavera.rainman.model.ObservationService;
import fi.quavera.rainman.model.RainmanConfig;
import fi.quavera.rainman.model.RainmanConfig.OnRainmanConfigUpdatedListener;
import fi.quavera.rainman.model.TileDataProvider;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class RainmanApp extends Application {
    private IBackendConnector backendConnector;
    private IDataProvider dataProvider;
    private ITileDataProvider tileProvider;
    private Timer configUpdater;
    public static final String LOG_TAG = "RainmanApp";
    public static RainmanPreferences preferences;

    public static RainmanConfig config;

    Handler updateHandler;

    private static Set<WeakReference<OnRainmanConfigUpdatedListener>> configListeners;

    /**
     * Built on first call, and every later call returns the same instance.
     */
    public IBackendConnector getBackendConnector()
    {
        if (backendConnector == null)
        {
            backendConnector = new BackendConnector(this);
        }

        return backendConnector;
    }

     /**
      * Builds on getBackendConnector, so both objects are created together on first use; unlike
      * getTileDataProvider, this is not synchronized.
      */
     public IDataProvider getDataProvider()
    {
        if (dataProvider == null)
        {
            dataProvider = new DataProvider(getBackendConnector(), getApplicationContext());
        }

        return dataProvider;
    }

    /**
     * Synchronized so that concurrent first calls create a single provider, which caches tiles
     * under the app cache directory.
     */
    synchronized public ITileDataProvider getTileDataProvider()
    {
        if (tileProvider == null)
        {
            String cacheDir = getCacheDir().getPath();
            tileProvider = new TileDataProvider(cacheDir, getDataProvider(), this);
        }

        return tileProvider;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created on the thread running onCreate, so runnables posted from the timer thread run on
        // that thread.
        updateHandler = new Handler();
        // The listener set and preferences are static but only built here, so the static add and
        // remove methods and the getters need onCreate to have run first.
        configListeners = new HashSet<WeakReference<OnRainmanConfigUpdatedListener>>();
        preferences =  new RainmanPreferences(getSharedPreferences("rainman_preferences", MODE_PRIVATE));
    }

    public void startUpdatingConfig()
    {
        // Applying the cached JSON first gives listeners a config before the first network fetch
        // completes.
        String lastConfig = preferences.getLastConfig();

        if (lastConfig != null)
        {
            parseConfigAndPostUpdate(lastConfig);
        }

        configUpdater = new Timer("Config updater", true);

        TimerTask updateTask = new UpdateConfigTask();

        // A zero delay fetches at once, then every CONFIG_UPDATE_INTERVAL ms; the daemon timer
        // does not keep the process alive.
        configUpdater.scheduleAtFixedRate(updateTask, 0, CONFIG_UPDATE_INTERVAL);
    }

    public void stopUpdatingConfig()
    {
        if (configUpdater != null)
        {
            configUpdater.cancel();
            configUpdater = null;
        }
    }

    /**
     * 180 * 1000 ms is 180000 ms, that is, three minutes between fetches.
     */
    long CONFIG_UPDATE_INTERVAL = 180 * 1000;
    /**
     * Set on whichever thread parses a config, timer or caller, at the time of parsing rather than
     * when listeners are notified.
     */
    long lastUpdatedTime;

    /**
     * Runs on the timer thread and reads the dataProvider field directly, so getDataProvider must
     * have been called before the first run.
     */
    private class UpdateConfigTask extends TimerTask
    {
        @Override
        public void run()
        {
            try {
                String result = dataProvider.getServicesJsonString();
                // An empty or null reply keeps the current config and only shows a toast, which is
                // posted because toasts need the handler's thread.
                if (result == null || result.length() <= 0) {
                    updateHandler.post(new Runnable() {
                        public void run() {
                            Toast.makeText(RainmanApp.this, R.string.config_load_failed, Toast.LENGTH_LONG).show();
                        }
                    });
                } else {
                    // Newlines are stripped before the string is logged, cached and parsed, so the
                    // cached copy matches what was parsed.
                    result = result.replace("\n", "");
                    Log.d("config.json", result);
                    preferences.setLastConfig(result);
                    parseConfigAndPostUpdate(result);
                }
            }catch(Exception e) {
                Log.e("ConfigUpdate", "Failed to load config from the server");
            }
        }
    }

    private void parseConfigAndPostUpdate(String configString)
    {
        RainmanConfig newConfig = new RainmanConfig(configString);

        if (newConfig != null)
        {
            lastUpdatedTime = Calendar.getInstance().getTimeInMillis();
            updateHandler.post(new ConfigUpdatedRunnable(newConfig));
        }
    }

    /**
     * Carries one parsed config to the handler thread, where the static field is swapped and
     * listeners are told.
     */
    private class ConfigUpdatedRunnable implements Runnable
    {
        RainmanConfig newConfig;
        public ConfigUpdatedRunnable(RainmanConfig newConfig)
        {
            this.newConfig = newConfig;
        }

        @Override
        public void run()
        {
            config = newConfig;
            notifyConfigUpdated();
            Log.d("RainmanConfig", "Config updated");
        }
    }

    private void notifyConfigUpdated()
    {
        // Cleared references are collected and removed after the loop, because removing from the
        // HashSet while iterating it would throw ConcurrentModificationException.
        Vector<Object> listenersToBeRemoved = new Vector<Object>();

        for (WeakReference<OnRainmanConfigUpdatedListener> listenerRef : configListeners)
        {
            OnRainmanConfigUpdatedListener listener = listenerRef.get();

            if (listener != null)
            {
                listener.onConfigUpdated(config);
            }
            else
            {
                listenersToBeRemoved.add(listenerRef);
            }
        }

        configListeners.removeAll(listenersToBeRemoved);
    }

    public static void addOnConfigUpdatedListener(OnRainmanConfigUpdatedListener listener)
    {
        // Held weakly, so a registered listener does not stay alive because of this set;
        // WeakReference compares by identity, so adding the same listener twice gives two entries
        // and two notifications.
        configListeners.add(new WeakReference<OnRainmanConfigUpdatedListener>(listener));
    }

    public static void removeOnConfigUpdatedListener(OnRainmanConfigUpdatedListener listener)
    {
        Iterator<WeakReference<OnRainmanConfigUpdatedListener>> refs = configListeners.iterator();
        while (refs.hasNext())
        {
            // Compares by identity and removes every matching entry; passing null removes all
            // references whose listener has been cleared.
            if (refs.next().get() == listener)
            {
                refs.remove();
            }
        }
    }

    /**
     * Unlike the radar lookup, this has no fallback, so an unknown saved key yields null.
     */
    public static MapLayer getSelectedSatelliteLayer()
    {
        MapLayer layer = null;
        if (config != null && config.getMapServices() != null)
        {
            MapService service = config.getMapServices().get("satellite");
            if (service != null)
            {
                String key = preferences.getSatelliteLayer();
                Log.d(LOG_TAG, "Selected satellite layer: " + key);
                layer = service.getLayer(key);
            }
        }

        return layer;
    }

    public static MapLayer getSelectedRadarLayer()
    {
        MapLayer layer = null;

        if (config != null && config.getMapServices() != null)
        {
            MapService service = config.getMapServices().get("radar");
            if (service != null)
            {
                String key = preferences.getRadarLayer();
                Log.d(LOG_TAG, "Selected radar layer: " + key);
                layer = service.getLayer(key);

                // Fall back to the first available layer
                if (layer == null)
                {
                    // Which layer counts as first depends on the order of keys in the Dictionary
                    // that getLayers returns.
                    Enumeration<String> layerKeys = service.getLayers().keys();
                    if (layerKeys.hasMoreElements())
                    {
                        layer = service.getLayer(layerKeys.nextElement());
                    }
                }
            }
        }

        return layer;
    }

    public static LightningLayer getLightningLayer() {
        LightningLayer layer = null;
        // Requires map services to be present even though the layer comes from the lightning
        // service, and builds a new LightningLayer on every call.
        if (config != null && config.getMapServices() != null) {
            LightningService lightningService = config.getLightningService();

            if (lightningService != null) {
                layer = new LightningLayer(lightningService);
            }
        }

        return layer;
    }

    public static ObservationLayer getObservationLayer()
    {
        ObservationLayer layer = null;

        if (config != null && config.getMapServices() != null)
        {
            ObservationService observationService = config.getObservationService();

            if (observationService != null)
            {
                layer = new ObservationLayer(observationService);
            }
        }

        return layer;
    }

    public static ObservationParameter getObservationParameter()
    {
        ObservationParameter parameter = null;

        if (config != null && config.getMapServices() != null)
        {
            ObservationService observationService = config.getObservationService();

            if (observationService != null)
            {
                // Looked up by the parameter name saved in preferences, so null when no parameter
                // has that name.
                parameter = observationService.getParameterByName(preferences.getObservationsParameter());
            }
        }

        return parameter;
    }

    public static ExternalMapLayer getExternalMapLayer()
    {
        ExternalMapLayer layer = null;
        if (config != null && config.getExternalMapService() != null)
        {
            ExternalMapService externalMapService = config.getExternalMapService();

            if (externalMapService != null)
            {
                layer = externalMapService.getLayer();
            }
        }

        return layer;
    }

    public static LegendData getLegendData()
    {
        LegendData legendData = null;

        // Uses the same radar layer choice as the map, including its first-layer fallback, so the
        // legend follows the shown radar.
        MapLayer layer = getSelectedRadarLayer();

        if (config != null && layer != null)
        {
            legendData = config.getLegendData(layer.getLegendId());
        }

        return legendData;
    }

    public static MapLayer getForecastLayer(String forecastId)
    {
        MapLayer layer = null;

        // Unlike the other getters, this reads config without a null check, so it must only be
        // called once a config has been applied.
        MapService service = config.getForecastService();
        if (service != null && forecastId != null)
        {
            layer = service.getLayer(forecastId);
        }

        return layer;
    }

    public static Radar getActiveRadarStation()
    {
        Radar radar = null;
        if (config != null)
        {
            Dictionary<String, Radar> radars = config.getRadarStations();
            if (radars != null)
            {
                // Looked up by the radar id saved in preferences, so null when no station has that
                // id.
                radar = radars.get(preferences.getRadarId());
            }
        }
        return radar;
    }

    public static boolean isSatellite(MapLayer layer)
    {
        boolean ret = false;
        if (config != null && config.getMapServices() != null) {
            MapService satService = config.getMapServices().get("satellite");
            // Assumes a satellite service exists and layer is non-null; a layer counts as
            // satellite when the satellite service has a layer of the same name.
            MapLayer satLayer = satService.getLayer(layer.getName());
            if (satLayer != null)
            {
                ret = true;
            }
        }
        return ret;
    }
}
