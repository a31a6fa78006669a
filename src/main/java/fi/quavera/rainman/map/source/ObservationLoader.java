/*
 * Fetches observations for a set of times in parallel and blocks until all are done. Times are
 * rounded to full hours, and each distinct hour becomes one task on a new pool of four
 * low-priority threads. The caller waits by polling a shared list that each task leaves when it
 * ends.
 */
package fi.quavera.rainman.map.source;

import android.util.Log;

import fi.quavera.rainman.model.ITileDataProvider;
import fi.quavera.rainman.service.ObservationsPreLoader;

import java.util.HashSet;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class ObservationLoader implements ObservationsPreLoader.ObservationsPreLoaderWorker {

    public static final String LOG_TAG = "ObservationsLoader";

    ITileDataProvider dataProvider;

    ExecutorService executor;

    public ObservationLoader(ITileDataProvider dp) {
        this.dataProvider = dp;
    }

    @Override
    public void loadObservationsForTimes(Vector<Long> times) {
        final Vector<Runnable> tasks=new Vector<Runnable>();

        // Round each time down to the full hour
        HashSet<Long> timesToLoad=new HashSet<Long>();
        for (long time:times){
            // For example, 7500000 ms has remainder 300000 and becomes 7200000, and several times
            // in one hour load only once.
            timesToLoad.add(time - (time%3600000L));
        }

        if (executor != null) {
            // A pool left by an earlier call, such as one whose wait was interrupted, is stopped:
            // shutdownNow interrupts its running tasks and drops its queued ones.
            executor.shutdownNow();
        }

        executor = Executors.newFixedThreadPool(4, new ThreadFactory() {

            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "ObservationLoader");
                t.setPriority(Thread.MIN_PRIORITY);
                return t;
            }
        });

        for(final long time:timesToLoad){
            Runnable task = new Runnable() {

                @Override
                public void run() {
                    try {
                        // The returned value is not used.
                        dataProvider.getObservations(time, true, false);
                    } finally {
                        // The caller polls until this list is empty, so each task must remove
                        // itself when done, even when it fails.
                        tasks.remove(this);
                    }
                }
            };
            // The task is listed before execute. Otherwise a task that finished first would remove
            // nothing and then stay listed, so the wait below would never end.
            tasks.add(task);
            executor.execute(task);
        }

        // This busy-waits in 30 ms steps.
        while (!tasks.isEmpty()) {
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                Log.d(LOG_TAG, "ObservationLoader interrupted while waiting for tasks to finish");
                Thread.currentThread().interrupt();
                // After an interrupt the method returns while tasks may still be running, and the
                // pool is not shut down here.
                break;
            }
        }
        Log.d(LOG_TAG, "Executor finished!");
    }
}
