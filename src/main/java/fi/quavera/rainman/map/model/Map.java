/*
 * Models a static tile pyramid over the projected bounds in bBox: zoom z splits each axis into 2^z
 * tiles, with column 0 at the western edge and row 0 at the northern edge. getTile turns indices
 * into a tile with its bounding box, and the tile-number methods turn a coordinate back into
 * indices. All state is static and shared, and each getTile call overwrites tileWidth and
 * tileHeight.
 */
package fi.quavera.rainman.map.model;

import java.util.ArrayList;

public class Map {
	public static final String LOG_TAG = "Map";
	
	/**
	 * Accumulated time spent building tiles, in nanoseconds.
	 */
	public static Long allocTime = Long.valueOf(0);
	
	/**
	 * Global map bounds, in projected coordinates.
	 */
	public static BoundingBox bBox = new BoundingBox(-1069060.5f, 5664072.0f, 1275932.0f, 8009064.5f);
	
	/**
	 * Finland bounds, in projected coordinates.
	 */
	
	public static BoundingBox bBoxFinland = new BoundingBox(59192.086f, 6526502.0f, 735982.44f, 7809066.0f);
	
	public static final int ZOOM_MIN = 0;
	public static final int ZOOM_MAX = 12;
	public static final int ZOOM_DEFAULT = ZOOM_MIN + 2;
	
	public static float tileWidth;
	public static float tileHeight;
	
	public static final int DEFAULT_TILE_SIZE = 512;
	
	public static int getNumberOfTilesXAtZoom(int zoomLevel){
		return (int) Math.pow(2, zoomLevel);
	}

	public static int getNumberOfTilesYAtZoom(int zoomLevel){
		return (int) Math.pow(2, zoomLevel);
	}

	
	public static float getTileWidthAtZoom(int zoomLevel){
		return getWidth()/getNumberOfTilesXAtZoom(zoomLevel);
	}
	
	public static float getTileHeightAtZoom(int zoomLevel){
		return getHeight()/getNumberOfTilesYAtZoom(zoomLevel);
	}

	
	public static int tileNumberXByCoordinateAndZoom(float x, int zoom){
		if (x < bBox.lonMin){
			return 0;
		}
		
		if (x > bBox.lonMax){
			return getNumberOfTilesXAtZoom(zoom) - 1;
		}
		
		// The offset is taken as a fraction of the width, truncated to an int, and scaled by the
		// tile count: a coordinate halfway across at zoom 2 gives 0.5 * 4 = 2.
		return (int) (((x - bBox.lonMin) / ((int)(bBox.lonMax - bBox.lonMin))) * getNumberOfTilesXAtZoom(zoom));
	}
	
	public static int tileNumberYByCoordinateAndZoom(float y, int zoom){
		if (y > bBox.latMax){
			return 0;
		}
		
		if (y < bBox.latMin){
			return getNumberOfTilesYAtZoom(zoom) - 1;
		}
		
		// Rows count down from latMax, so a coordinate a quarter of the way down at zoom 2 gives
		// row 1.
		return (int) (((y - bBox.latMax) / ((int)(bBox.latMin - bBox.latMax))) * getNumberOfTilesYAtZoom(zoom));
	}
	
	
	
	
	
	public static float getWidth(){
		return  bBox.getLonMax() - bBox.getLonMin();
	}
	
	public static float getHeight(){
		return  bBox.getLatMax() - bBox.getLatMin();
	}
	
	/**
	 * For an 800 x 400 bitmap the new height is half the full height, and a quarter of the full
	 * height is cut from both top and bottom; a square bitmap takes the else branch and keeps the
	 * full width.
	 */
	public static BoundingBox getCenterBBox(int bitmapWidth, int bitmapHeight){
		if (bitmapWidth > bitmapHeight){
			float newHeight = getHeight() * bitmapHeight/bitmapWidth;
			
				return new BoundingBox(bBox.getLonMin(), bBox.getLatMin() + (getHeight() - newHeight)/2,  
									   bBox.getLonMax(), bBox.getLatMax() - (getHeight() - newHeight)/2);
			
		} else {
			float newWidth = getWidth() * bitmapWidth/bitmapHeight;
			
			return new BoundingBox(bBox.getLonMin() + (getWidth() - newWidth)/2, bBox.getLatMin(),  
								   bBox.getLonMax() - (getWidth() - newWidth)/2, bBox.getLatMax());
			
		}
		
	}
	
	public static Coordinates getWorldCoordinates(GeoPoint geoPoint){
		if (geoPoint != null && bBox.contains(geoPoint)){
			// The north-west corner of bBox maps to (0, 0) and the south-east corner to (512,
			// 512), with y growing southward; a null point or one outside bBox gives null.
			double x =  ((geoPoint.getLongitude() - bBox.getLonMin()) / (bBox.getLonMax() - bBox.getLonMin()) * DEFAULT_TILE_SIZE);
			double y =  (geoPoint.getLatitude() - bBox.getLatMax()) / (bBox.getLatMin() - bBox.getLatMax()) * DEFAULT_TILE_SIZE;
			
			return new Coordinates(x, y);
		}
		
		return null;
	}
	
	public static Tile getTile(int tileNumberX, int tileNumberY, int zoomLevel){
		Tile tile = null;
		
		if (tileNumberX < 0 || 
			tileNumberY < 0 || 
			zoomLevel < 0 || 
			tileNumberX > getNumberOfTilesXAtZoom(zoomLevel) ||
			tileNumberY > getNumberOfTilesYAtZoom(zoomLevel)){
			
			return tile;
		}
		
		// Locking on the class keeps the tileWidth and tileHeight writes together. allocTime is
		// reassigned inside, so it cannot be the lock.
		synchronized (Map.class) {
			// Subtracting the start time here and adding the end time below adds the elapsed
			// nanoseconds to the running total.
			allocTime -= System.nanoTime();
			
			tileWidth = (bBox.lonMax - bBox.lonMin) / (getNumberOfTilesXAtZoom(zoomLevel));
			tileHeight = (bBox.latMax - bBox.latMin) / (getNumberOfTilesYAtZoom(zoomLevel));

			tile = new Tile(tileNumberX, tileNumberY, zoomLevel);

			float lonMin = (tileWidth * tileNumberX) + bBox.lonMin;
			float lonMax = (tileWidth * (tileNumberX + 1)) + bBox.lonMin;

			// At zoom 1, tile (1, 0) gets the eastern half of the width and the northern half of
			// the height.
			float latMin = bBox.latMax - (tileHeight * (tileNumberY + 1));
			float latMax = bBox.latMax - (tileHeight * tileNumberY);

			BoundingBox bb = new BoundingBox(lonMin, latMin, lonMax, latMax);
			
			tile.setBoundingBox(bb);
			allocTime += System.nanoTime();
		}
		
		return tile;
	}
	
	public static ArrayList<Tile> getNextZoomTiles(Tile tile){
		ArrayList<Tile> tiles = new ArrayList<Tile>();
		
		if (tile != null){
			int tileX = tile.getTileX();
			int tileY = tile.getTileY();
			int zoom = tile.getZoomLevel();
			
			// Children come column by column: (2x, 2y), (2x, 2y+1), (2x+1, 2y), (2x+1, 2y+1); an
			// entry is null when getTile rejects its indices.
			tiles.add(getTile(tileX*2, 	tileY*2, 	   zoom+1));
			tiles.add(getTile(tileX*2, 	tileY*2 + 1,   zoom+1));
			tiles.add(getTile(tileX*2 + 1, tileY*2,    	   zoom+1));
			tiles.add(getTile(tileX*2 + 1, tileY*2 + 1,    zoom+1));
		}
		
		return tiles;
	}

	public static BoundingBox getbBox() {
		return bBox;
	}
	
}
