/*
 * Declares how callers obtain tile bitmaps and raw tile bytes, shape-layer bitmaps, weather
 * observations and lightning strikes, and how they register a listener for tile data updates.
 * Weather map layers are addressed by tile and time, and external map layers by tile alone. Most
 * methods take a boolean about cache misses, while the FromCache variants instead take a time
 * range and a longitude/latitude box.
 */
package fi.quavera.rainman.model;

import android.graphics.Bitmap;

import fi.quavera.rainman.map.model.Tile;

import java.util.ArrayList;

public interface ITileDataProvider {
    Bitmap getBitmap(String tileHash);
    void putBitmap(String tileHash, Bitmap b);
    byte[] getBytes(Tile tile, MapLayer layer, long time, boolean loadIfNotInCache);
    byte[] getBytes(Tile tile, ExternalMapLayer layer, boolean loadIfNotInCache);
    TileBitmap getBitmap(Tile tile, MapLayer layer, long time, boolean loadIfNotInCache);
    TileBitmap getBitmap(Tile tile, ExternalMapLayer layer, boolean loadIfNotInCache);
    /**
     * Both shape methods take a caller-supplied cache key; only getShapeBitmap has the
     * allowPartial flag.
     */
    TileBitmap getShapeBitmapFromExisting(Tile bboxTile, ShapeLayer shapeLayer, String cacheKey);
    TileBitmap getShapeBitmap(Tile bboxTile, ShapeLayer shapeLayer, boolean allowPartial, String cacheKey);
    void removeBitmap(String tileHash);
    void setTileDataUpdatedListener(TileDataProvider.TileDataUpdatedListener tileDataUpdatedListener);
    ArrayList<Observation> getObservations(long time, boolean tryToGetFromServiceIfNotInCache, boolean useSimplifiedStationList);
    ArrayList<Observation> getObservations(long startTime, long endTime, boolean tryToGetFromServiceIfNotInCache, boolean useSimplifiedStationList);
    ArrayList<Observation> getObservationsFromCache(long startTime, long endTime, float lonMin, float latMin, float lonMax, float latMax, boolean excludeOldObservations, boolean useSimplifiedStationList);
    ArrayList<Lightning> getLightnings(long startTime, long endTime, boolean tryToGetFromServiceIfNotInCache);
    ArrayList<Lightning> getLightnings(long time, boolean tryToGetFromServiceIfNotInCache);
    ArrayList<Lightning> getLightningsFromCache(long startTime, long endTime, float southWestLon, float southWestLat, float northEastLon, float northEastLat, boolean excludeOldDuplicates);
}
