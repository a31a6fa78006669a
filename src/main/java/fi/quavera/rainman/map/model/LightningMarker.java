/*
 * Pairs an x/y position, which is passed to the Coordinates superclass, with the Lightning object
 * it marks; that object can be replaced later.
 */
package fi.quavera.rainman.map.model;

import fi.quavera.rainman.model.Lightning;

public class LightningMarker extends Coordinates{

	private Lightning lightning;
	
	public LightningMarker(double x, double y, Lightning lightning){
		super(x, y);
		this.lightning = lightning;
	}

	public Lightning getLightning() {
		return lightning;
	}

	public void setLightning(Lightning lightning) {
		this.lightning = lightning;
	}
}
