/*
 * Keeps the state for preloading map shape tiles: the target tiles, shape layers, external layer,
 * path, a worker that does the loading and weakly held listeners. setTargetTiles replaces the
 * targets, cancels any running preload task, tells listeners the tiles were cleared and then calls
 * startLoadingTiles, which cancels the task again and asks the worker to drop its queued work.
 */
package fi.quavera.rainman.service;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import fi.quavera.rainman.map.model.Map;
import fi.quavera.rainman.map.model.Tile;
import fi.quavera.rainman.model.ExternalMapLayer;
import fi.quavera.rainman.model.ShapeLayer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ShapeTilePreLoader {
	
	
	public static interface ShapeTilePreLoaderWorker {
		ArrayList<Tile> loadTiles(ArrayList<Tile> tiles, String path, ShapeLayer layer, ExternalMapLayer emLayer);
		Tile loadTile(Tile tile, String path, ShapeLayer layer, ExternalMapLayer externalMapLayer);
		void cancelQueued();
	}
	
	public static interface ShapeTilePreLoaderListener {
		void tileLoaded(Tile tile);
		void tilesCleared();
	}
	
	
	ShapeTilePreLoaderWorker worker;
	ArrayList<Tile> neighboringTiles;
	Context context;
	Map map;
	ArrayList<Tile> targetTiles = new ArrayList<Tile>();
	ArrayList<Tile> nextZoomTiles = new ArrayList<Tile>();
	ArrayList<ShapeLayer> layers =  new ArrayList<ShapeLayer>();
	ExternalMapLayer externalMapLayer;
	String path;
	float metersPerPixelX;
	float metersPerPixelY;
	AsyncTask<Void, Tile, Void> preLoadTask;
	
	ExecutorService preloadExecutor = Executors.newSingleThreadExecutor();
	
	/**
	 * Held through weak references, so collected listeners are skipped; the same listener added
	 * twice is notified twice.
	 */
	Set<WeakReference<ShapeTilePreLoaderListener>> listeners = new HashSet<WeakReference<ShapeTilePreLoaderListener>>();
	
	public ShapeTilePreLoader(Map map) {
		this.map = map;
	}
	
	 private void notifyTileLoaded(Tile tile) {
		 for(WeakReference<ShapeTilePreLoaderListener> l : listeners) {
			 ShapeTilePreLoaderListener lis = l.get();
			 if(lis != null) {
				 lis.tileLoaded(tile);
			 }
		 }
	 }
	 
	 private void notifyTilesCleared() {
		 for(WeakReference<ShapeTilePreLoaderListener> l : listeners) {
			 ShapeTilePreLoaderListener lis = l.get();
			 if(lis != null) {
				 lis.tilesCleared();
			 }
		 }
	 }
	 
	 public void addShapeTilePreLoaderListener(ShapeTilePreLoaderListener l) {
		 listeners.add(new WeakReference<ShapeTilePreLoaderListener>(l));
	 }
	
	private void startLoadingTiles() {

		if(preLoadTask != null) {
			// Cancels without interrupting, then clears the worker's queue; with a task present
			// but no worker set this throws NullPointerException.
			preLoadTask.cancel(false);
			this.worker.cancelQueued();
		}
		
	}
	
	
	
	private ArrayList<Tile> loadTiles(ArrayList<Tile> tiles, String path, ShapeLayer layer, ExternalMapLayer emLayer) {
		ArrayList<Tile> tilez = null;
		if(worker != null) 
			tilez = worker.loadTiles(tiles, path, layer, emLayer);
		else {
			Log.w("ShapeTilePreLoader", "No worker defined, tiles won't be pre-loaded!");
		}
		// Null when no worker is set, so callers must handle a null list.
		return tilez;
	}
	
	public void setWorker(ShapeTilePreLoaderWorker worker2) {
		this.worker = worker2;
	}
	
	
	public void setTargetLayers(ArrayList<ShapeLayer> shapeLayers, ExternalMapLayer emLayer) {
		// Both are stored by reference; changes the caller makes to the list show up here.
		layers = shapeLayers;
		externalMapLayer = emLayer;
	}
	public void setTargetTiles(ArrayList<Tile> newTiles, String path) {
		
		// A null list leaves everything unchanged, including any running task.
		if(newTiles != null) {
			if(this.targetTiles != null) {
				
				
				this.targetTiles =  newTiles;
				
			}
			if(preLoadTask != null) {
				preLoadTask.cancel(true);
			}
			
			this.path = path;
			// Next-zoom tiles from the previous targets are dropped.
			this.nextZoomTiles = new ArrayList<Tile>();
			
			// Listeners are told about the clear before the worker's queue is emptied.
			this.notifyTilesCleared();
			this.startLoadingTiles();
		}
			
	}
}
