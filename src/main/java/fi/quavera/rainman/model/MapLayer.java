/*
 * Holds one map layer's descriptive fields, mapped from JSON through Gson annotations, and derives
 * the layer's time range from the timeResolution string "start/end/step". getStartTime,
 * getEndTime, getTimeStep and setStartTime all go through getTimeResolutionData. That method
 * parses the string once into a TimeResolution and caches it in resolutionData. One date
 * formatter, set to UTC, is shared by every instance.
 */
package fi.quavera.rainman.model;

import android.util.Log;

import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;

public class MapLayer extends Layer {

	public static final String LOG_TAG = "MapLayer";

	String type;
	@SerializedName("forecast_layer")
	String forecastLayer;
	String timeResolution;
	int timesteps;
	Map<String, String> title;
	String category;
	String legend;
	String radarId;
	String baseUrl;
	boolean isForecast = false;

	int order;

	/**
	 * Lazily parsed from timeResolution; null until the first time accessor runs, and null again
	 * after a failed parse.
	 */
	TimeResolution resolutionData = null;

	/**
	 * Shared by all instances and created on first use; its UTC zone makes the literal 'Z'
	 * timestamps read as UTC.
	 */
	static volatile SimpleDateFormat timeResolutionFormatter = null;

	public String toString() {
		return String.format(Locale.ENGLISH, "%s : %s : %d : %s : %s : %s",
				this.name, this.type, this.timesteps,
				this.timeResolution, this.legend, this.forecastLayer);
	}

	private TimeResolution getTimeResolutionData() {

		if (timeResolutionFormatter == null) {
			timeResolutionFormatter = new SimpleDateFormat(
					"yyyy-MM-dd'T'kk:mm:ss'Z'", Locale.getDefault());
			timeResolutionFormatter
					.setTimeZone(TimeZone.getTimeZone("UTC"));
		}

		if (this.resolutionData == null) {
			this.resolutionData = new TimeResolution();

			StringTokenizer tokens = new StringTokenizer(this.timeResolution,
					"/");
			// Anything other than exactly start, end and step is rejected; resolutionData is
			// cleared first so the next call parses again instead of returning half-built data.
			if (tokens.countTokens() != 3) {
				Log.e(MapLayer.LOG_TAG, "Layer time data in invalid format: "
						+ this.timeResolution);
				this.resolutionData = null;
				throw new IllegalStateException();
			}
			try {
				String start = tokens.nextToken();
				String end = tokens.nextToken();
				String step = tokens.nextToken();

				// P1T5M is not a valid ISO 8601 period; treat it as PT5M
				if ("P1T5M".equalsIgnoreCase(step)) {
					step = "PT5M";
				}

				this.resolutionData.startTime = timeResolutionFormatter.parse(
						start).getTime();
				this.resolutionData.endTime = timeResolutionFormatter.parse(
						end).getTime();
				Log.d(MapLayer.LOG_TAG, "start=" + start + ", end=" + end
						+ ", step=" + step);

				// minutes taken from "PTnnM" or "PTnM", otherwise 1h
				if (step.length() == 5 && step.endsWith("M")) {
					this.resolutionData.timeStep = 60000 * Long.parseLong(step
							.substring(2, 4));
				} else if (step.length() == 4 && step.endsWith("M")) {
					this.resolutionData.timeStep = 60000 * Long.parseLong(step
							.substring(2, 3));
				} else
					this.resolutionData.timeStep = 3600000; // 1h
				Log.d(MapLayer.LOG_TAG,
						"parsed start=" + this.resolutionData.startTime
								+ ", end=" + this.resolutionData.endTime
								+ ", step=" + this.resolutionData.timeStep);
			} catch (ParseException pe) {
				pe.printStackTrace();
				this.resolutionData = null;
				throw new IllegalStateException();
			}
		}
		return this.resolutionData;
	}

	public long getStartTime() {
		return getTimeResolutionData().startTime;
	}

	public long getEndTime() {
		return getTimeResolutionData().endTime;
	}

	public long getTimeStep() {
		return getTimeResolutionData().timeStep;
	}

	public void setBaseUrl(String url) {
		baseUrl = url;
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	/**
	 * Uses the title map's fi entry and falls back to the layer name when that entry is absent.
	 */
	public String getTitle() {
		String localized = this.title.get("fi");
		return (localized == null) ? this.name : localized;
	}

	public String getCategory() {
		return this.category;
	}

	public String getLegendId() {
		return this.legend;
	}

	public String getForecast() {
		return this.forecastLayer;
	}

	/**
	 * Forces parsing first, then edits the cached data, so the new start stays in effect for later
	 * getStartTime calls on this instance.
	 */
	public void setStartTime(long startTime) {
		getTimeResolutionData().startTime = startTime;
	}

	public String getType() {
		return this.type;
	}

	public String getRadarId() {
		return radarId;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public int getOrder() {
		return this.order;
	}
}
