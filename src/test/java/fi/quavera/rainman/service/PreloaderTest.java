package fi.quavera.rainman.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import fi.quavera.rainman.RainmanApp;
import fi.quavera.rainman.map.model.Map;
import fi.quavera.rainman.map.source.ObservationLoader;
import fi.quavera.rainman.map.source.TileLoader;
import fi.quavera.rainman.model.ITileDataProvider;
import fi.quavera.rainman.model.MapLayer;
import fi.quavera.rainman.model.TimeResolution;

/** The time spans that the preloaders hand on, and their loaders when a fetch fails. */
@RunWith(RobolectricTestRunner.class)
public class PreloaderTest {

    static MapLayer layer(String name, String timeResolution) {
        return new Gson().fromJson("{\"name\":\"" + name + "\",\"timeResolution\":\"" + timeResolution + "\"}", MapLayer.class);
    }

    @Test
    public void loadersEndWhenAFetchFails() throws Exception {
        ITileDataProvider failing = (ITileDataProvider) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ITileDataProvider.class}, (proxy, method, args) -> {
                    throw new IllegalStateException("no network");
                });
        MapLayer radar = layer("radar", "2026-05-01T00:00:00Z/2026-05-01T08:00:00Z/PT5M");
        Hashtable<String, MapLayer> layers = new Hashtable<>();
        layers.put(TilePreLoader.RADAR, radar);
        Vector<Long> times = new Vector<>(Arrays.asList(radar.getStartTime()));
        ExecutorService caller = Executors.newSingleThreadExecutor();
        Future<Vector<Long>> loaded = caller.submit(() -> new TileLoader(failing).loadMapTilesForTimes(times,
                new ArrayList<>(Arrays.asList(Map.getTile(0, 0, 1), Map.getTile(1, 0, 1))), layers));
        assertEquals(0, loaded.get(10, TimeUnit.SECONDS).size());

        caller.submit(() -> new ObservationLoader(failing).loadObservationsForTimes(times)).get(10, TimeUnit.SECONDS);
        caller.shutdownNow();
    }

    @Test
    public void aForecastAloneGivesNoSpanAndClearedLayersLetTheDefaultSpanThrough() {
        ArrayList<TimeResolution> spans = new ArrayList<>();
        TilePreLoader tiles = new TilePreLoader();
        tiles.addTilePreLoaderListener(new TilePreLoader.TilePreLoaderListener() {
            public void onRestrictionsChanged(TimeResolution r) { spans.add(r); }
            public void onTimeStepsLoaded(Long... timeSteps) {}
            public void onLoadingStarted(boolean radar, boolean satellite) {}
            public void onLoadingFinished() {}
            public void onLoadedTimesCleared() {}
            public void onLoadingFailed() {}
        });
        tiles.setForecastLayer(layer("forecast", "2026-05-01T08:00:00Z/2026-05-01T12:00:00Z/PT15M"));
        TimeResolution span = spans.get(spans.size() - 1);
        assertEquals(Arrays.asList(0L, 0L, 0L), Arrays.asList(span.startTime, span.endTime, span.timeStep));

        UnifiedPreloader all = new UnifiedPreloader(((RainmanApp) RuntimeEnvironment.getApplication()).getTileDataProvider());
        all.setListener(new UnifiedPreloader.PreloaderListener() {
            public void restrictionsChanged(TimeResolution r) { spans.add(r); }
            public void onTimeStepsLoaded(ArrayList<Long> timeSteps) {}
            public void onLoadedTimesCleared() {}
            public void onLoadingStarted(int what) {}
            public void onLoadingFinished(int what) {}
            public void onLoadingFailed(int what) {}
        });
        all.addActiveLayer(layer("radar", "2026-05-01T00:00:00Z/2026-05-01T08:00:00Z/PT5M"), TilePreLoader.RADAR);
        all.clearActiveLayers();
        spans.clear();
        all.setObservationsEnabled(true);
        assertTrue(spans.size() > 0);
        assertEquals(4 * 86400000L, spans.get(0).endTime - spans.get(0).startTime);
        all.stopLoading();
    }
}
