/*
 * Hosts the MapView. It builds the ordered list of map layers and passes time, location, station
 * and display settings on to that view. onCreateView has to run before most setters, because they
 * call the view directly with no null check. Each setter for a radar, satellite or forecast layer
 * rebuilds the whole layer list from the stored layer fields and current preferences, then hands
 * it to the view. setRetainInstance keeps the same fragment instance across activity re-creation,
 * so these fields survive.
 */
package fi.quavera.rainman.fragment;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fi.quavera.rainman.R;
import fi.quavera.rainman.RainmanApp;
import fi.quavera.rainman.map.model.Coordinates;
import fi.quavera.rainman.map.model.GeoPoint;
import fi.quavera.rainman.map.model.Map;
import fi.quavera.rainman.map.model.Projection;
import fi.quavera.rainman.map.model.Radar;
import fi.quavera.rainman.map.model.Tile;
import fi.quavera.rainman.map.source.ShapeTileSource;
import fi.quavera.rainman.model.ExternalMapLayer;
import fi.quavera.rainman.model.ExternalMapService;
import fi.quavera.rainman.model.ITileDataProvider;
import fi.quavera.rainman.model.Layer;
import fi.quavera.rainman.model.LightningLayer;
import fi.quavera.rainman.model.LightningService;
import fi.quavera.rainman.model.Location;
import fi.quavera.rainman.model.MapLayer;
import fi.quavera.rainman.model.MapService;
import fi.quavera.rainman.model.ObservationParameter;
import fi.quavera.rainman.model.ShapeLayer;
import fi.quavera.rainman.model.TimeResolution;
import fi.quavera.rainman.view.MapView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Dictionary;
import java.util.List;
import java.util.TimeZone;

public class MapFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener {
	public static final String LOG_TAG = "MapFragment";
    public ShapeTileSource shapeTileSource;
	public MapView.MapVisibleTilesChangedListener areaChangedListener;
    MapView view;
    /**
     * Longitude first, then latitude, the same order goToLocation uses when it builds Coordinates
     * from a Location.
     */
    Coordinates helsinkiCoords = new Coordinates(24.9454, 60.1650);
    /**
     * Read once by onCreateView and then set back to null, so later view re-creations fall back to
     * the Helsinki default.
     */
    public GeoPoint requestedCenter = null; //location to which the map is to be centered when it's initialized
    public int requestedZoom = Map.ZOOM_DEFAULT;
    ArrayList<Tile> currentTiles;
    ArrayList<Tile> tilesToRedraw;
    /**
     * 300 seconds, which is five minutes.
     */
    public static final int secondsInAStep = 300;
    public Date startTime;
    public Date endTime;
    public TimeResolution resolution;
    public ITileDataProvider tileDataProvider;
    ArrayList<Layer> layers = new ArrayList<Layer>();
    /**
     * Taken from the full display size, not from the measured size of the MapView.
     */
    int width = 0;
    int height = 0;
    public ArrayList<MapService> mapServices;
    public LightningService lightningService;
    ArrayList<Location> favoriteLocations = new ArrayList<Location>();
    private boolean ownLocationEnabled;
    private Coordinates ownLocation;
    private boolean centerOnCurrentLocation = false;

    /**
     * Layers
     */
    private MapLayer satelliteLayer;
	private MapLayer radarLayer;
	private MapLayer forecastLayer;
	private LightningLayer lightningLayer;
	private ExternalMapLayer externalMapLayer;
	private ExternalMapService externalMapService;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// With the instance retained, fields such as layers, lightningLayer and tileDataProvider
    	// keep their values when the activity is re-created.
    	setRetainInstance(true);
        Log.d(LOG_TAG, "Creating map layout");
        // The fragment manager adds the returned layout to the container itself.
        View v = inflater.inflate(R.layout.map_layout, container, false);
        view = (MapView)v.findViewById(R.id.map_view);
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        width = size.x;
        height = size.y;
        Log.d(LOG_TAG, "Display width is "+width);
        shapeTileSource = new ShapeTileSource();
        Projection proj = new Projection();
        Coordinates helsinkiProj = proj.coordinatesToProjection(helsinkiCoords);

        // The view needs the provider before setupMap.
        view.tileDataProvider = tileDataProvider;
        createLayers();
        view.setLayers(layers);

        if (tileDataProvider == null) {
        	Log.d(LOG_TAG, "tile data provider is null");
        }

        // Center on a requested point if one was set earlier; otherwise center on Helsinki,
        // converted to projected coordinates, at the default zoom.
        if (requestedCenter != null) {
            view.setupMap(width, height, requestedCenter, requestedZoom);
            requestedCenter = null;
        } else {
            view.setupMap(width, height, new GeoPoint((float)helsinkiProj.getX(), (float)helsinkiProj.getY()), Map.ZOOM_DEFAULT);
        }
        view.setCurrentTime(System.currentTimeMillis());

        Log.d(LOG_TAG, "Map view set up");
        // getTime returns a new Date on each call, so startTime and endTime are separate objects.
        // startTime is moved back 3 * 60 * 60 * 1000 = 10,800,000 ms, which gives a three-hour
        // window ending now in GMT.
        Calendar gmtCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        endTime = gmtCalendar.getTime();
        startTime = gmtCalendar.getTime();
        startTime.setTime(endTime.getTime() - 3 * 60 * 60 * 1000L);
        
        createLayers();
        view.setLayers(layers);
		return v;
    }

    /**
     * Reads the display size again so that later setupMap calls use the current orientation's
     * width and height.
     */
    public void checkDisplayMeasurements() {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        width = size.x;
        height = size.y;
    }

    //set up where the map is centered on and the zoom level
    public void setupMap(GeoPoint point, int zoom) {
        checkDisplayMeasurements();
        if (view != null)
    	    view.setupMap(width, height, point, zoom);
    }

    public GeoPoint getMapCenter() {
    	return view != null ? view.getCenter() : null;
    }

    public int getMapZoom() {
		return view != null ? view.getZoomLevel() : Map.ZOOM_DEFAULT;
    }

    /**
     * Converts the location's longitude and latitude to projected coordinates and re-centers at
     * the current zoom. The view must already exist.
     */
    public void goToLocation(Location location) {
    	Projection projection = new Projection();
    	Log.d(LOG_TAG, "Location: " + location.getName() + location.getLongitude() + "," + location.getLatitude());
    	Coordinates center = projection.coordinatesToProjection(new Coordinates(location.getLongitude(), location.getLatitude()));
    	Log.d(LOG_TAG, "Projection: " + center.toString());
        // GeoPoint stores floats, so the projected doubles lose precision in the cast.
        view.setupMap(width, height, new GeoPoint((float)center.getX(), (float)center.getY()), view.getZoomLevel());
    }
    
    /**
     * Unlike the Location overload, this pans with moveMap and forces a repaint, without calling
     * setupMap again.
     */
    public void goToLocation(Coordinates coord) {
    	Log.d(LOG_TAG, "Location coordinates: " + coord.getX() + ", " + coord.getY());
    	Projection projection = new Projection();
    	Coordinates center = projection.coordinatesToProjection(coord);
        view.moveMap(new GeoPoint((float)center.getX(), (float)center.getY()), view.getZoomLevel());
    	view.invalidate();
    }
    
    
    /**
     * Returns a new list holding only the ShapeLayer entries, in layer order. It is empty when
     * layers is null or contains no shape layers.
     */
    public ArrayList<ShapeLayer> getShapeLayers() {
		ArrayList<ShapeLayer> shapeLayers = new ArrayList<ShapeLayer>();
    	if (layers != null) {
	    	for (Layer l : layers) {
				if (l instanceof ShapeLayer) {
					shapeLayers.add((ShapeLayer) l);
				}
			}
    	}
    	return shapeLayers;
    }
    
    public ArrayList<Layer> getLayers() {
    	return layers;
    }

    /**
     * Replaces only the fragment's list; the MapView keeps its own layers until view.setLayers is
     * called.
     */
    public void setLayers(ArrayList<Layer> layers) {
    	this.layers = layers;
    }

    /**
     * Builds a fresh list in a fixed order: satellite, external map, base shapes, radar, forecast,
     * lightning, then the border shape layer with names. This order is what the MapView receives.
     * Both shape layers are new objects on each call, so preference changes to roads,
     * municipalities, provinces or names take effect only when this is called again.
     */
    public void createLayers() {
    	layers = new ArrayList<Layer>();
    	if (satelliteLayer != null) {
    		Log.d(LOG_TAG, "Satellite enabled.");
			layers.add(satelliteLayer);
		}

		if (RainmanApp.config != null) {
			externalMapService = RainmanApp.config.getExternalMapService();
			if (externalMapService != null) {
				externalMapLayer = externalMapService.getLayer();
				layers.add(externalMapLayer);
			}
		}

		// The base shape layer takes the roads, municipalities and provinces switches from
		// preferences; the two false flags stay off here.
		ShapeLayer shapeLayer = new ShapeLayer(	false,
												RainmanApp.preferences.getMapRoadsEnabled(),
												RainmanApp.preferences.getMapMunicipalitiesEnabled(),
												RainmanApp.preferences.getMapProvincesEnabled(),
												false);
		layers.add(shapeLayer);

		if (radarLayer != null) {
    		Log.d(LOG_TAG, "Radar enabled.");
			layers.add(radarLayer);
			// The forecast layer is added only when a radar layer is also set.
			if (forecastLayer != null) {
				Log.d(LOG_TAG, "Forecast enabled");
				layers.add(forecastLayer);
			}
		}

		if (RainmanApp.preferences.getLightningsEnabled()) {
			if (RainmanApp.config != null) {
				// Created once and reused after that, so it keeps the lightning service from the
				// config present at its first creation.
				if (lightningLayer == null) {
					lightningLayer = new LightningLayer(RainmanApp.config.getLightningService());
				}
			}
			layers.add(lightningLayer);
		}

		// A second shape layer that turns on only the first flag and the names preference, added
		// last so it comes after every data layer.
		ShapeLayer shapeLayerBorder = new ShapeLayer(	true,
														false,
														false,
														false,
														RainmanApp.preferences.getMapNamesEnabled());
		layers.add(shapeLayerBorder);
    }

    /**
     * Setting a layer rebuilds the whole list and pushes it to the view, which must already exist.
     */
    public void setRadarLayer(MapLayer layer) {
    	radarLayer = layer;
    	createLayers();
		view.setLayers(layers);
    }

    public void setSatelliteLayer(MapLayer layer) {
    	satelliteLayer = layer;
    	createLayers();
		view.setLayers(layers);
    }

	public void setForecastLayer(MapLayer layer) {
		this.forecastLayer = layer;
		createLayers();
		view.setLayers(layers);
	}

    public ExternalMapLayer getExternalMapLayer() {
    	return externalMapLayer;
    }

	public void setObservationsEnabled(boolean enabled) {
		view.setObservationsEnabled(enabled);
	}

	public void setLightningsEnabled(boolean enabled) {
		view.setLightningsEnabled(enabled);
	}

	public void setObservationParameter(ObservationParameter param) {
		Log.d(LOG_TAG, "Changing observation parameter to " + RainmanApp.preferences.getObservationsParameter());
		view.setObservationParameter(param);
	}

	/**
	 * Marks the view for a redraw and then interrupts its map thread, so a waiting draw loop wakes
	 * up and uses the new time.
	 */
	public void updateTime(long time) {
   		view.setCurrentTime(time);
        view.setNeedsRedraw(true);
    	if (view != null && view.mapThread != null) {
		    view.mapThread.interrupt();
		    try {
			    Thread.sleep(0);
		    } catch (InterruptedException e) {}
    	}
	}

	public void setNextTime(long time) {
		view.setNextTime(time);
	}

	/**
	 * Stored both here and on the view, then the same redraw and interrupt sequence as updateTime
	 * follows.
	 */
	public void updateTimeResolution(TimeResolution resolution) {
		this.resolution = resolution;
		view.resolution = resolution;
        view.setNeedsRedraw(true);
    	if (view != null && view.mapThread != null) {
		    view.mapThread.interrupt();
		    try {
			    Thread.sleep(0);
		    } catch (InterruptedException e) {}
    	}
	}

	/**
	 * Returns the inner MapView, not the root layout inflated in onCreateView.
	 */
	@Override
	public MapView getView() {
		return view;
	}

	public void setView(MapView view) {
		this.view = view;
	}

	public boolean isOwnLocationEnabled() {
		return ownLocationEnabled; 
	}

	public void setOwnLocationEnabled(boolean ownLocationEnabled) {
		this.ownLocationEnabled = ownLocationEnabled;
		view.ownLocationEnabled = ownLocationEnabled;
		view.setNeedsRedraw(true);
	}

	/**
	 * While the map follows the current location, the screen is kept on.
	 */
	public void setCenterOnCurrentLocation(boolean value) {
		centerOnCurrentLocation = value;
		if (view != null)
			view.setKeepScreenOn(value);
	}

	public Coordinates getOwnLocation() {
		return ownLocation;
	}

	public void setOwnLocation(Coordinates ownLocation) {
		this.ownLocation = ownLocation;
		view.ownLocation = ownLocation;
		view.setNeedsRedraw(true);
	}

	public void setSearchedLocation(Location searchedLocation) {
		view.searchedLocation = searchedLocation;
	}

	public void setFavoriteLocations(List<Location> favoriteLocations) {
		view.setFavoriteLocations(favoriteLocations);
	}

	public void setFavoriteLocationsEnabled(boolean enabled) {
		view.setFavoriteLocationsEnabled(enabled);
	}

	public void setRadarStations(Dictionary<String, Radar> stations) {
		view.setRadarStations(stations);
	}

	public void setShowRadarStations(boolean enabled) {
		view.setShowRadarStations(enabled);
	}

	public void setActiveStation(Radar station) {
		view.setActiveStation(station);
	}

	public void setMapAreaChangedListener(MapView.MapVisibleTilesChangedListener listener) {
		view.setAreaChangedListener(listener);
	}

	/**
	 * Also registers the view as the provider's update listener, so the provider must be non-null.
	 */
	public void setTileDataProvider(ITileDataProvider provider) {
		tileDataProvider = provider;
		view.tileDataProvider = provider;
		view.tileDataProvider.setTileDataUpdatedListener(view);
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
	}

	/**
	 * Frees memory by clearing the view's caches and turning off its render cache before passing
	 * on the callback.
	 */
	@Override
	public void onLowMemory() {
		view.clearCaches();
		view.disableRenderCache();
		Log.d(LOG_TAG, "On low memory!");
		super.onLowMemory();
	}
}
