/*
 * Builds a WMS GetMap request URL for one tile of a layer at a given instant, adding a time
 * parameter formatted in UTC.
 */
package fi.quavera.rainman.map.source;

import android.annotation.SuppressLint;

import fi.quavera.rainman.map.model.Tile;
import fi.quavera.rainman.model.MapLayer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class WebTileSource {

    public static final float DEFAULT_TILE_SIZE_COORD = 100000;

    @SuppressLint("SimpleDateFormat")
    private static SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

    /**
     * Synchronized because the shared static SimpleDateFormat is not thread-safe. The zone is set
     * to UTC so the literal Z is correct; for example, time 0 gives 1970-01-01T00:00:00Z.
     */
    public static synchronized String getUrl(Tile tile, MapLayer layer, long time) {
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String timeString = timeFormat.format(new Date(time));
        final String urlFormat = "%sfmi-apikey=YOUR_API_KEY&TRANSPARENT=true&FORMAT=image/png&SERVICE=WMS&VERSION=1.1.1&EXCEPTIONS=application/vnd.ogc.se_inimage&SRS=EPSG:3067&BBOX=%s&WIDTH=%s&HEIGHT=%s&LAYERS=%s&STYLES=&REQUEST=GetMap&time=%s";

        String url = String.format(urlFormat, layer.getBaseUrl(), tile.boundingBox.toString(), Tile.TILE_SIZE, Tile.TILE_SIZE, layer.getName(), timeString);
        return url;
    }

}
