/*
 * Hosts a playback timeline: a play button, a spinner of time steps, a seek bar (TimelineView) and
 * a label for the selected time. setLimits takes a TimeResolution and derives a window of 24 steps
 * that ends at the resolution's end time rounded down to the chosen step. Dragging the bar snaps
 * to whole steps and reports the selected time to the TimelineListener. Play and the step
 * callbacks move the bar between the sorted times given to addLoadedTimes. setLimits and
 * setAvailableTimeSteps use the views, so they need onCreateView to have run first.
 */
package fi.quavera.rainman.fragment;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLayoutChangeListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.TextView;

import fi.quavera.rainman.R;
import fi.quavera.rainman.model.TimeResolution;
import fi.quavera.rainman.view.TimelineView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class TimelineFragment extends Fragment {

	/**
	 * Callbacks for the host: the snapped selected time, the loaded time that would come next, and
	 * the new window each time the step or limits change.
	 */
	public interface TimelineListener {
		public void selectedTimeChanged(long time);
		public void nextTimeChanged(long time);
		public void selectedTimeResolutionChanged(TimeResolution newResolution);
	}
	
	/**
	 * Spinner item for one step in milliseconds; its label is minutes up to one hour (3600000
	 * shows "60") and whole hours above that (10800000 shows "3h").
	 */
	private class TimeStepElement {
		long value;
		String label;
		
		public TimeStepElement(long value) {
			this.value = value;
			this.label = (value <= 3600000L ? value/60000L + "" : value/3600000L + "h");
		}
		
		@Override
		public String toString() {
			return label;
		}
		
		public long getValue() {
			return value;
		}
	}
	
	private ImageView playButton;
	private Spinner timeStepSelector;
	private ArrayAdapter<TimeStepElement> timeStepAdapter;
	private TimelineView timelineBar;
	private LinearLayout timelineLabels; 
	private TextView currentTimeView;
	
	private SimpleDateFormat hoursMinsFormat;
	private Vector<Long> loadedTimes = new Vector<Long>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        hoursMinsFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.timeline, container, false);
		
		playButton = (ImageView) v.findViewById(R.id.playButton);
		playButton.setOnClickListener(playButtonListener);
		
		timeStepSelector = (Spinner) v.findViewById(R.id.timeStepSelector);
        // The adapter inflates its own row layout so that both the closed spinner and the
        // drop-down show each element's label.
        timeStepAdapter = new ArrayAdapter<TimeStepElement>(timeStepSelector.getContext(), R.layout.time_step_spinner_element) {
			
        	@Override
        	public View getView(int position, View convertView, ViewGroup parent) {
        		View v = convertView;
        		if (v == null) {
        			LayoutInflater inflater =  (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        			v = inflater.inflate(R.layout.time_step_spinner_element, null, false);
        		}
        		
        		TextView tv = (TextView) v.findViewById(R.id.text);
        		tv.setText(getItem(position).toString());
        		
        		return v;
        	}
        	
    		@Override
    		public View getDropDownView(int position, View convertView, ViewGroup parent) { 
    			View v = convertView;
        		if (v == null) {
        			LayoutInflater inflater =  (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        			v = inflater.inflate(R.layout.time_step_spinner_element, null, false);
        		}
        		
        		// Highlights the spinner's current choice in light blue and draws every other row
        		// on black.
        		boolean isSelected = position == timeStepSelector.getSelectedItemPosition();
        		
        		TextView tv = (TextView) v.findViewById(R.id.text);
        		tv.setText(getItem(position).toString());
        		tv.setBackgroundColor(isSelected ? getContext().getResources().getColor(R.color.LightBlue) : Color.BLACK);
        		
        		//extra padding in the bottom as a visual separator.
        		v.setPadding(0, 0, 0, position == getCount() - 1 ? 1 : 0);
        		
        		return v;
    		}
        	
        };
        timeStepAdapter.setDropDownViewResource(R.layout.time_step_spinner_element);
        timeStepSelector.setAdapter(timeStepAdapter);
        timeStepSelector.setOnItemSelectedListener(timeStepSelectedListener);
		
        timelineBar = (TimelineView) v.findViewById(R.id.timelineBar);
        timelineBar.setOnSeekBarChangeListener(timelineListener);
        
        timelineLabels = (LinearLayout) v.findViewById(R.id.timeStepLabels);
        timelineLabels.addOnLayoutChangeListener(timeLineLabelUpdater);
        
        // The labels are usually not measured yet at this point; timeLineLabelUpdater sets the
        // real height after layout.
        timelineBar.setMaxLabelSize(timelineLabels.getHeight());
        
        currentTimeView = (TextView) v.findViewById(R.id.currentTime);
        
        // Pushes the current window and selection into the new bar, because setLimits may have
        // changed the fields before the view existed.
        timelineBar.setLimits(minTime, currentMaxTime);
        timelineBar.setTime(selectedTime);

        timelineBar.setOnStepListener(new TimelineView.OnStepListener() {
			
			@Override
			public void onStepForward() {
				// Stepping by hand stops the animation so the timer does not move the bar straight
				// away.
				pause();
				timelineBar.setTime(getNextLoadedTime());
			}
			
			@Override
			public void onStepBackward() {
				pause();
				timelineBar.setTime(getPreviousLoadedTime());
			}
		});
        
		return v;
	}

	OnLayoutChangeListener timeLineLabelUpdater = new OnLayoutChangeListener() {
		@Override
		public void onLayoutChange(View v, int left, int top, int right,
				int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
			
			// Keeps the bar's maximum label size equal to the labels row's height each time that
			// row is laid out again.
			timelineBar.setMaxLabelSize(bottom - top);
		}
	};
	
    OnClickListener playButtonListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The button's selected state doubles as the "playing" flag, so a click toggles
			// between play and pause.
			if (playButton.isSelected()) {
				pause();
			} else {
				play();
			}
		}
	};
    
    OnItemSelectedListener timeStepSelectedListener = new OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			TimeStepElement elem = (TimeStepElement) parent.getItemAtPosition(position);
			Log.d("Timeline","Selected timestep: " + elem.getValue());
			
			// The spinner is the source of the step. The window is rebuilt from maxTime: with a
			// 5-minute step and maxTime at 10:07, currentMaxTime is 10:05 and minTime is 08:05.
			timeStep = elem.getValue();
			timelineBar.setTimeStep(timeStep);
			
			currentMaxTime = maxTime - maxTime % timeStep;
			minTime = currentMaxTime - 24* timeStep;
			
			Log.d("TIMELINEDEBUG", "maxTime: " + maxTime + " maxTime % timeStep: " + (maxTime % timeStep) + " currentMaxTime " + currentMaxTime);
			timelineBar.setLimits(minTime, currentMaxTime);
			
			
			notifyTimeResolutionChanged(new TimeResolution(minTime, currentMaxTime, elem.getValue()));
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {}
	};
	
	
	SeekBar.OnSeekBarChangeListener timelineListener = new OnSeekBarChangeListener() {
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			if (timeStep != 0) {
				Long time = timelineBar.getTime();
				// Integer rounding to the nearest step: with a step of 300000, a time of 450000
				// becomes (450000+150000)/300000*300000 = 600000. It is then clamped into the
				// window.
				time = (time + timeStep / 2) / timeStep * timeStep; //Round to nearest time step
				time = Math.max(minTime, time);
				time = Math.min(time, currentMaxTime);
				timelineBar.setTime(time);
			}
			pause();
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (timeStep != 0) {
				// Snaps the same way but clamps only the upper end. Listeners hear only a real
				// change of snapped time, so small drags inside one step send nothing.
				long newTime = (timelineBar.getTime() + timeStep / 2) / timeStep * timeStep; //Round to nearest time step
				if (newTime > currentMaxTime) {
					newTime = currentMaxTime;
				}
				if (newTime != selectedTime) {
					selectedTime = newTime;
					currentTimeView.setText(hoursMinsFormat.format(new Date(selectedTime)));
					if (listener != null) {
						listener.selectedTimeChanged(selectedTime);
						// The next loaded time is reported with every change so the host can
						// prepare the following frame.
						long nextTime = getNextLoadedTime();
						listener.nextTimeChanged(nextTime);
					}
				}
			}
		}
	};
	
	Timer animationTimer;
	private static final int ANIMATION_STEP_TIME = 1000; // In milliseconds
	/**
	 * Any earlier timer is cancelled first so that two animations never run at once.
	 */
	private void play() {
		Log.d("Timeline", "Animation started");
		if (animationTimer != null) {
			animationTimer.cancel();
		}
		playButton.setSelected(true);
		
		animationTimer = new Timer("Animation Timer");
		// The Timer runs its tasks on its own thread. The Handler, created on the thread that
		// calls play, posts each step back there to move the bar.
		final Handler handler = new Handler();
		TimerTask animationTask = new TimerTask() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						timelineBar.setTime(getNextLoadedTime());
					}
				});
			}
		};
		// The first step happens after one second, then one step every second until pause cancels
		// the timer.
		animationTimer.schedule(animationTask, ANIMATION_STEP_TIME, ANIMATION_STEP_TIME);
		
	}
	
	private Long getNextLoadedTime() {
		Long currentTime = timelineBar.getTime();

		// At or past the end of the window the animation wraps: it takes the first loaded time
		// inside the window other than the current one. If there is none, it stays at
		// currentMaxTime.
		if (currentTime >= currentMaxTime) {
			for (Long loadedTime : loadedTimes) {
				if (loadedTime < minTime) continue;
				if (loadedTime == currentTime) continue;
				if (loadedTime > currentMaxTime) continue;
				return loadedTime;
			}				
			return currentMaxTime;
		}
		
		// loadedTimes is kept sorted ascending, so the first entry above the current time is the
		// next one.
		for (Long loadedTime : loadedTimes) {
			if (loadedTime > currentTime) {
				return loadedTime;
			}
		}				

		return currentMaxTime;
	}
	
	/**
	 * Mirrors getNextLoadedTime. It scans from the top down and wraps from minTime back to the
	 * latest loaded time in the window.
	 */
	private Long getPreviousLoadedTime() {
		Long currentTime = timelineBar.getTime();
		
		if (currentTime <= minTime) {
			for (int i = loadedTimes.size()-1; i >= 0; i--) {
				Long loadedTime = loadedTimes.get(i);
				if (loadedTime > currentMaxTime) continue;
				if (loadedTime == currentTime) continue;
				if (loadedTime < minTime) continue;
				return loadedTime;
			}
			return minTime;
		}

		for (int i = loadedTimes.size()-1; i >= 0; i--) {
			Long loadedTime = loadedTimes.get(i);
			if (loadedTime < currentTime) {
				return loadedTime;
			}
		}		
		return minTime;
	}
	
	@Override
	public void onPause() {
		// Stops the animation timer when the fragment leaves the foreground.
		pause();
		super.onPause();
	}

	private void pause() {
		if (animationTimer != null) {
			animationTimer.cancel();
		}
		playButton.setSelected(false);
		Log.d("Timeline", "Animation paused");
	}

	/**
	 * Every bound starts at the creation time, so the window is a single point until setLimits is
	 * called.
	 */
	private long minTime = System.currentTimeMillis();
	private long currentMaxTime = System.currentTimeMillis(); // maxTime rounded down to the time step
	private long maxTime = System.currentTimeMillis(); // End time as given by the resolution
	private long selectedTime = System.currentTimeMillis();
	private long timeStep = 5 * 60 * 1000; // 5 minutes
	
	public void setLimits(TimeResolution resolution) {
		// Taken before the limits change, so that a user who was following the newest time keeps
		// following it.
		boolean latestTimeSelected = timelineBar.getTime() == currentMaxTime;
		
		// A zero step means the resolution has no time axis. The bar is pinned to now and
		// disabled. timeStep becomes one millisecond so later rounding leaves that single point.
		if (resolution.timeStep == 0) {
			long now = System.currentTimeMillis();
			maxTime = now;
			minTime = now;
			currentMaxTime = now;
			timeStep = 1;
			timelineBar.setLimits(now, now);
			timelineBar.setTime(now);
			timelineBar.setEnabled(false);
			return;
		}
		timelineBar.setEnabled(true);
		
		// The current step is kept only if it is a multiple of the resolution's step and its
		// 24-step window does not begin before the resolution start. Otherwise it falls back to
		// the resolution's own step.
		if ((timeStep % resolution.timeStep != 0) || (resolution.endTime - resolution.endTime % timeStep - timeStep * 24 < resolution.startTime)) {
			timeStep = resolution.timeStep;
		}
		
		maxTime = resolution.endTime;
		
		currentMaxTime = resolution.endTime - resolution.endTime % timeStep;
		minTime = currentMaxTime - timeStep*24;
		
		timelineBar.setLimits(minTime, currentMaxTime);
        
		if (latestTimeSelected) {
	        // If the latest time was selected previously, update the selected 
	        // time to the new latest time. 
            long now = System.currentTimeMillis();
	        // If the rounded end lies in the future, the selection goes to the present time
	        // rounded down to the step instead.
	        if (currentMaxTime > now) {
	        	// Round the seekbar from the future to be within the range
	        	timelineBar.setTime(now - now % timeStep);
	        } else {
	    		timelineBar.setTime(currentMaxTime);
	        }
		} else if (selectedTime < minTime) {
			timelineBar.setTime(minTime);
		} else if (selectedTime > currentMaxTime) {
			timelineBar.setTime(currentMaxTime);
		} else {
			timelineBar.setTime(selectedTime);
		}
		
        // Loaded times shown on the bar belong to the old window, so they are cleared. The
        // fragment's own loadedTimes list is left as it is.
        timelineBar.clearLoadedTimes();
        
        // Rebuilding the spinner can select an item, and that runs timeStepSelectedListener, which
        // recomputes the window from maxTime and notifies the host again.
        populateTimeStepSelector(resolution, timeStep);
        
        if (listener != null) {
			listener.selectedTimeResolutionChanged(new TimeResolution(minTime, currentMaxTime, timeStep));
		}
        timelineBar.postInvalidate();
	}
	
	/**
	 * Sorting after every add keeps the order that the step and animation searches rely on.
	 * Duplicates are kept.
	 */
	public void addLoadedTimes(ArrayList<Long> times) {
		timelineBar.addLoadedTimes(times);
		loadedTimes.addAll(times);
		Collections.sort(loadedTimes);
		
		long currentTime = timelineBar.getTime();
		// If the time already on the bar has just loaded, the host is told again so that it can
		// show that frame now.
		if ((listener != null) && (times.contains(currentTime))) {
			listener.selectedTimeChanged(currentTime);
		}
	}

	private TimelineListener listener;
	
	public void setListener(TimelineListener listener) {
		this.listener = listener;
	}
	
	
	/**
	 * Offers the fixed steps from 5 minutes to 3 hours that fit the resolution, then tells the bar
	 * which step is active.
	 */
	public void populateTimeStepSelector(TimeResolution resolution, long currentTimeStep) {
		ArrayList<Long> steps = new ArrayList<Long>();
		
		for (long l : new long[] {
				5 * 60 * 1000, 
				10 * 60 * 1000, 
				15 * 60 * 1000, 
				30 * 60 * 1000, 
				60 * 60 * 1000, 
				3 * 60 * 60 * 1000}) {
			
			if (isValidTimeStep(resolution, l)) {
				steps.add(l);
			}
		}

		setAvailableTimeSteps(steps);
		timelineBar.setTimeStep(currentTimeStep);
	}
	
	/**
	 * Verifies if a time step is possible to use with the given time resolution
	 */
	private static boolean isValidTimeStep(TimeResolution r, long l) {
		// For a resolution step of 10 minutes, 5 minutes fails the multiple test and 15 minutes
		// fails the modulo test, while 30 minutes passes both. The last test requires the 24-step
		// window to start strictly after the resolution start.
		return l >= r.timeStep && l % r.timeStep == 0 && r.endTime - r.endTime % l - 24 * l > r.startTime;  
	}
		
	private void setAvailableTimeSteps(ArrayList<Long> steps) {
		timeStepAdapter.clear();
		for (long step : steps) {
			timeStepAdapter.add(new TimeStepElement(step));
		}
		timeStepAdapter.notifyDataSetChanged();
		
		// Reselects the entry equal to the current step if there is one. Otherwise it selects the
		// first entry. An empty list leaves the selection as it is.
		boolean updatedSelection = false;
		for (int i = 0; i < steps.size(); i++) {
			if (steps.get(i) == timeStep) {
				timeStepSelector.setSelection(i);
				updatedSelection = true;
				break;
			}
		}
		if (!updatedSelection && steps.size() > 0) {
			timeStepSelector.setSelection(0);
		}
	}
	
	public void clearLoadedTimes() {
		loadedTimes.clear();
		timelineBar.clearLoadedTimes();
	}

	public long getMinTime() {
		return minTime;
	}

	/**
	 * Sets only the field. The bar's limits and the listener are not updated until the next
	 * setLimits or step change.
	 */
	public void setMinTime(long minTime) {
		this.minTime = minTime;
	}

	private void notifyTimeResolutionChanged(TimeResolution newResolution) {
		// With no listener set, changes to the window are dropped.
		if (listener != null) {
			listener.selectedTimeResolutionChanged(newResolution);
		}
	}
}
