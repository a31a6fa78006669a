package fi.quavera.rainman.model;

import android.graphics.Bitmap;

import fi.quavera.rainman.map.model.Tile;

import java.util.ArrayList;

/**
 * Source for tile bitmaps and bytes, shape bitmaps, observations and lightnings, with cache-only
 * variants for each.
 */
public interface ITileDataProvider {
    Bitmap getBitmap(String tileHash);
    void putBitmap(String tileHash, Bitmap b);
    byte[] getBytes(Tile tile, MapLayer layer, long time, boolean debug);
    byte[] getBytes(Tile tile, ExternalMapLayer layer, boolean debug);
    TileBitmap getBitmap(Tile tile, MapLayer layer, long time, boolean debug);
    TileBitmap getBitmap(Tile tile, ExternalMapLayer layer, boolean debug);
    TileBitmap getShapeBitmapFromExisting(Tile bboxTile, ShapeLayer shapeLayer, String cacheKey);
    TileBitmap getShapeBitmap(Tile bboxTile, ShapeLayer shapeLayer, boolean allowPartial, String cacheKey);
    void removeBitmap(String tileHash);
    void setTileDataUpdatedListener(TileDataProvider.TileDataUpdatedListener tileDataUpdatedListener);
    ArrayList<Observation> getObservations(long timeInMillis, boolean allowExpand, boolean weatherObservations);
    ArrayList<Observation> getObservations(long startTime, long endTime, boolean allowExpand, boolean weatherObservations);
    ArrayList<Observation> getObservationsFromCache(long startTime, long endTime, float minLat, float minLon, float maxLat, float maxLon, boolean isCurrent, boolean allowExpand);
    ArrayList<Lightning> getLightnings(long startTime, long endTime, boolean debug);
    ArrayList<Lightning> getLightnings(long currentTimeStamp, boolean debug);
    ArrayList<Lightning> getLightningsFromCache(long time, long time1, float minLat, float minLon, float maxLat, float maxLon, boolean current);
}
