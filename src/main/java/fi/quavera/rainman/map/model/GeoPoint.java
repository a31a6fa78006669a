package fi.quavera.rainman.map.model;

/**
 * A point in projected EPSG:3067 metres: longitude is the easting, latitude the northing.
 */
public class GeoPoint {
	/**
	 * Floats round northings of several million metres to the nearest half metre.
	 */
	public float longitude;
	public float latitude;

	public GeoPoint(float longitude, float latitude) {
		this.longitude = longitude;
		this.latitude = latitude;
	}

	public float getLongitude() {
		return longitude;
	}

	public float getLatitude() {
		return latitude;
	}
}
