/*
 * Draws weather observation markers on a map view and shows a detail bubble for one chosen
 * observation. The active ObservationParameter decides what each marker shows. For wind speed it
 * is a rotated arrow bitmap coloured by speed, with the value on top. Otherwise it is the value
 * with its unit on a white box. drawMarkers and the list-changing methods lock the overlay, and
 * the popup observation is found again by station id in the current list before its bubble is
 * drawn. One Paint is shared by all drawing, so its text size, alignment and typeface carry over
 * between calls.
 */
package fi.quavera.rainman.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;

import fi.quavera.rainman.R;
import fi.quavera.rainman.map.model.Coordinates;
import fi.quavera.rainman.view.MapView;

import java.util.ArrayList;
import java.util.Iterator;

public class ObservationOverlay extends MarkerOverlay<Observation> {

  private final static String LOG_TAG = "ObservationOverlay";
  /**
   * Bitmaps keyed by their drawable resource id; being static, they are shared by every instance
   * and replaced each time an overlay is constructed.
   */
  private static SparseArray<Bitmap> windMarkers;

  /**
   * Static bubble backgrounds, also reloaded by each constructor. The pin-up bitmap is used for
   * centred bubbles placed below the point, pin-down for centred bubbles above it, and side for
   * bubbles opening sideways near a screen edge.
   */
  private static Bitmap bubblePinUp;

  private static Bitmap bubblePinDown;
  private static Bitmap bubblePinSide;


  /**
   * Observations to draw. setMarkers swaps in a fresh copy, while addMarker, removeMarker and
   * clearMarkers change this list in place.
   */
  ArrayList<Observation> markers = new ArrayList<Observation>();
  /**
   * Observation whose bubble is shown; only its station id is used, to find the matching entry in
   * markers.
   */
  private Observation currentPopup;

  /**
   * Parameter chosen for display; while it is null, drawMarkers draws nothing.
   */
  private ObservationParameter observationParameter = null;

  Paint paint = new Paint();

  /**
   * Decodes all marker and bubble bitmaps, so the static fields end up holding the copies from the
   * most recently built overlay.
   */
  public ObservationOverlay(MapView parent) {
    super(parent);
    paint.setStyle(Paint.Style.FILL);
    paint.setTextSize(25);
    paint.setTextAlign(Paint.Align.LEFT);
    Context ctx = parent.getContext();
    loadWindMarkerBitmaps(ctx);

    bubblePinUp = BitmapFactory.decodeResource(parent.getContext().getResources(),
        R.drawable.pop_up_pin_up);


    bubblePinDown = BitmapFactory.decodeResource(parent.getContext().getResources(), R.drawable.pop_up_pin_down);

    bubblePinSide = BitmapFactory.decodeResource(parent.getContext().getResources(), R.drawable.popup_side);
  }


    /**
     * Keys each bitmap by its resource id, so lookups name the drawable directly rather than an
     * index into resIds.
     */
    private void loadWindMarkerBitmaps(Context ctx) {
        windMarkers = new SparseArray<Bitmap>();

        int[] resIds = {R.drawable.tuulinuoli_neon_violet,
                R.drawable.tuulinuoli_ei_suuntaa,
                R.drawable.tuulinuoli_white,
                R.drawable.tuulinuoli_blue,
                R.drawable.tuulinuoli_violet,
                R.drawable.tuulinuoli_orange,
                R.drawable.tuulinuoli_red
        };
        for (int resId : resIds) {
            Bitmap bitmap = BitmapFactory.decodeResource(ctx.getResources(), resId);
            windMarkers.put(resId, bitmap);
        }
    }


    /**
     * Returns the no-direction arrow whenever the direction is null, whatever the speed. Otherwise
     * the speed picks a band with exclusive upper bounds 4, 8, 13 and 21: 5.0 gives blue, 13.0
     * gives orange, and anything from 21 up gives red.
     */
    private Bitmap getBitmapForWindSpeedObservation(Observation o) {
        double speed = o.getWindSpeed();

        if (o.getWindDirection() == null) {
            return windMarkers.get(R.drawable.tuulinuoli_ei_suuntaa);
        } else {
            return speed < 4.0 ? windMarkers.get(R.drawable.tuulinuoli_white) :
                    (speed < 8.0 ? windMarkers.get(R.drawable.tuulinuoli_blue) :
                            (speed < 13.0 ? windMarkers.get(R.drawable.tuulinuoli_violet) :
                                    (speed < 21.0 ? windMarkers.get(R.drawable.tuulinuoli_orange) :
                                            windMarkers.get(R.drawable.tuulinuoli_red))));
        }
  }




	/**
	 * Skips null observations and those with no text for the parameter. The size 20 set for wind
	 * labels stays on the shared Paint for later labels and frames until drawInfoBubble sets 25
	 * again.
	 */
	public synchronized void drawMarkers(Canvas canvas) {
        if (observationParameter == null) {
            Log.d(LOG_TAG, "No observation parameter set. NOT drawing!");
            return;
        }
        if (!isEnabled()) {
            Log.w(LOG_TAG, "Observation layer disabled. NOT drawing!");
        }
        Rect observationRect = new Rect();

        for (Observation o : markers) {
            if (o != null) {
                // Projected coordinates become screen pixels through the base class helpers.
                Coordinates coord = o.getProjectedCoordinates();

                float x = getXForLon((float)coord.getX());
                float y = getYForLat((float)coord.getY());

                String paramName = observationParameter.getName();
                String s = o.getParameterString(paramName);

                if (s == null || s.length() <= 0) // Don't draw...
                    continue;

                if ("windspeedms".equalsIgnoreCase(paramName)) {
                    // Wind arrow
                    Bitmap windMarker = getBitmapForWindSpeedObservation(o);
                    // save and restore keep this marker's translate and rotate from affecting
                    // later markers.
                    canvas.save();
                    // Moves the origin so the bitmap's centre sits on the station point; the
                    // rotation pivot is then the bitmap centre in these local coordinates.
                    canvas.translate(x - windMarker.getWidth() / 2, y - windMarker.getHeight() / 2);
                    // Turns the arrow by the direction modulo 360 plus 180, so a direction of 90
                    // rotates it by 270 degrees; arrows without a direction stay unrotated.
                    if (o.getWindDirection() != null)
                        canvas.rotate(o.getWindDirection().floatValue() % 360 + 180, windMarker.getWidth() / 2, windMarker.getHeight() / 2);
                    canvas.drawBitmap(windMarker, 0, 0, null);
                    canvas.restore();
                    // Note the different Y offset.
                    paint.setTextAlign(Paint.Align.CENTER);
                    paint.setColor(0xff000000);
                    paint.setTextSize(20);
                    // Label centred on the station, with its baseline 9 pixels below the point.
                    canvas.drawText(s, (int)x, (int)y+9, paint);
                } else {
                    // Visibility values get no unit appended.
                    if (!"visibility".equalsIgnoreCase(paramName))
                        s = s.concat(observationParameter.getUnit());

                    paint.setTextAlign(Paint.Align.LEFT);
                    // Bounds are measured from the baseline, so top is negative and top plus y
                    // gives the text's top on screen.
                    paint.getTextBounds(s, 0, s.length(), observationRect);

                    paint.setColor(Color.argb(255, 255, 255, 255));
                    int bg_padding = 5;
                    int width = observationRect.right - observationRect.left;
                    // White box padded by 5 and centred on x. With width 40 and x 100 it spans 75
                    // to 125 and the text starts at 80. Its bottom is y plus padding, not the
                    // bounds' bottom.
                    canvas.drawRect((int)x - width/2 - bg_padding,
                            (int)(observationRect.top + y) - bg_padding,
                            (int)(width / 2 + x + bg_padding),
                            (int)y + bg_padding,
                            paint);
                    paint.setColor(0xff000000);
                    canvas.drawText(s, (int)x - width/2, (int)y, paint);
                }
            }
        }
	}

  /**
   * Looks the popup up again in the current list, so the bubble shows that station's latest data;
   * if the station is gone, drawInfoBubble receives null and draws nothing.
   */
  public void drawBubbleIfExists(Canvas canvas) {
    if(currentPopup!=null){
      Observation currentMarker = findCurrentObservation(currentPopup);
      drawInfoBubble(canvas, currentMarker);
    }
  }

  /**
   * Returns the first marker with an equal station id, or null when the popup, its id or the list
   * is null, or when nothing matches.
   */
  public Observation findCurrentObservation(Observation currentPopup){
      if (currentPopup == null || currentPopup.getStationId() == null || markers == null)
          return null;
      Iterator<Observation> iterator = markers.iterator();
            while (iterator.hasNext()) {
                Observation m = iterator.next();
                if (m != null && currentPopup.getStationId().equals(m.getStationId()))
                    return m;
            }
            return null;
  }

  public void drawInfoBubble(Canvas canvas, Observation marker) {
    if(canvas==null||marker == null){
      return;
    }
    ArrayList<String> markerDataString = marker.getDisplayText();
    ArrayList<String> markerDataTitles = marker.getDisplayTitleText(parent.getContext());
    paint.setTextSize(25);
    paint.setTypeface(Typeface.DEFAULT_BOLD);
    // Titles are measured bold and values regular, both at size 25, the same settings later used
    // to draw them, so the measured widths match the drawn text.
    float titleMaxSize =measureTitle(markerDataTitles);

    paint.setTypeface(Typeface.DEFAULT);
    float maxWidth = measureTitle(markerDataString);

    Coordinates coord = marker.getProjectedCoordinates();
    float x = getXForLon((float)coord.getX());
    float y = getYForLat((float)coord.getY());
    int bubblePadding = 60;
    int titleTextSize = 25;
    int lineHeight = 30;

    // Width is the widest title plus the widest value plus 60. Height is 30 per value row plus
    // three rows, so 4 values give 210, or 180 with a side pin.
    int markerwidth = (int)maxWidth + (int)titleMaxSize+ bubblePadding;
    int markerheight = (markerDataString.size() + 3)*lineHeight;

    Rect markerToDisplayRect = new Rect();
    Bitmap markerToDisplay = null;

    boolean right = false;
    boolean left = false;

    boolean up = false;

    // A point closer than half the bubble width to the left edge gets a side pin opening to the
    // right. One that close to the right edge opens to the left. Otherwise the bubble is centred
    // on the point.
    if (x< markerwidth/2){
      markerToDisplay = bubblePinSide;
      markerheight = markerheight - lineHeight;
      right = true;
    }
    else if(x>parent.getWidth()-markerwidth/2){
      markerToDisplay=bubblePinSide;
      markerheight = markerheight - lineHeight;
      left=true;
    }
    else markerToDisplay = bubblePinDown;

    // Within 300 pixels of the top the box goes below the point; a centred bubble then switches to
    // the pin-up bitmap, while a side bubble keeps the side bitmap.
    if(y <300){
      up =(true);
      if(!right&&!left) {
        markerToDisplay = bubblePinUp;
      }
    }
   //ADJUST MARKER BOX SIZE BASED ON SCREEN EDGE LOCATION
    if(up&&!right&&!left) {
      markerToDisplayRect = new Rect((int) x - markerwidth / 2, (int) (y ), (int) x + markerwidth / 2, (int) y + markerheight);
    }
    else if(!right&&!left){
      markerToDisplayRect = new Rect((int)x-markerwidth/2, (int)y-markerheight, (int)x+markerwidth/2, (int)y);
    }
    else if(right&&up){
      markerToDisplayRect = new Rect((int)x, (int)y, (int)x+markerwidth, (int)y+markerheight);
    }
    else if(right){
      markerToDisplayRect = new Rect((int) x, (int) y - markerheight, (int) x + markerwidth, (int) (y));
    }
    else if(left&&up){
      markerToDisplayRect = new Rect((int) x - markerwidth, (int) y, (int) (x), (int) y + markerheight);
    }
    else if(left){
      markerToDisplayRect = new Rect((int) x - markerwidth, (int) y - markerheight, (int) (x), (int) (y));
    }





    //DRAW OBSERVATION PANEL
    canvas.drawBitmap(markerToDisplay, null, markerToDisplayRect, null);

    //DRAW PARAMETER TITLES AND VALUES WITHIN PANEL
    paint.setTextAlign(Paint.Align.LEFT);
    // The bubble bitmap is stretched to fill the box. Text settings are reset here because
    // measureTitle left the typeface regular.
    paint.setStyle(Paint.Style.FILL);
    paint.setTextSize(titleTextSize);
    paint.setColor(0xff000000);
    paint.setTypeface(Typeface.DEFAULT_BOLD);

    // Titles are read by position from markerDataTitles. An exception in any row, such as a title
    // list shorter than the value list, is caught and printed, and the later rows are not drawn.
    try {
      // Row counter starts at 1, so the first baseline is one line height into the text area.
      int i =1;
      for(String s: markerDataString ) {
        //If Up Arrow size parameter down due to size of position bubble
        if(up&&!right&&!left) {
          paint.setTypeface(Typeface.DEFAULT_BOLD);
          // Below the point, rows start 60 pixels under the box top; each value is set 5 pixels
          // right of the widest title.
          canvas.drawText(markerDataTitles.get(i - 1), (int) (x - markerwidth / 2 +bubblePadding/2), (int) (bubblePadding + y + lineHeight * i), paint);
          paint.setTypeface(Typeface.DEFAULT);
          canvas.drawText(s, (int) (x - markerwidth / 2+bubblePadding/2 + titleMaxSize+5), (int) (bubblePadding + y + lineHeight * i), paint);
        }
        else if(!right&&!left){
          paint.setTypeface(Typeface.DEFAULT_BOLD);
          // Above the point, rows start 15 pixels under the box top plus one line per row.
          canvas.drawText(markerDataTitles.get(i - 1), (int) (x - markerwidth / 2 +bubblePadding/2), (int) (y - markerheight+(bubblePadding/4) + lineHeight * i), paint);
          paint.setTypeface(Typeface.DEFAULT);
          canvas.drawText(s, (int) (x - markerwidth / 2+bubblePadding/2 + titleMaxSize+5), (int) (y - markerheight + bubblePadding/4 + lineHeight * i), paint);

        }
        else if(right&&up){
            paint.setTypeface(Typeface.DEFAULT_BOLD);
          // Side boxes indent text 30 pixels from the point's edge; below the point, rows also
          // start 30 pixels down.
          canvas.drawText(markerDataTitles.get(i - 1), (int) (bubblePadding/2+x), (int) (bubblePadding/2 + y+ lineHeight * i), paint);
          paint.setTypeface(Typeface.DEFAULT);
          canvas.drawText(s, (int) (bubblePadding/2 +x+titleMaxSize+5), (int) (bubblePadding/2 + y+ lineHeight * i), paint);
        }
        else if(right){
            paint.setTypeface(Typeface.DEFAULT_BOLD);
          // Side box above the point: rows count down from the box top with no extra offset.
          canvas.drawText(markerDataTitles.get(i - 1), (int) (bubblePadding/2+x), (int) ( y - markerheight+ lineHeight * i), paint);
          paint.setTypeface(Typeface.DEFAULT);
          canvas.drawText(s, (int) (bubblePadding/2 +x+titleMaxSize+5), (int) (y - markerheight + lineHeight * i), paint);
        }
        else if(left&&up){
            paint.setTypeface(Typeface.DEFAULT_BOLD);
          canvas.drawText(markerDataTitles.get(i - 1), (int) (x-markerwidth+bubblePadding/2), (int) ( bubblePadding/2+y + lineHeight * i), paint);
          paint.setTypeface(Typeface.DEFAULT);
          canvas.drawText(s, (int) (x-markerwidth+bubblePadding/2 +titleMaxSize+5), (int) (bubblePadding/2 + y + lineHeight * i), paint);
        }
        else if(left){
            paint.setTypeface(Typeface.DEFAULT_BOLD);
          canvas.drawText(markerDataTitles.get(i - 1), (int) (x-markerwidth+bubblePadding/2), (int) ( y - markerheight+ lineHeight * i), paint);
          paint.setTypeface(Typeface.DEFAULT);
          canvas.drawText(s, (int) (x-markerwidth+bubblePadding/2 +titleMaxSize+5), (int) (y - markerheight + lineHeight * i), paint);
        }
        i++;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    int width = (int) (markerToDisplayRect.right - markerToDisplayRect.left);
    Rect touchRectangle = new Rect((int) x - 10 - width / 2, (int) (markerToDisplayRect.top + y) - 10,
            (int) (markerToDisplayRect.right + x + 20 - width / 2), (int) y + 10);
    Log.d(LOG_TAG, "Displaying marker in rectangle " + touchRectangle.toString());
    paint.setColor(0xff000000);
  }

  /**
   * Returns the widest string measured with the Paint's current typeface and size, or 0 for a null
   * or empty list, so callers must set those first.
   */
  float measureTitle(ArrayList<String> strings){
    float max= 0;
    if(strings !=null){
      for(String s: strings){
        if(paint.measureText(s)>max){
          max = paint.measureText(s);
        }
      }
    }
    return max;
  }

	/**
	 * Locks the overlay like drawMarkers, so list changes do not interleave with a draw pass.
	 */
	public synchronized void addMarker(Observation m) {
		markers.add(m);
	}
	
	public synchronized void removeMarker(Observation m) {
		markers.remove(m);
	}
	
	/**
	 * Copies the given list, so later changes to the caller's list do not affect drawing; null
	 * gives an empty list.
	 */
	public synchronized void setMarkers(ArrayList<Observation> m) {
		if (m != null)
			markers = new ArrayList<Observation>(m);
		else
			markers = new ArrayList<Observation>();
	}


  public Observation getCurrentPopup() {
    return currentPopup;
  }

  /**
   * The stored observation may be an older instance; drawBubbleIfExists matches it by station id.
   */
  public void setCurrentPopup(Observation currentPopup) {
    this.currentPopup = currentPopup;
  }

  public synchronized void clearMarkers() {
		markers.clear();
	}

  public void setObservationParameter(ObservationParameter param) {
    observationParameter = param;
  }



	/**
	 * Returns the first marker in list order whose point is within half the no-direction arrow's
	 * width and height of the touch, e.g. within 20 pixels horizontally for a 40-pixel-wide
	 * bitmap. The same box is used whatever parameter is shown, and a disabled layer returns null.
	 */
	public Observation onTouch(MotionEvent event) {
		if (!isEnabled())
			return null;
		float x = event.getX();
		float y = event.getY();
		for (Observation o : markers) {
			float markerx = getXForLon((float)o.getProjectedCoordinates().getX());
			float markery = getYForLat((float)o.getProjectedCoordinates().getY());
      Bitmap marker = windMarkers.get(R.drawable.tuulinuoli_ei_suuntaa);
      if (Math.abs(x - markerx) < marker.getWidth() / 2) {
        if (Math.abs(y - markery) < marker.getHeight() / 2) {
          Log.d(LOG_TAG, String.format("Observation hit!\n%s", o.toString()));
          return o;
        }
      }
		}
		return null;
	}
	
}
