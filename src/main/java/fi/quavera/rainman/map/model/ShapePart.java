/*
 * Public data holder for one part: its point count, its four edges, its points in a ByteBuffer and
 * its area.
 */
package fi.quavera.rainman.map.model;

import java.nio.ByteBuffer;

public class ShapePart {
	public int count;
	public float latMin;
	public float lonMin;
	public float latMax;
	public float lonMax;
	public ByteBuffer points;
	/**
	 * Area of the part
	 */
	public float area;
}
