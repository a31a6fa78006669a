/*
 * Identifies one map tile by column, row and zoom and carries its projected bounding box. Parent
 * and child tiles are built through Map.getTile, so they come with bounds. Pixel helpers scale
 * values inside the box onto a 512-pixel square, and getMapHash caches a key that every index
 * setter clears.
 */
package fi.quavera.rainman.map.model;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.util.concurrent.ConcurrentHashMap;

public class Tile {
	
	public static final String LOG_TAG = "Tile";

	public static final int TILE_SIZE = 512;
	public static final int DEFAULT_ZOOM_LEVEL = 5;
	public static final int EXTERNAL_MAP_ZOOM_LEVEL = 8;
	
	private int zoomLevel;
	
	public Uri sourceUri;
	public boolean visible = false;

	/**
	 * Entries can be read and written from several threads without outside locking; null keys and
	 * values are rejected.
	 */
	public ConcurrentHashMap<String, Drawable> drawables = new ConcurrentHashMap<String, Drawable>();
	
	private int tileX, tileY;
	private String hash;
	
	public BoundingBox boundingBox;
	public String urlString;
	
	public Tile(int tileX, int tileY){
		this.tileX = tileX;
		this.tileY = tileY;
		this.zoomLevel = DEFAULT_ZOOM_LEVEL;
	}

	public Tile(int tileX, int tileY, int zoomLevel){
		this.tileX = tileX;
		this.tileY = tileY;
		this.zoomLevel = zoomLevel;
	}

	@Override
	public String toString() {
		return getMapHash();
	}
	
	public String getMapHash(){
		if (hash == null){
			// Tile (3, 5) at zoom 2 gives 3_5_2_.
			hash = String.format("%d_%d_%d_", tileX, tileY, zoomLevel);
		}
		
		return hash;
	}
	
	public boolean isInFinland(){
		if (boundingBox == null){
			return false;
		}
		
		// An edge-only touch still counts, because intersects is inclusive; a tile without a
		// bounding box gives false.
		return boundingBox.intersects(Map.bBoxFinland);
	}

	
	public int getTileX() {
		return tileX;
	}
	public void setTileX(int tileX) {
		hash = null;
		this.tileX = tileX;
	}
	public int getTileY() {
		return tileY;
	}
	public void setTileY(int tileY) {
		hash = null;
		this.tileY = tileY;
	}
	public int getZoomLevel() {
		return zoomLevel;
	}
	public void setZoomLevel(int zoomLevel) {
		hash = null;
		this.zoomLevel = zoomLevel;
	}

	
	public Tile getHigherLevelTile(){
		if (zoomLevel == 0){
			return null;
		}
		
		int higherZoom = zoomLevel - 1;
		// Integer halving finds the parent: tile (5, 3) at zoom 4 has parent (2, 1) at zoom 3.
		int higherX = this.tileX / 2;
		int higherY = this.tileY / 2;
		
		return Map.getTile(higherX, higherY, higherZoom);
	}
	
	
	public Tile[] getLowerLevelTiles(){
		if (zoomLevel == Map.ZOOM_MAX){
			return null;
		}

		Tile[] lowerTiles = new Tile[4];
		
		// Children are listed row by row here, top-left, top-right, bottom-left, bottom-right,
		// unlike in Map.getNextZoomTiles.
		lowerTiles[0] = Map.getTile(tileX * 2,   tileY * 2,   zoomLevel + 1);
		lowerTiles[1] = Map.getTile(tileX * 2+1, tileY * 2,   zoomLevel + 1);
		lowerTiles[2] = Map.getTile(tileX * 2,   tileY * 2+1, zoomLevel + 1);
		lowerTiles[3] = Map.getTile(tileX * 2+1, tileY * 2+1, zoomLevel + 1);

		return lowerTiles;
	}
	
	public Rect getRectFromHigherLevelTile(){
		if (zoomLevel == 0){
			return null;
		}
		
		int originX = 0;
		int originY = 0;
		

		// An odd column sits in the right half of its parent and an odd row in the bottom half:
		// tile (5, 2) gives Rect(256, 0, 512, 256).
		if (tileX % 2 == 1){
			originX = Tile.TILE_SIZE / 2;
		}
		
		if (tileY % 2 == 1){
			originY = Tile.TILE_SIZE / 2;
		}
		
		return new Rect(originX, originY, originX + Tile.TILE_SIZE / 2, originY + Tile.TILE_SIZE / 2);
	}
	
	public BoundingBox getBoundingBox() {
		return boundingBox;
	}

	public void setBoundingBox(BoundingBox boundingBox) {
		this.boundingBox = boundingBox;
	}

	
	public static int getTileSize(){
		return Tile.TILE_SIZE;
	}
	
	public static int getDefaultZoomLevel(){
		return Tile.DEFAULT_ZOOM_LEVEL;
	}


	public int getOriginX(){
		return tileX*TILE_SIZE;
	}
	
	public int getOriginY(){
		return tileY*TILE_SIZE;
	}
	
	
	public int getLatitudeInPixels(float latitude){
		// latMax maps to 0 and latMin to 512, so a value halfway between gives 256; boundingBox
		// must be set.
		int y = (int) ((latitude - boundingBox.latMax) / (boundingBox.latMin - boundingBox.latMax) * (Tile.TILE_SIZE));
		return y; 
	}
	
	public int getLongitudeInPixels(float longitude){
		int x = (int) (((longitude - boundingBox.lonMin) / (boundingBox.lonMax - boundingBox.lonMin)) * (Tile.TILE_SIZE));
		return x; 
	}


	/**
	 * Only indices and zoom are compared; bounding boxes and drawables are ignored.
	 */
	public boolean identicalTo(Tile referenceTile){
		if (referenceTile == null){
			return false;
		}
		return (referenceTile.tileX == tileX &&
				referenceTile.tileY == tileY &&
				referenceTile.zoomLevel == zoomLevel);
	}
}
