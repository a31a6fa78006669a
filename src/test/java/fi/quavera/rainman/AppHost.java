package fi.quavera.rainman;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import fi.quavera.rainman.map.model.Coordinates;
import fi.quavera.rainman.map.model.Projection;
import fi.quavera.rainman.view.MapView;
import standin.WeatherServer;

/**
 * Test helper: runs the real activity against the stand-in weather server, lets the main looper
 * and the app's own threads work, and draws or touches the map as a user would.
 */
public abstract class AppHost {
    /**
     * Static, so one server serves every test in the JVM. The first test creates it.
     */
    static WeatherServer server;

    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void serve() throws IOException {
        if (server == null) {
            server = new WeatherServer();
        }
        // Set again before every test, because serverDown moves the proxy to a dead port.
        proxyTo(server.port());
        // a new application starts without the previous test's config
        RainmanApp.config = null;
    }

    @After
    public void close() {
        // Skips tests that never started an activity or destroyed it themselves.
        if (controller != null && activity != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    static void proxyTo(int port) {
        // The app's HTTP client reads these through useSystemProperties, so every plain-HTTP
        // request goes to this port.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(port));
    }

    /** Points the app at a port where nothing listens. */
    static void serverDown() throws IOException {
        // Port 0 picks a free port. After the socket closes, nothing listens there and connections
        // are refused.
        try (ServerSocket s = new ServerSocket(0)) {
            proxyTo(s.getLocalPort());
        }
    }

    MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    /** Lets the looper, its clock and the app's threads run for a while. */
    static void pump(int millis) {
        // Runs in 50 ms steps. Anything below 50 still runs one step, and other values round up;
        // for example, 120 runs three steps, 150 ms.
        for (int t = 0; t < millis; t += 50) {
            // Advancing the looper clock runs posted and delayed messages. The real sleep lets
            // background threads make progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // At most 600 rounds of 50 ms, about 30 seconds of looper time.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            pump(50);
        }
        // Checked once more, so a condition met in the last round still passes.
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    MapView map() {
        return activity.mapFragment.getView();
    }

    Bitmap drawMap() {
        // Draws the current frame offscreen at the view's size, so the view must already be laid
        // out.
        Bitmap b = Bitmap.createBitmap(map().getWidth(), map().getHeight(), Bitmap.Config.ARGB_8888);
        map().doDraw(new Canvas(b));
        return b;
    }

    /** Whether a pixel of the map, whose frames are RGB 565, shows the given colour. */
    static boolean shows(Bitmap b, int x, int y, int color) {
        int p = b.getPixel(x, y);
        // Compares blue, green and red, each within 8, and ignores alpha. The margin covers bits
        // lost when colours are stored with 5 or 6 bits per channel.
        for (int shift = 0; shift < 24; shift += 8) {
            if (Math.abs((p >> shift & 0xFF) - (color >> shift & 0xFF)) > 8) {
                return false;
            }
        }
        return true;
    }

    /** Map pixel of a place given in degrees. */
    int[] pixelOf(double lon, double lat) {
        Coordinates p = new Projection().coordinatesToProjection(new Coordinates(lon, lat));
        // The map does the pixel conversion itself, so the result follows the current view.
        return new int[]{map().getPixelXForLon((float) p.getX()), map().getPixelYForLat((float) p.getY())};
    }

    void tapMap(int x, int y) {
        long now = SystemClock.uptimeMillis();
        map().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Both events share a down time, making a 50 ms tap that is far shorter than a long press.
        map().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        pump(400);
    }

    void longPressMap(int x, int y) {
        long now = SystemClock.uptimeMillis();
        map().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The finger is held for a second of looper time before lifting, long enough to count as a
        // long press.
        pump(1000);
        map().dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        pump(100);
    }

    static void touchDown(View v) {
        long now = SystemClock.uptimeMillis();
        // Sends only ACTION_DOWN, at (1, 1) inside the view.
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
    }
}
