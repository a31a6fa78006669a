package fi.quavera.rainman.map.model;

import java.util.Locale;

/**
 * A pair of x and y: longitude and latitude in degrees, projected metres (x easting) or pixels.
 */
public class Coordinates {
	private double x;
	private double y;

	public Coordinates(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	/**
	 * Straight-line distance in the pair's own units. For degrees this is not a ground distance.
	 */
	public double getDistance(Coordinates other) {
		return Math.hypot(x - other.x, y - other.y);
	}

	@Override
	public String toString() {
		return String.format(Locale.ENGLISH, "%f,%f", x, y);
	}
}
