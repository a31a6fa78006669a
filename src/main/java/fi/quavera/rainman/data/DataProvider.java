/*
 * Supplies weather data and map tiles from one place by combining a backend connector, a local
 * observation cache and a shapefile renderer. The lightning, observation, external-map and
 * map-service descriptors come from one services JSON, which the connector fetches and
 * RainmanConfig parses. They share a single timestamp and are refetched together after 60 seconds
 * or on a forced refresh. Lightning and observation queries check the cache first and go to the
 * network only when asked to and when the cache falls short. Non-empty network results are written
 * back to the cache. Map tiles are either downloaded as raw bytes or rendered locally from
 * shapefile data.
 */
package fi.quavera.rainman.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import fi.quavera.rainman.R;
import fi.quavera.rainman.backend.IBackendConnector;
import fi.quavera.rainman.map.model.Tile;
import fi.quavera.rainman.map.source.ShapeTileSource;
import fi.quavera.rainman.model.ExternalMapService;
import fi.quavera.rainman.model.Lightning;
import fi.quavera.rainman.model.LightningService;
import fi.quavera.rainman.model.MapService;
import fi.quavera.rainman.model.Observation;
import fi.quavera.rainman.model.ObservationCacheHelper;
import fi.quavera.rainman.model.ObservationService;
import fi.quavera.rainman.model.RainmanConfig;
import fi.quavera.rainman.model.ShapeLayer;
import fi.quavera.rainman.model.TimeResolution;
import fi.quavera.rainman.util.ShapefileReader;

import java.net.URI;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class DataProvider implements IDataProvider
{
	private static final String RADAR_SERVICE = "radar";
	private static final String SATELLITE_SERVICE = "satellite";
	public static final String LOG_TAG = "DataProvider";
	/**
	 * The four service descriptors below are replaced together by getServices, and only when the
	 * backend returns non-null JSON; otherwise earlier values, possibly null, stay in place.
	 */
	public Dictionary<String, MapService> mapServices;
	public LightningService lightningService;
	public ObservationService observationService;
	public ExternalMapService externalMapService;
	/**
	 * Set only after a successful parse and zero until then, so the first configNeedsRefresh call
	 * always reports stale.
	 */
	public long lastConfigTimestamp;	// milliseconds since epoch
	private IBackendConnector backendConnector;
	/**
	 * The empty set here is replaced in the constructor by the stations listed in the resource
	 * array.
	 */
	public Set<Integer> simplifiedStationList = new HashSet<Integer>();
	public ShapefileReader shapefileReader;
	public ShapeTileSource shapeTileSource;
	/**
	 * Lets initializeMapData skip reloading shapefile data after the first successful load.
	 */
	public boolean mapDataInitialized = false;
	private String apikey;
	private ObservationCacheHelper observationCache;
	public boolean centerOnCurrentLocation = false;
    /**
     * The pattern gives minute resolution in UTC, as the request's tz=utc says.
     */
    private volatile SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm", Locale.getDefault());
    public long lastStationListTimestamp;
	
	public static final long configTimeout = 60000; // use cached config if the age of the cache is less than this in milliseconds
	public static final String MAP_CACHE_NAME = "tileMapCache";
	
	public static final String CACHE_NAME = "tileImageCache";
	public static final int CACHE_SIZE = 1024;
	
	public static final long stationListTimeout = 30*60000; // station list is considered to be valid for this many milliseconds
	
	public DataProvider(IBackendConnector backendService,
			Context context)
	{
		this.backendConnector = backendService;
		// The formatter starts in the device's default zone; switching it to UTC here is what
		// makes starttime and endtime in the Date-based lightning query match the tz=utc parameter
		// sent with them.
		this.sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

		this.shapefileReader = new ShapefileReader(context);
		this.shapeTileSource = new ShapeTileSource();
		this.apikey = context.getString(R.string.apikey);
		
		this.observationCache = new ObservationCacheHelper(context);
		
		this.simplifiedStationList = loadSimplifiedStationListFromConfig(context);
	}

	/**
	 * Copies the resource's int array into a set, so repeated ids collapse to one entry and
	 * lookups by station id are constant time.
	 */
	private Set<Integer> loadSimplifiedStationListFromConfig(Context context)
	{
		int[] fmisids = context.getResources().getIntArray(R.array.simplified_station_list);
		HashSet<Integer> stationList = new HashSet<Integer>();
		for (int i : fmisids)
			stationList.add(i);
		return stationList;
	}

	/**
	 * Query parameter names used as keys in the maps passed to formUrl.
	 */
	public static final String TIMEFORMAT = "timeformat";
	public static final String TIMEZONE = "tz";
	public static final String FORMAT = "format";
	public static final String STARTTIME = "starttime";
	public static final String ENDTIME = "endtime";
	public static final String MODE = "mode";
	public static final String STATIONTYPE = "stationtype";
	public static final String FMI_APIKEY = "fmi-apikey";
	public static final String PARAM = "param";
	public static final String LONLAT = "lonlat";
    public static final String KEYWORD = "keyword";

	@Override
	public String formUrl(String baseurl, Map<String, String> parameters)
	{
		if (baseurl == null)
		{
			return null;
		}

		// A null or empty map leaves baseurl unchanged, and only the encoding step below is
		// applied.
		if (parameters != null && !parameters.isEmpty())
		{
			int numParms = parameters.size();
			int i = 0;
			for (Map.Entry<String, String> parameter : parameters.entrySet())
			{
				String name = parameter.getKey();
				String value = parameter.getValue();
				baseurl += name + "=" + value;
				// The counter is pre-incremented, so with 3 parameters "&" follows the first two
				// and not the last.
				if (++i < numParms) // not last parm, add &
				{
					baseurl += "&";
				}
			}
		}

		URL url = null;

		try
		{
			url = new URL(baseurl);
			// The seven-argument URI constructor quotes characters that are illegal in each
			// component, so a space in the query becomes %20. If only this step fails, the
			// unencoded URL built on the line above is returned.
			URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
			url = uri.toURL();
		}
		catch (Exception e2)
		{
			Log.d(LOG_TAG, "failed to create an encoded url from " + baseurl);
		}

		Log.d(LOG_TAG, "URL is " + url.toString());

		return url.toString();
	}
	
	/**
	 * Fetches the services JSON and replaces all four descriptors at once. Exceptions are logged
	 * and swallowed here, and lastConfigTimestamp is left unchanged, so the next getter call tries
	 * again.
	 */
	private void getServices() throws Exception
	{
		try
		{
			String jsonString = this.backendConnector.getServicesJsonString();

			if (jsonString != null)
			{
				RainmanConfig config = new RainmanConfig(jsonString);
				this.mapServices = config.getMapServices();
				this.lightningService = config.getLightningService();
				this.observationService = config.getObservationService();
				this.externalMapService = config.getExternalMapService();
				this.lastConfigTimestamp = System.currentTimeMillis();
			}
		}
		catch(Exception e)
		{
			Log.d(LOG_TAG, "failed to get services");
		}			
	}

	/**
	 * Reloads the configuration when nothing is loaded yet or the shared timestamp is stale.
	 * Because all descriptors are refreshed together, calling any of these getters also refreshes
	 * the others. It may return null if no configuration has ever loaded.
	 */
	@Override
	public Dictionary<String, MapService> getMapServices(boolean refresh) throws Exception
	{
		if (this.mapServices == null || configNeedsRefresh(refresh))
		{
			try
			{
				getServices();
			}
			catch(Exception e)
			{
				Log.d(LOG_TAG, "failed to get services");
			}			
		}
		return this.mapServices;
	}
	
	/**
	 * Same reload rule as getMapServices; null until a services JSON has been parsed.
	 */
	@Override
	public LightningService getLightningService(boolean refresh) throws Exception
	{
		if (this.lightningService == null || configNeedsRefresh(refresh))
		{
			try
			{
				getServices();
			}
			catch(Exception e)
			{
				Log.d(LOG_TAG, "failed to get services");
			}			
		}
		return this.lightningService;
	}
	
	/**
	 * Same reload rule as getMapServices; the network branches of getObservations depend on this
	 * being non-null.
	 */
	@Override
	public ObservationService getObservationService(boolean refresh) throws Exception
	{
		if (this.observationService == null || configNeedsRefresh(refresh))
		{
			try
			{
				getServices();
			}
			catch(Exception e)
			{
				Log.d(LOG_TAG, "failed to get services");
			}			
		}
		return this.observationService;
	}
	
	/**
	 * Same reload rule as getMapServices, returning the external map descriptor.
	 */
	@Override
	public ExternalMapService getExternalMapService(boolean refresh) throws Exception
	{
		if (this.externalMapService == null || configNeedsRefresh(refresh))
		{
			try
			{
				getServices();
			}
			catch(Exception e)
			{
				Log.d(LOG_TAG, "failed to get services");
			}			
		}
		return this.externalMapService;
	}
	
	/**
	 * Looks up the "radar" key in the map-service dictionary; it returns null when no
	 * configuration is loaded or the key is absent.
	 */
	@Override
	public MapService getRadarService(boolean refresh) throws Exception
	{
		Dictionary<String, MapService> mapServices = getMapServices(refresh);
		return mapServices == null ? null : mapServices.get(RADAR_SERVICE);
	}
	
	/**
	 * Looks up the "satellite" key the same way as getRadarService.
	 */
	@Override
	public MapService getSatelliteService(boolean refresh) throws Exception
	{
		Dictionary<String, MapService> mapServices = getMapServices(refresh);
		return mapServices == null ? null : mapServices.get(SATELLITE_SERVICE);
	}
	
	/**
	 * Passes straight to the backend; the JSON is neither parsed nor stored, and the config
	 * timestamp is not touched.
	 */
	@Override
	public String getServicesJsonString() throws Exception
	{
		return backendConnector.getServicesJsonString();
	}
	
	/**
	 * Always queries the server, never the cache, and the request's mode is fixed to "flash".
	 * Unlike the long-based overload, the start and end times are sent as minute-resolution UTC
	 * strings through sdf, not as epoch seconds.
	 */
	@Override
	public ArrayList<Lightning> getLightnings(String mode, Date startTime, Date endTime) throws Exception
	{
		if (this.getLightningService(false) == null)	// this actually reloads the lightning service url
			return null;	// TODO: throw an exception?

		Log.d(LOG_TAG, "getting lightnings from " + startTime + " to " + endTime);

		String param = "fmisid,wmo,lpnn,lat";

		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put(MODE, "flash");
		parameters.put(PARAM, param);
		parameters.put(TIMEFORMAT, "epoch");
		parameters.put(TIMEZONE, "utc");
		parameters.put(FORMAT, "json");
		parameters.put(STARTTIME, this.sdf.format(startTime));
		parameters.put(ENDTIME, this.sdf.format(endTime));
		parameters.put(STATIONTYPE, "opendata");
		parameters.put(FMI_APIKEY, this.apikey);

		String newLightningUrl = formUrl(this.lightningService.baseUrl, parameters);
		Log.d(LOG_TAG, newLightningUrl);

		return this.backendConnector.getLightnings(newLightningUrl);
	}
	

	/**
	 * Delegates the time and bounding-box query to the cache. The result's size is logged, so the
	 * cache is expected to return a list rather than null.
	 */
	@Override
	public ArrayList<Lightning> getLightningsFromCache(long starttime, long endtime, float minX, float minY, float maxX, float maxY, boolean excludeOldDuplicates) throws Exception
	{
		Log.d(LOG_TAG, "Getting lightnings from cache for " + starttime + " to " + endtime + ", " + minX + "," + minY + "," + maxX + "," + maxY);
		ArrayList<Lightning> lightnings = (ArrayList<Lightning>) observationCache.getLightnings(starttime, endtime, minX, minY, maxX, maxY, excludeOldDuplicates);
		Log.d(LOG_TAG, "Got " + lightnings.size() + " lightnings");
		return lightnings;
	}
	
	/**
	 * Reads the cache first and counts the request as cached only if one stored span encloses it.
	 * For example, a span 1000–5000 covers a request 2000–4000 but not 2000–6000. A non-null cache
	 * result is returned when the span is covered or server fetching is off. Otherwise the server
	 * is queried, and the result is cached if non-empty.
	 */
	@Override
	public ArrayList<Lightning> getLightnings(long starttime, long endtime, boolean getFromServerIfNotInCache) throws Exception
	{
		if (getFromServerIfNotInCache)
		{
			this.getLightningService(false);	// this actually reloads the lightning service url
		}
		
		// When server fetching is off, the service is never loaded here and may still be null;
		// this only logs it.
		if (this.lightningService == null)	
		{
			Log.d(LOG_TAG, "lightning service is null");
		}
		
		
		boolean timeSpanCached = false;
		ArrayList<TimeResolution> cachedSpans = observationCache.getCachedLightningSpans();
		for (TimeResolution tr : cachedSpans)
			if (tr.startTime <= starttime && tr.endTime >= endtime)
				timeSpanCached = true;
		
		Log.d(LOG_TAG, "getting lightnings from " + new Date(starttime) + " to " + new Date(endtime));

		ArrayList<Lightning> lightnings = (ArrayList<Lightning>) observationCache.getLightnings(starttime, endtime);
		
		if (lightnings != null && (timeSpanCached || !getFromServerIfNotInCache))
		{
			return lightnings;
		}
		
		// Reached with fetching off only when the cache returned null, so that null is passed on.
		if (!getFromServerIfNotInCache || this.lightningService == null)
			return null;
		
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put(TIMEFORMAT, "epoch");
		parameters.put(TIMEZONE, "utc");
		parameters.put(FORMAT, "json");
		// The service takes epoch seconds, so milliseconds are truncated; 1500 ms is sent as 1.
		parameters.put(STARTTIME, Long.toString(starttime/1000));
		parameters.put(ENDTIME, Long.toString(endtime/1000));
		parameters.put(FMI_APIKEY, this.apikey);

		String newLightningUrl = formUrl(this.lightningService.baseUrl, parameters);
		Log.d(LOG_TAG, newLightningUrl);

		lightnings = this.backendConnector.getLightnings(newLightningUrl);
		// Empty or null results are not cached, so a later call for the same range asks the server
		// again.
		if (lightnings != null && !lightnings.isEmpty())
		{
			observationCache.addLightnings(lightnings, starttime, endtime);
			Log.d(LOG_TAG, "Got " + lightnings.size() + " lightnings");
		}
		else
			Log.d(LOG_TAG, "Got 0 lightnings");
		return lightnings;
	}
	
	/**
	 * The simplified set restricts results to the stations read from resources in the constructor.
	 */
	@Override
	public ArrayList<Observation> getObservationsFromCache(long starttime, long endtime, float minX, float minY, float maxX, float maxY, boolean excludeOldObservation, boolean useSimplifiedStationList) throws Exception
	{
		if (useSimplifiedStationList)
			return (ArrayList<Observation>)observationCache.getObservations(starttime, endtime, minX, minY, maxX, maxY, excludeOldObservation, simplifiedStationList);
		else
			return (ArrayList<Observation>)observationCache.getObservations(starttime, endtime, minX, minY, maxX, maxY, excludeOldObservation);
	}
	
	/**
	 * The cache is trusted only when its observations cover the requested range closely enough.
	 * Observation timestamps are in seconds, while starttime and endtime are in milliseconds. If
	 * the cache list is null or empty and fetching is off, null is returned.
	 */
	@Override
	public ArrayList<Observation> getObservations(long starttime, long endtime, boolean serverIfNotInCache, boolean useSimplifiedStationList) throws Exception
	{
		if (serverIfNotInCache)
		{
			this.getObservationService(false);
		}
		
		if (this.observationService == null)
		{
			Log.d(LOG_TAG, "observation service is null");
		}
		
		ArrayList<Observation> observations = null;

		if (useSimplifiedStationList)
			observations = (ArrayList<Observation>)observationCache.getObservations(starttime, endtime, this.simplifiedStationList);
		else
			observations = (ArrayList<Observation>)observationCache.getObservations(starttime, endtime);
		
		if (observations != null && !observations.isEmpty())
		{
			long minTime = Long.MAX_VALUE;
			long maxTime = Long.MIN_VALUE;
			for (Observation o : observations)
			{
				long obstime = o.getTimestamp();
				if (minTime > obstime)
					minTime = obstime;
				if (maxTime < obstime)
					maxTime = obstime;
			}
			
			// don't get from server if the observation timestamps are within 10 minutes of the given time range
			// or if fetching from the server is not requested
			long missingEndSeconds = maxTime - endtime/1000;
			long missingStartSeconds = minTime - starttime/1000;
			// Since && binds tighter than ||, turning off fetching alone returns the cached list.
			// For example, a request for 0–3,600,000 ms (0–3600 s) with cached times 300–3300
			// gives offsets 300 and -300, both under 600, so the cache is used. A latest time of
			// 2900 gives -700, so the server is queried.
			if (Math.abs(missingEndSeconds) < 600 && Math.abs(missingStartSeconds) < 600 || !serverIfNotInCache)
			{
				return observations;
			}
		}
		
		if (!serverIfNotInCache || this.observationService == null)
			return null;
		
		// Fixed station and location fields come first, followed by the measurement parameters
		// listed in the service configuration.
		String param = "fmisid,wmo,lpnn,lat,lon,tz,time,name,stationname,distance," + this.observationService.getObservationParamsString();
		
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put(KEYWORD, "synop_all");
		parameters.put(PARAM, param);
		parameters.put(TIMEFORMAT, "epoch");
		parameters.put(TIMEZONE, "utc");
		parameters.put(FORMAT, "json");
		parameters.put(STARTTIME, Long.toString(starttime/1000));
		parameters.put(ENDTIME, Long.toString(endtime/1000));
		parameters.put(STATIONTYPE, "opendata");
		parameters.put(FMI_APIKEY, this.apikey);

		String newObservationUrl = formUrl(this.observationService.baseUrl, parameters);
		Log.d(LOG_TAG, newObservationUrl);

		observations = this.backendConnector.getObservations(newObservationUrl);
		// The whole network list is handed to the cache, and the same list is returned whether or
		// not it was stored.
		if (observations != null && !observations.isEmpty())
		{
			observationCache.addObservations(observations);
		}
		return observations;
	}
	
    /**
     * Downloads through the backend on every call; no caching happens in this method.
     */
    @Override
	public byte[] getTileBytes(String imageUrl) throws Exception
	{
		byte[] data = null;
		
		Log.d(LOG_TAG, "Loading data from internet. " + imageUrl);

		data = this.backendConnector.downloadBytes(imageUrl);

		return data;
	}
    
    
    /**
     * Rendering is done by shapeTileSource using the current shapefileReader and the given cache
     * name. A null bitmap is logged and returned to the caller.
     */
    @Override
	public Bitmap getMapBitmap(Tile tile, String mapCacheName, ShapeLayer shapeLayer) throws Exception
	{
		Bitmap image = this.shapeTileSource.render(this.shapefileReader, tile, mapCacheName, shapeLayer);
		if (image == null)
			Log.d(LOG_TAG, "done trying to render a shape tile: null " + tile.toString());

		return image;
	}

	@Override
	public void initiateDownloads()
	{
	}

	/**
	 * Loads shapefile data on the first call or when a reload is forced. If initializeData throws,
	 * the flag below is not set, so the next call retries.
	 */
	@Override
	public void initializeMapData(boolean reloadFromNet) throws Exception
	{
		if (! this.mapDataInitialized || reloadFromNet)
		{
			this.shapefileReader.initializeData();
		}
		
		this.mapDataInitialized = true;
	}
	
	/**
	 * Reports stale when forced or when the last successful load is more than configTimeout old.
	 * For example, a load at T is reused until T+60000 and refetched after that. With the initial
	 * zero timestamp, it always reports stale.
	 */
	private boolean configNeedsRefresh(boolean forceRefresh)
	{
		if (forceRefresh)
			return true;
		long time = System.currentTimeMillis();	// in milliseconds
		if (lastConfigTimestamp < time - configTimeout)
			return true;
		else
			return false;
	}

	@Override
	public ShapefileReader getShapefileReader() 
	{
		return this.shapefileReader;
	}

	/**
	 * Replaces the reader used by getMapBitmap and initializeMapData without resetting
	 * mapDataInitialized, so a new reader is not loaded unless initializeMapData is called with
	 * reloadFromNet true.
	 */
	public void setShapefileReader(ShapefileReader shapefileReader)
	{
		this.shapefileReader = shapefileReader;
	}

	/**
	 * The flag is only stored and returned here; nothing else in this class reads it.
	 */
	@Override
	public void setCenterOnCurrentLocation(boolean centerOnCurrentLocation) {
		this.centerOnCurrentLocation = centerOnCurrentLocation;
	}

	@Override
	public boolean getCenterOnCurrentLocation() {
		return this.centerOnCurrentLocation;
	}
}
