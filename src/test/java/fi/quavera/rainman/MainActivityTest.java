/*
 * Starts MainActivity through AppHost and drives it as a user would, with touches on the menu
 * handle, checkbox clicks, long presses on the map, simulated location fixes and dialog buttons,
 * then checks preferences, the map's layers, drawn pixels, dialogs, toasts and started intents.
 * Most steps are followed by pump so the main looper and the app's threads can act before the
 * assertions run. Each test begins with start(), and AppHost destroys the activity afterwards. The
 * last tests add each screen fragment to a container, recreate the activity, and draw a
 * TimelineView on its own.
 */
package fi.quavera.rainman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import fi.quavera.rainman.fragment.MapFragment;
import fi.quavera.rainman.fragment.OptionsFragment;
import fi.quavera.rainman.fragment.SidebarFragment;
import fi.quavera.rainman.fragment.TimelineFragment;
import fi.quavera.rainman.fragment.TopBarFragment;
import fi.quavera.rainman.map.model.Coordinates;
import fi.quavera.rainman.map.model.GeoPoint;
import fi.quavera.rainman.map.model.Projection;
import fi.quavera.rainman.model.Layer;
import fi.quavera.rainman.model.Location;
import fi.quavera.rainman.model.MapLayer;
import fi.quavera.rainman.model.ShapeLayer;
import fi.quavera.rainman.service.UnifiedPreloader;
import fi.quavera.rainman.view.TimelineView;

/** The jobs of the main screen that need no weather data: map, sidebar, places, location, privacy. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppHost {

    /**
     * Returns the first ShapeLayer not flagged as a border, skipping every other layer type, or
     * null when the list has none.
     */
    static ShapeLayer baseLayer(List<Layer> layers) {
        for (Layer l : layers) {
            if (l instanceof ShapeLayer && !((ShapeLayer) l).isBorder()) {
                return (ShapeLayer) l;
            }
        }
        return null;
    }

    @Test
    public void startsWithMapTopBarAndTimeline() {
        start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.radarButtonOn).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.satelliteButtonOff).getVisibility());
        assertTrue(activity.findViewById(R.id.timelineBar).isShown());
        assertTrue(activity.findViewById(R.id.playButton).isShown());
        assertTrue(map().getWidth() > 0 && map().getHeight() > 0);
        assertNotNull(baseLayer(map().getLayers()));
        // the base map is rendered in the background and then drawn: Finland is land, the Gulf water
        int[] land = pixelOf(26.0, 61.8);
        int[] gulf = pixelOf(25.0, 59.85);
        waitFor("the base map", () -> {
            Bitmap b = drawMap();
            return b.getPixel(land[0], land[1]) != b.getPixel(gulf[0], gulf[1])
                    && b.getPixel(gulf[0], gulf[1]) != 0xFFFFFFFF;
        });
    }

    @Test
    public void menuHandleSlidesSidebarAndItsCheckboxesSetTheMap() {
        start();
        View handle = activity.findViewById(R.id.handle);
        // touchDown sends only an ACTION_DOWN at (1, 1); the pump gives the sidebar time to slide
        // in.
        touchDown(handle);
        pump(300);
        SidebarFragment sidebar = (SidebarFragment) activity.getFragmentManager().findFragmentByTag("sidebar");
        assertTrue(sidebar.isShown());

        CheckBox roads = sidebar.getView().findViewById(R.id.roads);
        assertTrue(roads.isChecked());
        // The roads box starts checked, so one click turns roads off; preferences and the base
        // layer change without a pump.
        roads.performClick();
        assertFalse(RainmanApp.preferences.getMapRoadsEnabled());
        assertFalse(baseLayer(map().getLayers()).isRoads());

        ((CheckBox) sidebar.getView().findViewById(R.id.municipalBorders)).performClick();
        ((CheckBox) sidebar.getView().findViewById(R.id.regionalBorders)).performClick();
        // After one click on each, municipal and provincial borders are both on in the base layer.
        assertTrue(baseLayer(map().getLayers()).isMunicipality());
        assertTrue(baseLayer(map().getLayers()).isProvince());

        ((CheckBox) sidebar.getView().findViewById(R.id.locationLabels)).performClick();
        assertFalse(RainmanApp.preferences.getMapNamesEnabled());
        // Turning names off leaves no ShapeLayer with names enabled anywhere in the layer list.
        for (Layer l : map().getLayers()) {
            assertFalse(l instanceof ShapeLayer && ((ShapeLayer) l).isNames());
        }

        ((CheckBox) sidebar.getView().findViewById(R.id.ownLocations)).performClick();
        assertFalse(RainmanApp.preferences.getFavoriteLocationsShowEnabled());

        // Each touch on the handle toggles the sidebar: hidden after this one, shown again after
        // the next.
        touchDown(handle);
        pump(300);
        assertTrue(sidebar.isHidden());
        touchDown(handle);
        pump(300);
        assertTrue(sidebar.isShown());
    }

    @Test
    public void longPressAddsRenamesAndDeletesAFavouritePlace() {
        start();
        int[] p = pixelOf(25.0, 61.0);
        longPressMap(p[0], p[1]);
        // The long press at 25.0E 61.0N opens the add dialog, found as the latest dialog.
        Dialog add = ShadowDialog.getLatestDialog();
        assertTrue(add.isShowing());
        add.findViewById(R.id.add_place_save).performClick();
        // With an empty name, save keeps the dialog open and stores no place.
        assertTrue("an empty name saves nothing", add.isShowing());
        assertTrue(RainmanApp.preferences.getFavouriteLocations().isEmpty());
        ((EditText) add.findViewById(R.id.add_place_name)).setText("Mökki");
        add.findViewById(R.id.add_place_save).performClick();
        pump(100);
        assertFalse(add.isShowing());
        List<Location> saved = RainmanApp.preferences.getFavouriteLocations();
        assertEquals(1, saved.size());
        assertEquals("Mökki", saved.get(0).getName());
        // A tolerance of 0.05 degrees, since the stored position is derived back from the pressed
        // pixel.
        assertEquals(61.0, saved.get(0).getLatitude(), 0.05);
        assertEquals(25.0, saved.get(0).getLongitude(), 0.05);

        // shown in the sidebar and on the map
        touchDown(activity.findViewById(R.id.handle));
        pump(300);
        LinearLayout own = activity.findViewById(R.id.ownLocationsContainer);
        assertEquals("Mökki", ((TextView) own.getChildAt(0).findViewById(R.id.text)).getText().toString());
        Bitmap b = drawMap();
        // The favourite is drawn on the map at the pixel where it was added, in the colour checked
        // here.
        assertEquals(0xFFF5B400, b.getPixel(p[0], p[1]));

        // a long press on the place opens rename and delete
        longPressMap(p[0], p[1]);
        // A second long press on the same pixel finds the saved place and opens its edit dialog,
        // preloaded with its name.
        Dialog edit = ShadowDialog.getLatestDialog();
        assertEquals("Mökki", ((EditText) edit.findViewById(R.id.edit_place_name)).getText().toString());
        ((EditText) edit.findViewById(R.id.edit_place_name)).setText("Kesämökki");
        // The save button of the edit dialog stores the new name, and the sidebar row follows.
        edit.findViewById(R.id.delete_place_save).performClick();
        pump(100);
        saved = RainmanApp.preferences.getFavouriteLocations();
        assertEquals(1, saved.size());
        assertEquals("Kesämökki", saved.get(0).getName());
        assertEquals("Kesämökki", ((TextView) own.getChildAt(0).findViewById(R.id.text)).getText().toString());

        longPressMap(p[0], p[1]);
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_place_delete).performClick();
        // Delete first opens a confirmation dialog, and the place stays stored until its positive
        // button is pressed.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(1, RainmanApp.preferences.getFavouriteLocations().size());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump(100);
        assertTrue(RainmanApp.preferences.getFavouriteLocations().isEmpty());
        // Deleting also removes the place's row from the sidebar.
        assertEquals(0, own.getChildCount());
    }

    @Test
    public void ownLocationFollowsTheFixAndStopsWhenOff() {
        start();
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // The off-state button turns own location on and stores that in preferences.
        activity.findViewById(R.id.locationButtonOff).performClick();
        pump(100);
        assertTrue(RainmanApp.preferences.getOwnLocationEnabled());
        android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(65.0121);
        fix.setLongitude(25.4651);
        fix.setTime(System.currentTimeMillis());
        // The shadow LocationManager delivers the fix to the listeners the app registered.
        shadowOf(lm).simulateLocation(fix);
        pump(100);
        Coordinates oulu = new Projection().coordinatesToProjection(new Coordinates(25.4651, 65.0121));
        GeoPoint centre = map().getCenter();
        // The map centre must lie within 1000 projected metres of the fix.
        assertEquals(oulu.getX(), centre.getLongitude(), 1000);
        assertEquals(oulu.getY(), centre.getLatitude(), 1000);
        // ownLocation keeps the fix in degrees, with the longitude as x.
        assertEquals(25.4651, map().ownLocation.getX(), 0.001);
        Bitmap b = drawMap();
        int[] p = pixelOf(25.4651, 65.0121);
        assertEquals(0xFF1E6FE0, b.getPixel(p[0], p[1]));

        activity.findViewById(R.id.locationButtonOn).performClick();
        pump(100);
        assertFalse(RainmanApp.preferences.getOwnLocationEnabled());
        // Turning own location off must also unregister every location listener.
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void privacyLinkTogglesAnalyticsAndTheNoticeShowsOnce() {
        start();
        // The analytics notice appears on the first start of the activity.
        Dialog notice = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.analytics_text), shadowOf((AlertDialog) notice).getMessage().toString());
        notice.dismiss();
        pump(100);
        controller.pause().stop();
        // Clearing ShadowDialog's record makes the null below prove that no new notice was shown
        // on resume.
        ShadowDialog.reset();
        controller.start().resume();
        pump(100);
        assertNull("the notice is not shown again", ShadowDialog.getLatestDialog());

        touchDown(activity.findViewById(R.id.handle));
        pump(300);
        activity.findViewById(R.id.privacySettings).performClick();
        AlertDialog privacy = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button disables analytics and the positive one enables it again, each
        // reported by a toast.
        privacy.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        pump(50);
        assertEquals(activity.getString(R.string.analytics_disabled), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.privacySettings).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump(50);
        assertEquals(activity.getString(R.string.analytics_enabled), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutLinkOpensTheAboutPageInABrowser() {
        start();
        touchDown(activity.findViewById(R.id.handle));
        pump(300);
        TextView about = activity.findViewById(R.id.aboutLink);
        // The about text carries a URLSpan; clicking it must start a browser intent for the about
        // link.
        URLSpan[] links = ((Spanned) about.getText()).getSpans(0, about.getText().length(), URLSpan.class);
        assertEquals(activity.getString(R.string.open_in_browser), about.getText().toString());
        links[0].onClick(about);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(activity.getString(R.string.about_link), browser.getDataString());
    }

    @Test
    public void theScreensPartsCanBeAddedToAContainer() {
        start();
        for (Fragment part : new Fragment[]{new TopBarFragment(), new TimelineFragment(), new OptionsFragment(), new MapFragment()}) {
            // commitNow attaches each fragment at once, so its view's parent can be checked right
            // away; legendFrame serves only as a container.
            activity.getFragmentManager().beginTransaction().add(R.id.legendFrame, part).commitNow();
            assertSame(activity.findViewById(R.id.legendFrame), part.getView().getParent());
        }
    }

    @Test
    public void aScreenThatIsRecreatedLeavesSettingsAndConfigToTheNewOne() {
        start();
        MainActivity old = activity;
        ArrayList<String> changes = new ArrayList<>();
        // Replaces the old activity's preloader with a recorder, so any layer or observation
        // change that still reaches the destroyed screen lands in the list.
        old.preLoader = new UnifiedPreloader(old.tileDataProvider) {
            @Override
            public void addActiveLayer(MapLayer layer, String type) {
                changes.add(type);
            }

            @Override
            public void setObservationsEnabled(boolean enabled) {
                changes.add("observations");
            }
        };
        controller.recreate();
        activity = controller.get();
        // the new screen applies the config when it resumes, and then a setting changes
        pump(500);
        // This setting change happens after recreation and must reach only the new activity,
        // leaving the list empty.
        RainmanApp.preferences.setObservationsEnabled(true);
        pump(100);
        assertTrue(old.isDestroyed());
        assertEquals(new ArrayList<String>(), changes);
    }

    @Test
    public void timelineLabelsStayOnTheBar() {
        start();
        // A bar built apart from the activity's layout, measured and laid out at exactly 1500 by
        // 120 pixels.
        TimelineView bar = new TimelineView(activity, null);
        bar.measure(View.MeasureSpec.makeMeasureSpec(1500, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY));
        bar.layout(0, 0, 1500, 120);
        // 10:59 to 12:59:45, with room for several labels but only two whole hours; a label
        // for 13:00 would stand just past the end
        long start = 1000 * 3600000L + 59 * 60000L, end = start + 121 * 60000L - 15000L;
        // The end lies 2 hours and 45 seconds after the start (121 minutes less 15 seconds).
        bar.setLimits(start, end);
        bar.setTime(start);
        Bitmap b = Bitmap.createBitmap(1500, 120, Bitmap.Config.ARGB_8888);
        bar.draw(new Canvas(b));
        // label ticks hang below the bar
        int lines = 0;
        boolean before = false;
        for (int x = 0; x < 1500; x++) {
            // Row 90 lies below the bar, where label ticks hang; a tick pixel has alpha above 0x40
            // and blue below 0x80.
            boolean tick = (b.getPixel(x, 90) >>> 24) > 0x40 && (b.getPixel(x, 90) & 0xFF) < 0x80;
            // Counting only where a tick starts makes a tick several pixels wide count once.
            lines += tick && !before ? 1 : 0;
            before = tick;
            // No tick may stand to the right of the end time's x position.
            assertFalse("a label past the end at " + x, tick && x > bar.getXForTime(end));
        }
        // Exactly two labels fit between the limits.
        assertEquals(2, lines);
    }
}
