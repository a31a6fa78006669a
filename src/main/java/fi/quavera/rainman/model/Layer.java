package fi.quavera.rainman.model;

/**
 * Base of every map layer. The name identifies the layer in cache keys and preferences; Gson fills
 * it from the "name" key of the config JSON.
 */
public class Layer {
    String name;

    /**
     * Needed by Gson. name stays null when the config lacks it.
     */
    public Layer() {
    }

    public Layer(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Prefix of the cache keys of this layer's tiles.
     */
    public String getHashPrefix() {
        // A null name gives the prefix "null_".
        return name + "_";
    }
}
