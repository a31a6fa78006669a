/*
 * Keeps a service's map layers in a dictionary, offering the whole set, lookup by key, or a subset
 * filtered by layer type.
 */
package fi.quavera.rainman.model;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

public class MapService extends RainmanService {
    String timeResolution;

    int timesteps;

    Dictionary<String, MapLayer> layers = new Hashtable<String, MapLayer>();

    public Dictionary<String, MapLayer> getLayers() {
        return this.layers;
    }

    /**
     * Builds a new dictionary of layers whose type matches case-insensitively, keyed by getName;
     * the stored dictionary is left unchanged.
     */
    public Dictionary<String, MapLayer> getLayers(String type) {
        Dictionary<String, MapLayer> typeLayers = new Hashtable<String, MapLayer>();
        for (Enumeration<MapLayer> e = this.layers.elements(); e.hasMoreElements();) {
            MapLayer l = e.nextElement();
            if (type.equalsIgnoreCase(l.getType())) {
                typeLayers.put(l.getName(), l);
            }
        }

        return typeLayers;
    }

    public MapLayer getLayer(String key) {
        return this.layers.get(key);
    }
}
