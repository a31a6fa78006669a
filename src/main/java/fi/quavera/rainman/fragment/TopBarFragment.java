/*
 * Shows a bar of toggle buttons for radar, satellite, observations, lightnings and own location,
 * and stores each toggle's on/off flag in RainmanApp.preferences. Each feature has an "on" view
 * and an "off" view. The pair is set from the preference when the layout is inflated and swapped
 * with a short fade on each click. Turning radar, satellite or observations on briefly shows that
 * feature's options handle. Long presses and handle taps go to a TopBarListener. Loading spinners
 * are switched from outside through the show*Loading methods, which keep their flag so it can be
 * applied once the view exists.
 */
package fi.quavera.rainman.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;

import fi.quavera.rainman.MainActivity;
import fi.quavera.rainman.R;
import fi.quavera.rainman.RainmanApp;

/**
 * Handles both clicks and long clicks itself and tells the views apart by id in onClick and
 * onLongClick.
 */
public class TopBarFragment extends Fragment implements OnLongClickListener, OnClickListener{

	public static final String LOG_TAG = "TopBarFragment";
	/**
	 * For each feature exactly one of the On/Off views is VISIBLE and the other is GONE or
	 * INVISIBLE, so the visible one shows the current state.
	 */
	private View radarOn, radarOff, radarOptions;
	private View observationsOn, observationsOff, observationOptions;
	private View lightningsOn, lightningsOff;
	private View satelliteOn,satelliteOff, satelliteOptions;
	private View locationOn, locationOff;
	private TopBarListener listener;
	/**
	 * Mirror the progress indicators' requested state, so a call made while there is no view is
	 * not lost.
	 */
	private boolean satelliteLoading, radarLoading, observationsLoading, lightningsLoading;
	/**
	 * 22 * 100 = 2200 ms, the time an options handle stays fully shown before it starts fading
	 * out.
	 */
	private static final long HANDLE_VISIBLE_TIME = 22 * 100; //2.2s
	
	public TopBarFragment() {
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * May stay null; every listener call in this class checks for null first, so without a
	 * listener the settings actions do nothing.
	 */
	public void setTopBarListener(TopBarListener listener) {
		this.listener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// The fragment manager adds the returned layout to the container itself.
		final View v = inflater.inflate(R.layout.top_bar, container, false);
		
		// The initial state comes from the stored preference, so a recreated view matches the last
		// toggle; the same pattern repeats for each feature below.
		radarOn = v.findViewById(R.id.radarButtonOn);
		radarOn.setOnLongClickListener(this);
		radarOn.setOnClickListener(this);
		boolean radarEnabled = RainmanApp.preferences.getRadarEnabled();
		radarOn.setVisibility(radarEnabled ? View.VISIBLE : View.GONE);
		radarOff = v.findViewById(R.id.radarButtonOff);
		radarOff.setOnLongClickListener(this);
		radarOff.setOnClickListener(this);
		radarOff.setVisibility(radarEnabled ? View.GONE : View.VISIBLE);
		radarOptions = v.findViewById(R.id.radarOptions);
		radarOptions.setOnClickListener(this);
		
		satelliteOn = v.findViewById(R.id.satelliteButtonOn);
		satelliteOn.setOnLongClickListener(this);
		satelliteOn.setOnClickListener(this);
		boolean satelliteEnabled = RainmanApp.preferences.getSatelliteEnabled();
		satelliteOn.setVisibility(satelliteEnabled ? View.VISIBLE : View.GONE);
		satelliteOff = v.findViewById(R.id.satelliteButtonOff);
		satelliteOff.setOnLongClickListener(this);
		satelliteOff.setOnClickListener(this);
		satelliteOff.setVisibility(satelliteEnabled ? View.GONE : View.VISIBLE);
		satelliteOptions = v.findViewById(R.id.satelliteOptions);
		satelliteOptions.setOnClickListener(this);
		
		observationsOn = v.findViewById(R.id.observationsButtonOn);
		observationsOn.setOnLongClickListener(this);
		observationsOn.setOnClickListener(this);
		boolean observationsEnabled = RainmanApp.preferences.getObservationsEnabled();
		observationsOn.setVisibility(observationsEnabled ? View.VISIBLE : View.GONE);
		observationsOff = v.findViewById(R.id.observationsButtonOff);
		observationsOff.setOnClickListener(this);
		observationsOff.setOnLongClickListener(this);
		observationsOff.setVisibility(observationsEnabled ? View.GONE : View.VISIBLE);
		observationOptions = v.findViewById(R.id.observationOptions);
		observationOptions.setOnClickListener(this);
		
		
		// Lightnings and location get only click listeners and have no options handle, so long
		// presses on them fall through to the default behavior.
		lightningsOn = v.findViewById(R.id.lightningsButtonOn);
		lightningsOn.setOnClickListener(this);
		boolean lightningsEnabled = RainmanApp.preferences.getLightningsEnabled();
		lightningsOn.setVisibility(lightningsEnabled ? View.VISIBLE : View.GONE);
		lightningsOff = v.findViewById(R.id.lightningsButtonOff);
		lightningsOff.setOnClickListener(this);
		lightningsOff.setVisibility(lightningsEnabled ? View.GONE : View.VISIBLE);
		
		locationOn = v.findViewById(R.id.locationButtonOn);
		locationOn.setOnClickListener(this);
		boolean locationEnabled = RainmanApp.preferences.getOwnLocationEnabled();
		locationOn.setVisibility(locationEnabled ? View.VISIBLE : View.GONE);
		locationOff = v.findViewById(R.id.locationButtonOff);
		locationOff.setOnClickListener(this);
		locationOff.setVisibility(locationEnabled ? View.GONE : View.VISIBLE);
			
		return v;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Reapplies loading flags that may have been set before the layout was inflated, when the
		// show*Loading methods could only store them.
		showSatelliteLoading(satelliteLoading);
		showRadarLoading(radarLoading);
		showLightningsLoading(lightningsLoading);
		showObservationsLoading(observationsLoading);
		super.onViewCreated(view, savedInstanceState);
	}
	
	@Override
	public boolean onLongClick(View v) {
		if(listener != null) {
			switch(v.getId()) {
			case R.id.satelliteButtonOn:
				listener.showSatelliteSettings();
				break;
			case R.id.satelliteButtonOff:
				listener.showSatelliteSettings();
				break;
			case R.id.radarButtonOn:
				listener.showRadarSettings();
				break;
			case R.id.radarButtonOff:
				listener.showRadarSettings();
				break;
			case R.id.observationsButtonOff:
				listener.showObservationSettings();
				break;
			case R.id.observationsButtonOn:
				listener.showObservationSettings();
				break;
			}
		}
		// Returns true even for unmatched ids or a null listener, so the long press is always
		// consumed and no click follows it.
		return true;
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.locationButtonOn:
			// The hosting activity must be a MainActivity, or this cast throws ClassCastException.
			if(RainmanApp.preferences.getOwnLocationEnabled() && !((MainActivity)getActivity()).getCenterOnCurrentLocation()) {
				// let's update center but not disable own location layer
				RainmanApp.preferences.setOwnLocationEnabled(false);
				// The preference ends up true as it was, so the On button stays visible and no
				// fade runs.
				RainmanApp.preferences.setOwnLocationEnabled(true);
			} else {
				// Reached when the preference is already off or the map is already centered on the
				// current location, in which case the tap turns own location off.
				RainmanApp.preferences.setOwnLocationEnabled(false);
				fadeInOut(locationOff, locationOn);
			}
			break;
		case R.id.locationButtonOff:
			RainmanApp.preferences.setOwnLocationEnabled(true);
			fadeInOut(locationOn, locationOff);
			break;
		// Tapping an On view turns the feature off: the Off view fades in, the On view fades out,
		// and the options handle is hidden at once.
		case R.id.satelliteButtonOn:
			RainmanApp.preferences.setSatelliteEnabled(false);
			fadeInOut(satelliteOff, satelliteOn);
			// A null "in" makes fadeInOut only fade out the handle, leaving it INVISIBLE.
			fadeInOut(null, satelliteOptions);
			break;
		case R.id.satelliteButtonOff:
			RainmanApp.preferences.setSatelliteEnabled(true);
			fadeInOut(satelliteOn, satelliteOff);
			// Turning satellite on reveals its options handle for HANDLE_VISIBLE_TIME so the user
			// can reach the settings before it fades away.
			showForDuration(satelliteOptions, HANDLE_VISIBLE_TIME);
			break;
		case R.id.satelliteOptions:
			if(listener != null) {
				listener.showSatelliteSettings();
			}
			break;
		case R.id.radarButtonOn:
			RainmanApp.preferences.setRadarEnabled(false);
			fadeInOut(radarOff, radarOn);
			fadeInOut(null, radarOptions);
			break;
		case R.id.radarButtonOff:
			RainmanApp.preferences.setRadarEnabled(true);
			fadeInOut(radarOn, radarOff);
			showForDuration(radarOptions, HANDLE_VISIBLE_TIME);
			break;
		case R.id.radarOptions:
			if(listener != null) listener.showRadarSettings();
			break;
		case R.id.lightningsButtonOn:
			RainmanApp.preferences.setLightningsEnabled(false);
			fadeInOut(lightningsOff, lightningsOn);
			break;
		case R.id.lightningsButtonOff:
			RainmanApp.preferences.setLightningsEnabled(true);
			fadeInOut(lightningsOn, lightningsOff);
			break;
		case R.id.observationsButtonOff:
			fadeInOut(observationsOn, observationsOff);
			RainmanApp.preferences.setObservationsEnabled(true);
			showForDuration(observationOptions, HANDLE_VISIBLE_TIME);
			break;
		case R.id.observationsButtonOn:
			// Unlike the other features, the fade runs before the preference is written; the
			// resulting state is the same.
			fadeInOut(observationsOff, observationsOn);
			RainmanApp.preferences.setObservationsEnabled(false);
			fadeInOut(null, observationOptions);
			break;
		case R.id.observationOptions:
			if(listener != null) listener.showObservationSettings();
			break;
		}
	}
	
	/**
	 * Switches only the visible button to On, without writing the preference or showing the
	 * options handle; nothing happens if the Off view, or any ancestor, is not shown.
	 */
	public void enableSatelliteButton() {
		if(satelliteOff.isShown()) {
			fadeInOut(satelliteOn, satelliteOff);
		}
	}
	
	public void enableRadarButton() {
		if(radarOff.isShown()) {
			fadeInOut(radarOn, radarOff);
		}
	}
	
	public void enableObservationButton() {
		if(observationsOff.isShown()) {
			fadeInOut(observationsOn, observationsOff);
		}
	}
	
	/**
	 * Either view may be null and is then skipped. Each fade lasts 100 ms. The outgoing view is
	 * set INVISIBLE right after its fade-out starts, and the incoming view is set VISIBLE as its
	 * fade-in starts.
	 */
	private static void fadeInOut(final View in, final View out) {
		final int duration = 100;
		Animation fadeOut = new AlphaAnimation(1f, 0f);
		fadeOut.setDuration(duration);
		
		Animation fadeIn = new AlphaAnimation(0f, 1f);
		fadeIn.setDuration(duration);
		
		if(in != null) {
			in.startAnimation(fadeIn);
			in.setVisibility(View.VISIBLE);
		}
		if(out != null) {
			out.startAnimation(fadeOut);
			out.setVisibility(View.INVISIBLE); // keep the layout same
		}
	}
		
	/**
	 * Shows the view for duration time and then start fade out animation 
	 * @param duration in milli seconds
	 */
	private void showForDuration(final View v, long duration) {
		// The view is made VISIBLE before any animation is attached, so it can be tapped at once.
		Animation fadeIn = new AlphaAnimation(0f, 1f);
		fadeIn.setDuration(300);
		v.setVisibility(View.VISIBLE);
		v.startAnimation(fadeIn);
		Animation fadeOut = new AlphaAnimation(1f, 0f);
		// With duration 2200 the fade-out starts 2.2 s in and ends 300 ms later, at 2.5 s.
		fadeOut.setStartOffset(duration);
		fadeOut.setDuration(300);
		v.setAnimation(fadeOut);
		fadeOut.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) { }
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// After the fade ends the view becomes INVISIBLE rather than GONE, so the bar's
				// layout does not shift.
				v.setVisibility(View.INVISIBLE);
			}
		});
		v.animate();
	}
	
	/**
	 * The flag is always stored. The spinner changes only if the fragment has a view containing
	 * R.id.observationsProgress; enable=true shows it, false removes it from layout with GONE.
	 */
	public void showObservationsLoading(boolean enable) {
		observationsLoading = enable;
		View v = getView();
		if(v != null) {
			v = v.findViewById(R.id.observationsProgress);
			if(v != null) v.setVisibility(enable ? View.VISIBLE : View.GONE);
		}
	}
	
	public void showRadarLoading(boolean enable) {
		radarLoading = enable;
		View v = getView();
		if(v != null) {
			v = getView().findViewById(R.id.radarProgress);
			if(v != null) v.setVisibility(enable ? View.VISIBLE : View.GONE);
		}
	}
	
	public void showSatelliteLoading(boolean enable) {
		satelliteLoading = enable;
		View v = getView();
		if(v != null) {
			v = getView().findViewById(R.id.satelliteProgress);
			if(v != null) v.setVisibility(enable ? View.VISIBLE : View.GONE);
		}
	}
	
	public void showLightningsLoading(boolean enable) {
		lightningsLoading = enable;
		View v = getView();
		if(v != null) {
			v = getView().findViewById(R.id.lightningsProgress);
			if(v != null) v.setVisibility(enable ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * Implemented by whatever opens the settings screens; this fragment calls it for long presses
	 * on the feature buttons and taps on the options handles.
	 */
	public interface TopBarListener {
		void showSatelliteSettings();
		void showRadarSettings();
		void showObservationSettings();
		
	}
}
