/*
 * Runs the main weather map screen and routes user choices into the shared preferences.
 * onSharedPreferenceChanged then turns each changed key into map-layer and preloader updates.
 * Config updates from the app replace the service references and replay the layer keys through
 * that same handler. Timeline selections go to the map fragment, and the preloader fetches data
 * for the map's visible tiles, reporting loaded time steps to the timeline and loading state to
 * the top bar. Location updates are requested only while own location is enabled and are removed
 * in onPause, and the listeners registered in onCreate are removed in onDestroy.
 */
package fi.quavera.rainman;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Criteria;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import fi.quavera.rainman.data.IDataProvider;
import fi.quavera.rainman.fragment.LegendFragment;
import fi.quavera.rainman.fragment.MapFragment;
import fi.quavera.rainman.fragment.OptionsFragment;
import fi.quavera.rainman.fragment.SidebarFragment;
import fi.quavera.rainman.fragment.TimelineFragment;
import fi.quavera.rainman.fragment.TopBarFragment;
import fi.quavera.rainman.map.model.Coordinates;
import fi.quavera.rainman.map.model.GeoPoint;
import fi.quavera.rainman.map.model.Projection;
import fi.quavera.rainman.map.model.Radar;
import fi.quavera.rainman.map.model.Tile;
import fi.quavera.rainman.model.ExternalMapService;
import fi.quavera.rainman.model.ITileDataProvider;
import fi.quavera.rainman.model.LightningService;
import fi.quavera.rainman.model.Location;
import fi.quavera.rainman.model.MapLayer;
import fi.quavera.rainman.model.MapService;
import fi.quavera.rainman.model.ObservationParameter;
import fi.quavera.rainman.model.ObservationService;
import fi.quavera.rainman.model.RainmanConfig;
import fi.quavera.rainman.model.TimeResolution;
import fi.quavera.rainman.service.UnifiedPreloader;
import fi.quavera.rainman.view.MapView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

/**
 * Acts as the listener for preference changes, config updates, top-bar actions and map tile
 * changes, and registers itself for each of these in onCreate.
 */
public class MainActivity extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener, RainmanConfig.OnRainmanConfigUpdatedListener, TopBarFragment.TopBarListener, MapView.MapVisibleTilesChangedListener {

    /**
     * Found by the "mapView" tag in onCreate. Most handlers below dereference it without a null
     * check, so the inflated layout must contain this fragment.
     */
    public MapFragment mapFragment;
    public TimelineFragment timeline;
    /**
     * Taken from the application object. It holds the center-on-current-location flag that
     * updateLocation, onMapMoved and the own_location_enabled preference switch on and off.
     */
    public IDataProvider dataProvider;
    public ObservationService observationService;
    public ExternalMapService externalMapService;
    /**
     * Created in onCreate around the tile data provider. It is started in onResume and stopped in
     * onPause, and setLayerEnabled, the timeline listener and the tile callback tell it which
     * layers, time resolution and tiles to load.
     */
    public UnifiedPreloader preLoader;

    private OptionsFragment optionsFragment;
    /**
     * Null until the menu handle is first pressed, then refreshed from the fragment manager on
     * every press; the favourite_locations branch checks it before use.
     */
    private SidebarFragment sideBar;
    /**
     * Set by the legend handle listener; until then updateLegend only toggles the legend container
     * and pushes no data.
     */
    private LegendFragment legend;
    TextView mapView;
    /**
     * Null until the first onConfigUpdated. It is looked up by the keys "radar" and "satellite",
     * so the settings panels and getLayerForStation treat null as "not loaded yet".
     */
    public Dictionary<String, MapService> mapServices;
    public LightningService lightningService;
    /**
     * Shown together with the options panel and hidden with it; a tap on it closes the panel
     * through toggleOptionsFragment(false).
     */
    private View topBarBlocker;
    private TopBarFragment topBar;

    private LocationManager locationManager;
    /**
     * Best currently enabled provider, or null when none is enabled. The listener callbacks
     * recompute it, and every place that requests updates checks it for null first.
     */
    private String locationProvider;
    /**
     * Used only as the fallback source of a last-known location when the best provider has none.
     */
    private String locationProviderNetwork;
    private LocationListener locationListener;

    /**
     * The sidebar's touch handle. It is kept so that choosing a location can close the sidebar by
     * replaying a touch on it.
     */
    private View menuHandle;

    /**
     * Shared tile source from the application object, passed to both the map fragment and the
     * preloader.
     */
    public ITileDataProvider tileDataProvider;

    public static final String LOG_TAG = "MainActivity";

    /**
     * The steps are ordered: the map fragment is found and given its listener and tile provider
     * before the preloader reads its visible tiles, and the timeline is looked up before its
     * listener is set. All fragment lookups rely on the tags in the layout inflated by
     * setContentView.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature must be requested before setContentView, otherwise the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        RainmanApp app = (RainmanApp) getApplication();
        String path = getCacheDir().getPath();
        if (path == null) {
            path = getFilesDir().getAbsolutePath();
        }

        tileDataProvider = app.getTileDataProvider();
        // A missing provider is only logged; the null value is still handed to the map fragment
        // and the preloader below.
        if (tileDataProvider == null) {
            Log.d(LOG_TAG, "tile data provider is null");
        }
        timeline = (TimelineFragment) getFragmentManager().findFragmentByTag("timelineView");

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        mapFragment = (MapFragment) fragmentManager.findFragmentByTag("mapView");
        fragmentTransaction.commit();
        mapFragment.setMapAreaChangedListener(this);
        mapFragment.setTileDataProvider(app.getTileDataProvider());
        // The map fragment listens to preference changes on its own, alongside this activity's
        // listener registered further down.
        RainmanApp.preferences.registerOnPreferenceChangeListener(mapFragment);

        optionsFragment = (OptionsFragment) fragmentManager.findFragmentByTag("options");
        topBar = (TopBarFragment) fragmentManager.findFragmentByTag("topBar");
        topBar.setTopBarListener(this);

        // The options panel starts hidden; its visibility is switched later through
        // toggleOptionsFragment and onBackPressed.
        optionsFragment.getView().setVisibility(View.GONE);

        // GPS custom location listener
        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        // With an empty Criteria and enabledOnly set to true, getBestProvider returns the best
        // enabled provider or null if all are disabled.
        locationProvider = locationManager.getBestProvider(criteria, true);
        locationProviderNetwork = LocationManager.NETWORK_PROVIDER;

        // Every status change and every provider enable or disable recomputes locationProvider. An
        // update request that is already active stays bound to the provider it was made for until
        // the next requestLocationUpdates call.
        locationListener = new LocationListener() {

            @Override
            public void onLocationChanged(android.location.Location location) {
                Log.d(LOG_TAG, "LocationListener: Location changed: " + location.getLatitude() + "," + location.getLongitude());
                // Each fix goes through updateLocation, which moves the own-location marker and
                // recenters the map only while centering is on.
                updateLocation(location);
            }

            @Override
            public void onStatusChanged(String provider, int status,
                                        Bundle extras) {
                Log.d(LOG_TAG, "LocationListener: Status changed: " + provider + ", " + status);
                Criteria criteria = new Criteria();
                locationProvider = locationManager.getBestProvider(criteria, true);
            }

            @Override
            public void onProviderEnabled(String provider) {
                Log.d(LOG_TAG, "LocationListener: Provider enabled: " + provider);
                Criteria criteria = new Criteria();
                locationProvider = locationManager.getBestProvider(criteria, true);
            }

            @Override
            public void onProviderDisabled(String provider) {
                Log.d(LOG_TAG, "LocationListener: Provider disabled: " + provider);
                Criteria criteria = new Criteria();
                locationProvider = locationManager.getBestProvider(criteria, true);
            }
        };

        dataProvider = app.getDataProvider();
        // The listener below sends loaded time steps and limits to the timeline and per-type
        // loading state to the top bar, so the preloader must not report before the timeline
        // exists.
        preLoader = new UnifiedPreloader(tileDataProvider);
        preLoader.setListener(loaderListener);
        // From here on, preference writes made in the dialogs and lists below come back through
        // onSharedPreferenceChanged.
        RainmanApp.preferences.registerOnPreferenceChangeListener(this);

        // The argument is not read by initializeMapData, which calls the data provider directly.
        initializeMapData(getFilesDir().getAbsolutePath());

        // Update the map when the timeline selection changes
        timeline.setListener(new TimelineFragment.TimelineListener() {
            @Override
            public void selectedTimeChanged(long newTime) {
                Log.d(LOG_TAG, "Timeline time changed " + new Date(newTime));
                mapFragment.updateTime(newTime);
            }

            @Override
            public void nextTimeChanged(long nextTime) {
                Log.d(LOG_TAG, "Timeline next time changed " + new Date(nextTime));
                // Gives the map the step that follows the selected time.
                mapFragment.setNextTime(nextTime);
            }

            @Override
            public void selectedTimeResolutionChanged(TimeResolution resolution) {
                // timeStep is in milliseconds, so dividing by 60 * 1000 gives minutes; for example
                // 300000 ms is logged as "5min".
                Log.d(LOG_TAG, "Timestep changed " + resolution.timeStep / (60 * 1000) + "min");
                // The preloader and the map both receive the new resolution so that the steps
                // being loaded match the steps being drawn.
                preLoader.setTimeResolution(resolution);

                mapFragment.updateTimeResolution(resolution);
            }
        });

        menuHandle = findViewById(R.id.handle);
        menuHandle.setOnTouchListener(menuHandleListener);
        // Gives the preloader its first target area; later changes arrive through
        // onMapVisibleTilesChanged.
        preLoader.setTargetTiles(mapFragment.getView().getVisibleTiles());
        // The first onConfigUpdated call fills mapServices and the other service fields and
        // replays the layer preferences.
        RainmanApp.addOnConfigUpdatedListener(this);

        topBarBlocker = findViewById(R.id.topBarBlocker);
        topBarBlocker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleOptionsFragment(false);
            }
        });

        // The same sequence is used in onResume and in the own_location_enabled branch. It tries
        // the best provider's last fix, falls back to the network provider, requests updates at
        // most every 20000 ms with no minimum distance, and applies the fix at once.
        // updateLocation ignores a null fix.
        if (RainmanApp.preferences.getOwnLocationEnabled() && locationProvider != null) {
            android.location.Location location = locationManager.getLastKnownLocation(locationProvider);
            if (location == null) {
                location = locationManager.getLastKnownLocation(locationProviderNetwork);
            }
            locationManager.requestLocationUpdates(locationProvider, 20000, 0, locationListener);
            Log.d(LOG_TAG, "locationListener: updates requested");
            updateLocation(location);
        }
        // Favourites and their visibility are set from the stored preferences at startup; later
        // changes arrive through the favourite_locations keys.
        mapFragment.setFavoriteLocations(RainmanApp.preferences.getFavouriteLocations());
        mapFragment.setFavoriteLocationsEnabled(RainmanApp.preferences.getFavoriteLocationsShowEnabled());

        View legendHandle = findViewById(R.id.handleLegend);
        legendHandle.setOnTouchListener(legendHandleListener);
    }

    /**
     * Any exception from the provider is logged and swallowed, so onCreate carries on. In that
     * case the preloader's targets are not refreshed here and are updated later by
     * onMapVisibleTilesChanged.
     */
    private void initializeMapData(String path) {
        // Load and initialize map data
        try {
            dataProvider.initializeMapData(false);
            Log.d(LOG_TAG, "Map data initialized");
            preLoader.setTargetTiles(mapFragment.getView().getVisibleTiles());
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error initializing map data", e);
        }
    }

    /**
     * Ignores a null coordinate and the time before the map fragment is set.
     */
    public void moveToLocation(Coordinates c) {
        if (mapFragment != null && c != null) {
            mapFragment.goToLocation(c);
        }
    }

    /**
     * Starts analytics tracking for the activity. The notice is shown on every start until one of
     * its dismissals stores the shown flag.
     */
    @Override
    protected void onStart() {
        super.onStart();
        EasyTracker.getInstance().activityStart(this);
        if (!RainmanApp.preferences.getAnalyticsNotificationShown()) {
            showAnalyticsNotification();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }

    /**
     * Undoes all three registrations made in onCreate, so preference and config callbacks do not
     * reach a destroyed activity or its map fragment.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The preferences and the app outlive this activity; onCreate registers again.
        RainmanApp.preferences.removeOnPreferenceChangeListener(this);
        RainmanApp.preferences.removeOnPreferenceChangeListener(mapFragment);
        RainmanApp.removeOnConfigUpdatedListener(this);
    }

    /**
     * Stops the config refresh, tells the map view its surface is gone, stops the preloader and
     * removes location updates; onResume reverses each of these steps.
     */
    @Override
    protected void onPause() {
        super.onPause();

        ((RainmanApp) getApplication()).stopUpdatingConfig();
        if (mapFragment != null && mapFragment.getView() != null) {
            // The surface callback is invoked directly with the view's own holder, pairing with
            // the surfaceCreated call in onResume.
            mapFragment.getView().surfaceDestroyed(mapFragment.getView().getHolder());
        }

        if (preLoader != null) {
            preLoader.stopLoading();
        }

        // GPS custom location listener
        locationManager.removeUpdates(locationListener);
        Log.d(LOG_TAG, "locationListener: updates removed");
    }

    @Override
    protected void onResume() {
        super.onResume();

        ((RainmanApp) getApplication()).startUpdatingConfig();
        // Restarts the map surface, the preloader and, below, location updates, all of which
        // onPause shut down.
        if (mapFragment != null) {
            mapFragment.getView().surfaceCreated(mapFragment.getView().getHolder());
        }

        if (preLoader != null) {
            preLoader.startLoading();
        }

        // GPS custom location listener
        if (RainmanApp.preferences.getOwnLocationEnabled() && locationProvider != null) {
            android.location.Location location = locationManager.getLastKnownLocation(locationProvider);
            if (location == null) {
                location = locationManager.getLastKnownLocation(locationProviderNetwork);
            }
            // Updates are requested again because onPause removed them.
            locationManager.requestLocationUpdates(locationProvider, 20000, 0, locationListener);
            Log.d(LOG_TAG, "locationListener: updates requested");
            updateLocation(location);
        }

        checkForCrashes();
        checkForUpdates();
    }

    /**
     * Returning false means no options menu is shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    /**
     * Re-measures the display and rebuilds the map at the center and zoom it had before, so the
     * view keeps its position after a configuration change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d(LOG_TAG, "Configuration changed");
        if (mapFragment != null) {
            Log.d(LOG_TAG, "Map fragment is not null");
            mapFragment.checkDisplayMeasurements();
            // Center and zoom are read before setupMap so that the rebuilt map reuses them.
            GeoPoint point = mapFragment.getMapCenter();
            int zoom = mapFragment.getMapZoom();
            mapFragment.setupMap(point, zoom);
        }
    }

    /**
     * No menu items are handled here, so false is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    /**
     * Called when user changes preferences (application settings) -> redraw the map if needed
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Also called directly by onConfigUpdated with fixed keys. Keys go through two separate
        // if-chains, the second starting at observations_parameter, so a key can match one branch
        // in each. Comparisons ignore case except for forecasts_enabled and radar_id. Any
        // exception is logged and that key is skipped, so one failed key does not stop the others
        // that onConfigUpdated replays.
        GoogleAnalytics ga = GoogleAnalytics.getInstance(this);
        Tracker easyTracker = ga.getDefaultTracker();

        try {
            // The view name sent to analytics holds the chosen layer name, or NO when the layer is
            // off.
            if (key.equalsIgnoreCase("radar_layer") || key.equalsIgnoreCase("radar_enabled")) {
                boolean rdrEnabled = RainmanApp.preferences.getRadarEnabled();
                setLayerEnabled(LayerType.RADAR, rdrEnabled);
                easyTracker.sendView(String.format("Radar layer set: %s", !rdrEnabled ? "NO" : RainmanApp.preferences.getRadarLayer()));
            } else if (key.equals("forecasts_enabled")) {
                boolean rdrEnabled = RainmanApp.preferences.getRadarEnabled();
                setLayerEnabled(LayerType.RADAR, rdrEnabled);
            } else if (key.equalsIgnoreCase("satellite_layer") || key.equalsIgnoreCase("satellite_enabled")) {
                boolean satEnabled = RainmanApp.preferences.getSatelliteEnabled();
                setLayerEnabled(LayerType.SATELLITE, satEnabled);
                easyTracker.sendView(String.format("Satellite layer set: %s", !satEnabled ? "NO" : RainmanApp.preferences.getSatelliteLayer()));
            } else if (key.equalsIgnoreCase("observations_enabled")) {
                boolean obsEnabled = RainmanApp.preferences.getObservationsEnabled();
                String obsParam = RainmanApp.preferences.getObservationsParameter();
                setLayerEnabled(LayerType.OBSERVATIONS, obsEnabled);
                easyTracker.sendView(String.format("Observation set: %s %s", obsEnabled ? "YES" : "NO", obsParam));
            }
            // Unlike the checks above, this is a fresh if, so observations_parameter is tested
            // even after the first chain has run.
            if (key.equalsIgnoreCase("observations_parameter")) {
                Log.d(LOG_TAG, "Changing observation parameter to " + RainmanApp.preferences.getObservationsParameter());
                ObservationParameter obsParam = RainmanApp.getObservationParameter();
                boolean obsEnabled = RainmanApp.preferences.getObservationsEnabled();
                String paramName = RainmanApp.preferences.getObservationsParameter();
                mapFragment.setObservationParameter(obsParam);
                easyTracker.sendView(String.format("Observation set: %s %s", obsEnabled ? "YES" : "NO", paramName));
            } else if (key.equalsIgnoreCase("lightnings_enabled")) {
                boolean lightningsEnabled = RainmanApp.preferences.getLightningsEnabled();
                setLayerEnabled(LayerType.LIGHTNINGS, lightningsEnabled);
                easyTracker.sendView(String.format("Lightnings set: %s", lightningsEnabled ? "YES" : "NO"));
            } else if (key.equalsIgnoreCase("map_roads_enabled") || key.equalsIgnoreCase("map_names_enabled") || key.equalsIgnoreCase("map_provinces_enabled")
                    || key.equalsIgnoreCase("map_municipalities_enabled")) {
                // Any base-map overlay toggle rebuilds the whole layer list and hands the new list
                // to the map view.
                mapFragment.createLayers();
                mapFragment.getView().setLayers(mapFragment.getLayers());
            } else if (key.equalsIgnoreCase("favourite_locations")) {
                // The sidebar exists only after the menu handle has been pressed once, hence the
                // null check.
                if (sideBar != null) {
                    sideBar.setFavouriteLocations(RainmanApp.preferences.getFavouriteLocations());
                }
                // update mapfragment posFavLocs as well
                if (mapFragment != null) {
                    mapFragment.setFavoriteLocations(RainmanApp.preferences.getFavouriteLocations());
                }
            } else if (key.equalsIgnoreCase("own_location_enabled")) {
                // Turning own location on also turns on centering and keeps the screen on while
                // updates flow; turning it off clears both flags and stops updates.
                if (mapFragment != null) {
                    mapFragment.setOwnLocationEnabled(RainmanApp.preferences.getOwnLocationEnabled());
                }
                if (RainmanApp.preferences.getOwnLocationEnabled()) {
                    dataProvider.setCenterOnCurrentLocation(true);
                    mapFragment.setCenterOnCurrentLocation(true);
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                    // GPS custom location listener; as in onCreate, there is none to ask without
                    // an enabled provider.
                    if (locationProvider != null) {
                        android.location.Location location = locationManager.getLastKnownLocation(locationProvider);
                        if (location == null) {
                            location = locationManager.getLastKnownLocation(locationProviderNetwork);
                        }
                        locationManager.requestLocationUpdates(locationProvider, 20000, 0, locationListener);
                        Log.d(LOG_TAG, "locationListener: updates requested");
                        updateLocation(location);
                    }
                    Log.d(LOG_TAG, "locationListener: screen on");
                } else { // location update disabled
                    // Mirrors the enable branch step for step, so the centering flag, the marker
                    // mode and the keep-screen-on flag all end up off together.
                    dataProvider.setCenterOnCurrentLocation(false);
                    mapFragment.setCenterOnCurrentLocation(false);
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                    locationManager.removeUpdates(locationListener);
                    Log.d(LOG_TAG, "locationListener: updates removed");
                    Log.d(LOG_TAG, "locationListener: screen off");
                }
            } else if (key.equalsIgnoreCase("favourite_locations_show_enabled")) {
                mapFragment.setFavoriteLocationsEnabled(RainmanApp.preferences.getFavoriteLocationsShowEnabled());
            } else if (key.equals("radar_id")) {
                // The station chosen in preferences is shown as active on the map.
                Radar st = RainmanApp.getActiveRadarStation();
                mapFragment.setActiveStation(RainmanApp.getActiveRadarStation());

                if (st != null) {
                    Log.d(LOG_TAG, "Setting the current radar to " + st.getName() + ", " + st.getType() + ", " + st.getId());
                    MapLayer ml = RainmanApp.getSelectedRadarLayer();
                    // Only station-specific radar layers, those with a non-empty radar id, need
                    // rebuilding. setLayerEnabled reads the station from preferences again and
                    // selects that station's layer.
                    if (ml != null && !ml.getRadarId().equals("")) {
                        ml = getLayerForStation(st.getId(), ml.getType());
                        setLayerEnabled(LayerType.RADAR, RainmanApp.preferences.getRadarEnabled());
                    }
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed to apply the preference " + key, e);
        }
    }

    /**
     * Gets the radar layer based on station id and type, falling back to the "VAN" layer of the type
     *
     * @param stationId Identifier of the radar station.
     * @param layerType Type of the layer.
     * @return MapLayer matching type and station, else the "VAN" layer of the type, or null if none found.
     */
    private MapLayer getLayerForStation(String stationId, String layerType) {
        // Makes two passes over the radar service's layers: first an exact match on type and
        // station id, then the first layer of that type whose radar id is "VAN". For example, with
        // layers (T, "S1") and (T, "VAN"), station "S1" returns the first one and station "S2"
        // falls back to the second. Returns null when the type is empty, when the services are not
        // loaded yet, or when there is no radar service.
        if (layerType != null && !"".equals(layerType) && mapServices != null) {
            MapService service = mapServices.get("radar");
            if (service != null) {
                for (Enumeration<MapLayer> e = service.getLayers().elements(); e.hasMoreElements(); ) {
                    MapLayer l = e.nextElement();
                    // stationId must not be null, because equals is called on it.
                    if (layerType.equals(l.getType()) && stationId.equals(l.getRadarId())) {
                        return l;
                    }
                }
                for (Enumeration<MapLayer> e = service.getLayers().elements(); e.hasMoreElements(); ) {
                    MapLayer l = e.nextElement();
                    if (layerType.equals(l.getType()) && l.getRadarId().equals("VAN")) {
                        return l;
                    }
                }

            }
        }
        return null;
    }

    /**
     * Enable or disable a layer and update needed states
     *
     * @param type    Layer to modify
     * @param enabled Enable or disable the layer
     */
    private void setLayerEnabled(LayerType type, boolean enabled) {
        // Each case gives the chosen layer to the map fragment and to the preloader under a fixed
        // slot name. A disabled layer is passed as null.
        MapLayer ml;
        switch (type) {
            case SATELLITE:
                if (enabled) {
                    ml = RainmanApp.getSelectedSatelliteLayer();
                } else {
                    ml = null;
                }
                mapFragment.setSatelliteLayer(ml);
                preLoader.addActiveLayer(ml, "satellite");
                break;
            case RADAR:
                if (enabled) {
                    ml = RainmanApp.getSelectedRadarLayer();
                } else {
                    ml = null;
                }

                MapLayer forecastLayer;
                // A forecast layer is only set up when radar is on and the forecasts preference is
                // set, using the forecast type named by the selected radar layer. Otherwise the
                // preloader's forecast slot gets null.
                if (ml != null && RainmanApp.preferences.getForecastsEnabled()) {
                    String forecastType = ml.getForecast();
                    forecastLayer = RainmanApp.getForecastLayer(forecastType);
                    mapFragment.setForecastLayer(forecastLayer);
                    preLoader.addActiveLayer(forecastLayer, "forecast");
                } else {
                    preLoader.addActiveLayer(null, "forecast");
                }

                // A non-empty radar id marks a per-station layer. It is replaced by the layer for
                // the station stored in preferences, with getLayerForStation's fallback, and
                // station markers are shown. Composite layers hide the markers.
                if (ml != null && ml.getRadarId() != null && !"".equals(ml.getRadarId())) {
                    String stationId = RainmanApp.preferences.getRadarId();
                    // Can return null, for example before mapServices is loaded; the map and
                    // preloader then receive null as the radar layer.
                    ml = getLayerForStation(stationId, ml.getType());
                    mapFragment.setShowRadarStations(true);
                } else {
                    mapFragment.setShowRadarStations(false);
                }
                mapFragment.setRadarLayer(ml);
                preLoader.addActiveLayer(ml, "radar");
                // The legend depends on both the legend data and the radar toggle, so it is
                // re-evaluated after each radar change.
                updateLegend();
                break;
            case OBSERVATIONS:
                // The observation parameter is reapplied every time, so enabling shows the current
                // choice from preferences.
                mapFragment.setObservationsEnabled(enabled);
                ObservationParameter obsParam = RainmanApp.getObservationParameter();
                mapFragment.setObservationParameter(obsParam);
                preLoader.setObservationsEnabled(enabled);
                // Only enabling starts the preloader; disabling relies on
                // setObservationsEnabled(false).
                if (enabled) {
                    preLoader.startLoading();
                }
                break;
            case LIGHTNINGS:
                mapFragment.setLightningsEnabled(enabled);
                preLoader.setLightningsEnabled(enabled);
                break;
        }
    }

    /**
     * Swaps in the new service references and then replays the layer keys through
     * onSharedPreferenceChanged so every layer is rebuilt against the new mapServices. radar_id
     * comes first, so the active station is set before radar_enabled picks its layer.
     * forecasts_enabled, which comes last, runs the radar setup once more.
     */
    @Override
    public void onConfigUpdated(RainmanConfig newConfig) {
        lightningService = newConfig.getLightningService();
        mapServices = newConfig.getMapServices();
        observationService = newConfig.getObservationService();
        externalMapService = newConfig.getExternalMapService();
        mapFragment.setRadarStations(newConfig.getRadarStations());

        // The SharedPreferences argument is not read by onSharedPreferenceChanged; it is passed to
        // match the listener signature.
        SharedPreferences prefs = RainmanApp.preferences.getSharedPreferences();
        onSharedPreferenceChanged(prefs, "radar_id");
        onSharedPreferenceChanged(prefs, "radar_enabled");
        onSharedPreferenceChanged(prefs, "satellite_enabled");
        onSharedPreferenceChanged(prefs, "observations_enabled");
        onSharedPreferenceChanged(prefs, "lightnings_enabled");
        onSharedPreferenceChanged(prefs, "forecasts_enabled");
    }

    /**
     * Only writes the preference that matches the checkbox id; the map changes when that write
     * comes back through the preference listeners. Ids not listed are ignored.
     */
    public void onCheckboxChecked(View v) {
        CheckBox cb = (CheckBox) v;
        boolean isChecked = cb.isChecked();
        switch (v.getId()) {
            case R.id.ownLocations:
                RainmanApp.preferences.setFavoriteLocationsShowEnabled(isChecked);
                break;
            case R.id.locationLabels:
                RainmanApp.preferences.setMapNamesEnabled(isChecked);
                break;
            case R.id.roads:
                RainmanApp.preferences.setMapRoadsEnabled(isChecked);
                break;
            case R.id.municipalBorders:
                RainmanApp.preferences.setMapMunicipalitiesEnabled(isChecked);
                break;
            case R.id.regionalBorders:
                RainmanApp.preferences.setMapProvincesEnabled(isChecked);
                break;
            case R.id.forecasts:
                RainmanApp.preferences.setForecastsEnabled(isChecked);
                break;
        }
        // Pulls focus onto the checkbox, away from any view that held it, then makes the box
        // unfocusable again.
        cb.setFocusableInTouchMode(true);
        cb.requestFocus();
        cb.setFocusable(false);
    }

    /**
     * A null fix is ignored. Otherwise the marker is always moved, and the map is recentered only
     * while centering is on.
     */
    public void updateLocation(android.location.Location location) {
        if (location != null) {
            float lat = (float) location.getLatitude();
            float lon = (float) location.getLongitude();
            // Coordinates takes the longitude first, as x, then the latitude, as y.
            Coordinates currentLocation = new Coordinates(lon, lat);
            if (dataProvider.getCenterOnCurrentLocation()) {
                moveToLocation(currentLocation);
                // The move reports a map move, which ends the centring that it carries out.
                dataProvider.setCenterOnCurrentLocation(true);
                mapFragment.setCenterOnCurrentLocation(true);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            // The own-location marker is updated whether or not the map was recentered.
            mapFragment.setOwnLocation(currentLocation);
        }
    }

    /**
     * Reads the flag held by the data provider, which updateLocation, onMapMoved and the
     * own-location preference change.
     */
    public boolean getCenterOnCurrentLocation() {
        return dataProvider.getCenterOnCurrentLocation();
    }

    /**
     * Selects the branch that setLayerEnabled runs for a layer.
     */
    private enum LayerType {
        RADAR, SATELLITE, LIGHTNINGS, OBSERVATIONS
    }

    /**
     * Each change in the set of visible tiles becomes the preloader's new target area.
     */
    @Override
    public void onMapVisibleTilesChanged(ArrayList<Tile> tiles) {
        Log.d(LOG_TAG, "Notified of new visible tiles" + tiles.size() + " tiles visible");
        preLoader.setTargetTiles(tiles);
    }

    /**
     * Any map move ends follow mode: the provider flag, the map's centering mode and the
     * keep-screen-on flag are all cleared. updateLocation sets them again after its own
     * programmatic move.
     */
    @Override
    public void onMapMoved() {
        dataProvider.setCenterOnCurrentLocation(false);
        mapFragment.setCenterOnCurrentLocation(false);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * The values are passed on unchanged; showAddPlaceDialog treats them as projected map
     * coordinates.
     */
    @Override
    public void onAddPlace(float lon, float lat) {
        showAddPlaceDialog(lon, lat);
    }

    @Override
    public void onDeletePlace(Location loc) {
        showDeletePlaceDialog(loc);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open options panel and its blocker; only otherwise does it leave
        // the activity.
        if (optionsFragment.isVisible()) {
            optionsFragment.getView().setVisibility(View.GONE);
            topBarBlocker.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Steps the options pager one page left or right and clamps at the ends. With three pages, for
     * example, the left arrow does nothing on page 0 and the right arrow does nothing on page 2.
     */
    public void handleClickEvent(View v) {
        switch (v.getId()) {
            case R.id.heading_arrow_left:
                if (optionsFragment.pager.getCurrentItem() > 0) {
                    optionsFragment.pager.setCurrentItem(optionsFragment.pager.getCurrentItem() - 1);
                }
                break;
            case R.id.heading_arrow_right:
                // The adapter can be null before any list is set, hence the check before reading
                // its count.
                if (optionsFragment.pager.getAdapter() != null &&
                        optionsFragment.pager.getAdapter().getCount() - 1 > optionsFragment.pager.getCurrentItem()) {
                    optionsFragment.pager.setCurrentItem(optionsFragment.pager.getCurrentItem() + 1);
                }
                break;
        }
    }

    /**
     * Selecting a parameter stores its name, then turns observations on. Each write triggers its
     * own preference callback, after which the top-bar button is marked on and the panel closes.
     */
    private AdapterView.OnItemClickListener observationOptionsListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> list, View view, int pos, long id) {
            // The row's tag is set to its ObservationParameter in the adapter's getView.
            ObservationParameter parameter = (ObservationParameter) view.getTag();
            RainmanApp.preferences.setObservationsParameter(parameter.getName());
            Log.d("ObservationOptions", "Selected observation parameter: " + ((ObservationParameter) list.getItemAtPosition(pos)).getName());
            RainmanApp.preferences.setObservationsEnabled(true);
            topBar.enableObservationButton();
            toggleOptionsFragment(false);
        }
    };

    /**
     * Builds one list per radar category and hands them to the options panel with their labels. If
     * the radar service is not loaded yet, it shows a short toast and returns.
     */
    @Override
    public void showRadarSettings() {
        if (mapServices == null || mapServices.get("radar") == null) {
            Toast.makeText(MainActivity.this, "Tutkan tietoja ei ole vielä saatavilla",
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // Captured once for the row highlights, so a choice made later is seen only when the panel
        // is rebuilt.
        final String currentLayer = RainmanApp.preferences.getRadarLayer();
        MapService overlay = mapServices.get("radar");

        // Layers are grouped by category. The three fixed categories are created first, even when
        // empty, and any other category is appended in the order its first layer is enumerated.
        Dictionary<String, List<MapLayer>> layersByCategory = new Hashtable<String, List<MapLayer>>();
        List<ListView> lists;
        List<String> categories;
        {
            // the default categories are always listed first
            categories = new ArrayList<String>();
            layersByCategory.put("suomi", new ArrayList<MapLayer>());
            categories.add("suomi");
            layersByCategory.put("skandinavia", new ArrayList<MapLayer>());
            categories.add("skandinavia");
            layersByCategory.put("single", new ArrayList<MapLayer>());
            categories.add("single");

            {
                for (Enumeration<MapLayer> e = overlay.getLayers().elements(); e.hasMoreElements(); ) {
                    MapLayer l = e.nextElement();
                    String from = l.getCategory();
                    List<MapLayer> to = layersByCategory.get(from);
                    if (to == null) {
                        to = new ArrayList<MapLayer>();
                        layersByCategory.put(from, to);
                        categories.add(from);
                    }
                    to.add(l);
                }
            }

            // Each category gets its own ListView, in the same order as categories, so lists and
            // labels line up by index.
            lists = new ArrayList<ListView>(categories.size());
            for (String k : categories) {
                ListView l = new ListView(this);
                List<MapLayer> optionsLayers = layersByCategory.get(k);
                {
                    // Sorts each category by ascending getOrder.
                    Collections.sort(optionsLayers, new Comparator<MapLayer>() {
                        @Override
                        public int compare(MapLayer lhs, MapLayer rhs) {
                            return lhs.getOrder() - rhs.getOrder();
                        }
                    });
                }
                // single radars are listed once per layer type
                if (k.equals("single")) {
                    // Keeps the first layer of each type in the sorted list, which is the one with
                    // the lowest order. For example, orders 1 (type A), 2 (type B) and 3 (type A)
                    // leave 1A and 2B.
                    ArrayList<MapLayer> newLayers = new ArrayList<MapLayer>();
                    boolean typeFound;
                    for (MapLayer l1 : optionsLayers) {
                        typeFound = false;
                        for (MapLayer l2 : newLayers) {
                            if (l2.getType().equals(l1.getType())) {
                                typeFound = true;
                                break;
                            }
                        }
                        if (!typeFound) {
                            newLayers.add(l1);
                        }
                    }
                    optionsLayers = newLayers;
                }
                l.setAdapter(new ArrayAdapter<MapLayer>(this, android.R.id.text1, optionsLayers) {

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View v = convertView;
                        if (v == null) {
                            // Rows are inflated from options_list_item when there is no view to
                            // reuse; its text1 view shows the layer title.
                            v = View.inflate(getContext(), R.layout.options_list_item, null);
                        }
                        TextView tv = (TextView) v.findViewById(android.R.id.text1);
                        MapLayer ml = getItem(position);
                        tv.setText(ml.getTitle());
                        // Views are recycled, so an unselected row resets the highlight.
                        if (ml.getName().equalsIgnoreCase(currentLayer)) {
                            v.setBackgroundColor(Color.LTGRAY);
                            v.setSelected(true);
                        } else {
                            v.setBackgroundColor(Color.TRANSPARENT);
                            v.setSelected(false);
                        }
                        // The click listener reads the chosen layer back from this tag.
                        v.setTag(ml);
                        return v;
                    }
                });
                // A list is flagged as selected when any of its layers is the current radar layer.
                boolean selected = false;
                for (MapLayer l1 : optionsLayers) {
                    if (l1.getName().equalsIgnoreCase(currentLayer)) {
                        selected = true;
                    }
                }
                l.setSelected(selected);
                l.setOnItemClickListener(radarOptionsListener);
                lists.add(l);
            }
        }

        List<String> displayStrings = new ArrayList<String>(categories.size());
        for (String k : categories) {
            // Each label is looked up for the device language, then for "fi", and finally falls
            // back to the raw category key.
            String lbl = RainmanApp.config.getLocalisedString(k, Locale.getDefault().getLanguage());
            if (lbl == null) {
                lbl = RainmanApp.config.getLocalisedString(k, "fi");
                if (lbl == null) {
                    lbl = k;
                }
            }
            displayStrings.add(lbl);
        }
        optionsFragment.setLists(displayStrings, lists);

        // The panel is shown only after its lists are in place.
        toggleOptionsFragment(true);
    }

    @Override
    public void showSatelliteSettings() {
        // Without a satellite service there is nothing to list, so a toast is shown and the panel
        // stays closed.
        if (mapServices == null || mapServices.get("satellite") == null) {
            Toast.makeText(MainActivity.this, "Satelliitin tietoja ei ole vielä saatavilla",
                    Toast.LENGTH_SHORT).show();
            return;
        }

        final String currentLayer = RainmanApp.preferences.getSatelliteLayer();
        MapService overlay = mapServices.get("satellite");

        ArrayList<MapLayer> optionsLayers;

        // collect the layers
        Enumeration<MapLayer> e = overlay.getLayers().elements();
        // Satellite layers are listed in enumeration order, without the sorting and grouping used
        // for radar.
        optionsLayers = new ArrayList<MapLayer>(overlay.getLayers().size());
        while (e.hasMoreElements()) {
            optionsLayers.add(e.nextElement());
        }

        ListView l = new ListView(this);
        l.setAdapter(new ArrayAdapter<MapLayer>(this, android.R.id.text1, optionsLayers) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = convertView;
                if (v == null) {
                    v = View.inflate(getContext(), R.layout.options_list_item, null);
                }
                TextView tv = (TextView) v.findViewById(android.R.id.text1);
                MapLayer ml = getItem(position);
                tv.setText(ml.getTitle());
                if (ml.getName().equalsIgnoreCase(currentLayer)) {
                    v.setBackgroundColor(Color.LTGRAY);
                    v.setSelected(true);
                } else {
                    v.setBackgroundColor(Color.TRANSPARENT);
                    v.setSelected(false);
                }
                v.setTag(ml);
                return v;
            }
        });

        // A tap stores the layer and enables satellite through satelliteOptionsListener.
        l.setOnItemClickListener(satelliteOptionsListener);
        optionsFragment.setList("Satelliitti", l);
        toggleOptionsFragment(true);
    }

    @Override
    public void showObservationSettings() {
        if (observationService == null || observationService.getSelectableParameters() == null) {
            Toast.makeText(MainActivity.this, "Havaintojen tietoja ei ole vielä saatavilla",
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // The parameters are copied into a new list, which the adapter then works on.
        ArrayList<ObservationParameter> optionsLayers = new ArrayList<ObservationParameter>(observationService.getSelectableParameters());

        ListView l = new ListView(this);
        // Used to highlight the row of the stored parameter name, ignoring case.
        final String currentLayer = RainmanApp.preferences.getObservationsParameter();
        l.setAdapter(new ArrayAdapter<ObservationParameter>(this, android.R.id.text1, optionsLayers) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = convertView;
                if (v == null) {
                    v = View.inflate(getContext(), R.layout.options_list_item, null);
                }
                TextView tv = (TextView) v.findViewById(android.R.id.text1);
                ObservationParameter ml = getItem(position);
                tv.setText(ml.getTitle());
                if (ml.getName().equalsIgnoreCase(currentLayer)) {
                    v.setBackgroundColor(Color.LTGRAY);
                    v.setSelected(true);
                } else {
                    v.setBackgroundColor(Color.TRANSPARENT);
                    v.setSelected(false);
                }
                v.setTag(ml);
                return v;
            }
        });

        l.setOnItemClickListener(observationOptionsListener);
        optionsFragment.setList("Havainnot", l);
        toggleOptionsFragment(true);
    }

    private AdapterView.OnItemClickListener satelliteOptionsListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> list, View view, int pos, long id) {
            // The tag holds the MapLayer set in getView. The name is written before the enabled
            // flag, so the layer is already stored when satellite_enabled is handled.
            MapLayer layer = (MapLayer) view.getTag();
            RainmanApp.preferences.setSatelliteLayer(layer.getName());
            Log.d("SatelliteOptions", "Selected satellite parameter: " + layer);
            RainmanApp.preferences.setSatelliteEnabled(true);
            topBar.enableSatelliteButton();
            toggleOptionsFragment(false);
        }
    };

    private AdapterView.OnItemClickListener radarOptionsListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> list, View view, int pos, long id) {
            // Writes radar_layer and then radar_enabled. Both keys lead to setLayerEnabled(RADAR),
            // so the new layer is applied even when radar was already on.
            MapLayer layer = (MapLayer) view.getTag();
            RainmanApp.preferences.setRadarLayer(layer.getName());
            Log.d("RadarOptions", "Selected radar parameter: " + layer);
            RainmanApp.preferences.setRadarEnabled(true);
            topBar.enableRadarButton();
            toggleOptionsFragment(false);
        }
    };

    /**
     * The panel and the blocker behind it are always shown or hidden together.
     */
    private void toggleOptionsFragment(boolean show) {
        optionsFragment.getView().setVisibility(show ? View.VISIBLE : View.GONE);
        topBarBlocker.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * The legend container is visible only when legend data exists and radar is enabled. For
     * example, data present with radar off hides it. The data is pushed to the fragment only if
     * the fragment has been created.
     */
    private void updateLegend() {
        boolean show = RainmanApp.getLegendData() != null;
        if (legend != null) {
            legend.setLegendData(RainmanApp.getLegendData());
        }
        show &= RainmanApp.preferences.getRadarEnabled();
        findViewById(R.id.legendLayout).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Acts only on ACTION_DOWN and consumes every event. The first press adds the sidebar and puts
     * that on the back stack; later presses toggle show and hide. Showing is committed at once,
     * with pending transactions executed, so the content exists before the slide-in. Hiding is
     * committed only when the slide-out ends.
     */
    private View.OnTouchListener menuHandleListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
                FragmentManager fgm = getFragmentManager();
                FragmentTransaction ft = fgm.beginTransaction();
                boolean hiding = false;
                sideBar = (SidebarFragment) fgm.findFragmentByTag("sidebar");
                if (sideBar == null) {
                    sideBar = new SidebarFragment();
                    sideBar.setOnLocationSelectedListener(locationSelectedListener);
                    ft.add(R.id.sidebarFrame, sideBar, "sidebar");
                    ft.addToBackStack(null);
                } else {
                    if (sideBar.isShown()) {
                        ft.hide(sideBar);
                        hiding = true;
                    } else {
                        ft.show(sideBar);
                    }
                }
                if (!hiding) {
                    ft.commit();
                    fgm.executePendingTransactions();
                } else {
                    hideKeyboard();
                }

                // The map view's size caps the measurement, so the sidebar is measured no larger
                // than the map.
                int maxHeight = mapFragment.getView().getHeight();
                int maxWidth = mapFragment.getView().getWidth();
                int maxHeightSpec = View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST);
                int maxWidthSpec = View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST);
                View frame = findViewById(R.id.sidebarFrame);
                View layout = findViewById(R.id.sidebarLayout);
                layout.measure(maxWidthSpec, maxHeightSpec);
                // Slides horizontally by the frame width. With a width of 300, showing moves from
                // -300 to 0 and hiding moves from 0 to -300.
                Animation anim = new TranslateAnimation(hiding ? 0 : -frame.getMeasuredWidth(), hiding ? -frame.getMeasuredWidth() : 0, 0, 0);
                anim.setDuration(100);
                if (hiding) {
                    // the hide is committed only after the slide-out animation
                    v.setEnabled(false);
                    // The handle stays disabled until the hide is committed at the end of the
                    // animation, so another press cannot start a new transaction on a sidebar that
                    // is still visible.
                    final View v2 = v;
                    final FragmentTransaction ft2 = ft;
                    anim.setAnimationListener(new Animation.AnimationListener() {

                        public void onAnimationStart(Animation animation) {
                        }

                        public void onAnimationRepeat(Animation animation) {
                        }

                        public void onAnimationEnd(Animation animation) {
                            ft2.commit();
                            v2.setEnabled(true);
                        }
                    });
                }
                findViewById(R.id.sidebarLayout).startAnimation(anim);
            }
            return true;
        }
    };

    /**
     * Picking a location moves the map there, marks it as searched, and closes the sidebar.
     */
    SidebarFragment.OnLocationSelectedListener locationSelectedListener = new SidebarFragment.OnLocationSelectedListener() {

        @Override
        public void onLocationSelected(Location loc) {
            if (loc == null) {
                Log.d(LOG_TAG, "selected location is null");
                return;
            }
            Log.d(LOG_TAG, String.format("Location selected: %s lat: %f lon: %f", loc.getName(), loc.getLatitude(), loc.getLongitude()));
            mapFragment.goToLocation(loc);
            mapFragment.setSearchedLocation(loc);
            // A synthetic ACTION_DOWN is replayed on the handle; because the sidebar is showing,
            // this runs the hide path.
            menuHandleListener.onTouch(menuHandle, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        }

        @Override
        public void onRequestLocationDelete(Location loc) {
            // Deletion requests from the sidebar go straight to the confirmation dialog.
            showDeletePlaceConfirmDialog(loc);
        }
    };

    /**
     * Connects the preloader to the UI: time steps and limits go to the timeline, and per-type
     * loading state goes to the top-bar spinners. Types not listed in the switches are ignored.
     */
    UnifiedPreloader.PreloaderListener loaderListener = new UnifiedPreloader.PreloaderListener() {
        @Override
        public void onTimeStepsLoaded(ArrayList<Long> timesteps) {
            timeline.addLoadedTimes(timesteps);
        }

        @Override
        public void restrictionsChanged(TimeResolution restrictions) {
            timeline.setLimits(restrictions);
        }

        @Override
        public void onLoadedTimesCleared() {
            timeline.clearLoadedTimes();
        }

        @Override
        public void onLoadingStarted(int type) {
            switch (type) {
                case UnifiedPreloader.RADAR:
                    topBar.showRadarLoading(true);
                    break;
                case UnifiedPreloader.SATELLITE:
                    topBar.showSatelliteLoading(true);
                    break;
                case UnifiedPreloader.OBSERVATIONS:
                    topBar.showObservationsLoading(true);
                    break;
                case UnifiedPreloader.LIGHTNINGS:
                    topBar.showLightningsLoading(true);
                    break;
            }
        }

        @Override
        public void onLoadingFinished(int type) {
            switch (type) {
                case UnifiedPreloader.RADAR:
                    topBar.showRadarLoading(false);
                    break;
                case UnifiedPreloader.SATELLITE:
                    topBar.showSatelliteLoading(false);
                    break;
                case UnifiedPreloader.OBSERVATIONS:
                    topBar.showObservationsLoading(false);
                    break;
                case UnifiedPreloader.LIGHTNINGS:
                    topBar.showLightningsLoading(false);
                    break;
            }
        }

        @Override
        public void onLoadingFailed(int type) {
            // Failures only show a toast and do not change any layer state.
            Toast.makeText(MainActivity.this, "Ongelma säädatan lataamisessa. Osa tiedoista voi olla puutteellisia.", Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Works like the sidebar handle but slides in from the right, using a positive offset. A new
     * legend is added to the back stack and filled at once through updateLegend. Showing a hidden
     * legend also adds a back-stack entry, while hiding does not.
     */
    private View.OnTouchListener legendHandleListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {

                FragmentManager fgm = getFragmentManager();
                FragmentTransaction ft = fgm.beginTransaction();

                boolean hiding = false;
                legend = (LegendFragment) fgm.findFragmentByTag("legend");

                if (legend == null) {
                    legend = new LegendFragment();
                    ft.add(R.id.legendFrame, legend, "legend");
                    ft.addToBackStack(null);
                    updateLegend();
                } else if (!legend.isHidden()) {
                    ft.hide(legend);
                    hiding = true;
                } else if (legend.isHidden()) {
                    ft.show(legend);
                    ft.addToBackStack(null);
                }

                if (!hiding) {
                    ft.commit();
                    fgm.executePendingTransactions();
                }

                int maxHeight = mapFragment.getView().getHeight();
                int maxWidth = mapFragment.getView().getWidth();
                int maxHeightSpec = View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST);
                int maxWidthSpec = View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST);
                View frame = findViewById(R.id.legendFrame);
                View layout = findViewById(R.id.legendLayout);
                layout.measure(maxWidthSpec, maxHeightSpec);
                // With a frame width of 250, showing slides from 250 to 0 and hiding slides from 0
                // to 250.
                Animation anim = new TranslateAnimation(hiding ? 0 : frame.getMeasuredWidth(), hiding ? frame.getMeasuredWidth() : 0, 0, 0);
                anim.setDuration(100);
                if (hiding) {
                    v.setEnabled(false);
                    final View v2 = v;
                    final FragmentTransaction ft2 = ft;
                    anim.setAnimationListener(new Animation.AnimationListener() {

                        public void onAnimationStart(Animation animation) {
                        }

                        public void onAnimationRepeat(Animation animation) {
                        }

                        public void onAnimationEnd(Animation animation) {
                            ft2.commit();
                            v2.setEnabled(true);
                        }
                    });
                }
                // The animation runs on the layout whose size was just measured.
                findViewById(R.id.legendLayout).startAnimation(anim);
            }
            return true;
        }
    };

    /**
     * Uses the timeline view's window token; any view attached to this activity's window gives the
     * same token.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        IBinder ibinder = timeline.getView().getWindowToken();
        imm.hideSoftInputFromWindow(ibinder, 0);
    }

    private void checkForUpdates() {
    }

    private void checkForCrashes() {
    }

    /**
     * The values are treated as projected map coordinates. They are stored as projCoord and
     * converted to geographic longitude and latitude through Projection. An empty name does
     * nothing and leaves the dialog open.
     */
    private void showAddPlaceDialog(final float lon, final float lat) {
        final Dialog dialog = new Dialog(this);

        Log.d(LOG_TAG, "Adding location: " + lon + ", " + lat);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.add_place_dialog_layout, null);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(v);
        final EditText placeName = (EditText) v.findViewById(R.id.add_place_name);
        Button saveButton = (Button) v.findViewById(R.id.add_place_save);
        Button cancelButton = (Button) v.findViewById(R.id.add_place_cancel);
        Button closeButton = (Button) v.findViewById(R.id.close_add_place_popup);
        // A color value of 0 is fully transparent, so only the inflated layout's own background
        // shows.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (placeName.getText() != null && placeName.getText().toString().length() > 0) {
                    Coordinates cProj = new Coordinates(lon, lat);
                    Projection proj = new Projection();
                    Coordinates cGeo = proj.projectionToCoordinates(cProj);
                    Location loc = new Location();
                    loc.longitude = cGeo.getX();
                    loc.latitude = cGeo.getY();
                    loc.projCoord = cProj;
                    loc.name = placeName.getText().toString();
                    // The new favourite is stored in preferences, from which the
                    // favourite_locations branch refreshes the sidebar and the map.
                    RainmanApp.preferences.addFavouriteLocation(loc);
                    Log.d(LOG_TAG, "Added location: " + loc.name + ", " + loc.longitude + ", " + loc.latitude + "(" + loc.projCoord.toString() + ")");
                    hideKeyboard();
                    dialog.dismiss();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideKeyboard();
                dialog.dismiss();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideKeyboard();
                dialog.dismiss();
            }
        });


        dialog.show();
    }

    /**
     * Offers renaming or deleting a favourite. A rename removes the stored entry before the name
     * changes and then stores the same object again under the new name.
     */
    private void showDeletePlaceDialog(final Location loc) {
        final Dialog dialog = new Dialog(this);

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.delete_place_dialog_layout, null);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(v);
        final EditText placeName = (EditText) v.findViewById(R.id.edit_place_name);
        placeName.setText(loc.getName());
        Button saveButton = (Button) v.findViewById(R.id.delete_place_save);
        Button deleteButton = (Button) v.findViewById(R.id.delete_place_delete);
        Button closeButton = (Button) v.findViewById(R.id.close_add_place_popup);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty name is ignored and the dialog stays open.
                if (placeName.getText() != null && placeName.getText().toString().length() > 0) {
                    RainmanApp.preferences.removeFavouriteLocation(loc);
                    loc.name = placeName.getText().toString();
                    RainmanApp.preferences.addFavouriteLocation(loc);
                    hideKeyboard();
                    dialog.dismiss();
                }
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Delete does not remove the entry here; it opens the confirmation dialog and
                // closes this one.
                showDeletePlaceConfirmDialog(loc);
                hideKeyboard();
                dialog.dismiss();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideKeyboard();
                dialog.dismiss();
            }
        });


        dialog.show();
    }

    /**
     * The favourite is removed only on the positive button; cancelling just closes the dialog.
     */
    public void showDeletePlaceConfirmDialog(final Location loc) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.confirm_delete);
        builder.setMessage(R.string.confirm_delete_message);
        builder.setPositiveButton(R.string.delete,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        RainmanApp.preferences.removeFavouriteLocation(loc);
                        dialog.dismiss();
                    }
                });
        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The shown flag is written on any dismissal, including Ok and back, so the notice appears at
     * each onStart until it has been dismissed once.
     */
    private void showAnalyticsNotification() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.analytics_title);
        builder.setMessage(R.string.analytics_text);
        builder.setPositiveButton("Ok", null);
        AlertDialog dialog = builder.create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                RainmanApp.preferences.setAnalyticsNotificationShown(true);
            }
        });
        dialog.show();
    }

    /**
     * The negative button opts out of analytics and the positive button opts back in. Both then
     * request the stored opt-out state, whose callback shows a toast for the resulting state.
     */
    public void showPrivacyDialog(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.analytics_title);
        builder.setMessage(R.string.analytics_text);

        // Shared by both buttons; optOutFlag true selects the "disabled" message.
        final GoogleAnalytics.AppOptOutCallback callback = new GoogleAnalytics.AppOptOutCallback() {
            @Override
            public void reportAppOptOut(boolean optOutFlag) {
                Toast.makeText(MainActivity.this, optOutFlag ? R.string.analytics_disabled : R.string.analytics_enabled, Toast.LENGTH_SHORT)
                        .show();
            }
        };

        builder.setNegativeButton(R.string.stop_analytics,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        GoogleAnalytics.getInstance(MainActivity.this).setAppOptOut(true);
                        GoogleAnalytics.getInstance(MainActivity.this).requestAppOptOut(callback);
                    }
                });
        builder.setPositiveButton(R.string.start_analytics,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        GoogleAnalytics.getInstance(MainActivity.this).setAppOptOut(false);
                        GoogleAnalytics.getInstance(MainActivity.this).requestAppOptOut(callback);
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

}
