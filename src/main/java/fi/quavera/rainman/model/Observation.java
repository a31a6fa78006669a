/*
 * Holds one weather station observation, mapped from JSON keys such as fmisid and windspeedms, and
 * turns its values into display text. getDisplayText and getDisplayTitleText build two parallel
 * lists, values and localized labels, adding entries for the same fields in the same order, so
 * entries at equal indexes belong together. getParameterString formats a single field chosen by
 * its JSON key.
 */
package fi.quavera.rainman.model;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import fi.quavera.rainman.R;
import fi.quavera.rainman.map.model.Coordinates;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class Observation {

	/**
	 * Seconds since the epoch; getDisplayText converts it to milliseconds.
	 */
	@SerializedName("time")
	Long timestamp;

	@SerializedName("fmisid")
	Integer stationId;

	@SerializedName("windspeedms")
	Double windSpeed;

	@SerializedName("winddirection")
	Double windDirection;

	@SerializedName("snowdepth")
	Double snowDepth;

	@SerializedName("visibility")
	Double visibility;

	@SerializedName("td")
	Double dewPoint;

	@SerializedName("pressure")
	Double airPressure;

	Double lon;
	Double lat;

	Double temperature;

	@SerializedName("rh")
	Double relativeHumidity;

	/**
	 * Projected map position, supplied from outside through setProjectedCoordinates; no method
	 * here computes it.
	 */
	Coordinates projCoord;

        /**
         * Day, month and hour:minute in the device locale, shared by all instances.
         */
        private static volatile SimpleDateFormat formatter = new SimpleDateFormat(
                        "dd.MM. HH:mm ", Locale.getDefault());
	/**
	 * Eight compass points 45 degrees apart, with N repeated at the end so directions from 337.5
	 * up to 360 degrees land on index 8.
	 */
	static String[] windDirections = {
		"N",
		"NE",
		"E",
		"SE",
		"S",
		"SW",
		"W",
		"NW",
		"N"
	};

	public Observation() {
	}

	/**
	 * lon and lat are primitive doubles here and are boxed into the Double fields; projCoord is
	 * left unset.
	 */
	public Observation(int stationId, Double windSpeed, Double windDirection, Double snowDepth, Double visibility, Double dewPoint, Double airPressure, double lon, double lat, Double temperature, Double relativeHumidity, Long timestamp) {
		super();
		this.stationId = stationId;
		this.windSpeed = windSpeed;
		this.windDirection = windDirection;
		this.snowDepth  = snowDepth;
		this.visibility = visibility;
		this.dewPoint = dewPoint;
		this.airPressure = airPressure;
		this.lon = lon;
		this.lat = lat;
		this.temperature = temperature;
		this.relativeHumidity = relativeHumidity;
		this.timestamp  = timestamp;
	}

	/**
	 * Returns one field as text for the given JSON key, compared case-insensitively; an unknown
	 * key or a null value gives an empty string. Wind speed is rounded to a whole number, while
	 * humidity is truncated, so 67.9 shows as 67.
	 */
	public String getParameterString(String parameterName) {
		StringBuilder result = new StringBuilder();

		if("temperature".equalsIgnoreCase(parameterName)) {
			if(temperature != null) {
				result.append(Double.toString(temperature));
			}
		}
		else if("winddirection".equalsIgnoreCase(parameterName)) {
			if(windDirection != null) {
				result.append(Double.toString(windDirection));
			}
		}
		else if("windspeedms".equalsIgnoreCase(parameterName)) {
			if(windSpeed != null) {
				result.append(Long.toString(Math.round(windSpeed)));
			}
		}
		else if("rh".equalsIgnoreCase(parameterName)) {
			if(relativeHumidity != null) {
				result.append(Integer.toString(relativeHumidity.intValue()));
			}
		}
		else if("td".equalsIgnoreCase(parameterName)) {
			if(dewPoint != null) {
				result.append(Double.toString(dewPoint));
			}
		}
		else if("pressure".equalsIgnoreCase(parameterName)) {
			if(airPressure != null) {
				result.append(Double.toString(airPressure));
			}
		}
		else if("snowdepth".equalsIgnoreCase(parameterName)) {
			if(snowDepth != null) {
				result.append(Double.toString(snowDepth));
			}
		}
		else if("visibility".equalsIgnoreCase(parameterName)) {
			// Example: 800 gives 800.0m, 3500 gives 3.5km, 12400 rounds to 12km, and 50000 or more
			// gives >50km.
			if(visibility != null) {
				if (visibility < 1000.0) {
					result.append(Double.toString(visibility)).append("m");
				} else if (visibility < 5000.0) {
					result.append(Double.toString(visibility / 1000.0)).append("km");
				} else if (visibility >= 50000.0) {
					result.append(">50km");
				} else {
					result.append(Integer.toString((int) Math.round(visibility / 1000.0))).append("km");
				}
			}
		}
		return result.toString();
	}

	/**
	 * Value list for a popup: time first, then each non-null field with its unit, in the order
	 * getDisplayTitleText uses for its labels.
	 */
	public ArrayList<String> getDisplayText() {
		ArrayList<String> displayedValues = new ArrayList<String>();

                // Unboxes timestamp, so this line needs it set; a null timestamp throws
                // NullPointerException.
                displayedValues.add(formatter.format(new Date(timestamp*1000)));
		if(temperature != null) {
			displayedValues.add(Double.toString(temperature) + "\u00B0C");
		}

		// Direction is shown only together with a speed; a speed alone still gets an entry,
		// matching the wind label added whenever windSpeed is set.
		if(windSpeed != null && windDirection != null) {
			displayedValues.add(getWindDirectionText(windDirection) + " " + Long.toString(Math.round(windSpeed)) + " m/s");
		} else if(windSpeed != null) {
			displayedValues.add(Long.toString(Math.round(windSpeed)) + " m/s");
		}

		if(relativeHumidity != null) {
			displayedValues.add(Integer.toString(relativeHumidity.intValue()) + "%");
		}

		if(dewPoint != null) {
			displayedValues.add(Double.toString(dewPoint) + "\u00B0C");
		}

		if(airPressure != null) {
			displayedValues.add(Double.toString(airPressure) + " hPa");
		}

		if(snowDepth != null) {
			displayedValues.add(Double.toString(snowDepth) + " cm");
		}

		// Same visibility ranges as getParameterString, but with a space before the unit.
		if(visibility != null) {
			if (visibility < 1000.0) {
				displayedValues.add(Double.toString(visibility) + " m");
			} else if (visibility < 5000.0) {
				displayedValues.add(Double.toString(visibility / 1000.0) + " km");
			} else if (visibility >= 50000.0) {
				displayedValues.add("> 50 km");
			} else {
				displayedValues.add(Integer.toString((int) Math.round(visibility / 1000.0)) + " km");
			}
		}

		return displayedValues;
	}

	/**
	 * Labels from string resources, each ending in a colon; the time label is always first and
	 * every other label sits under the same null check as its value in getDisplayText.
	 */
	public ArrayList<String> getDisplayTitleText(Context context) {
		ArrayList<String> displayedValues = new ArrayList<String>();

		displayedValues.add(context.getResources().getString(R.string.time)+ ":");
		if(temperature != null) {
			displayedValues.add(context.getResources().getString(R.string.temperature)+ ":");
		}

		if(windSpeed != null) {
			displayedValues.add(context.getResources().getString(R.string.wind)+ ":");
		}

		if(relativeHumidity != null) {
			displayedValues.add(context.getResources().getString(R.string.humidity)+ ":");
		}

		if(dewPoint != null) {
			displayedValues.add(context.getResources().getString(R.string.dewpoint)+ ":");
		}

		if(airPressure != null) {
			displayedValues.add(context.getResources().getString(R.string.pressure)+ ":");
		}

		if(snowDepth != null) {
			displayedValues.add(context.getResources().getString(R.string.snowdepth)+ ":");
		}

		if(visibility != null) {
			displayedValues.add(context.getResources().getString(R.string.visibility)+ ":");
		}

		return displayedValues;
	}

	public Integer getStationId() {
		return stationId;
	}

	public void setStationId(Integer stationId) {
		this.stationId = stationId;
	}

	public Double getWindSpeed() {
		return windSpeed;
	}

	public void setWindSpeed(Double windSpeed) {
		this.windSpeed = windSpeed;
	}

	public Double getWindDirection() {
		return windDirection;
	}

	public void setWindDirection(Double windDirection) {
		this.windDirection = windDirection;
	}

	public Double getSnowDepth() {
		return snowDepth;
	}

	public void setSnowDepth(Double snowDepth) {
		this.snowDepth = snowDepth;
	}

	public Double getVisibility() {
		return visibility;
	}

	public void setVisibility(Double visibility) {
		this.visibility = visibility;
	}

	public Double getDewPoint() {
		return dewPoint;
	}

	public void setDewPoint(Double dewPoint) {
		this.dewPoint = dewPoint;
	}

	public Double getAirPressure() {
		return airPressure;
	}

	public void setAirPressure(Double airPressure) {
		this.airPressure = airPressure;
	}

	public Double getLon() {
		return lon;
	}

	public void setLon(Double lon) {
		this.lon = lon;
	}

	public Double getLat() {
		return lat;
	}

	public void setLat(Double lat) {
		this.lat = lat;
	}

	public Double getTemperature() {
		return temperature;
	}

	public void setTemperature(Double temperature) {
		this.temperature = temperature;
	}

	public Double getRelativeHumidity() {
		return relativeHumidity;
	}

	public void setRelativeHumidity(Double relativeHumidity) {
		this.relativeHumidity = relativeHumidity;
	}

	public Long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Long timestamp) {
		this.timestamp = timestamp;
	}

	@Override
	public String toString() {
		return String.format(Locale.ENGLISH, "%d @ %d: %f %f %f %f %f %f %f %f %f %f", stationId, timestamp, windSpeed, windDirection, snowDepth, visibility, dewPoint, airPressure, lat, lon, temperature, relativeHumidity);
	}

	public void setProjectedCoordinates(Coordinates proj) {
		this.projCoord = proj;
	}

	public Coordinates getProjectedCoordinates() {
		return this.projCoord;
	}

	/**
	 * Maps degrees to a compass point by shifting 22.5 degrees and dividing into 45-degree
	 * sectors: 100 gives floor(122.5 / 45) = 2, E; 350 gives floor(372.5 / 45) = 8, N.
	 */
	private static String getWindDirectionText(double direction) {
		double normalizedDir = direction % 360.0;
		int idx = (int) Math.floor((normalizedDir + 22.5) / 45.0);
		return windDirections[idx];
	}

}
