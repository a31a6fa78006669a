/*
 * Holds a count and an array of ShapePart, and derives the combined bounds of all the parts.
 */
package fi.quavera.rainman.map.model;

public class ShapeFile {
	private int count;
	private ShapePart[] parts;
	
	public int getCount() {
		return count;
	}
	public void setCount(int count) {
		this.count = count;
	}
	public ShapePart[] getParts() {
		return parts;
	}
	public void setParts(ShapePart[] parts) {
		this.parts = parts;
	}
	
	/**
	 * Unions the parts' boxes by starting from part 0 and widening each edge; an empty array gives
	 * null, and the parts array must be set first.
	 */
	public BoundingBox getBounds(){
		if (parts.length >= 1){
			float lonMin = parts[0].lonMin; 
			float lonMax = parts[0].lonMax; 
			float latMin = parts[0].latMin; 
			float latMax = parts[0].latMax; 

			for (int i=1; i < parts.length; i++){
				if (parts[i].lonMin < lonMin) {
					lonMin = parts[i].lonMin;
				}
				if (parts[i].lonMax > lonMax) {
					lonMax = parts[i].lonMax;
				}
				if (parts[i].latMin < latMin) {
					latMin = parts[i].latMin;
				}
				if (parts[i].latMax > latMax) {
					latMax = parts[i].latMax;
				}
			}
			
			return new BoundingBox(lonMin, latMin, lonMax, latMax);
		}

		return null;
	}
}
