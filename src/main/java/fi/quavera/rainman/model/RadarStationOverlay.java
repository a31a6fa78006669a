/*
 * Draws radar station pins on a map view and resolves touches to a station. Each radar's projected
 * position becomes screen pixels through the base class helpers, and its pin is centred there. The
 * radar set as current gets the disabled pin instead of the normal one. Touches are tested against
 * a pin-sized box around each radar in list order, and the first hit is returned.
 */
package fi.quavera.rainman.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;
import android.view.MotionEvent;

import fi.quavera.rainman.R;
import fi.quavera.rainman.map.model.Coordinates;
import fi.quavera.rainman.map.model.Radar;
import fi.quavera.rainman.view.MapView;

import java.util.ArrayList;

public class RadarStationOverlay extends MarkerOverlay<Radar> {

	private final static String LOG_TAG = "RadarStationOverlay";
	
	ArrayList<Radar> markers = new ArrayList<Radar>();

	/**
	 * Static, so the pins are shared by all instances and replaced by each constructor.
	 */
	private static Bitmap radarBitmap = null;
	private static Bitmap radarDisabledBitmap = null;
    /**
     * Radar shown with the disabled pin; it is matched by name rather than by object identity.
     */
    private Radar currentRadar;

	Paint paint = new Paint();

	public RadarStationOverlay(MapView parent) {
		super(parent);
		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(25);
		paint.setTextAlign(Paint.Align.LEFT);
		radarBitmap = BitmapFactory.decodeResource(parent.getContext().getResources(), R.drawable.radar_pin);
		radarDisabledBitmap = BitmapFactory.decodeResource(parent.getContext().getResources(), R.drawable.radar_pin_disabled);
	}

	/**
	 * A disabled layer is only logged and not drawn. The current radar is drawn with the
	 * disabled pin, matched by name ignoring case; a radar with a null name would throw here.
	 */
	public void drawMarkers(Canvas canvas) {
		if (!isEnabled()) {
			Log.w(LOG_TAG, "Radar station layer disabled. NOT drawing!");
			return;
		}
		for (Radar r : markers) {
			if (r != null) {
				Coordinates coord = r.getProjectedCoordinates();

				float x = getXForLon((float)coord.getX());
				float y = getYForLat((float)coord.getY());

                Bitmap drawnMarker = radarBitmap;
                if (currentRadar != null && r.getName().equalsIgnoreCase(currentRadar.getName())) {
                    drawnMarker = radarDisabledBitmap;
                }

				// Offsets by half the bitmap size so the pin's centre lands on the station.
				canvas.drawBitmap(drawnMarker, x - drawnMarker.getWidth()/2, y - drawnMarker.getHeight()/2, null);
			}
		}
	}
	
	/**
	 * Synchronized on the overlay, like removeMarker and setMarkers.
	 */
	public synchronized void addMarker(Radar r) {
		markers.add(r);
	}
	
	public synchronized void removeMarker(Radar r) {
		markers.remove(r);
	}
	
	/**
	 * Copies the given list so the caller's later changes do not reach it; null gives an empty
	 * list.
	 */
	public synchronized void setMarkers(ArrayList<Radar> m) {
		if (m != null)
			markers = new ArrayList<Radar>(m);
		else
			markers = new ArrayList<Radar>();
	}

    public Radar getCurrentRadar() {
        return currentRadar;
    }

    public void setCurrentRadar(Radar currentRadar) {
        this.currentRadar = currentRadar;
    }

    public  void clearMarkers() {
		markers.clear();
	}

	/**
	 * Returns the first radar within half the enabled pin's width and height of the touch, e.g.
	 * within 16 pixels horizontally for a 32-pixel-wide pin. That box is used even for the current
	 * radar, which is drawn with the disabled pin. A disabled layer returns null.
	 */
	public Radar onTouch(MotionEvent event) {
		if (!isEnabled())
			return null;
		float x = event.getX();
		float y = event.getY();
		for (Radar r : markers) {
			float markerx = getXForLon((float)r.getProjectedCoordinates().getX());
			float markery = getYForLat((float)r.getProjectedCoordinates().getY());
			if (Math.abs(x - markerx) < radarBitmap.getWidth()/2) {
				if (Math.abs(y - markery) < radarBitmap.getHeight()/2) {
					Log.d(LOG_TAG, String.format("Radar hit!\n%s", r.toString()));
					return r;
				}
			}
		}
		return null;
	}
	
}
