/*
 * Holds a service's list of external map layers.
 */
package fi.quavera.rainman.model;

import java.util.ArrayList;

public class ExternalMapService extends  RainmanService {
    ArrayList<ExternalMapLayer> layers = new ArrayList<>();


    public ArrayList<ExternalMapLayer> getLayers() {
        return layers;
    }

    /**
     * First layer, or null when the list is empty.
     */
    public ExternalMapLayer getLayer() {
        return layers != null && !layers.isEmpty() ? layers.get(0) : null;
    }
}
