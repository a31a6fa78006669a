/*
 * Each location is projected to screen coordinates through getXForLon and getYForLat and drawn as
 * one shared pin bitmap centred on that point. setMarkers swaps in a copy of the given list, so
 * later changes to the caller's list do not reach the overlay. onTouch returns the first location
 * whose pin lies within 30 pixels of the touch on both axes.
 */
package fi.quavera.rainman.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;

import fi.quavera.rainman.R;
import fi.quavera.rainman.map.model.Coordinates;
import fi.quavera.rainman.view.MapView;

import java.util.ArrayList;

/**
 * Draws favourite-location pins on the map and hit-tests touches against them. Marker changes,
 * drawing and touches are synchronized on the overlay.
 */
public class FavoriteLocationOverlay extends MarkerOverlay<Location> {
    @SuppressWarnings("unused")
    private static final String LOG_TAG = "FavoriteLocationOverlay";

    ArrayList<Location> markers = new ArrayList<>();
    Bitmap locationMarkerBitmap;
    Paint paint = new Paint();
    public static final long MARKER_DISTANCE = 60;



    public FavoriteLocationOverlay(MapView parent) {
        super(parent);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(25);
        paint.setTextAlign(Paint.Align.LEFT);
        locationMarkerBitmap = BitmapFactory.decodeResource(parent.getContext().getResources(), R.drawable.map_pin_temporary);
    }


    /**
     * Draws nothing while the overlay is disabled; locations without projected coordinates are
     * skipped.
     */
    @Override
    public synchronized void drawMarkers(Canvas canvas) {
        if(isEnabled()) {
        if (markers != null && !markers.isEmpty()) {
                for (Location lm : markers) {
                    Coordinates coord = lm.getProjectedCoordinates();
                    if(coord != null) {
                        float x = getXForLon((float) coord.getX());
                        float y = getYForLat((float) coord.getY());
                        // Subtracting half the bitmap size centres the pin on the point; for a
                        // 48-pixel pin drawn at x 200 the left edge is 176.
                        canvas.drawBitmap(locationMarkerBitmap, x - locationMarkerBitmap.getWidth() / 2, y - locationMarkerBitmap.getHeight() / 2, null);
                    }
                }
            }
        }
    }


    @Override
    public synchronized void addMarker(Location l) {
        markers.add(l);
    }

    @Override
    public synchronized void removeMarker(Location l) {
        markers.remove(l);
    }

    @Override
    synchronized public void setMarkers(ArrayList<Location> locations) {
        // A null list clears the markers instead of leaving the field null.
        markers = locations != null ? new ArrayList<>(locations) : new ArrayList<Location>();
    }

    @Override
    synchronized public void clearMarkers() {
        markers.clear();
    }

    @Override
    public synchronized Location onTouch(MotionEvent e) {
        if(isEnabled()) {
            float x = e.getX();
            float y = e.getY();
            for (Location l : markers) {
                Coordinates projCoord = l.projCoord;
                if (projCoord != null) {
                    float locX = getXForLon((float) projCoord.getX());
                    float locY = getYForLat((float) projCoord.getY());
                    // The hit box is 60 by 60 pixels around the pin centre; a touch at (110, 95)
                    // hits a pin at (100, 100). List order decides between overlapping pins.
                    if (Math.abs(x - locX) < 30.0F && Math.abs(y - locY) < 30.0F) {
                        return l;
                    }
                }
            }
        }
        return null;
    }
}
