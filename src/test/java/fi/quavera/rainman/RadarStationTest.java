/*
 * Checks that tapping a station pin chooses that single radar. The test sets Vantaa's layer
 * through preferences and reads both pin colours from a drawn map. It then taps Ikaalinen's pin
 * and checks the saved radar id, the toast, the map's radar layer and the swapped pin colours.
 * Finally it restarts the activity and checks that the choice is still in place.
 */
package fi.quavera.rainman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import fi.quavera.rainman.model.Layer;
import fi.quavera.rainman.model.MapLayer;

/** Choosing the station of a single-radar layer by tapping its pin on the map. */
@RunWith(RobolectricTestRunner.class)
public class RadarStationTest extends AppHost {
    /**
     * Pin colours are compared as exact ARGB values: PIN for a station that is not chosen,
     * ACTIVE_PIN for the chosen one.
     */
    static final int PIN = 0xFF2E9E3E;
    static final int ACTIVE_PIN = 0xFF7A1FA2;

    /**
     * Takes the first MapLayer in the map's layer order as the radar layer, or returns null when
     * the map holds no MapLayer.
     */
    String radarLayer() {
        for (Layer l : map().getLayers()) {
            if (l instanceof MapLayer) {
                return l.getName();
            }
        }
        return null;
    }

    @Test
    public void tappingAStationPinChoosesItsRadar() {
        start();
        waitFor("the config", () -> RainmanApp.config != null);
        // Choosing Vantaa first makes it the active station, so the tap below must move the active
        // colour from one pin to the other.
        RainmanApp.preferences.setRadarLayer("van_dbz_eureffin");
        pump(100);
        assertEquals("van_dbz_eureffin", radarLayer());
        // Longitude comes first, then latitude; the same pixel is both sampled and tapped.
        int[] vantaa = pixelOf(24.869, 60.271);
        int[] ikaalinen = pixelOf(23.076, 61.767);
        Bitmap b = drawMap();
        assertEquals(ACTIVE_PIN, b.getPixel(vantaa[0], vantaa[1]));
        assertEquals(PIN, b.getPixel(ikaalinen[0], ikaalinen[1]));

        tapMap(ikaalinen[0], ikaalinen[1]);
        assertEquals("IKA", RainmanApp.preferences.getRadarId());
        assertEquals("Ikaalinen valittu", ShadowToast.getTextOfLatestToast());
        assertEquals("ika_dbz_eureffin", radarLayer());
        b = drawMap();
        assertEquals(ACTIVE_PIN, b.getPixel(ikaalinen[0], ikaalinen[1]));
        assertEquals(PIN, b.getPixel(vantaa[0], vantaa[1]));

        // Destroying the activity and clearing the static config makes the next start load
        // everything again, so the kept station can only come from saved preferences.
        controller.pause().stop().destroy();
        RainmanApp.config = null;
        start();
        waitFor("the saved station", () -> "ika_dbz_eureffin".equals(radarLayer()));
        b = drawMap();
        assertEquals(ACTIVE_PIN, b.getPixel(ikaalinen[0], ikaalinen[1]));
        assertTrue(RainmanApp.getActiveRadarStation().getName().equals("Ikaalinen"));
    }
}
