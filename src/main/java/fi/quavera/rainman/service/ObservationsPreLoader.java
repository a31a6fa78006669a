/*
 * Loads observation data for a time range on a background AsyncTask, widest gaps first: the two
 * range ends, then each round the points that split every span into thirds or halves, until no
 * span is longer than one time step. Each batch goes to the worker and then, on the UI thread, to
 * listeners, which also hear when loading starts and finishes. setWorker and setTimeResolution
 * must come before startLoading; a missing range or zero step starts nothing, and any earlier task
 * is cancelled first.
 */
package fi.quavera.rainman.service;

import android.os.AsyncTask;
import android.util.Log;

import fi.quavera.rainman.model.TimeResolution;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class ObservationsPreLoader {

	private final static String LOG_TAG = "ObservationLoader";
	static public interface ObservationsPreLoaderWorker {
		void loadObservationsForTimes(Vector<Long> times);
	}
	
	public static interface ObservationsPreLoaderListener {
		void onStartLoading();
		void onFinishedLoading();
		void onObservationsTimeStepsLoaded(Long... times);
		void onObservationsRestrictionsChanged(TimeResolution timeResolution);
		void onTimesCleared();
	}
	
	private TimeResolution timeResolution = null;
	AsyncTask<TimeResolution, Long, Long> loaderTask;
	/**
	 * One thread runs tasks in turn, so a new task starts only after the cancelled one returns.
	 */
	ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			return new Thread(r, "ObservationsPreLoader");
		}
	});
	
	
	ObservationsPreLoaderWorker worker;
	/**
	 * Each listener is held weakly and skipped once collected; entries are compared by reference
	 * identity, so one listener added twice is called twice.
	 */
	Set<WeakReference<ObservationsPreLoaderListener>> listeners = new HashSet<WeakReference<ObservationsPreLoaderListener>>();
	
	public ObservationsPreLoader() {}
	
	public void  startLoading() {
		startLoadingObservations();
	}
	
	public void stopLoading() {
		if(loaderTask != null) {
			loaderTask.cancel(true);
		}
	}

	public void setTimeResolution(TimeResolution timeResolution) {
		// Stores the caller's object itself, not a copy.
		this.timeResolution = timeResolution;
	}
	
	
	private void notifyTimesLoaded(Long... times) {
		for(WeakReference<ObservationsPreLoaderListener> l : listeners) {
			ObservationsPreLoaderListener lis = l.get();
			if(lis != null) {
				lis.onObservationsTimeStepsLoaded(times);
			}
		}
	}
	
	public void addObservationsPreLoaderListener(ObservationsPreLoaderListener l) {
		listeners.add(new WeakReference<ObservationsPreLoaderListener>(l));
	}
	
	
	private void notifyLoadingStarted() {
		for(WeakReference<ObservationsPreLoaderListener> l : listeners) {
			ObservationsPreLoaderListener lis = l.get();
			if(lis != null) {
				lis.onStartLoading();
			}
		}
	}
	private void notifyLoadingStopped() {
		for(WeakReference<ObservationsPreLoaderListener> l : listeners) {
			ObservationsPreLoaderListener lis = l.get();
			if(lis != null) {
				lis.onFinishedLoading();
			}
		}
	}

	
	private void startLoadingObservations() {
		if(loaderTask != null) {
			// The interrupt lets the old task's pauses end early; its loop stops at the next
			// isCancelled check.
			loaderTask.cancel(true);
		}
		// A zero step would otherwise divide by zero when counting steps in a span.
		if(timeResolution == null || timeResolution.timeStep == 0) return ;
		loaderTask = new AsyncTask<TimeResolution, Long, Long>() {
			@Override
			protected void onPreExecute() {
				notifyLoadingStarted();
			}

			@Override
			protected Long doInBackground(TimeResolution... params) {
				Thread.currentThread().setName("AsyncTask [startLoadingObservations]");
				TimeResolution total = params[0];
				Vector<TimeResolution> newSpans = new Vector<TimeResolution>();
				Vector<TimeResolution> oldSpans = new Vector<TimeResolution>();
				Vector<Long> observationTimes = new Vector<Long>();

				Vector<Long> spanEnds = new Vector<Long>(2);
				spanEnds.add(total.startTime);
				spanEnds.add(total.endTime);
				loadObservationsDatas(spanEnds);
				Log.d(LOG_TAG, "times from " + total.startTime + " to " + total.endTime);

				// The range ends form the first published batch.
				this.publishProgress(total.startTime, total.endTime);

				try {
					Thread.sleep(10);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				newSpans.add(total);
				while(!newSpans.isEmpty() && !this.isCancelled()) {
					{
						// Reads last round's spans and reuses the older vector, emptied, for this
						// round's children.
						Vector<TimeResolution> tmp = oldSpans;
						oldSpans = newSpans;
						newSpans = tmp;
						newSpans.clear();
						observationTimes.clear();
					}
					Log.d(LOG_TAG, "new spans not empty");
					for(TimeResolution tr : oldSpans) {
						// Here number of observations in time span
						long span = (tr.endTime - tr.startTime) / tr.timeStep; 
						
						// Spans of one step or less are left unsplit and drop out. With start 0,
						// end 50 and step 10, span 5 is halved at 20 into spans of 2 and 3 steps;
						// these split at 10, and at 30 and 40.
						if(span > 1) {
							if(span % 3L == 0L) {
								long t1 = tr.startTime + ((span / 3L) * tr.timeStep);
								// Evaluated as (2 * span) / 3, which is exact here since span is a
								// multiple of three.
								long t2 = tr.startTime + ((2L * span / 3L) * tr.timeStep);
								observationTimes.add(t1);
								observationTimes.add(t2);
								newSpans.add(new TimeResolution(tr.startTime, t1, tr.timeStep));
								newSpans.add(new TimeResolution(t1, t2, tr.timeStep));
								newSpans.add(new TimeResolution(t2, tr.endTime, tr.timeStep));
							} else {
								long tc = tr.startTime + ((span / 2L) * tr.timeStep);
								observationTimes.add(tc);
								newSpans.add(new TimeResolution(tr.startTime, tc, tr.timeStep));
								newSpans.add(new TimeResolution(tc, tr.endTime, tr.timeStep));
								
							}
						}
					}
					if(this.isCancelled()) {
						Log.d(LOG_TAG, "Cancelled old pre-loading task");
						break;
					}
					
					// The last round, where all spans are one step, passes an empty batch.
					loadObservationsDatas(observationTimes);
					this.publishProgress(observationTimes.toArray(new Long[0]));
					
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				Log.d(LOG_TAG, "Finished loading observations");
				return null;
			}
			
			@Override
			protected void onProgressUpdate(Long... values) {
				// Batches arriving after cancellation are not passed to listeners.
				if(!this.isCancelled())notifyTimesLoaded(values);
			}
			
			
			@Override
			protected void onPostExecute(Long result) {
				
				// Finishing is reported only by the task still recorded as current, keeping a
				// replaced task quiet.
				if(ObservationsPreLoader.this.loaderTask == this || ObservationsPreLoader.this.loaderTask == null) {
					notifyLoadingStopped();
				}
				
			}
			
			@Override
			protected void onCancelled(Long result) {
				if(ObservationsPreLoader.this.loaderTask == this || ObservationsPreLoader.this.loaderTask == null) {
					notifyLoadingStopped();
				}
			}
		};
		loaderTask.executeOnExecutor(executor, timeResolution);
	}


	private void loadObservationsDatas(Vector<Long> times) {
			if(worker != null) {
				// The worker gets only the times, not the step.
				worker.loadObservationsForTimes(times);
			} else {
				Log.w(LOG_TAG, "No worker defined, observations won't be pre-loaded!");
			}
	}
	
	public void setWorker(ObservationsPreLoaderWorker worker) {
		this.worker = worker;
	}

}
