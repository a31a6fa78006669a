package fi.quavera.rainman.model;

import android.content.Context;

import fi.quavera.rainman.R;
import fi.quavera.rainman.map.model.Coordinates;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * One lightning strike, read by Gson from the lightning service and from the cache. The date is in
 * epoch seconds, the position in degrees and the power in kA, its sign telling the polarity.
 */
public class Lightning {

	int id;
	long date;
	float lat;
	float lon;
	int power;
	float accuracy;
	int multiplicity;

	Coordinates projCoord;

	/**
	 * The pattern takes the default locale and time zone once, when the class loads. The trailing
	 * space belongs to the shown text.
	 */
	private static volatile SimpleDateFormat formatter = new SimpleDateFormat(
			"dd.MM. HH:mm ", Locale.getDefault());

	public int getId() {
		return id;
	}

	public float getLat() {
		return lat;
	}

	public float getLon() {
		return lon;
	}

	public void setProjectedCoordinates(Coordinates proj) {
		this.projCoord = proj;
	}

	public Coordinates getProjectedCoordinates() {
		return projCoord;
	}

	/**
	 * Values in the order of getDisplayTitleText: time, location, power, accuracy, multiplicity, id.
	 */
	public ArrayList<String> getDisplayText() {
		ArrayList<String> displayedValues = new ArrayList<String>();
		// date is in seconds, and the multiplication is done in long. For example, 1500000000
		// becomes 1500000000000 ms.
		displayedValues.add(formatter.format(new Date(date * 1000)));
		// Locale.ENGLISH keeps the dot as the decimal separator whatever the device language.
		displayedValues.add(String.format(Locale.ENGLISH, "%.3f\u00B0N %.3f\u00B0E", lat, lon));
		// The sign is kept, so a negative strike shows as, for example, "-12 kA".
		displayedValues.add(power + " kA");
		displayedValues.add(String.format(Locale.ENGLISH, "%.1f km", accuracy));
		displayedValues.add(Integer.toString(multiplicity));
		displayedValues.add(Integer.toString(id));
		return displayedValues;
	}

	public ArrayList<String> getDisplayTitleText(Context context) {
		ArrayList<String> displayedValues = new ArrayList<String>();
		// The order must match getDisplayText: six titles for its six values.
		int[] titles = {R.string.time, R.string.location, R.string.power, R.string.accuracy, R.string.multiplicity, R.string.id};
		for (int title : titles) {
			displayedValues.add(context.getResources().getString(title) + ":");
		}
		return displayedValues;
	}

	@Override
	public String toString() {
		return String.format(Locale.ENGLISH, "%d @ %d: %f %f %d %f %d", id, date, lat, lon, power, accuracy, multiplicity);
	}
}
