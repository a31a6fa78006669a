/*
 * Builds a WMS GetMap request URL for one tile of a layer, with no time parameter.
 */
package fi.quavera.rainman.map.source;

import fi.quavera.rainman.map.model.Tile;
import fi.quavera.rainman.model.ExternalMapLayer;

public class ExternalMapTileSource {

    public static String getUrl(Tile tile, ExternalMapLayer layer) {
        final String urlFormat = "%sfmi-apikey=YOUR_API_KEY&TRANSPARENT=true&FORMAT=image/png&SERVICE=WMS&VERSION=1.1.1&EXCEPTIONS=application/vnd.ogc.se_inimage&SRS=EPSG:3067&BBOX=%s&WIDTH=%s&HEIGHT=%s&LAYERS=%s&STYLES=&REQUEST=GetMap";

        // The base URL is prefixed with no separator added, and width and height are both
        // Tile.TILE_SIZE.
        String url = String.format(urlFormat, layer.getBaseUrl(), tile.boundingBox.toString(), Tile.TILE_SIZE, Tile.TILE_SIZE, layer.getName());
        return url;
    }
}
