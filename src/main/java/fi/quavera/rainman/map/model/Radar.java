/*
 * Holds a radar's name, latitude, longitude, id and type in package-visible fields read through
 * getters; the projected coordinates are the only value with a setter, and they stay null until it
 * is called.
 */
package fi.quavera.rainman.map.model;

public class Radar {
	String name;
	float lat;
	float lon;
	String id;
	String type;
	Coordinates projCoord;

	public String getName() {
		return name;
	}

	public float getLatitude() {
		return lat;
	}

	public float getLongitude() {
		return lon;
	}

	public String getId() {
		return id;
	}

	public String getType() {
		return type;
	}
	
	
	public void setProjectedCoordinates(Coordinates projCoord){
		this.projCoord = projCoord;
	}
	
	public Coordinates getProjectedCoordinates(){
		return this.projCoord;
	}
}
