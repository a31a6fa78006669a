/*
 * Map layer with a base URL, a map of localized titles and its own tile hash prefix.
 */
package fi.quavera.rainman.model;

import java.util.Map;

public class ExternalMapLayer extends Layer {
    public static final String LOG_TAG = "ExternalMapLayer";
    public String baseUrl;
    public Map<String, String> title;
    public String type;
    public String category;
    public String maxScaleDenominator;


    public void setBaseUrl(String baseUrl) { this.baseUrl = baseUrl; }
    public String getBaseUrl() { return baseUrl; }

    /**
     * Uses the Finnish entry of the title map, falling back to the inherited layer name when that
     * entry is missing.
     */
    public String getTitle() {
        String title = this.title.get("fi");
        if(title == null) {
            title = name;

        }
        return title;
    }


    @Override
    public String getHashPrefix() {
        return "external_map_";
    }
}
