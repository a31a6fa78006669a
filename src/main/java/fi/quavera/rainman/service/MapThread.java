/*
 * Runs a drawing loop that, about every 30 ms, paints the MapView onto the SurfaceHolder's
 * surface: a full redraw when the view asks for one, otherwise only the tiles queued by
 * requestRedrawTile. The loop runs while running is true, so setRunning(true) must come before
 * start(), and setRunning(false) ends it after the current pass. requestRedraw interrupts the
 * pause to draw sooner.
 */
package fi.quavera.rainman.service;

import android.content.Context;
import android.graphics.Canvas;
import android.view.SurfaceHolder;

import fi.quavera.rainman.map.model.Tile;
import fi.quavera.rainman.model.ViewTile;
import fi.quavera.rainman.view.MapView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class MapThread extends Thread {
    public final static String LOG_TAG = "MapThread";
	MapView view;
    SurfaceHolder surfaceHolder;
    Context context;
    Canvas canvas;
    ArrayList<ViewTile> viewTiles = new ArrayList<ViewTile>();
    /**
     * Filled by other threads and drained by this one; iterating it needs a lock on the set
     * itself.
     */
    Set<Tile> updatedTiles = Collections.synchronizedSet(new HashSet<Tile>());
    /**
     * Time of the last full draw, read by requestRedraw.
     */
    long lastDraw;
    volatile boolean running;
    boolean drawing = false;

    public MapThread(SurfaceHolder surfaceHolder, Context context, 
            MapView view) {
         // get handles to some important objects
         this.surfaceHolder = surfaceHolder;
         this.context = context;
         this.setPriority(Thread.NORM_PRIORITY);
         this.setName("MapThread");
         this.running = false;
         this.view = view;
    }

    public void setRunning(boolean run) {
         this.running = run;
         
    }
    
    public void resumeRunning(boolean run) {
    	// Only changes the flag when this thread's interrupt status is set.
    	if(this.isInterrupted())
    		this.running = run;
    }

    @Override
    public void run() {
         super.run();
         while (running) {
        	 long lastDraw = 0L;
        	 
     		try {
     			// An interrupt from requestRedraw ends this pause early and is ignored.
     			Thread.sleep(30);
     		} catch (InterruptedException e1) {
     		}
     		drawing = true;
        	 if(view.needsRedraw() && System.currentTimeMillis() - lastDraw > 30) {
        		 {
        			// A full redraw covers every queued tile, so the queue is dropped.
        			updatedTiles.clear();
                 }
                 	 
                 this.canvas = surfaceHolder.lockCanvas();
                 	 
                 // lockCanvas returns null while the surface isn't available, and the frame is
                 // then skipped.
                 if (canvas != null) {
                	 this.view.doDraw(canvas);
                	 surfaceHolder.unlockCanvasAndPost(canvas);
                	 this.lastDraw = System.currentTimeMillis();
                 }
        	 } else if(!this.updatedTiles.isEmpty()) {
    			 ArrayList<Tile> tiles = null;
    			 // Copying under the set's lock keeps other threads from changing it mid-copy;
    			 // tiles added after the copy wait for the next pass.
    			 synchronized(this.updatedTiles) {
    				 tiles = new ArrayList<Tile>(this.updatedTiles);
    				 this.updatedTiles.removeAll(tiles);
    			 }
    			 this.canvas = surfaceHolder.lockCanvas();
    			 if(this.canvas != null) {
    				 this.view.doDraw(canvas, tiles, true);
   					 surfaceHolder.unlockCanvasAndPost(canvas);
    			 }
    		 }
    		 drawing = false;
         }
    }
    
    public void requestRedrawTile(Tile t) {
    	if(t == null) return;
    	synchronized(updatedTiles) {
			updatedTiles.add(t);
		}
    }
    
    public void requestRedraw() {
 	   // Skipped while a pass is drawing or when the last full draw was within 30 ms.
 	   if(System.currentTimeMillis() - lastDraw > 30 && !drawing) {
		   this.interrupt();
		   try {
			   Thread.sleep(0);
		   } catch (InterruptedException e) {}
	   }
    }
}
