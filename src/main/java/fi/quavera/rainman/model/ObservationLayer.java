/*
 * Presents observations as a layer named observation whose time range comes from an
 * ObservationService, not from parsed layer data. Each call to a time accessor rebuilds a
 * TimeResolution from the current clock and the service's timestep and timesteps. The layer also
 * holds the parameter it shows.
 */
package fi.quavera.rainman.model;

import android.util.Log;

import java.util.Calendar;
import java.util.TimeZone;

/* Observation is a pseudo layer adapter (all properties are implemented dynamically thru accessing ObservationService...) */
public class ObservationLayer extends Layer {

	public static final String LOG_TAG = "ObservationLayer";

	private TimeResolution resolutionData;
	
	private ObservationService observationService;
	private ObservationParameter observationParameter;
	
	
	/**
	 * Takes the first parameter of the service when it has any; otherwise observationParameter
	 * stays null.
	 */
	public ObservationLayer(ObservationService observationService) {
		name = "observation";
		
		this.observationService =observationService;
		
		if(observationService != null && observationService.getParameters() != null && !observationService.getParameters().isEmpty()) {
			this.observationParameter = observationService.getParameters().get(0);
		}
	}
	
	public ObservationLayer(ObservationService observationService, ObservationParameter observationParameter) {
		name = "observation";
		
		this.observationService =observationService;
		this.observationParameter = observationParameter;
		
	}
	
	private TimeResolution getTimeResolutionData() {
		
		// Without a service no range exists; getStartTime, getEndTime and getTimeStep dereference
		// this result, so they need a service set.
		if(this.observationService == null) {
				return null;
		}
				
		
		// Cleared on every call, so the range follows the current time and nothing is kept between
		// calls.
		resolutionData = null;
		
		Log.d(ObservationLayer.LOG_TAG, "timeResolution=" + observationService.timestep+", "+observationService.timesteps);
		
		// build the time resolution from the observationService timestep
		if (this.resolutionData == null) {
			this.resolutionData = new TimeResolution();
					
			// timestep is in seconds, as the start calculation below also shows; 600 becomes
			// 600000 ms.
			this.resolutionData.timeStep = this.observationService.timestep *1000;
			
			// end = now rounded down to ten minutes
			Calendar end = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			end.set(Calendar.MILLISECOND, 0);
			end.set(Calendar.SECOND, 0);
			end.set(Calendar.MINUTE, end.get(Calendar.MINUTE)-(end.get(Calendar.MINUTE)%10));
			this.resolutionData.endTime = end.getTimeInMillis();
			
			// start is the same Calendar as end; endTime was read before the shift, so it keeps
			// the rounded time. With timestep 600 and timesteps 12, start lies 7200 seconds before
			// end.
			Calendar start = end;
			start.add(Calendar.SECOND, -(this.observationService.timestep*this.observationService.timesteps));
			this.resolutionData.startTime = start.getTimeInMillis();
			
			Log.d(ObservationLayer.LOG_TAG, "parsed start=" + this.resolutionData.startTime + ", end=" + this.resolutionData.endTime + ", step=" + this.resolutionData.timeStep);
	
			}
		return this.resolutionData;
	}
	
	public long getStartTime() {
		return this.getTimeResolutionData().startTime;
	}
	public long getEndTime() {
		return this.getTimeResolutionData().endTime;
	}
	public long getTimeStep() {
		return this.getTimeResolutionData().timeStep;
	}

	public ObservationService getObservationService() {
		return observationService;
	}

	public void setObservationService(ObservationService observationService) {
		this.observationService = observationService;
	}

	public ObservationParameter getObservationParameter() {
		return observationParameter;
	}

	public void setObservationParameter(ObservationParameter observationParameter) {
		this.observationParameter = observationParameter;
	}
	
}
