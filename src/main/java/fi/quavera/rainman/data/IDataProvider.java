package fi.quavera.rainman.data;

import android.graphics.Bitmap;

import fi.quavera.rainman.map.model.Tile;
import fi.quavera.rainman.model.ExternalMapService;
import fi.quavera.rainman.model.Lightning;
import fi.quavera.rainman.model.LightningService;
import fi.quavera.rainman.model.MapService;
import fi.quavera.rainman.model.Observation;
import fi.quavera.rainman.model.ObservationService;
import fi.quavera.rainman.model.ShapeLayer;
import fi.quavera.rainman.util.ShapefileReader;

import java.util.ArrayList;
import java.util.Date;
import java.util.Dictionary;
import java.util.Map;

public interface IDataProvider
{
	
	/**
	 * Creates a URL by appending URL parameters to the URL base and encodes it.
	 * An example of the appended parameters is key1=val1&key2=val2&key3=val3.
	 * @param baseurl	The base of the URL and optionally some URL parameters
	 * @param parameters	The second part of the URL, as name-value pairs
	 * @return	The full URL, composed of the base and the given parameters
	 */
	String formUrl(String baseurl, Map<String, String> parameters);
	
	/**
	 * Gets a dictionary of available map services such as radar and satellite map services. 
	 * @param forceRefresh Set this to true to force a refresh of configuration. 
	 * @return A dictionary of map services keyed by the service type e.g. "radar"
	 */
	Dictionary<String, MapService> getMapServices(boolean forceRefresh) throws Exception;
	
	/**
	 * Gets the configuration of lightning service
	 * @param forceRefresh Set this to true to force a refresh of configuration. 
	 */
	LightningService getLightningService(boolean forceRefresh) throws Exception;
	
	/**
	 * Gets the configuration of observation service
	 * @param forceRefresh Set this to true to force a refresh of configuration. 
	 */
	ObservationService getObservationService(boolean forceRefresh) throws Exception;
	
	/**
	 * Gets the configuration of external map service
	 * @param forceRefresh Set this to true to force a refresh of configuration. 
	 */
	ExternalMapService getExternalMapService(boolean forceRefresh) throws Exception;
	
	/**
	 * Gets a radar service from available services
	 * @param forceRefresh Set this to true to force a refresh of configuration.
	 */
	MapService getRadarService(boolean forceRefresh) throws Exception;
	
	/**
	 * Gets a satellite service from available services
	 * @param forceRefresh Set this to true to force a refresh of configuration.
	 */
	MapService getSatelliteService(boolean forceRefresh) throws Exception;
	
	/**
	 * Returns the raw configuration JSON from the backend, with no caching.
	 */
	String getServicesJsonString() throws Exception;

	/**
	 * Gets lightning data within a specified time period
	 */
	ArrayList<Lightning> getLightnings(String named_search_area, Date startTime, Date endTime) throws Exception;
	
	/**
	 * Gets lightning data from the cache or, if missing there, from the lightning service
	 * @param tryToGetFromServiceIfNotInCache True if not found in cache should be fetched from service
	 */
	ArrayList<Lightning> getLightnings(long startTime, long endTime, boolean tryToGetFromServiceIfNotInCache) throws Exception;
	
	/**
	 * Times are in milliseconds. The bounds filter by coordinates inside the cache only, and the
	 * server is never contacted.
	 */
	ArrayList<Lightning> getLightningsFromCache(long startTime, long endTime, float minX, float minY, float maxX, float maxY, boolean excludeOldDuplicates) throws Exception;
	ArrayList<Observation> getObservationsFromCache(long startTime, long endTime, float minX, float minY, float maxX, float maxY, boolean excludeOldObservations, boolean useSimplifiedStationList) throws Exception;

	/**
	 * Times are in milliseconds. Cached data counts as complete when its timestamps lie within ten
	 * minutes of both ends of the range. Null means nothing was found and no fetch was allowed or
	 * possible.
	 */
	ArrayList<Observation> getObservations(long startTime, long endTime, boolean tryToGetFromServiceIfNotInCache, boolean useSimplifiedStationList) throws Exception;
	
	/**
	 * Gets a tile as bytes from the backend
	 */
	byte[] getTileBytes(String imageUrl) throws Exception;
	
	/**
	 * Renders a bitmap of the map (as in a regular map) in the specified tile
	 */
	Bitmap getMapBitmap(Tile tile, String fileDirPath, ShapeLayer shapeLayer) throws Exception;

	/**
	 * Initializes some downloads in the background
	 */
	void initiateDownloads();
	
	/**
	 * Initializes the map data
	 */
	void initializeMapData(boolean forceRefresh) throws Exception;

	ShapefileReader getShapefileReader();

	void setCenterOnCurrentLocation(boolean centerOnCurrentLocation);
	boolean getCenterOnCurrentLocation();
}
