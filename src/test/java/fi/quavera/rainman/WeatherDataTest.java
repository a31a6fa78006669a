/*
 * Drives the running app against the weather server through its user jobs: loading and caching the
 * config, playing and choosing radar frames, switching layers from the top bar and the options
 * pages, forecasts, observation and lightning popups, place search, the legend and zooming onto
 * the background map. Most checks read back preferences, the map's layer names or pixels of the
 * drawn map and timeline bar. They wait on conditions until background loading ends. The small
 * helpers turn views and bitmaps into such checks.
 */
package fi.quavera.rainman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import fi.quavera.rainman.fragment.OptionsFragment;
import fi.quavera.rainman.map.model.Coordinates;
import fi.quavera.rainman.map.model.Projection;
import fi.quavera.rainman.map.model.Tile;
import fi.quavera.rainman.model.Layer;
import fi.quavera.rainman.model.Lightning;
import fi.quavera.rainman.model.Location;
import fi.quavera.rainman.model.MapLayer;
import fi.quavera.rainman.model.TimeResolution;
import fi.quavera.rainman.view.TimelineView;

/** The jobs that use the weather server: config, radar frames on the timeline, layers, data. */
@RunWith(RobolectricTestRunner.class)
public class WeatherDataTest extends AppHost {
    /**
     * Exact ARGB colour looked for on the timeline bar's middle row; a match is taken as loaded
     * past frames.
     */
    static final int LOADED_PAST = 0xFF2F80C0;

    /**
     * Builds a fresh list of layer names in the map's order, so tests can check both membership
     * and ordering with indexOf.
     */
    ArrayList<String> layerNames() {
        ArrayList<String> names = new ArrayList<>();
        for (Layer l : map().getLayers()) {
            names.add(l.getName());
        }
        return names;
    }

    /**
     * The config counts as applied only when it is set and the map already carries
     * suomi_rr_eureffin, so later checks see its layers.
     */
    void waitForConfig() {
        waitFor("the config", () -> RainmanApp.config != null && layerNames().contains("suomi_rr_eureffin"));
    }

    TimelineView timelineBar() {
        return activity.findViewById(R.id.timelineBar);
    }

    /**
     * Draws the bar into a bitmap of its own size and scans only the middle row for an exact
     * colour match; the bar must be laid out with a nonzero size.
     */
    boolean timelineShows(int color) {
        TimelineView bar = timelineBar();
        Bitmap b = Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888);
        bar.draw(new Canvas(b));
        for (int x = 0; x < b.getWidth(); x++) {
            if (b.getPixel(x, b.getHeight() / 2) == color) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts pixels that are exactly opaque white across the whole bitmap; a popup is detected by
     * a large rise of this count.
     */
    static int whitePixels(Bitmap b) {
        int n = 0;
        for (int y = 0; y < b.getHeight(); y++) {
            for (int x = 0; x < b.getWidth(); x++) {
                n += b.getPixel(x, y) == 0xFFFFFFFF ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void configIsFetchedCachedAndAppliedAndTheCacheStartsTheMapWhenTheServerIsDown() throws Exception {
        start();
        waitForConfig();
        assertTrue(layerNames().contains("suomi_rr_forecast"));
        assertNotNull(activity.mapServices.get("satellite"));
        assertTrue(RainmanApp.preferences.getLastConfig().contains("suomi_rr_eureffin"));
        // The first start fetches the config from the server and stores its text in preferences;
        // the wait for frames then shows that the config's layers load data.
        waitFor("frames of the config's layers", () -> timelineShows(LOADED_PAST));
        controller.pause().stop().destroy();

        // The server goes down before the static config and the toast record are cleared, so the
        // latest toast read by the wait can only come from the second start, which must still
        // build the map from the saved text.
        serverDown();
        RainmanApp.config = null;
        ShadowToast.reset();
        start();
        waitFor("the failure toast", () -> activity.getString(R.string.config_load_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(layerNames().contains("suomi_rr_eureffin"));
    }

    @Test
    public void radarFramesPlayPauseAndAreChosenOnTheTimeline() {
        start();
        waitForConfig();
        waitFor("radar frames on the timeline", () -> timelineShows(LOADED_PAST));
        TimelineView bar = timelineBar();
        View play = activity.findViewById(R.id.playButton);

        // The first click starts playback and selects the button; the time must change on its own,
        // and the map's current time must match the bar's.
        play.performClick();
        assertTrue(play.isSelected());
        long before = bar.getTime();
        waitFor("the next frame", () -> bar.getTime() != before);
        assertEquals((long) bar.getTime(), map().getCurrentTime());
        play.performClick();
        assertFalse(play.isSelected());
        // After the second click pauses, 2.5 seconds of pumping must leave the bar's time
        // unchanged.
        long paused = bar.getTime();
        pump(2500);
        assertEquals(paused, (long) bar.getTime());

        // a tap far left of the handle steps back to the previous frame
        long now = SystemClock.uptimeMillis();
        // The tap lands 200 pixels left of the handle, clamped to at least 1 so it stays inside
        // the bar when the handle is near its left edge.
        int x = bar.getXForTime(paused) - 200;
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, Math.max(x, 1), 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, Math.max(x, 1), 10, 0));
        pump(100);
        assertTrue(bar.getTime() < paused);
        assertEquals((long) bar.getTime(), map().getCurrentTime());

        // a drag moves the handle and the map follows, on whole steps
        long stepped = bar.getTime();
        int from = bar.getXForTime(stepped);
        now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, from, 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, from + 60, 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, from + 60, 10, 0));
        pump(100);
        assertTrue(bar.getTime() > stepped);
        // A 60 pixel drag right must land on a later time that is a whole multiple of 300000 ms,
        // the five-minute step, and the map must follow it.
        assertEquals(0, bar.getTime() % (5 * 60 * 1000));
        assertEquals((long) bar.getTime(), map().getCurrentTime());

        // the time step menu offers 5, 10 and 15 minutes; 10 widens the window to 24 ten-minute steps
        Spinner steps = activity.findViewById(R.id.timeStepSelector);
        assertEquals(3, steps.getAdapter().getCount());
        assertEquals("10", steps.getAdapter().getItem(1).toString());
        steps.setSelection(1);
        pump(200);
        // After choosing 10 minutes the end is taken as the handle's time plus 24 ten-minute
        // steps, 14400000 ms. The minimum time must lie on a 600000 ms boundary, not after the
        // handle, and at least 14400000 ms before that end.
        long max = bar.getTime() + 24 * 10 * 60 * 1000L;
        assertTrue(activity.timeline.getMinTime() <= bar.getTime());
        assertEquals(0, activity.timeline.getMinTime() % (10 * 60 * 1000));
        assertTrue(max - activity.timeline.getMinTime() >= 24 * 10 * 60 * 1000L);

        // a new radar image for the shown frame drops the map's combined picture of that frame
        StringBuilder layers = new StringBuilder();
        for (String name : layerNames()) {
            layers.append(name);
        }
        long shown = map().getCurrentTime();
        ArrayList<Tile> cached = new ArrayList<>();
        // Each poll draws again and collects the visible tiles whose combined bitmap for the shown
        // frame is cached; the wait ends once at least one is found.
        waitFor("a combined frame", () -> {
            // a whole frame drawn while a tile arrived can stay cached after its tile pictures are
            // dropped; clearing it, as a move of the map does, makes the draw combine them again
            map().clearCaches();
            drawMap();
            for (Tile t : map().getVisibleTiles()) {
                if (activity.tileDataProvider.getBitmap(String.format("%s_%s_%d", layers, t.getMapHash(), shown / 1000)) != null) {
                    cached.add(t);
                }
            }
            return !cached.isEmpty();
        });
        // Reporting a new bitmap for the first collected tile, at the shown time and for the
        // selected radar layer, must remove that tile's combined bitmap from the provider.
        map().tileBitmapUpdated(cached.get(0), shown, RainmanApp.getSelectedRadarLayer());
        assertNull(activity.tileDataProvider.getBitmap(String.format("%s_%s_%d", layers, cached.get(0).getMapHash(), shown / 1000)));
    }

    @Test
    public void topBarButtonsSwitchLayersWithLoadingIndicators() {
        start();
        waitForConfig();
        // Each Off button turns its layer on and shows its progress view at once; the wait then
        // needs that view to become GONE when loading ends.
        activity.findViewById(R.id.satelliteButtonOff).performClick();
        assertTrue(layerNames().contains("eurooppa_ir108_3d_eureffin"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.satelliteProgress).getVisibility());
        waitFor("satellite loading to end", () -> activity.findViewById(R.id.satelliteProgress).getVisibility() == View.GONE);

        // The radar On button works the other way: it turns the preference off, takes the radar
        // layer off the map and shows the Off button.
        activity.findViewById(R.id.radarButtonOn).performClick();
        assertFalse(RainmanApp.preferences.getRadarEnabled());
        assertFalse(layerNames().contains("suomi_rr_eureffin"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.radarButtonOff).getVisibility());

        activity.findViewById(R.id.observationsButtonOff).performClick();
        assertTrue(RainmanApp.preferences.getObservationsEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.observationsProgress).getVisibility());
        waitFor("observations loading to end", () -> activity.findViewById(R.id.observationsProgress).getVisibility() == View.GONE);

        activity.findViewById(R.id.lightningsButtonOff).performClick();
        assertTrue(RainmanApp.preferences.getLightningsEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lightningsProgress).getVisibility());
        waitFor("lightnings loading to end", () -> activity.findViewById(R.id.lightningsProgress).getVisibility() == View.GONE);

        // Turning lightnings, observations and the satellite off again must clear their
        // preferences and take the satellite layer off the map.
        activity.findViewById(R.id.lightningsButtonOn).performClick();
        activity.findViewById(R.id.observationsButtonOn).performClick();
        activity.findViewById(R.id.satelliteButtonOn).performClick();
        assertFalse(RainmanApp.preferences.getLightningsEnabled());
        assertFalse(layerNames().contains("eurooppa_ir108_3d_eureffin"));
        assertFalse(RainmanApp.preferences.getObservationsEnabled());

        // layers whose times do not overlap give an empty span: the timeline is held at the
        // present, and the map with it
        activity.timeline.setLimits(new TimeResolution(0, 0, 0));
        assertFalse(timelineBar().isEnabled());
        assertTrue(Math.abs(map().getCurrentTime() - System.currentTimeMillis()) < 60000);
    }

    /**
     * Looks up a page by its first row's title rather than by pager position, scanning the pager's
     * current children; it fails the test with an AssertionError when no page matches.
     */
    static ListView page(OptionsFragment options, String firstTitle) {
        for (int i = 0; i < options.pager.getChildCount(); i++) {
            ListView list = (ListView) options.pager.getChildAt(i);
            if (title(list, 0).equals(firstTitle)) {
                return list;
            }
        }
        throw new AssertionError("no page starts with " + firstTitle);
    }

    /**
     * Builds the row from the adapter and clicks it through the list, passing the position as the
     * item id too.
     */
    static void pick(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, position);
    }

    /**
     * Reads the android.R.id.text1 view of a freshly built row; a row without that view or one
     * that is not a TextView fails the test here.
     */
    static String title(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(android.R.id.text1)).getText().toString();
    }

    @Test
    public void longPressOnALayerButtonOpensItsOptions() {
        start();
        waitForConfig();
        OptionsFragment options = (OptionsFragment) activity.getFragmentManager().findFragmentByTag("options");
        TextView heading = activity.findViewById(R.id.heading);

        // A long press on radar opens options with three pages headed Suomi. The right arrow steps
        // to the third heading and the left arrow back to index 1. Picking the first row of the
        // Skandinavia page hides the options and saves and shows that layer.
        activity.findViewById(R.id.radarButtonOn).performLongClick();
        assertEquals(View.VISIBLE, options.getView().getVisibility());
        assertEquals(3, options.pager.getAdapter().getCount());
        assertEquals("Suomi", heading.getText().toString());
        activity.findViewById(R.id.heading_arrow_right).performClick();
        assertEquals("Skandinavia", heading.getText().toString());
        activity.findViewById(R.id.heading_arrow_right).performClick();
        assertEquals("Yksittäiset tutkat", heading.getText().toString());
        activity.findViewById(R.id.heading_arrow_left).performClick();
        assertEquals(1, options.pager.getCurrentItem());
        ListView skandinavia = page(options, "Skandinavian sademäärä");
        pick(skandinavia, 0);
        assertEquals(View.GONE, options.getView().getVisibility());
        assertEquals("skandinavia_rr_eureffin", RainmanApp.preferences.getRadarLayer());
        assertTrue(layerNames().contains("skandinavia_rr_eureffin"));

        activity.findViewById(R.id.satelliteButtonOff).performLongClick();
        assertEquals("Satelliitti", heading.getText().toString());
        ListView satellites = (ListView) options.pager.getChildAt(0);
        assertEquals(2, satellites.getAdapter().getCount());
        // The row reading Näkyvä valo is located before picking, so the test does not depend on
        // the order of the two rows; either way the pick must select eurooppa_vis_eureffin and
        // turn the satellite on.
        pick(satellites, title(satellites, 0).equals("Näkyvä valo") ? 0 : 1);
        assertEquals("eurooppa_vis_eureffin", RainmanApp.preferences.getSatelliteLayer());
        assertTrue(RainmanApp.preferences.getSatelliteEnabled());
        assertTrue(layerNames().contains("eurooppa_vis_eureffin"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.satelliteButtonOn).getVisibility());

        activity.findViewById(R.id.observationsButtonOff).performLongClick();
        ListView parameters = (ListView) options.pager.getChildAt(0);
        assertEquals("Havainnot", heading.getText().toString());
        // The parameter page must have seven rows; the second, Tuuli, maps to windspeedms, and
        // picking it turns observations on as well.
        assertEquals(7, parameters.getAdapter().getCount());
        assertEquals("Tuuli", title(parameters, 1));
        pick(parameters, 1);
        assertEquals("windspeedms", RainmanApp.preferences.getObservationsParameter());
        assertTrue(RainmanApp.preferences.getObservationsEnabled());
    }

    @Test
    public void forecastsCheckboxAddsAndRemovesTheForecast() {
        start();
        waitForConfig();
        MapLayer radar = RainmanApp.getSelectedRadarLayer();
        // This colour on the bar is taken as forecast frames; the forecast layer must come after
        // the radar layer in the map's order.
        waitFor("forecast frames", () -> timelineShows(0xFFE07B00));
        assertTrue(layerNames().indexOf("suomi_rr_forecast") > layerNames().indexOf("suomi_rr_eureffin"));

        // The forecasts checkbox is clicked only after a touch on the handle and 300 ms of
        // pumping.
        touchDown(activity.findViewById(R.id.handle));
        pump(300);
        activity.findViewById(R.id.forecasts).performClick();
        assertFalse(RainmanApp.preferences.getForecastsEnabled());
        pump(500);
        assertFalse(timelineShows(0xFFE07B00));
        // Without forecasts the timeline's window ends at the radar layer's end and reaches back
        // 24 five-minute steps, 7200000 ms, so the minimum time plus 7200000 must equal that end.
        assertEquals(radar.getEndTime(), activity.timeline.getMinTime() + 24 * 5 * 60 * 1000L);

        activity.findViewById(R.id.forecasts).performClick();
        waitFor("forecast frames again", () -> timelineShows(0xFFE07B00));
    }

    @Test
    public void observationsAndLightningsShowAndOpenTheirPopups() {
        start();
        waitForConfig();
        int[] gulf = pixelOf(25.0, 59.85);
        // The wait needs the expected colour at this fixed point before observations are turned
        // on.
        waitFor("the base map", () -> shows(drawMap(), gulf[0], gulf[1], 0xFFD0F0FA));
        activity.findViewById(R.id.observationsButtonOff).performClick();
        int[] helsinki = pixelOf(24.944, 60.175);
        // The observation counts as shown once a 60 by 24 crop, 30 pixels left and 20 above its
        // point, holds over 300 white pixels; the crop must fit inside the map bitmap, or
        // createBitmap throws.
        waitFor("the Helsinki observation", () -> whitePixels(Bitmap.createBitmap(drawMap(), helsinki[0] - 30, helsinki[1] - 20, 60, 24)) > 300);
        int plain = whitePixels(drawMap());
        tapMap(helsinki[0], helsinki[1]);
        // A popup counts as shown when the whole map gains more than 10000 white pixels over the
        // plain draw.
        assertTrue("a popup", whitePixels(drawMap()) > plain + 10000);
        activity.findViewById(R.id.observationsButtonOn).performClick();

        // a strike anywhere that the stand-in's rain cells roam during the timeline's span: the
        // map is moved there and the timeline set to its step
        activity.findViewById(R.id.lightningsButtonOff).performClick();
        waitFor("lightnings", () -> activity.findViewById(R.id.lightningsProgress).getVisibility() == View.GONE);
        // Steps through the timeline's span in five-minute windows from its minimum time, asking
        // the lightning cache for strikes between longitudes 15 and 35 and latitudes 58 and 72.
        // The loop still adds a step after the window that found strikes, so time - step is that
        // window's start.
        long step = 5 * 60 * 1000;
        long time = activity.timeline.getMinTime();
        ArrayList<Lightning> strikes = new ArrayList<>();
        for (; strikes.isEmpty() && time < System.currentTimeMillis(); time += step) {
            strikes = activity.tileDataProvider.getLightningsFromCache(time, time + step, 15, 58, 35, 72, true);
        }
        assertFalse(strikes.isEmpty());
        Lightning strike = strikes.get(0);
        activity.moveToLocation(new Coordinates(strike.getLon(), strike.getLat()));
        timelineBar().setTime(time - step);
        pump(200);
        int[] p = pixelOf(strike.getLon(), strike.getLat());
        Bitmap shown = drawMap();
        // The strike's pixel must show one of two colours.
        assertTrue(shows(shown, p[0], p[1], 0xFFE01010) || shows(shown, p[0], p[1], 0xFF1040E0));
        plain = whitePixels(shown);
        tapMap(p[0], p[1]);
        assertTrue("a popup", whitePixels(drawMap()) > plain + 10000);
    }

    @Test
    public void placeSearchListsMovesTheMapAndSavesAFavourite() throws Exception {
        start();
        touchDown(activity.findViewById(R.id.handle));
        pump(300);
        ((EditText) activity.findViewById(R.id.searchField)).setText("tam");
        LinearLayout results = activity.findViewById(R.id.searchResults);
        waitFor("search results", () -> results.getChildCount() > 0);
        assertEquals(View.VISIBLE, results.getVisibility());
        assertEquals(1, results.getChildCount());
        View row = results.getChildAt(0);
        assertEquals("Tampere, Pirkanmaa", ((TextView) row.findViewById(R.id.locationName)).getText().toString());

        row.findViewById(R.id.favoriteButton).performClick();
        pump(100);
        assertEquals("Tampere", RainmanApp.preferences.getFavouriteLocations().get(0).getName());
        assertTrue(row.findViewById(R.id.favoriteButton).isSelected());

        row.performClick();
        pump(300);
        // Clicking the row must centre the map on Tampere's projected point within 1000 units per
        // axis; the map's centre keeps projected x in getLongitude and y in getLatitude.
        Coordinates tampere = new Projection().coordinatesToProjection(new Coordinates(23.7610, 61.4978));
        assertEquals(tampere.getX(), map().getCenter().getLongitude(), 1000);
        assertEquals(tampere.getY(), map().getCenter().getLatitude(), 1000);
        Location searched = map().searchedLocation;
        assertEquals("Tampere", searched.getName());
        int[] p = pixelOf(23.7610, 61.4978);
        assertTrue(shows(drawMap(), p[0], p[1], 0xFFE02020));

        // without the server the search lists nothing
        touchDown(activity.findViewById(R.id.handle));
        pump(300);
        // The panel is reopened before the server goes down; the same query must then leave the
        // results visible but empty after 1.5 s.
        serverDown();
        ((EditText) activity.findViewById(R.id.searchField)).setText("tam");
        pump(1500);
        assertEquals(View.VISIBLE, results.getVisibility());
        assertEquals(0, results.getChildCount());
    }

    @Test
    public void legendHandleShowsTheLegendOfTheRadarLayerInUse() {
        start();
        waitForConfig();
        // Opened from its handle, the legend shows the default radar layer's heading and seven
        // rows starting at 0.2. Changing the radar layer preference updates the heading, and
        // turning radar off hides the whole legend layout.
        touchDown(activity.findViewById(R.id.handleLegend));
        pump(300);
        TextView heading = activity.findViewById(R.id.legendHeading);
        assertEquals("Sademäärä (mm/h)", heading.getText().toString());
        LinearLayout items = activity.findViewById(R.id.items);
        assertEquals(7, items.getChildCount());
        assertEquals("0.2", ((TextView) items.getChildAt(0).findViewById(R.id.labelView)).getText().toString());

        RainmanApp.preferences.setRadarLayer("suomi_dbz_eureffin");
        pump(100);
        assertEquals("Tutkaheijastavuus (dBZ)", heading.getText().toString());

        RainmanApp.preferences.setRadarEnabled(false);
        pump(100);
        assertEquals(View.GONE, activity.findViewById(R.id.legendLayout).getVisibility());
    }

    /**
     * Two down-up pairs at the map centre: 50 ms presses, 150 ms apart, all timed from one uptime
     * base, then 400 ms of pumping. The zoom test expects each call to raise the zoom level by
     * one.
     */
    void doubleTapMap() {
        int x = map().getWidth() / 2, y = map().getHeight() / 2;
        long t = SystemClock.uptimeMillis();
        map().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        map().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        map().dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 150, MotionEvent.ACTION_DOWN, x, y, 0));
        map().dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 200, MotionEvent.ACTION_UP, x, y, 0));
        pump(400);
    }

    /**
     * Counts every pixel of the bitmap for which shows reports the colour.
     */
    static int pixelsShowing(Bitmap b, int color) {
        int n = 0;
        for (int y = 0; y < b.getHeight(); y++) {
            for (int x = 0; x < b.getWidth(); x++) {
                n += shows(b, x, y, color) ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void aboveZoom8TheBackgroundMapShowsUnderNames() {
        // Exact colours looked for: the shape map's land, the background map's ground and grid
        // lines, and black name text.
        int land = 0xFFFEFCE9, ground = 0xFFE3EED8, grid = 0xFF9DB58C, black = 0xFF000000;
        start();
        waitFor("the background map layer", () -> RainmanApp.config != null
                && map().getLayers().contains(activity.mapFragment.getExternalMapLayer()));
        while (map().getZoomLevel() < 8) {
            doubleTapMap();
        }
        // the start centres Helsinki: at zoom 8 its land is the shape map's
        waitFor("the shape map at zoom 8", () -> pixelsShowing(drawMap(), land) > 20000);
        // After two more seconds the shape map must still cover the view, so zoom 8 has not
        // switched to the background map.
        pump(2000);
        assertTrue(pixelsShowing(drawMap(), land) > 20000);

        doubleTapMap();
        assertEquals(9, map().getZoomLevel());
        int size = map().getWidth() * map().getHeight();
        // At zoom 9, more than nine tenths of the map's pixels must show ground colour, and none
        // may show the shape map's land.
        waitFor("the background map", () -> pixelsShowing(drawMap(), ground) > size * 9 / 10);
        Bitmap b = drawMap();
        assertEquals(0, pixelsShowing(b, land));
        assertTrue("Helsinki's name on top", pixelsShowing(b, black) > 50);
        // each tile is drawn from its own box: the grid line of the kilometre east of the centre
        int x = map().getPixelXForLon((float) (Math.ceil(map().getCenter().getLongitude() / 1000) * 1000));
        assertTrue(shows(b, x, 5, grid) || shows(b, x - 1, 5, grid) || shows(b, x + 1, 5, grid));
    }
}
