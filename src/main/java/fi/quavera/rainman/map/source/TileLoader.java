/*
 * Preloads map tile bytes for every tile and time pair across all layers, then returns the times
 * that were loaded. Each non-null tile and time gets one task on a new eight-thread pool. A task
 * fetches bytes for each layer whose time range covers its time, and requeues itself when a fetch
 * returns null. The caller polls a shared task list until every task has left it, and since the
 * method is synchronized, one call runs at a time per loader.
 */
package fi.quavera.rainman.map.source;

import android.util.Log;

import fi.quavera.rainman.map.model.Tile;
import fi.quavera.rainman.model.ITileDataProvider;
import fi.quavera.rainman.model.MapLayer;
import fi.quavera.rainman.service.TilePreLoader;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TileLoader implements TilePreLoader.TilePreLoaderWorker{

	ITileDataProvider dataProvider;
	int totalCount=0;

    ExecutorService executor;
	public TileLoader(ITileDataProvider dataProvider){
        this.dataProvider=dataProvider;
	}
	
	@Override
	public synchronized Vector<Long> loadMapTilesForTimes(Vector<Long> times,
			ArrayList<Tile> tiles,
			Dictionary<String, MapLayer> layers) {
        final Vector<Runnable> tasks=new Vector<Runnable>();
        final Vector<Long> loadedTimes=new Vector<Long>();
        // The layers are copied into a list that all tasks share and only read.
        Enumeration<MapLayer> layerEnum=layers.elements();
        ArrayList<MapLayer> layerList = new ArrayList<MapLayer>(layers.size());
        while(layerEnum.hasMoreElements()){
            layerList.add(layerEnum.nextElement());
        }
        // Stops a pool left by an earlier call whose wait was interrupted. Holding the pool's lock
        // keeps a task from requeuing between its isShutdown check and its execute.
        if (executor!=null){
        	synchronized(executor){
                executor.shutdownNow();
        	}
        }
        executor=Executors.newFixedThreadPool(8);
        for(final Tile _tile:tiles){
			if(_tile==null){
				Log.d("TileLoader", "Null tile - continue;");
				continue;
			}
			for (final long _time:times){
				Runnable r = new LoadTileRunnable(_tile, _time, layerList, executor, tasks, loadedTimes);
				// The task is listed before execute, so a fast task cannot remove itself before it
				// is added and then stay listed forever.
				tasks.add(r);
				synchronized(executor){
                    executor.execute(r);
				}
			}
		}
		// The loop polls until every task has removed itself.
		while (!tasks.isEmpty()) {
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                Log.d("TileLoader", "TileLoader interrupted while waiting for tasks to finish");
                Thread.currentThread().interrupt();
                break;
            }
        }
		// The pool's threads end once its last task is done.
		synchronized(executor){
			executor.shutdown();
		}
		return loadedTimes;
	}

    private class LoadTileRunnable implements Runnable {

        /**
         * The same object is requeued, so this count carries over, giving at most four attempts in
         * all.
         */
        int retriesLeft = 3;

        private Tile tile;
        private long time;
        private List<MapLayer> layers;
        private ExecutorService executor;
        private Vector<Runnable> tasks;
        private Vector<Long> loadedTimes;

        public LoadTileRunnable(Tile tile, long time, List<MapLayer> layers, ExecutorService executor, Vector<Runnable> runnables, Vector<Long> loadedTimes) {
            this.tile = tile;
            this.time = time;
            this.layers = layers;
            this.executor = executor;
            this.tasks = runnables;
            this.loadedTimes = loadedTimes;
        }

        @Override
        public void run() {

            try {
                for (MapLayer layer : layers) {
                    // Both bounds are inclusive, and a time outside the layer's range skips only
                    // that layer.
                    if (time < layer.getStartTime() || time > layer.getEndTime()) {
                        Log.d("TileLoader", "Time not between layer start and end time - continue;");
                        continue;
                    }

                    byte[] b = dataProvider.getBytes(tile, layer, time, true);

                    // Returning after a requeue leaves the task listed, so the caller keeps
                    // waiting, and the rerun starts again at the first layer. Once the retries are
                    // used up, the warning is logged, the next layer is tried, and the time is
                    // still recorded.
                    if (b == null) {
                        synchronized(executor){
                            // Checking isShutdown avoids calling execute on a stopped pool, which
                            // would reject the task.
                            if (retriesLeft > 0 && !executor.isShutdown()) {
                                // Requeue this task to retry the whole load later
                                retriesLeft--;
                                executor.execute(this);
                                return;
                            } else {
                                Log.w("TileLoader","TileLoader pre load request received null Bitmap, cache will not be properly pre-populated");
                            }
                        }
                    }
                }
            } catch (RuntimeException e) {
                // A failed task leaves the list too, or the caller's wait would never end. Its
                // time is not recorded as loaded.
                tasks.remove(this);
                throw e;
            }
            tasks.remove(this);
            if (!tasks.contains(this)) {
                // Each finished tile adds its time, so the returned vector holds one entry per
                // tile per time, with repeats.
                loadedTimes.add(time);
            }

        }
    }
}
