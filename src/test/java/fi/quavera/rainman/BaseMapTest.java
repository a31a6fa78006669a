/*
 * Loads the map data through the application, renders the base map tile Map.getTile(2, 2, 2) with
 * different ShapeLayer flag sets, and checks pixel colours at places given in degrees to tell
 * which features were drawn. Each place goes through Projection into projected metres and then
 * into pixel coordinates of that same tile, so render and pixel must use the one tile field. A
 * second test reads shape values through a stream that returns at most two bytes per read. A third
 * builds tiles at two zooms from four threads at once and counts boxes of the wrong width.
 */
package fi.quavera.rainman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fi.quavera.rainman.map.model.Coordinates;
import fi.quavera.rainman.map.model.Map;
import fi.quavera.rainman.map.model.Projection;
import fi.quavera.rainman.map.model.Tile;
import fi.quavera.rainman.model.ShapeLayer;
import fi.quavera.rainman.util.ShapeDataInputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicInteger;

/** The base map tile of southern Finland at zoom 2, loaded and rendered by the app from its shape data. */
@RunWith(RobolectricTestRunner.class)
public class BaseMapTest {
    /**
     * Colours are ARGB ints compared with AppHost.shows, which checks only the red, green and blue
     * bytes, each within 8, and ignores alpha.
     */
    static final int WATER = 0xFFD0F0FA, ROAD = 0xFFB3C7D2, PROVINCE = 0xFF4D362F, BORDER = 0xFF614A43;

    RainmanApp app;
    Tile tile = Map.getTile(2, 2, 2);

    @Before
    public void load() throws Exception {
        app = (RainmanApp) RuntimeEnvironment.getApplication();
        // The map data must be loaded before getShapeBitmap is called in render, so this runs
        // before each test.
        app.getDataProvider().initializeMapData(false);
    }

    Bitmap render(ShapeLayer layer) {
        // Pixel positions from pixel must fall inside this 512 by 512 bitmap, since
        // Bitmap.getPixel throws for coordinates outside it.
        Bitmap b = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
        app.getTileDataProvider().getShapeBitmap(tile, layer, true, app.getFilesDir().getAbsolutePath()).drawToCanvas(new Canvas(b));
        return b;
    }

    int[] pixel(double lon, double lat) {
        Coordinates p = new Projection().coordinatesToProjection(new Coordinates(lon, lat));
        // The tile turns projected metres into its own pixel coordinates, so a place outside the
        // tile gives pixels outside the bitmap.
        return new int[]{tile.getLongitudeInPixels((float) p.getX()), tile.getLatitudeInPixels((float) p.getY())};
    }

    /** Whether the colour, or for a dark colour any dark pixel, shows along the line between two places. */
    boolean lineShows(Bitmap b, double lon1, double lat1, double lon2, double lat2, int color) {
        int[] a = pixel(lon1, lat1), c = pixel(lon2, lat2);
        // Samples the 39 interior points and skips both ends, so marks drawn at the places
        // themselves are not counted; from (100,200) to (140,120), i = 10 gives x = 100 + 40*10/40
        // = 110 and y = 200 + (-80)*10/40 = 180.
        for (int i = 1; i < 40; i++) {
            int x = a[0] + (c[0] - a[0]) * i / 40, y = a[1] + (c[1] - a[1]) * i / 40;
            int p = b.getPixel(x, y);
            // A pixel is dark when its alpha is above 0x80 and each of red, green and blue is
            // below 160.
            boolean dark = (p >>> 24) > 0x80 && (p >> 16 & 0xFF) < 160 && (p >> 8 & 0xFF) < 160 && (p & 0xFF) < 160;
            // The && binds before the ||, and the blue byte decides whether the colour counts as
            // dark: PROVINCE (0x2F) and BORDER (0x43) accept any dark pixel, while WATER (0xFA)
            // and ROAD (0xD2) must match within tolerance.
            if (AppHost.shows(b, x, y, color) || (color & 0xFF) < 0x80 && dark) {
                return true;
            }
        }
        return false;
    }

    int darkPixelsAbove(Bitmap b, double lon, double lat) {
        int[] p = pixel(lon, lat);
        int n = 0;
        // Counts pixels with alpha above 0xC0 and blue below 0x40 in a box 90 pixels wide and 25
        // high ending one row above the place, where a label's text would land.
        for (int y = p[1] - 25; y < p[1]; y++) {
            for (int x = p[0] - 45; x < p[0] + 45; x++) {
                n += (b.getPixel(x, y) >>> 24) > 0xC0 && (b.getPixel(x, y) & 0xFF) < 0x40 ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void tileShowsLandWaterRoadsBordersAndNames() {
        // The five flags are positional; the renders below differ in single flags so that a
        // feature's presence and absence can be compared on the same line.
        Bitmap roads = render(new ShapeLayer(false, true, false, false, false));
        int[] gulf = pixel(25.0, 59.85), lakeland = pixel(26.0, 61.3);
        assertTrue(AppHost.shows(roads, gulf[0], gulf[1], WATER));
        assertFalse(AppHost.shows(roads, lakeland[0], lakeland[1], WATER));
        assertTrue("Helsinki-Lahti road", lineShows(roads, 24.94, 60.17, 25.66, 60.98, ROAD));

        Bitmap noRoads = render(new ShapeLayer(false, false, false, true, false));
        assertFalse(lineShows(noRoads, 24.94, 60.17, 25.66, 60.98, ROAD));
        assertTrue("province border", lineShows(noRoads, 24.6, 60.75, 25.3, 60.75, PROVINCE));
        // PROVINCE counts as dark, so this requires no dark pixel at all along that parallel when
        // only roads are enabled.
        assertFalse(lineShows(roads, 24.6, 60.75, 25.3, 60.75, PROVINCE));

        Bitmap names = render(new ShapeLayer(true, false, false, false, true));
        Bitmap noNames = render(new ShapeLayer(true, false, false, false, false));
        assertTrue("the Finnish-Russian border", lineShows(noNames, 27.8, 60.55, 28.6, 60.95, BORDER));
        assertTrue("Helsinki's name", darkPixelsAbove(names, 24.9454, 60.1650) > 50);
        assertTrue(darkPixelsAbove(noNames, 24.9454, 60.1650) == 0);
    }

    @Test
    public void shapeValuesThatArriveInPiecesAreReadWhole() throws IOException {
        // Twelve little-endian bytes: int 70000, float 612345.5 and int -3; with two bytes per
        // read each value spans two reads.
        byte[] data = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putInt(70000).putFloat(612345.5f).putInt(-3).array();
        // a stream that hands out two bytes a read, as an asset or a network stream may
        ShapeDataInputStream in = new ShapeDataInputStream(new ByteArrayInputStream(data) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 2));
            }

            // Reporting nothing available means the reader cannot size its reads from available().
            @Override
            public synchronized int available() {
                return 0;
            }
        });
        assertEquals(70000, in.readShapeInt());
        assertEquals(612345.5f, in.readShapeFloat(), 0);
        assertEquals(-3, in.readShapeInt());
        // After all twelve bytes are consumed, the next int read gives -1.
        assertEquals(-1, in.readShapeInt());
    }

    @Test
    public void tilesMadeAtOnceAtTwoZoomsKeepTheirOwnBoxes() throws InterruptedException {
        // Reference widths are taken on this thread before any worker starts.
        float wide = Map.getTile(1, 1, 1).getBoundingBox().getLonMax() - Map.getTile(1, 1, 1).getBoundingBox().getLonMin();
        float narrow = Map.getTile(1, 1, 6).getBoundingBox().getLonMax() - Map.getTile(1, 1, 6).getBoundingBox().getLonMin();
        AtomicInteger wrong = new AtomicInteger();
        Thread[] threads = new Thread[4];
        for (int i = 0; i < threads.length; i++) {
            // Even-numbered threads ask for zoom 1 and odd ones for zoom 6, so two threads of each
            // zoom run together.
            int zoom = i % 2 == 0 ? 1 : 6;
            float width = zoom == 1 ? wide : narrow;
            threads[i] = new Thread(() -> {
                for (int n = 0; n < 100000; n++) {
                    Tile t = Map.getTile(1, 1, zoom);
                    // An exact float comparison, since the same tile at the same zoom is expected
                    // to give a bit-identical width; any box carrying the other zoom's width is
                    // counted.
                    if (t.getBoundingBox().getLonMax() - t.getBoundingBox().getLonMin() != width) {
                        wrong.incrementAndGet();
                    }
                }
            });
            threads[i].start();
        }
        for (Thread t : threads) {
            t.join();
        }
        assertEquals(0, wrong.get());
    }
}
