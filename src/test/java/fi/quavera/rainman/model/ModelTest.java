/*
 * Unit checks of the model under Robolectric: RainmanConfig parsing, observation labels, layer
 * time resolutions, the projection, BackendConnector URLs, the observation and lightning cache
 * across a restart, Timeline steps, retries of failed tile fetches and the UTC form of lightning
 * request times. JSON inputs are built inline. Network access is replaced by dynamic proxies over
 * IDataProvider and IBackendConnector that fail or record their calls.
 */
package fi.quavera.rainman.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Color;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import fi.quavera.rainman.backend.BackendConnector;
import fi.quavera.rainman.backend.IBackendConnector;
import fi.quavera.rainman.data.DataProvider;
import fi.quavera.rainman.data.IDataProvider;
import fi.quavera.rainman.map.model.Coordinates;
import fi.quavera.rainman.map.model.Projection;
import fi.quavera.rainman.map.model.Tile;

/** The rules that the jobs rest on: config, layer times, projection, request URLs and the cache. */
@RunWith(RobolectricTestRunner.class)
public class ModelTest {
    /**
     * SERVICES is the config up to its services array and is left open: CONFIG adds the
     * configuration and strings parts, and the partial case closes it with one brace. Radar layers
     * sit in two categories, suomi with a and b and single with van; a lightning service with a
     * 300 s step, two observation parameters and one external map layer follow.
     */
    static final String SERVICES = "{\"services\":["
            + "{\"name\":\"radar\",\"baseUrl\":\"http://r.example/wms?\",\"layers\":{"
            + "\"suomi\":[{\"name\":\"a\",\"type\":\"rr\",\"title\":{\"fi\":\"A\"},\"legend\":\"rr\",\"radarId\":\"\"},"
            + "{\"name\":\"b\",\"type\":\"dbz\",\"title\":{\"en\":\"B\"},\"radarId\":\"\"}],"
            + "\"single\":[{\"name\":\"van\",\"type\":\"dbz\",\"title\":{\"fi\":\"Vantaa\"},\"radarId\":\"VAN\"}]}},"
            + "{\"name\":\"satellite\",\"baseUrl\":\"http://s.example/wms?\",\"layers\":[{\"name\":\"ir\",\"title\":{\"fi\":\"IR\"}}]},"
            + "{\"name\":\"lightning\",\"baseUrl\":\"http://l.example/?\",\"timestep\":300,\"timesteps\":12},"
            + "{\"name\":\"observation\",\"baseUrl\":\"http://o.example/?\",\"timestep\":600,\"parameters\":["
            + "{\"name\":\"temperature\",\"title\":{\"fi\":\"Lämpötila\"},\"unit\":\"°C\"},{\"name\":\"winddirection\"}]},"
            + "{\"name\":\"externalMaps\",\"baseUrl\":\"http://m.example/?\",\"layers\":[{\"name\":\"base\",\"title\":{\"fi\":\"Pohja\"}}]}]";
    /**
     * Adds one legend, rr, with a single colour, one radar station, VAN, and a string single in
     * Finnish only.
     */
    static final String CONFIG = SERVICES + ",\"configuration\":{\"legends\":{\"rr\":{\"description\":{\"fi\":\"Sade\"},"
            + "\"colors\":[{\"color\":\"#00FF00\",\"label\":\"1\"}]}},"
            + "\"radars\":[{\"id\":\"VAN\",\"name\":\"Vantaa\",\"lat\":60.27,\"lon\":24.87,\"type\":\"dbz\"}]},"
            + "\"strings\":{\"single\":{\"fi\":\"Yksittäiset\"}}}";

    @Test
    public void configReadsServicesLayersLegendsRadarsAndStrings() {
        RainmanConfig config = new RainmanConfig(CONFIG);
        MapService radar = config.getMapServices().get("radar");
        // Order is the position inside a category: b is 1 in suomi, van 0 in single. A missing fi
        // title falls back to the name, as with b.
        MapLayer b = radar.getLayer("b");
        assertEquals("suomi", b.getCategory());
        assertEquals(1, b.getOrder());
        assertEquals(0, radar.getLayer("van").getOrder());
        assertEquals("http://r.example/wms?", b.getBaseUrl());
        assertEquals("b", b.getTitle());
        assertEquals("A", radar.getLayer("a").getTitle());
        // The type lookup ignores case, so DBZ finds b and van; the lightning timestep of 300 is
        // read as 300000 ms.
        assertEquals(2, radar.getLayers("DBZ").size());
        assertEquals("http://s.example/wms?", config.getMapServices().get("satellite").getLayer("ir").getBaseUrl());
        assertEquals(300000, config.getLightningService().getTimeStep());
        ObservationService obs = config.getObservationService();
        assertEquals("temperature,winddirection", obs.getObservationParamsString());
        // Only one of the two parameters is selectable, names match regardless of case, and a
        // parameter with no unit or title gets an empty unit and its name as title.
        assertEquals(1, obs.getSelectableParameters().size());
        assertEquals("Lämpötila", obs.getParameterByName("TEMPERATURE").getTitle());
        assertEquals("°C", obs.getParameterByName("temperature").getUnit());
        assertEquals("", obs.getParameterByName("winddirection").getUnit());
        assertEquals("winddirection", obs.getParameterByName("winddirection").getTitle());
        assertEquals("http://m.example/?", config.getExternalMapService().getLayer().getBaseUrl());
        assertEquals("Sade", config.getLegendData("rr").getHeading());
        assertEquals(Color.GREEN, config.getLegendData("rr").getData().get(0).getColor());
        assertEquals("Vantaa", config.getRadarStations().get("VAN").getName());
        assertEquals("Yksittäiset", config.getLocalisedString("single", "fi"));
        assertNull(config.getLocalisedString("single", "sv"));
        assertNull(config.getForecastService());

        // a config without its configuration part keeps the services read before it
        RainmanConfig partial = new RainmanConfig(SERVICES + "}");
        assertEquals("A", partial.getMapServices().get("radar").getLayer("a").getTitle());
        assertTrue(partial.getRadarStations().isEmpty());
        assertNull(partial.getLocalisedString("single", "fi"));
        assertTrue(new RainmanConfig("{}").getMapServices().isEmpty());
    }

    @Test
    public void observationLabelsFollowTheirUnitsRules() {
        Gson gson = new Gson();
        Observation o = gson.fromJson("{\"fmisid\":1,\"time\":0,\"lat\":60,\"lon\":25,\"windspeedms\":3.6,"
                + "\"winddirection\":350,\"rh\":87.9,\"visibility\":2500}", Observation.class);
        // Wind speed 3.6 rounds to 4, humidity 87.9 drops to 87, visibility 2500 m reads 2.5km,
        // and an absent temperature gives an empty string.
        assertEquals("4", o.getParameterString("WINDSPEEDMS"));
        assertEquals("87", o.getParameterString("rh"));
        assertEquals("2.5km", o.getParameterString("visibility"));
        assertEquals("", o.getParameterString("temperature"));
        // Entries 1 to 3 of the display text add the direction N for 350 degrees and spaced units;
        // the title list must have the same length.
        assertEquals(Arrays.asList("N 4 m/s", "87%", "2.5 km"), o.getDisplayText().subList(1, 4));
        assertEquals(o.getDisplayText().size(), o.getDisplayTitleText(RuntimeEnvironment.getApplication()).size());
        // Below a kilometre, visibility stays in metres with one decimal (800 reads 800.0m), 12400
        // reads 12km and 50000 reads >50km.
        for (String[] v : new String[][]{{"800", "800.0m"}, {"12400", "12km"}, {"50000", ">50km"}}) {
            o.setVisibility(Double.valueOf(v[0]));
            assertEquals(v[1], o.getParameterString("visibility"));
        }
    }

    /**
     * Builds a MapLayer from JSON that has only a name and a timeResolution of start, end and step
     * separated by slashes.
     */
    static MapLayer layer(String timeResolution) {
        return new Gson().fromJson("{\"name\":\"x\",\"timeResolution\":\"" + timeResolution + "\"}", MapLayer.class);
    }

    @Test
    public void layerReadsItsTimeResolutionAndRefusesAMalformedOne() {
        MapLayer l = layer("2026-05-01T00:00:00Z/2026-05-01T08:00:00Z/PT5M");
        // Start and end are read as UTC instants in epoch ms, the end 8 hours, 28800000 ms, after
        // the start. PT5M gives 300000 ms and PT15M 900000 ms, while P1D and PT1H both give
        // 3600000 ms.
        assertEquals(1777593600000L, l.getStartTime());
        assertEquals(1777593600000L + 8 * 3600000L, l.getEndTime());
        assertEquals(300000, l.getTimeStep());
        assertEquals(900000, layer("2026-05-01T05:00:00Z/2026-05-01T08:00:00Z/PT15M").getTimeStep());
        assertEquals(3600000, layer("2026-05-01T05:00:00Z/2026-05-01T08:00:00Z/P1D").getTimeStep());
        assertEquals(3600000, layer("2026-05-01T05:00:00Z/2026-05-01T08:00:00Z/PT1H").getTimeStep());
        // A value with only two parts or an unreadable start must make getStartTime throw
        // IllegalStateException.
        for (String bad : Arrays.asList("2026-05-01T05:00:00Z/PT5M", "yesterday/2026-05-01T08:00:00Z/PT5M")) {
            try {
                layer(bad).getStartTime();
                fail(bad);
            } catch (IllegalStateException expected) {
            }
        }
    }

    @Test
    public void projectionGoesThereAndBack() {
        Projection p = new Projection();
        // Helsinki's coordinates project to about x 385983 and y 6671561, within 2 units, and come
        // back within 1e-6 degrees.
        Coordinates helsinki = p.coordinatesToProjection(new Coordinates(24.9454, 60.1650));
        assertEquals(385983, helsinki.getX(), 2);
        assertEquals(6671561, helsinki.getY(), 2);
        Coordinates back = p.projectionToCoordinates(helsinki);
        assertEquals(24.9454, back.getX(), 1e-6);
        assertEquals(60.1650, back.getY(), 1e-6);
    }

    @Test
    public void formUrlAppendsAndEncodesParameters() {
        // Parameters follow the base in insertion order, hence the LinkedHashMap. The space is
        // encoded as %20 and the comma kept. A URL with no parameters still has its space encoded,
        // text that is not a URL comes back as it is, and a null base gives null.
        BackendConnector connector = new BackendConnector(RuntimeEnvironment.getApplication());
        Map<String, String> params = new LinkedHashMap<>();
        params.put("param", "fmisid,lat lon");
        params.put("starttime", "1");
        assertEquals("http://o.example/data?param=fmisid,lat%20lon&starttime=1", connector.formUrl("http://o.example/data?", params));
        assertEquals("http://o.example/a%20b", connector.formUrl("http://o.example/a b", null));
        assertEquals("no url at all", connector.formUrl("no url at all", null));
        assertNull(connector.formUrl(null, params));
    }

    @Test
    public void lightningsAndObservationsGoThroughTheCacheAndBack() {
        // now is cut to whole seconds because the JSON dates are in seconds, so times come back
        // exactly.
        long now = System.currentTimeMillis() / 1000 * 1000;
        ObservationCacheHelper cache = new ObservationCacheHelper(RuntimeEnvironment.getApplication());
        Gson gson = new Gson();
        Lightning strike = gson.fromJson("{\"id\":7,\"date\":" + now / 1000 + ",\"lat\":61.5,\"lon\":23.5,\"power\":-12,"
                + "\"accuracy\":0.5,\"multiplicity\":2}", Lightning.class);
        Lightning old = gson.fromJson("{\"id\":8,\"date\":" + (now / 1000 - 5 * 86400) + ",\"lat\":61.5,\"lon\":23.5}", Lightning.class);
        // The stored span runs from five days back to now. A query over the last minute,
        // longitudes 23 to 24 and latitudes 61 to 62, returns only the new strike, and the box one
        // degree east returns none.
        cache.addLightnings(Arrays.asList(strike, old), now - 5 * 86400000L, now);
        List<Lightning> back = cache.getLightnings(now - 60000, now, 23, 61, 24, 62, true);
        assertEquals(1, back.size());
        assertEquals(strike.toString(), back.get(0).toString());
        assertEquals(0, cache.getLightnings(now - 60000, now, 25, 61, 26, 62, true).size());

        Observation o = gson.fromJson("{\"fmisid\":101,\"time\":" + now / 1000 + ",\"lat\":60.2,\"lon\":24.9,"
                + "\"temperature\":-3.5,\"windspeedms\":4.2,\"winddirection\":90,\"rh\":80,\"visibility\":null}", Observation.class);
        Observation earlier = gson.fromJson("{\"fmisid\":101,\"time\":" + (now / 1000 - 600) + ",\"lat\":60.2,\"lon\":24.9,"
                + "\"temperature\":-4.0}", Observation.class);
        Observation elsewhere = gson.fromJson("{\"fmisid\":102,\"time\":" + now / 1000 + ",\"lat\":65.0,\"lon\":25.5,"
                + "\"temperature\":-9.0}", Observation.class);
        // Station 101 has two observations ten minutes apart and 102 lies far north. The box query
        // over the last hour returns only 101's newest, with its null visibility kept null; the
        // station set query returns both of 101's.
        cache.addObservations(Arrays.asList(o, earlier, elsewhere));
        List<Observation> latest = cache.getObservations(now - 3600000, now, 24, 60, 26, 61, true);
        assertEquals(1, latest.size());
        assertEquals(o.toString(), latest.get(0).toString());
        assertNull(latest.get(0).getVisibility());
        assertEquals(2, cache.getObservations(now - 3600000, now, new java.util.HashSet<>(Arrays.asList(101))).size());

        // a restart trims what is over four days old and keeps the rest, with its loaded spans
        ObservationCacheHelper restarted = new ObservationCacheHelper(RuntimeEnvironment.getApplication());
        // A new helper on the same application reads the stored data. Of the lightnings only the
        // new one is left; all three observations remain. The first cached lightning span ends at
        // now and starts no more than about four days back, with 60 s of slack.
        assertEquals(1, restarted.getLightnings(now - 6 * 86400000L, now).size());
        assertEquals(3, restarted.getObservations(now - 3600000, now).size());
        TimeResolution span = restarted.getCachedLightningSpans().get(0);
        assertEquals(now, span.endTime);
        assertTrue(span.startTime > now - 4 * 86400000L - 60000);
    }

    @Test
    public void timelineHasAStepForEveryWholeStepInItsSpan() {
        // A 10 minute span with 15 minute steps still has its start as its only step: 5 minutes
        // falls back to 0, and the step after 0 is 0 again. Over 70 minutes, 65 minutes falls back
        // to 60, the last whole step.
        Calendar start = Calendar.getInstance(), end = Calendar.getInstance();
        start.setTimeInMillis(0);
        end.setTimeInMillis(10 * 60000);
        Timeline shorterThanAStep = new Timeline(start, end, 15);
        assertEquals(new Date(0), shorterThanAStep.getCurrentOrPreviousStep(new Date(5 * 60000)));
        assertEquals(new Date(0), shorterThanAStep.getNextStep(new Date(0)));
        end.setTimeInMillis(70 * 60000);
        assertEquals(new Date(60 * 60000), new Timeline(start, end, 15).getCurrentOrPreviousStep(new Date(65 * 60000)));
    }

    @Test
    public void aTileWhoseFetchFailedIsFetchedAgain() throws Exception {
        AtomicInteger fetches = new AtomicInteger();
        IDataProvider failsFirst = (IDataProvider) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IDataProvider.class}, (proxy, method, args) -> {
                    // Every odd-numbered call fails and every even one returns three bytes,
                    // whatever method is called, so each tile's first fetch fails and its second
                    // succeeds.
                    if (fetches.incrementAndGet() % 2 == 1) {
                        throw new IllegalStateException("no network");
                    }
                    return new byte[]{1, 2, 3};
                });
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "retry");
        TileDataProvider tiles = new TileDataProvider(dir.getAbsolutePath(), failsFirst, RuntimeEnvironment.getApplication());
        Tile tile = fi.quavera.rainman.map.model.Map.getTile(1, 1, 1);
        MapLayer radar = layer("2026-05-01T00:00:00Z/2026-05-01T08:00:00Z/PT5M");
        radar.setBaseUrl("http://r.example/wms?");
        // a second caller waits while the first fetch is pending, so it runs aside
        ExecutorService caller = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        });
        // The failed first fetch gives null, and a later call must fetch again rather than keep
        // the failure, returning three bytes within 10 seconds; the background layer goes through
        // the other getBytes form the same way.
        assertNull(tiles.getBytes(tile, radar, radar.getStartTime(), true));
        assertEquals(3, caller.submit(() -> tiles.getBytes(tile, radar, radar.getStartTime(), true)).get(10, TimeUnit.SECONDS).length);

        ExternalMapLayer background = new Gson().fromJson("{\"name\":\"base\",\"baseUrl\":\"http://m.example/?\"}", ExternalMapLayer.class);
        assertNull(tiles.getBytes(tile, background, true));
        assertEquals(3, caller.submit(() -> tiles.getBytes(tile, background, true)).get(10, TimeUnit.SECONDS).length);
    }

    @Test
    public void lightningTimesAreAskedInUtc() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // The default zone is Helsinki while the URL is built and is restored in finally for the
        // tests that follow; the recorded URL must show the hour's start and end in UTC, not in
        // local time.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Helsinki"));
        try {
            ArrayList<String> urls = new ArrayList<>();
            IBackendConnector backend = (IBackendConnector) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[]{IBackendConnector.class}, (proxy, method, args) -> {
                        urls.add(String.valueOf(args[0]));
                        return null;
                    });
            DataProvider data = new DataProvider(backend, RuntimeEnvironment.getApplication());
            // The service and a current config timestamp are set directly on the provider before
            // getLightnings, and the proxy records the first argument of each backend call.
            data.lightningService = new LightningService();
            data.lightningService.baseUrl = "http://l.example/?";
            data.lastConfigTimestamp = System.currentTimeMillis();
            long start = 1777593600000L;
            data.getLightnings("flash", new Date(start), new Date(start + 3600000));
            assertTrue(urls.get(0), urls.get(0).contains("202605010000") && urls.get(0).contains("202605010100"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
