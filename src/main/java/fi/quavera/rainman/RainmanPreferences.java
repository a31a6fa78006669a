package fi.quavera.rainman;

import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;

import fi.quavera.rainman.model.Location;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The Rainman preferences. This object provides simple way to access shared preferences stored on
 * the Android device.
 */
public class RainmanPreferences
{
    // PREFERENCE KEYS - THESE ARE THE ACTUAL NAMES OF THE PREFERENCE KEYS!

    public static final String SATELLITE_LAYER = "satellite_layer";
    public static final String SATELLITE_ENABLED = "satellite_enabled";
    public static final String RADAR_LAYER = "radar_layer";
    public static final String RADAR_ENABLED = "radar_enabled";
    public static final String LIGHTNINGS_ENABLED = "lightnings_enabled";
    public static final String MAP_ROADS_ENABLED = "map_roads_enabled";
    public static final String MAP_NAMES_ENABLED = "map_names_enabled";
    public static final String MAP_PROVINCES_ENABLED = "map_provinces_enabled";
    public static final String MAP_MUNICIPALITIES_ENABLED = "map_municipalities_enabled";
    public static final String OWN_LOCATION_ENABLED = "own_location_enabled";

    public static final String OBSERVATIONS_PARAMETER = "observations_parameter";
    public static final String OBSERVATIONS_ENABLED = "observations_enabled";

    public static final String FAVOURITE_LOCATIONS_SHOW_ENABLED =
            "favourite_locations_show_enabled";

    public static final String FORECASTS_ENABLED = "forecasts_enabled";

    public static final String RADAR_ID = "radar_id";

    public static final String FAVOURITE_LOCATIONS = "favourite_locations";

    public static final String LAST_CONFIG = "last_config";

    public static final String ANALYTICS_NOTIFICATION_SHOWN = "analytics_notification_shown";

    // Default values written on first use
    private static final String DEFAULT_SATELLITE = "eurooppa_ir108_3d_eureffin";
    private static final String DEFAULT_RADAR = "suomi_rr_eureffin";
    public static boolean DEFAULT_MAP_ROADS = true;
    public static boolean DEFAULT_MAP_NAMES = true;
    public static boolean DEFAULT_MAP_PROVINCES = false;
    public static boolean DEFAULT_MAP_MUNICIPALITIES = false;
    private static final String DEFAULT_OBSERVATION = "temperature";

    public static final String DEFAULT_RADAR_ID = "VAN";

    private SharedPreferences prefs;

    public RainmanPreferences(SharedPreferences prefs)
    {
        this.prefs = prefs;
        // The satellite layer key stands in for the whole first-use group, so these defaults are
        // written only when that key is absent; other keys of the group that are missing later are
        // not refilled.
        if(!prefs.contains(SATELLITE_LAYER))
        {
            loadDefaults();
        }
        // The map layer keys are checked on their own, so a store that already holds the first-use
        // group but not the map keys still gets map defaults.
        if(!prefs.contains(MAP_ROADS_ENABLED))
        {
            loadMapDefaults();
        }
    }

    // Returns the underlying shared preferences
    public SharedPreferences getSharedPreferences()
    {
        return this.prefs;
    }

    /**
     * Loads default values to SharedPreferences.
     */
    private void loadDefaults()
    {
        // All first-use values go into one editor and one apply, so a listener sees them land
        // together rather than key by key.
        SharedPreferences.Editor e = prefs.edit();

        e.putString(SATELLITE_LAYER, DEFAULT_SATELLITE);
        e.putBoolean(SATELLITE_ENABLED, false);

        e.putString(RADAR_LAYER, DEFAULT_RADAR);
        e.putBoolean(RADAR_ENABLED, true);

        e.putBoolean(LIGHTNINGS_ENABLED, false);

        e.putString(OBSERVATIONS_PARAMETER, DEFAULT_OBSERVATION);
        e.putBoolean(OBSERVATIONS_ENABLED, false);

        e.putBoolean(OWN_LOCATION_ENABLED, false);

        // An empty JSON array is stored so the favourites list always parses to an empty list
        // instead of null.
        e.putString(FAVOURITE_LOCATIONS, "[]");

        e.putBoolean(FAVOURITE_LOCATIONS_SHOW_ENABLED, true);

        e.putBoolean(FORECASTS_ENABLED, true);

        e.putString(RADAR_ID, DEFAULT_RADAR_ID);

        // The write is asynchronous, but reads from the same preferences object see the new values
        // at once.
        e.apply();
    }

    /**
     * Loads the default map layer settings.
     */
    private void loadMapDefaults()
    {
        SharedPreferences.Editor e = prefs.edit();

        // These defaults are public and non-final, so whatever values they hold when this runs are
        // what get stored.
        e.putBoolean(MAP_ROADS_ENABLED, DEFAULT_MAP_ROADS);
        e.putBoolean(MAP_NAMES_ENABLED, DEFAULT_MAP_NAMES);
        e.putBoolean(MAP_PROVINCES_ENABLED, DEFAULT_MAP_PROVINCES);
        e.putBoolean(MAP_MUNICIPALITIES_ENABLED, DEFAULT_MAP_MUNICIPALITIES);

        e.apply();
    }

    public void registerOnPreferenceChangeListener(final SharedPreferences.OnSharedPreferenceChangeListener listener)
    {
        prefs.registerOnSharedPreferenceChangeListener(listener);
    }

    public void removeOnPreferenceChangeListener(final SharedPreferences.OnSharedPreferenceChangeListener listener)
    {
        prefs.unregisterOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Returns true if the radar layers are currently enabled.
     * @return true if radar layers are enabled, false otherwise
     */
    public boolean getRadarEnabled()
    {
        return getBool(RADAR_ENABLED);
    }

    /**
     * Returns the radar layer currently toggled.
     * @return the name of the radar layer
     */
    public String getRadarLayer()
    {
        return getString(RADAR_LAYER);
    }

    /**
     * Sets the enabled state of the radar layer.
     * @param enabled true if the radar layer is enabled, false otherwise
     */
    public void setRadarEnabled(boolean enabled) {
        setBool(RADAR_ENABLED, enabled);
    }

    /**
     * Toggle the radar layer.
     * @param layer the name of the layer
     */
    public void setRadarLayer(String layer) {
        setString(RADAR_LAYER, layer);
    }

    /**
     * Toggle the satellite layer.
     * @param layer the name of the layer
     */
    public void setSatelliteLayer(String layer) {
        setString(SATELLITE_LAYER, layer);
    }

    /**
     * Returns the satellite layer currently toggled.
     * @return the name of the satellite layer
     */
    public String getSatelliteLayer() {
        return getString(SATELLITE_LAYER);
    }

    public void setSatelliteEnabled(boolean enabled) {
        setBool(SATELLITE_ENABLED, enabled);
    }

    public boolean getSatelliteEnabled() {
        return getBool(SATELLITE_ENABLED);
    }

    public void setLightningsEnabled(boolean enabled) { setBool(LIGHTNINGS_ENABLED, enabled); }

    public boolean getLightningsEnabled() { return getBool(LIGHTNINGS_ENABLED); }

    /**
     * Sets the enabled state of observation overlay.
     * @param enabled true if observations overlay is enabled, false otherwise
     */
    public void setObservationsEnabled(boolean enabled) { setBool(OBSERVATIONS_ENABLED, enabled); }

    /**
     * Returns the enabled state of observation overlay.
     * @return true if observation overlay is enabled, false otherwise
     */
    public boolean getObservationsEnabled() { return getBool(OBSERVATIONS_ENABLED); }

    /**
     * Change the current observations parameter
     * @param param the parameter to change to
     */
    public void setObservationsParameter(String param) {
        setString(OBSERVATIONS_PARAMETER, param);
    }

    /**
     * Returns the observation parameter currently enabled.
     * @return the parameter name
     */
    public String getObservationsParameter() {
        return getString(OBSERVATIONS_PARAMETER);
    }

    public void setMapRoadsEnabled(boolean roads) {
        setBool(MAP_ROADS_ENABLED, roads);
    }

    public boolean getMapRoadsEnabled() {
        return getBool(MAP_ROADS_ENABLED);
    }

    public void setMapNamesEnabled(boolean names) {
        setBool(MAP_NAMES_ENABLED, names);
    }

    public boolean getMapNamesEnabled() {
        return getBool(MAP_NAMES_ENABLED);
    }

    public void setMapProvincesEnabled(boolean boundaries) {
        setBool(MAP_PROVINCES_ENABLED, boundaries);
    }

    public boolean getMapProvincesEnabled() {
        return getBool(MAP_PROVINCES_ENABLED);
    }

    public void setMapMunicipalitiesEnabled(boolean boundaries) {
        setBool(MAP_MUNICIPALITIES_ENABLED, boundaries);
    }

    public boolean getMapMunicipalitiesEnabled() { return getBool(MAP_MUNICIPALITIES_ENABLED); }

    public void setOwnLocationEnabled(boolean enabled) {
        setBool(OWN_LOCATION_ENABLED, enabled);
    }

    public boolean getOwnLocationEnabled() { return getBool(OWN_LOCATION_ENABLED); }

    /**
     * Each setter opens its own editor and applies it, so a run of setters gives one write and one
     * listener call per key.
     */
    private synchronized void setBool(String key, boolean val) {
        SharedPreferences.Editor e = prefs.edit();
        e.putBoolean(key, val);
        e.apply();
    }

    private synchronized boolean getBool(String key) {
        // A key that was never written reads as false, which differs from the stored default for
        // keys like radar enabled or forecasts enabled.
        return prefs.getBoolean(key, false);
    }

    private synchronized void setString(String key, String value) {
        SharedPreferences.Editor e = prefs.edit();
        e.putString(key, value);
        e.apply();
    }

    private synchronized String getString(String key) {
        // Returns null for a key that was never written; callers of the layer and parameter
        // getters must handle that.
        return getString(key, null);
    }

    private synchronized String getString(String key, String def) {
        return prefs.getString(key, def);
    }

    /**
     * Returns the set of locations that are saved as a favourite. It can also return empty list if
     * no favourite locations have been set by the user.
     * @return the set of locations that are marked as favourite by the user
     */
    public synchronized List<Location> getFavouriteLocations()
    {
        // A missing favourites key falls back to an empty array, so the parse below has input to
        // read.
        String favouritesJson = getString(FAVOURITE_LOCATIONS, "[]");
        Gson gson = new Gson();

        // Gson returns null for a stored empty string, which would make the loop below throw.
        Location[] favourites = gson.fromJson(favouritesJson, Location[].class);

        List<Location> ret = new ArrayList<>();

        for(Location l : favourites)
        {
            ret.add(l);
        }

        return ret;
    }

    /**
     * Adds a single favourite location.
     * @param location the location to add
     */
    public synchronized void addFavouriteLocation(final Location location) {
        // A hash set drops duplicates, so equal locations already stored twice collapse to one;
        // the saved order follows the set, not insertion order.
        Set<Location> favourites = new HashSet<>(getFavouriteLocations());

        // Adding a location that is already present still rewrites the whole list.
        if (!favourites.contains(location)) {
            favourites.add(location);
        }

        Gson gson = new Gson();
        String json = gson.toJson(favourites.toArray(new Location[0]));

        SharedPreferences.Editor e = prefs.edit();
        e.putString(FAVOURITE_LOCATIONS, json);
        e.apply();
    }

    /**
     * Remove a single favourite location.
     * @param location the location to remove
     */
    public synchronized void removeFavouriteLocation(final Location location) {
        // Only the first equal entry is removed; a duplicate stays in the list.
        List<Location> favourites = getFavouriteLocations();

        boolean removed = favourites.remove(location);
        // A location that is not in the list is only logged, and the unchanged list is still
        // written back.
        if (!removed) {
            Log.w("FavouriteLocations", "Failed to remove favourite location. " +
                    "This should not happen!");
        }

        Gson gson = new Gson();
        String json = gson.toJson(favourites.toArray(new Location[0]));

        SharedPreferences.Editor e = prefs.edit();
        e.putString(FAVOURITE_LOCATIONS, json);
        e.apply();
    }

    /**
     * Returns true if the forecasts are currently enabled.
     *
     * @return true if forecasts are enabled, false otherwise
     */
    public boolean getForecastsEnabled()
    {
        return getBool(FORECASTS_ENABLED);
    }

    /**
     * Turns the visibility of forecasts boxes on and off.
     *
     * @param enabled true if forecast boxes should be visible, false otherwise
     */
    public void setForecastsEnabled(boolean enabled)
    {
        setBool(FORECASTS_ENABLED, enabled);
    }

    /**
     * Returns true if the favourite locations are currently enabled.
     * @return true if favourite locations are enabled, false otherwise
     */
    public boolean getFavoriteLocationsShowEnabled()
    {
        return getBool(FAVOURITE_LOCATIONS_SHOW_ENABLED);
    }

    /**
     * Turns the visibility of favourite locations on and off.
     *
     * @param enabled true if favourite locations should be visible, false otherwise
     */
    public void setFavoriteLocationsShowEnabled(boolean enabled)
    {
        setBool(FAVOURITE_LOCATIONS_SHOW_ENABLED, enabled);
    }

    /**
     * Set the last used config as a JSON String
     * @param jsonConfig the config as a JSON String
     */
    public void setLastConfig(String jsonConfig) {
        setString(LAST_CONFIG, jsonConfig);
    }

    /**
     * @return last used config as a JSON String or null if no config has been saved
     */
    public String getLastConfig() {
        // Null means no config has been saved yet.
        return getString(LAST_CONFIG, null);
    }

    /**
     * Sets the radar id.
     * @param radarId the radar id
     */
    public void setRadarId(String radarId) {
        setString(RADAR_ID, radarId);
    }

    /**
     * Returns the current radar id.
     */
    public String getRadarId()
    {
        // Falls back to the radar id default even if the key was never written, unlike the other
        // string getters.
        return getString(RADAR_ID, DEFAULT_RADAR_ID);
    }

    /**
     * Returns true if analytics notification has been shown.
     *
     * @return true if analytics notification is shown, false otherwise
     */
    public boolean getAnalyticsNotificationShown()
    {
        return getBool(ANALYTICS_NOTIFICATION_SHOWN);
    }

    /**
     * Sets analytics notification has been successfully shown to user.
     *
     * @param shown boolean value, true if analytics notification was displayed to user.
     */
    public void setAnalyticsNotificationShown(boolean shown)
    {
        setBool(ANALYTICS_NOTIFICATION_SHOWN, shown);
    }
}
