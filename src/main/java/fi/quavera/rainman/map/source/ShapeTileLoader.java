/*
 * Loads shape tiles on a two-thread pool that is kept for the loader's lifetime. loadTiles queues
 * one task per tile in a shared list, polls until the list is empty, and returns the tiles whose
 * task ran. cancelQueued empties the list, so tasks not yet started skip their tile. Because the
 * list is shared, a waiting call also waits on tasks queued by other calls.
 */
package fi.quavera.rainman.map.source;

import android.util.Log;

import fi.quavera.rainman.map.model.Tile;
import fi.quavera.rainman.model.ExternalMapLayer;
import fi.quavera.rainman.model.ITileDataProvider;
import fi.quavera.rainman.model.ShapeLayer;
import fi.quavera.rainman.service.ShapeTilePreLoader;

import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ShapeTileLoader implements ShapeTilePreLoader.ShapeTilePreLoaderWorker {

    ITileDataProvider tileDataProvider;
    private ExecutorService executor;
    /**
     * Holds the tasks waiting or running across all calls; a task learns it was cancelled by
     * checking whether it is still in this list.
     */
    private Vector<Runnable> queued;

    public ShapeTileLoader(ITileDataProvider tdp) {
        executor = Executors.newFixedThreadPool(2);
        queued = new Vector<Runnable>();
        tileDataProvider = tdp;
    }

    @Override
    public Tile loadTile(final Tile tile, final String layerId, final ShapeLayer layer, final ExternalMapLayer baseLayer) {
        try {
            tileDataProvider.getShapeBitmap(tile, layer, true, layerId);
            if (tile.getZoomLevel() > 8) {
                tileDataProvider.getBitmap(tile, baseLayer, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public ArrayList<Tile> loadTiles(ArrayList<Tile> tilesToLoad, final String layerId, final ShapeLayer shapeLayer, final ExternalMapLayer externalMapLayer) {
        final long loadingStartedTime = System.currentTimeMillis();

        // A Vector is used because pool threads add to it concurrently.
        final Vector<Tile> completedTiles = new Vector<Tile>(tilesToLoad.size());

        for (Tile t : tilesToLoad) {
            final Tile fTile = t;
            Runnable r = new Runnable() {

                @Override
                public void run() {
                    Log.d("ShapeTileLoader", "Loading shape tile, queue size: " + queued.size());
                    // A task that is no longer in the queue was cancelled by cancelQueued(). It
                    // adds null in place of a tile so that the completed list stays the same
                    // length.
                    if (queued.contains(this)) {
                        long startTime = System.currentTimeMillis();
                        loadTile(fTile, layerId, shapeLayer, externalMapLayer);

                        completedTiles.add(fTile);

                        Log.d("ShapeTileLoader", "Loaded tile in " + (System.currentTimeMillis() - startTime));
                    } else {
                        Log.d("ShapeTileLoader", "Skipped cancelled shape tile loading");
                        completedTiles.add(null);
                    }
                    queued.remove(this);

                }
            };
            // The task is queued before execute; otherwise a task that started at once would not
            // find itself and would skip as cancelled.
            queued.add(r);
            executor.execute(r);

        }
        // If cancelQueued() clears the queue, this loop may exit while tasks are still running.
        // The returned list is then only partial.
        while (queued.size() > 0) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                break;
            }
        }

        ArrayList<Tile> reallyLoadedTiles = new ArrayList<Tile>(completedTiles.size());
        // A copy, because tasks that still run after a cancel add to the list.
        for (Tile t : new ArrayList<Tile>(completedTiles)) {
            if (t != null) {
                reallyLoadedTiles.add(t);
            }
        }

        long elapsedTime = System.currentTimeMillis() - loadingStartedTime;
        int loadedCount = reallyLoadedTiles.size();
        // Logs the average time per tile, guarded against division by zero; for example, 5 tiles
        // in 1000 ms log 200 ms/tile.
        Log.d("ShapeTileLoader", "Loaded " + reallyLoadedTiles.size() + " tiles in " + elapsedTime + "ms " + (loadedCount != 0 ? (elapsedTime / reallyLoadedTiles.size()) : 0) + "ms/tile");

        return reallyLoadedTiles;
    }

    @Override
    public void cancelQueued() {
        // Tasks already running are not stopped; they finish their tile and add it.
        queued.clear();
    }

}
