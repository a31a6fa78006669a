/*
 * Base for overlays that keep markers of type T and draw them on a MapView canvas. Subclasses
 * convert coordinates with getXForLon and getYForLat, which project through the parent view
 * against activeDrawingBBox.
 */
package fi.quavera.rainman.model;

import android.graphics.Canvas;
import android.view.MotionEvent;

import fi.quavera.rainman.map.model.BoundingBox;
import fi.quavera.rainman.view.MapView;

import java.util.ArrayList;

public abstract class MarkerOverlay<T> {
    private boolean enabled;

    protected MapView parent;
    /**
     * Starts as the parent's bounding box at construction; after setActiveDrawingBbox, later pixel
     * conversions use the new box.
     */
    private BoundingBox activeDrawingBBox;

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public MarkerOverlay(MapView parent) {
        this.parent = parent;
        this.activeDrawingBBox = parent.getbBox();
    }

    protected int getXForLon(float lon) {
        return this.parent.getPixelXForLon(lon, this.activeDrawingBBox);
    }

    protected int getYForLat(float lat) {
        return this.parent.getPixelYForLat(lat, this.activeDrawingBBox);
    }

    public void setActiveDrawingBbox(BoundingBox box) {
        this.activeDrawingBBox = box;
    }

    public abstract void addMarker(T marker);

    public abstract void removeMarker(T marker);

    public abstract void setMarkers(ArrayList<T> markers);

    public abstract void clearMarkers();

    public abstract T onTouch(MotionEvent event);

    public abstract void drawMarkers(Canvas canvas);
}
