/*
 * Holds the observation parameters and turns them into a request string and lookups. Names are
 * joined with commas, the windDirection entry is left out of the selectable list, and name lookups
 * ignore case.
 */
package fi.quavera.rainman.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ObservationService extends RainmanService {
	List<ObservationParameter> parameters;
	int timesteps;
	int timestep;

    /**
     * Location-specific params to be requested.
     */
    public static final String LOCATION_PARAMS ="fmisid,wmo,lpnn,lat,lon,tz,time,name,stationname,distance,";

    /**
     * Joins names with commas and no trailing comma, so parameters a, b and c give a,b,c; a null
     * list gives an empty string.
     */
    public String getObservationParamsString() {
		String params ="";

		if(parameters==null){
			return "";
		}
		int i = 0;
		int size = parameters.size();
		for(ObservationParameter param: parameters){
			params+=param.name;
            if (++i < size)
                params+=",";
		}
		return params;
	}

	public List<ObservationParameter> getParameters() {
		return parameters;
	}

    /**
     * Keeps every parameter whose name is not windDirection, ignoring case, in the original order.
     */
    public List<ObservationParameter> getSelectableParameters() {
        // Return the parameters except the windDirection parameter
        List<ObservationParameter> params = new ArrayList<ObservationParameter>();
        for (ObservationParameter p: parameters) {
            if (!"windDirection".equalsIgnoreCase(p.getName()))
                params.add(p);
        }
        return params;
    }

	/**
	 * Returns the first parameter whose name matches ignoring case, or null for a null name or no
	 * match.
	 */
	public ObservationParameter getParameterByName(String name) {
		if (name != null) {
			Iterator<ObservationParameter> iterator = parameters.iterator();
			while (iterator.hasNext()) {
				ObservationParameter op = iterator.next();
				if (name.equalsIgnoreCase(op.getName())) {
					return op;
				}
			}
		}
		return null;
	}

	/**
	 * The stored step scaled by 1000, so 600 gives 600000.
	 */
	public int getTimeStep() {
		return timestep*1000;
	}

	/**
	 * Fixed at 24; the timesteps field is not read.
	 */
	public int getTimeStepCount() {
		return 24;
	}


}
