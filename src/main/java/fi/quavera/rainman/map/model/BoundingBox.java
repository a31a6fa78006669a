/*
 * Holds an axis-aligned rectangle as four public float edges and answers containment, overlap and
 * area queries on it. The edges can be changed directly or through setters, and nothing keeps min
 * below max.
 */
package fi.quavera.rainman.map.model;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class BoundingBox {

	public float lonMin;
	public float latMin;
	public float lonMax;
	public float latMax;
	
	
	/**
	 * Bounding box 
	 * @param lonMin minimum longitude
	 * @param latMin minimum latitude
	 * @param lonMax maximum longitude
	 * @param latMax maximum latitude
	 */
	public BoundingBox(float lonMin,
					   float latMin,
					   float lonMax, 
					   float latMax){
		
		this.lonMin = lonMin;
		this.latMin = latMin;
		this.lonMax = lonMax;
		this.latMax = latMax;
	}

	/**
	 * Every edge is inclusive, so a point exactly on an edge counts as inside; null gives false.
	 */
	public boolean contains(GeoPoint point){
		if (point == null){
			return false;
		}
		
		if (point.getLatitude() < latMin || point.getLatitude() > latMax){
			return false;
		}

		if (point.getLongitude() < lonMin || point.getLongitude() > lonMax){
			return false;
		}

		return true;
	}
	
	
	public float getArea(){
		return (lonMax - lonMin) * (latMax - latMin);
	}
	
	
	public float getLonMin() {
		return lonMin;
	}


	public void setLonMin(float lonMin) {
		this.lonMin = lonMin;
	}


	public float getLatMin() {
		return latMin;
	}


	public void setLatMin(float latMin) {
		this.latMin = latMin;
	}


	public float getLonMax() {
		return lonMax;
	}


	public void setLonMax(float lonMax) {
		this.lonMax = lonMax;
	}


	public float getLatMax() {
		return latMax;
	}


	public void setLatMax(float latMax) {
		this.latMax = latMax;
	}
	
	/**
	 * Comparisons are inclusive, so boxes that share only an edge or a corner still intersect: one
	 * ending at lonMax 10 and another starting at lonMin 10 give true.
	 */
	public boolean intersects(BoundingBox otherBoundingBox){
		if (otherBoundingBox == null){
			return false;
		}
		
		if (otherBoundingBox.getLatMax() < latMin){
			return false;
		}
		
		if (otherBoundingBox.latMin > latMax){
			return false;
		}

		if (otherBoundingBox.getLonMax() < lonMin){
			return false;
		}

		if (otherBoundingBox.getLonMin() > lonMax){
			return false;
		}

		return true;
	}
 
	/**
	 * Returns a new box with both longitude edges lowered by 30000 and the latitudes unchanged;
	 * this box is not modified.
	 */
	public BoundingBox getCorrected(){
		return new BoundingBox(lonMin - 30000, latMin, lonMax - 30000, latMax);
	}
	
	
	@Override
	public String toString() {
		DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
		otherSymbols.setDecimalSeparator('.');
		// The pattern gives two to eight fraction digits and no leading zero, so a box (1, 2,
		// 3.25, 0.5) prints as 1.00,2.00,3.25,.50; only the decimal separator is forced, and other
		// symbols come from the default locale.
		DecimalFormat df = new DecimalFormat("#.00######",otherSymbols);
		
		return new StringBuilder(df.format(lonMin))
			   .append(",").append(df.format(latMin))
			   .append(",").append(df.format(lonMax))
			   .append(",").append(df.format(latMax))
			   .toString();
	}
	
}
