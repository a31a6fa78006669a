package fi.quavera.rainman.map.model;

import fi.quavera.rainman.model.Observation;

/**
 * Pairs a screen or world position with the observation drawn there.
 */
public class ObservationMarker extends Coordinates {

	private Observation observation;

	/**
	 * getDistance compares only the position and ignores the observation.
	 */
	public ObservationMarker(double x, double y, Observation observation) {
		super(x, y);
		this.observation = observation;
	}

	public Observation getObservation() {
		return observation;
	}
}
