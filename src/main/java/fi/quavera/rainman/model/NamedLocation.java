package fi.quavera.rainman.model;

import android.graphics.Rect;

import fi.quavera.rainman.map.model.Coordinates;
import fi.quavera.rainman.map.model.GeoPoint;
import fi.quavera.rainman.map.model.Projection;

/**
 * A place name drawn on the base map. rect holds the pixel box of its label on the tile being
 * rendered.
 */
public class NamedLocation extends Location {
    public Rect rect = new Rect();
    private GeoPoint projectedPoint;

    public NamedLocation(double lat, double lon, String name) {
        this.latitude = lat;
        this.longitude = lon;
        this.name = name;
    }

    /**
     * The location in projected metres, computed on first use.
     */
    public GeoPoint getProjectedPoint() {
        // The result is cached once. Later changes to latitude or longitude do not update it.
        if (projectedPoint == null) {
            // Projection takes x as longitude and y as latitude, the reverse of the constructor's
            // order.
            Coordinates c = new Projection().coordinatesToProjection(new Coordinates(longitude, latitude));
            projectedPoint = new GeoPoint((float) c.getX(), (float) c.getY());
        }
        return projectedPoint;
    }
}
