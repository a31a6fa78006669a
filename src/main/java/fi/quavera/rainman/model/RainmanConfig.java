/*
 * Parses a JSON configuration string into map, lightning, observation and external map services,
 * legend data, localised strings and radar stations, which the getters then return. All parsing
 * happens in the constructor. The "services" array is sorted by each entry's name, "configuration"
 * supplies legends and radars, and the top-level "strings" supplies translations. org.json walks
 * the structure while Gson fills individual objects. A JSONException is only logged, so a
 * malformed document leaves an object holding whatever was parsed before the failure.
 */
package fi.quavera.rainman.model;

import android.util.Log;

import com.google.gson.Gson;

import fi.quavera.rainman.map.model.Radar;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RainmanConfig {
    /**
     * Keyed by service name, so a later service with the same name replaces the earlier one.
     */
    Dictionary<String, MapService> mapServices = new Hashtable<String, MapService>();
    LightningService lightningService;
    ObservationService observationService;
    ExternalMapService externalMapService;
    Dictionary<String, LegendData> legends = new Hashtable<String, LegendData>();
    /**
     * Maps a string key to a table of language code to text.
     */
    Dictionary<String, Dictionary<String, String>> strings = new Hashtable<String, Dictionary<String, String>>();
    /**
     * Keyed by each radar's id.
     */
    Dictionary<String, Radar> radars = new Hashtable<String, Radar>();

    public interface OnRainmanConfigUpdatedListener {
        void onConfigUpdated(RainmanConfig config);
    }

    /**
     * Sections are read in a fixed order: services, legends, strings, radars. A missing or
     * mistyped key stops parsing there, and every later section stays empty or null.
     */
    public RainmanConfig(final String data) {
        JSONObject json;
        try {
            json = new JSONObject(data);

            Gson gson = new Gson();
            JSONArray serviceArray = json.getJSONArray("services");
            for (int i = 0; i < serviceArray.length(); i++) {
                JSONObject o = serviceArray.getJSONObject(i);
                String name = o.getString("name");

                // Names are compared ignoring case. Any other name, including a misspelled special
                // one, becomes a MapService.
                if (name.equalsIgnoreCase("lightning")) {
                    lightningService = gson.fromJson(o.toString(), LightningService.class);
                } else if (name.equalsIgnoreCase("observation")) {
                    observationService = gson.fromJson(o.toString(), ObservationService.class);
                } else if (name.equalsIgnoreCase("externalMaps")) {
                    externalMapService = new ExternalMapService();
                    externalMapService.name = name;
                    externalMapService.baseUrl = o.getString("baseUrl");
                    Object layers = o.get("layers");
                    // "layers" may be an object mapping category name to an array of layers, or a
                    // plain array; anything that is not an object is cast to an array.
                    if (layers instanceof JSONObject) { // categories
                        JSONObject layersSet = (JSONObject) layers;
                        Iterator<String> keys = layersSet.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            JSONArray layersArray = layersSet.getJSONArray(key);
                            for (int l = 0; l < layersArray.length(); l++) {
                                // Gson fills each layer from its JSON text. The layer then gets
                                // its category key and the service's baseUrl, which overrides
                                // anything read from the layer itself.
                                ExternalMapLayer ml = gson.fromJson(layersArray.get(l).toString(), ExternalMapLayer.class);
                                ml.category = key;
                                ml.baseUrl = externalMapService.baseUrl;
                                externalMapService.layers.add(ml);
                            }
                        }
                    } else { // no categories
                        JSONArray layersArray = (JSONArray) layers;
                        for (int l = 0; l < layersArray.length(); l++) {
                            String s = layersArray.get(l).toString();
                            ExternalMapLayer ml = gson.fromJson(s, ExternalMapLayer.class);
                            ml.baseUrl = externalMapService.baseUrl;
                            externalMapService.layers.add(ml);
                        }
                    }
                } else {
                    MapService mapService = new MapService();
                    mapService.name = name;
                    mapService.baseUrl = o.getString("baseUrl");
                    Object layers = o.get("layers");
                    if (layers instanceof JSONObject) { // categories
                        JSONObject layersSet = (JSONObject) layers;
                        Iterator<String> keys = layersSet.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            JSONArray layersArray = layersSet.getJSONArray(key);
                            for (int l = 0; l < layersArray.length(); l++) {
                                MapLayer ml = gson.fromJson(layersArray.get(l).toString(), MapLayer.class);
                                ml.category = key;
                                ml.baseUrl = mapService.baseUrl;
                                // Order is the index within its own category array. With
                                // {"base":[A,B],"overlay":[C]}, A gets 0, B gets 1 and C gets 0
                                // again. Layers from a plain array are given no order here.
                                ml.setOrder(l);
                                // Layers are keyed by name, so a duplicate name within a service
                                // keeps only the last one parsed.
                                mapService.layers.put(ml.name, ml);
                            }

                        }
                    } else { // no categories
                        JSONArray layersArray = (JSONArray) layers;
                        for (int l = 0; l < layersArray.length(); l++) {
                            String s = layersArray.get(l).toString();
                            MapLayer ml = gson.fromJson(s, MapLayer.class);
                            ml.baseUrl = mapService.baseUrl;
                            mapService.layers.put(ml.name, ml);
                        }
                    }
                    mapServices.put(mapService.name, mapService);
                }
            }
            // Legends and radars come from "configuration", but strings are read from the top
            // level.
            JSONObject configs = json.getJSONObject("configuration");

            JSONObject jLegends = configs.getJSONObject("legends");
            Iterator<String> keys = jLegends.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Each legend value is taken as a string and handed to Gson to build the
                // LegendData.
                String legendObject = jLegends.getString(key);
                LegendData legendData = gson.fromJson(legendObject, LegendData.class);
                legends.put(key, legendData);
            }

            JSONObject allStrings = json.getJSONObject("strings");
            keys = allStrings.keys();
            while (keys.hasNext()) {
                String rootKey = keys.next();
                Hashtable<String, String> localisedString = new Hashtable<String, String>();
                JSONObject languageVersions = allStrings.getJSONObject(rootKey);
                Iterator<String> languages = languageVersions.keys();
                while (languages.hasNext()) {
                    String language = languages.next();
                    // For {"title":{"en":"Rain"}}, this stores title, then en, then Rain.
                    localisedString.put(language, languageVersions.getString(language));
                }
                strings.put(rootKey, localisedString);
            }

            // The radar array is read as text and parsed by Gson in one call.
            String sRadars = configs.getString("radars");
            Radar[] array = gson.fromJson(sRadars, Radar[].class);
            for (Radar r : array) {
                radars.put(r.getId(), r);
            }

        } catch (JSONException e) {
            Log.e("Config", "Failed to parse config.json");
            e.printStackTrace();
        }

    }

    public final Dictionary<String, MapService> getMapServices() {
        return mapServices;
    }

    public final LightningService getLightningService() {
        return lightningService;
    }

    public final ObservationService getObservationService() {
        return observationService;
    }

    public final ExternalMapService getExternalMapService() {
        return externalMapService;
    }

    public LegendData getLegendData(String key) {
        return legends.get(key);
    }

    /**
     * Looks up the service named exactly "radar_forecast". Unlike the special-name checks, this
     * match is case-sensitive, and it returns null when no such service exists.
     */
    public MapService getForecastService() {
        return mapServices.get("radar_forecast");
    }

    /**
     * Returns null when either the key or the language is missing, with no fallback to another
     * language.
     */
    public String getLocalisedString(String forKey, String forLanguage) {
        Dictionary<String, String> langVals = strings.get(forKey);
        String result = null;
        if (langVals != null) {
            result = langVals.get(forLanguage);
        }
        return result;
    }

    public Dictionary<String, Radar> getRadarStations() {
        return radars;
    }
}
