/*
 * Fetches lightning data for a set of times in parallel and blocks until it is done. Times are
 * bucketed by the given resolution, and each distinct bucket becomes one task on a fresh pool of
 * four low-priority threads. Each task asks the data provider for the window that ends at its
 * bucket start, and the returned lists are only counted in the log.
 */
package fi.quavera.rainman.map.source;

import android.util.Log;

import fi.quavera.rainman.model.ITileDataProvider;
import fi.quavera.rainman.model.Lightning;
import fi.quavera.rainman.service.LightningsPreLoader;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class LightningsLoader implements LightningsPreLoader.LightningsPreLoaderWorker {

    public static final String LOG_TAG = "LightningsLoader";
    ITileDataProvider dataProvider;

    ExecutorService executor;

    public LightningsLoader(ITileDataProvider dataProvider) {
        this.dataProvider = dataProvider;
    }

    @Override
    public void loadLightningsForTimes(Vector<Long> times, long resolution) {
        // Round each time down to the start of its resolution interval
        HashSet<Long> timesToLoad = new HashSet<Long>();
        for (long time : times) {
            // With resolution 600000, time 1234567 becomes 1200000 and its task asks for 600000 to
            // 1200000. Times in one bucket collapse into one task, and a zero resolution throws
            // ArithmeticException here.
            timesToLoad.add(time - (time % resolution));
        }

        executor = Executors.newFixedThreadPool(4, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "LightningsLoader");
                // Minimum priority lets other threads run ahead of these fetches.
                t.setPriority(Thread.MIN_PRIORITY);
                return t;
            }
        });
        for (final long time : timesToLoad) {
            Runnable task = new Runnable() {

                @Override
                public void run() {
                    ArrayList<Lightning> lightnings =
                            dataProvider.getLightnings(time - resolution, time, true);
                    if (lightnings == null) {
                        Log.d(LOG_TAG, "Lightnings are null for " + (time - resolution) + " to " + time);
                    } else {
                        Log.d(LOG_TAG, "Lightnings are " + lightnings.size() + " for " + (time - resolution) + " to " + time);
                    }
                }
            };
            executor.submit(task);
        }
        try {
            // shutdown() lets submitted tasks finish. awaitTermination blocks for up to 15
            // minutes, and its result is not checked, so the method can return while tasks still
            // run.
            executor.shutdown();
            executor.awaitTermination(15, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            Log.d(LOG_TAG, "LightningsLoader interrupted while waiting for tasks to finish");
            // Restoring the flag lets the caller still see the interruption.
            Thread.currentThread().interrupt();
        }
        Log.d(LOG_TAG, "Executor finished!");

    }
}
