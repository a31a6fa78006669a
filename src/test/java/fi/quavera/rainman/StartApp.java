/*
 * Runs MainActivity under Robolectric against a local WeatherServer, routing the app's HTTP
 * through it as a proxy. It pumps the main looper for a set number of seconds, then writes a
 * screenshot to target/rainman-screen.png and prints the config services, map layers, zoom and
 * visible tile count. The map is drawn by hand with MapView.doDraw into a bitmap and placed at its
 * window position over the decor view's drawing. The sidebar and legend views are then drawn again
 * on top so they stay above the map.
 */
package fi.quavera.rainman;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

import fi.quavera.rainman.model.Layer;
import fi.quavera.rainman.view.MapView;
import standin.WeatherServer;

/**
 * The start: runs the app in its host, Robolectric, against the stand-in weather server, lets it
 * load for some seconds and writes the screen to target/rainman-screen.png. The map is a
 * SurfaceView, which Robolectric does not composite, so the host draws it into its place with the
 * app's own MapView.doDraw. Run it with {@code mvn -B test -Dtest=StartApp}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h700dp")
public class StartApp {
    /**
     * Run length in seconds, from the system property rainman.seconds, 25 when unset; the loop
     * makes ten 100 ms passes per second, so 25 gives 250 passes.
     */
    static final int SECONDS = Integer.getInteger("rainman.seconds", 25);

    @Test
    public void start() throws Exception {
        WeatherServer server = new WeatherServer();
        // These proxy properties are set before the activity is built, so the app's plain HTTP
        // requests reach the local server whatever host they name.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(server.port()));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        MapView map = activity.mapFragment.getView();
        Bitmap mapBitmap = null;
        for (int i = 0; i < SECONDS * 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // On every tenth pass, about once a second, the map is drawn whenever it has a width,
            // so doDraw runs repeatedly during loading; each such bitmap is replaced by the final
            // one below.
            if (i % 10 == 0 && map.getWidth() > 0) {
                mapBitmap = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
                map.doDraw(new Canvas(mapBitmap));
            }
            Thread.sleep(100);
        }
        // A last idle runs work posted during the final sleep. The draw that follows needs the map
        // laid out with a nonzero size, because createBitmap throws on a zero width or height.
        shadowOf(Looper.getMainLooper()).idle();
        mapBitmap = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
        map.doDraw(new Canvas(mapBitmap));

        View root = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        // The decor view's drawing does not hold the map surface's content, so the map bitmap is
        // pasted afterwards at the map's window offset.
        root.draw(canvas);
        int[] at = new int[2];
        map.getLocationInWindow(at);
        canvas.drawBitmap(mapBitmap, at[0], at[1], null);
        // the views above the map: everything drawn outside the map, and the handles over it
        drawViewOver(canvas, activity.findViewById(R.id.sidebarLayout));
        drawViewOver(canvas, activity.findViewById(R.id.legendLayout));
        File out = new File("target/rainman-screen.png");
        try (FileOutputStream f = new FileOutputStream(out)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, f);
        }

        System.out.println("Rainman started against the stand-in server on port " + server.port());
        // Prints none when no config was loaded, otherwise the keys of its map services.
        System.out.println("config services: " + (RainmanApp.config == null ? "none" : Collections.list(RainmanApp.config.getMapServices().keys())));
        StringBuilder layers = new StringBuilder();
        for (Layer l : map.getLayers()) {
            layers.append(l.getName()).append(' ');
        }
        System.out.println("map layers: " + layers.toString().trim());
        System.out.println("map zoom " + map.getZoomLevel() + ", visible tiles " + map.getVisibleTiles().size());
        System.out.println("screen written to " + out.getAbsolutePath());
        controller.pause().stop().destroy();
        server.stop();
    }

    /**
     * Draws a non-null, visible view onto the screen canvas at its window position; views that are
     * null, invisible or gone are skipped. The save and restore undo the translation, so the next
     * draw starts from the canvas origin again.
     */
    private static void drawViewOver(Canvas canvas, View v) {
        if (v != null && v.getVisibility() == View.VISIBLE) {
            int[] at = new int[2];
            v.getLocationInWindow(at);
            canvas.save();
            canvas.translate(at[0], at[1]);
            v.draw(canvas);
            canvas.restore();
        }
    }
}
