/*
 * Draws each lightning strike as a plus or minus icon chosen by the sign of its power, hit-tests
 * touches against the strikes and draws an info bubble for one selected strike. setMarkers
 * replaces the marker list with a copy, and drawing and marker edits are synchronized on the
 * overlay. A caller stores the selected strike with setCurrentPopup. drawBubbleIfExists then looks
 * it up again by id among the current markers, so the bubble shows the latest data for that strike
 * and is not drawn once it has left the list.
 */
package fi.quavera.rainman.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.Log;
import android.view.MotionEvent;

import fi.quavera.rainman.R;
import fi.quavera.rainman.map.model.Coordinates;
import fi.quavera.rainman.view.MapView;

import java.util.ArrayList;

public class LightningsOverlay extends MarkerOverlay<Lightning> {
    private static final String LOG_TAG = "LightningOverlay";
    ArrayList<Lightning> markers = new ArrayList<>();
    Bitmap lightningMarkerBitmapPlus;
    Bitmap lightningMarkerBitmapMinus;
    Paint paint = new Paint();
    public static final long MARKER_DISTANCE = 60;
    /**
     * Selected strike, possibly an older instance; it is only used to find the current marker with
     * the same id.
     */
    private Lightning currentPopup;
    /**
     * Static, so every new overlay reloads these bubble bitmaps for all instances.
     */
    private static Bitmap bubblePinUp;
    private static Bitmap bubblePinDown;
    private static Bitmap bubblePinSide;

    public LightningsOverlay(MapView parent) {
        super(parent);
        paint.setStyle(Paint.Style.FILL);

        lightningMarkerBitmapPlus = BitmapFactory.decodeResource(parent.getContext().getResources(), R.drawable.salama_plus);
        lightningMarkerBitmapMinus = BitmapFactory.decodeResource(parent.getContext().getResources(), R.drawable.salama_miinus);
        bubblePinUp = BitmapFactory.decodeResource(parent.getContext().getResources(), R.drawable.pop_up_pin_up);
        bubblePinDown = BitmapFactory.decodeResource(parent.getContext().getResources(), R.drawable.pop_up_pin_down);
        bubblePinSide = BitmapFactory.decodeResource(parent.getContext().getResources(), R.drawable.popup_side);
    }

    /**
     * Skips strikes without projected coordinates. Each icon is centred on its projected screen
     * point by subtracting half its width and height.
     */
    @Override
    public synchronized void drawMarkers(Canvas canvas) {
        if(isEnabled()) {
            Log.w(LOG_TAG, "Lightning layer enabled. Drawing!");
            Log.d(LOG_TAG, "Parent bBox = " + parent.bBox.toString());
        if (markers != null && !markers.isEmpty()) {
            Log.w(LOG_TAG, "Markers: " + markers.size());

                for (Lightning lm : markers) {
                    Coordinates coord = lm.getProjectedCoordinates();
                    if (coord != null) {
                        float x = getXForLon((float) coord.getX());
                        float y = getYForLat((float) coord.getY());
                        // Positive power draws the plus icon; zero and negative power draw the
                        // minus icon.
                        if (lm.power > 0) {
                            canvas.drawBitmap(lightningMarkerBitmapPlus, x - lightningMarkerBitmapPlus.getWidth() / 2, y - lightningMarkerBitmapPlus.getHeight() / 2, null);
                        } else // power <= 0
                            canvas.drawBitmap(lightningMarkerBitmapMinus, x - lightningMarkerBitmapMinus.getWidth() / 2, y - lightningMarkerBitmapMinus.getHeight() / 2, null);
                    }
                }
            }
        } else {
            Log.w(LOG_TAG, "Lightning layer disabled. NOT drawing!");
        }

    }

    /**
     * Draws nothing when no strike is selected or the selected one is no longer among the markers.
     */
    public void drawBubbleIfExists(Canvas c) {
        if(currentPopup != null) {
            drawInfoBubble(c, findCurrentLightning(currentPopup));
        }
    }

    /**
     * Compares by id, not by equality. Returns null when the strike is absent or when lightning or
     * the marker list is null, which makes drawInfoBubble draw nothing.
     */
    public Lightning findCurrentLightning(Lightning lightning) {
        if(lightning != null && markers != null) {
            for (Lightning l : markers) {
                if(lightning.getId() == l.getId()) {
                    return l;
                }
            }

        }
        return null;
    }

    /**
     * Draws a info bubble with the obtained parameters
     *
     * @param c Canvas to draw on
     * @param l Lightning to draw bubble on
     */
    public void drawInfoBubble(Canvas c, Lightning l) {
        // Measures both text columns and picks a bubble bitmap and a rectangle from the marker's
        // screen position, then stretches the bitmap into that rectangle. It writes one row per
        // entry of getDisplayText, with the bold title from the same index of getDisplayTitleText,
        // so the title list needs at least as many entries.
        if (c != null && l != null) {
            ArrayList<String> actualText = l.getDisplayText();
            ArrayList<String> displayTitleText = l.getDisplayTitleText(parent.getContext());

            // measureText depends on the paint's typeface, so titles are measured in bold and
            // values in the regular face they are drawn with.
            paint.setTextSize(25);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            float maxWidthTitle = measureTitle(displayTitleText);
            paint.setTypeface(Typeface.DEFAULT);
            float maxWidth = measureTitle(actualText);

            Rect markerToDisplayRect = new Rect();

            Coordinates coord = l.getProjectedCoordinates();
            float x = getXForLon((float) coord.getX());
            float y = getYForLat((float) coord.getY());

            int margin = 30;
            int actualSize = 30;
            // With titles 100 px and values 150 px wide, the bubble is 30*2+100+150 = 310 px wide.
            // Three text rows make it (3+3)*30 = 180 px tall, or 150 px for a side bubble.
            int expectedWidth = margin*2 + (int) maxWidthTitle + (int) maxWidth;
            int expectedHeight = (actualText.size() + 3) * actualSize;

            boolean rightSide = false;
            boolean leftSide = false;

            Bitmap displayBubble;

            // A marker closer than half the bubble width to the left edge, e.g. x 120 < 155, gets
            // a side bubble extending right, and one that close to the right edge gets a side
            // bubble extending left. Otherwise the bubble is centred above the marker with its pin
            // pointing down.
            if (x < expectedWidth / 2) { // bubble extends to the right of the marker
                displayBubble = bubblePinSide;
                rightSide = true;
                expectedHeight = (actualText.size() + 2) * actualSize;
            } else if (x > (parent.getWidth() - expectedWidth / 2)) { // bubble extends to the left of the marker
                displayBubble = bubblePinSide;
                leftSide = true;
                expectedHeight = (actualText.size() + 2) * actualSize;
            } else {
                displayBubble = bubblePinDown;
            }
            boolean withDown = false;
            // Markers in the top 300 px get the bubble below them; centred bubbles then switch to
            // the upward pin bitmap, while side bubbles keep the side bitmap.
            if (y < 300) {
                withDown = true;
                if (!rightSide && !leftSide) {
                    displayBubble = bubblePinUp;
                }
            }

            // Six layouts: centred, right or left, each above or below the marker. In each one, a
            // corner or the middle of one edge of the rectangle sits on the marker point.
            if (withDown && !rightSide && !leftSide) {
                markerToDisplayRect = new Rect((int) x - (expectedWidth / 2), (int) y, (int) x + (expectedWidth / 2), (int) y + expectedHeight);
            } else if (!rightSide && !leftSide) {
                markerToDisplayRect = new Rect((int) x - (expectedWidth / 2), (int) y - expectedHeight, (int) x + (expectedWidth / 2), (int) y);
            } else if (rightSide && withDown) {
                markerToDisplayRect = new Rect((int) x, (int) y, (int) x + expectedWidth, (int) y + expectedHeight);
            } else if (rightSide) {
                markerToDisplayRect = new Rect((int) x, (int) y - expectedHeight, (int) x + expectedWidth, (int) y);
            } else if (leftSide && withDown) {
                markerToDisplayRect = new Rect((int) x - expectedWidth, (int) y, (int) x, (int) y + expectedHeight);
            } else if (leftSide) {
                markerToDisplayRect = new Rect((int) x - expectedWidth, (int) y - expectedHeight, (int) x, (int) y);
            }
            // Passing a null source rectangle draws the whole bitmap scaled to fill the target
            // rectangle.
            c.drawBitmap(displayBubble, null, markerToDisplayRect, null);
            int pos = 1;

            paint.setTextAlign(Paint.Align.LEFT);
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(25);
            paint.setColor(Color.BLACK);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            // Each row sits actualSize pixels below the previous one. Titles start margin px
            // inside the bubble, and values start 5 px right of the widest title.
            for (String s : actualText) {
                if (withDown && !rightSide && !leftSide) {
                    paint.setTypeface(Typeface.DEFAULT_BOLD);
                    // Rows of a centred bubble below the marker start 60 px under it, e.g. the
                    // first baseline for y 200 is 60+200+30 = 290.
                    c.drawText(displayTitleText.get(pos - 1), (int) (x - (expectedWidth / 2) + margin), (int) (60 + y + actualSize * pos), paint);
                    paint.setTypeface(Typeface.DEFAULT);
                    c.drawText(s, (int) (x - (expectedWidth / 2) + margin + maxWidthTitle + 5), (int) (60 + y + actualSize * pos), paint);
                } else if (!rightSide && !leftSide) {
                    paint.setTypeface(Typeface.DEFAULT_BOLD);
                    // For a centred bubble above the marker, the first baseline is y-180+15+30 =
                    // y-135, using the 180 px height from the example above.
                    c.drawText(displayTitleText.get(pos - 1), (int) (x - (expectedWidth / 2) + margin), (int) (y - expectedHeight + 15 + actualSize * pos), paint);
                    paint.setTypeface(Typeface.DEFAULT);
                    c.drawText(s, (int) (x - (expectedWidth / 2) + margin + maxWidthTitle + 5), (int) (y - expectedHeight + 15 + actualSize * pos), paint);
                } else if (rightSide && withDown) {
                    paint.setTypeface(Typeface.DEFAULT_BOLD);
                    // Side bubbles offset rows by margin from the bubble's top edge, which is y
                    // when below the marker and y - expectedHeight when above it.
                    c.drawText(displayTitleText.get(pos - 1), (int) (margin + x), (int) (margin + y + actualSize * pos), paint );
                    paint.setTypeface(Typeface.DEFAULT);
                    c.drawText(s, (int) (margin + x + maxWidthTitle + 5), (int) (margin + y + actualSize * pos), paint);
                } else if (rightSide) {
                    paint.setTypeface(Typeface.DEFAULT_BOLD);
                    c.drawText(displayTitleText.get(pos - 1), (int) (margin + x), (int) (y - expectedHeight + margin + actualSize * pos), paint);
                    paint.setTypeface(Typeface.DEFAULT);
                    c.drawText(s , (int) (margin + x + maxWidthTitle + 5), (int) (y - expectedHeight + margin + actualSize * pos), paint);
                } else if (leftSide && withDown) {
                    paint.setTypeface(Typeface.DEFAULT_BOLD);
                    c.drawText(displayTitleText.get(pos - 1), (int) (x - expectedWidth + margin), (int) (margin + y + actualSize * pos), paint);
                    paint.setTypeface(Typeface.DEFAULT);
                    c.drawText(s, (int) (x - expectedWidth + margin + maxWidthTitle + 5), (int) (margin + y + actualSize * pos), paint);
                } else if (leftSide) {
                    paint.setTypeface(Typeface.DEFAULT_BOLD);
                    c.drawText(displayTitleText.get(pos - 1), (int) (x - expectedWidth + margin), (int) (y - expectedHeight + margin + actualSize * pos), paint);
                    paint.setTypeface(Typeface.DEFAULT);
                    c.drawText(s, (int) (x - expectedWidth + margin + maxWidthTitle + 5), (int) (y - expectedHeight + margin + actualSize * pos), paint);
                }
                pos++;
            }

            int offset =  markerToDisplayRect.right - markerToDisplayRect.left;
            Rect rect = new Rect((int) x - 10 - offset / 2, (int) (markerToDisplayRect.top + y) - 10, (int) (markerToDisplayRect.right + x + 20 - offset / 2), (int) y + 10);
            Log.d(LOG_TAG,"Displaying marker in rectangle " + rect.toString());

            paint.setColor(Color.BLACK);
        }
    }

    /**
     * Returns the width of the widest string in the paint's current typeface, or 0 for a null or
     * empty list.
     */
    float measureTitle(ArrayList<String> actualTitle) {
        float maxWidth = 0;
        if (actualTitle != null) {
            for (String s : actualTitle) {
                if (paint.measureText(s) > maxWidth) {
                    maxWidth = paint.measureText(s);
                }
            }
            return maxWidth;
        }
        return maxWidth;
    }


    @Override
    public synchronized void addMarker(Lightning l) {
        markers.add(l);
    }

    @Override
    public synchronized void removeMarker(Lightning l) {
        markers.remove(l);
    }

    @Override
    synchronized public void setMarkers(ArrayList<Lightning> lightnings) {
        // Copies the list so the caller's changes do not affect drawing; null leaves an empty
        // list.
        markers = lightnings != null ? new ArrayList<>(lightnings) : new ArrayList<Lightning>();
    }

    @Override
    synchronized public void clearMarkers() {
        markers.clear();
    }

    public Lightning getCurrentPopup() {
        return currentPopup;
    }

    public void setCurrentPopup(Lightning lightning) {
        currentPopup = lightning;
    }

    @Override
    public Lightning onTouch(MotionEvent e) {
        if(isEnabled()) {
            float x = e.getX();
            float y = e.getY();
            for (Lightning l : markers) {
                Coordinates projCoord = l.projCoord;
                if (projCoord != null) {
                    float locX = getXForLon((float) projCoord.getX());
                    float locY = getYForLat((float) projCoord.getY());
                    if (Math.abs(x - locX) < 30.0F && Math.abs(y - locY) < 30.0F) {
                        Log.d(LOG_TAG, String.format("Lightning hit!\n%s", l.toString()));
                        return l;
                    }
                }
            }
        }
        return null;
    }

}
