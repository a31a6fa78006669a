/*
 * Loads lightning data for a time range in coarse-to-fine order on a background AsyncTask: first
 * the two range ends, then, each round, the points that cut every span into thirds or halves,
 * until spans are one time step long. Each batch of times goes to the worker and is then published
 * to listeners, which hear start, each batch and finish on the UI thread. Call setWorker and
 * setTimeResolution before startLoading; a missing range or a zero step starts nothing, and each
 * start cancels the task it replaces.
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

public class LightningsPreLoader {

	private final static String LOG_TAG = "LightningsLoader";
	static public interface LightningsPreLoaderWorker {
		void loadLightningsForTimes(Vector<Long> times, long timeStep);
	}
	
	public static interface LightningsPreLoaderListener {
		void onStartLoading();
		void onFinishedLoading();
		void onLightningsTimeStepsLoaded(Long... times);
	}
	
	private TimeResolution timeResolution = null;
	AsyncTask<TimeResolution, Long, Long> loaderTask;
	/**
	 * One thread runs the tasks in turn, so a new task waits behind a cancelled one and two tasks
	 * never load batches at once.
	 */
	private ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory(){

		@Override
		public Thread newThread(Runnable r) {
			return new Thread(r, "LightningsPreLoader");
		}
		
	});
	
	
	
	LightningsPreLoaderWorker worker;
	/**
	 * Weak references let listeners be garbage collected without unregistering; WeakReference
	 * compares by identity, so adding the same listener twice gives two entries and two calls per
	 * event.
	 */
	Set<WeakReference<LightningsPreLoaderListener>> listeners = new HashSet<WeakReference<LightningsPreLoaderListener>>();
	
	public LightningsPreLoader() {
		
	}
	
	
	public void  startLoading() {
		startLoadingLightnings();
	}
	
	public void stopLoading() {
		if(loaderTask != null) {
			loaderTask.cancel(true);
		}
	}
	
	public void setTimeResolution(TimeResolution timeResolution) {
		// Keeps its own object built from the three fields, so later changes to the caller's
		// object don't reach the loader; a null argument throws NullPointerException.
		this.timeResolution = new TimeResolution(timeResolution.startTime, timeResolution.endTime, timeResolution.timeStep);
	}
	
	
	private void notifyTimesLoaded(Long... times) {
		
		for(WeakReference<LightningsPreLoaderListener> l : listeners) {
			LightningsPreLoaderListener lis = l.get();
			if(lis != null) {
				lis.onLightningsTimeStepsLoaded(times);
			}
		}
	}
	
	public void addLightningsPreLoaderListener(LightningsPreLoaderListener l) {
		listeners.add(new WeakReference<LightningsPreLoaderListener>(l));
	}
	
	
	private void notifyLoadingStarted() {
		for(WeakReference<LightningsPreLoaderListener> l : listeners) {
			LightningsPreLoaderListener lis = l.get();
			if(lis != null) {
				lis.onStartLoading();
			}
		}
	}
	private void notifyLoadingStopped() {
		for(WeakReference<LightningsPreLoaderListener> l : listeners) {
			LightningsPreLoaderListener lis = l.get();
			if(lis != null) {
				lis.onFinishedLoading();
			}
		}
	}

	
	private void startLoadingLightnings() {
		// Cancelling with interruption breaks the old task's pause, and its loop then stops at the
		// next isCancelled check.
		if(loaderTask != null) {
			loaderTask.cancel(true);
		}
		if(timeResolution == null || timeResolution.timeStep == 0) return ;
		loaderTask = new AsyncTask<TimeResolution, Long, Long>() {

			@Override
			protected void onPreExecute() {
				notifyLoadingStarted();
			}


			@Override
			protected Long doInBackground(TimeResolution... params) {
				Thread.currentThread().setName("AsyncTask [startLoadingLightnings]");
				TimeResolution total = params[0];
				Vector<TimeResolution> newSpans = new Vector<TimeResolution>();
				Vector<TimeResolution> oldSpans = new Vector<TimeResolution>();
				Vector<Long> lightningTimes = new Vector<Long>();

				Vector<Long> spanEnds = new Vector<Long>(2);
				spanEnds.add(total.startTime);
				spanEnds.add(total.endTime);
				loadLightningsDatas(spanEnds);
				Log.d(LOG_TAG, "times from " + total.startTime + " to " + total.endTime);

				// Listeners get the two range ends as the first batch, before any inner time.
				this.publishProgress(total.startTime, total.endTime);

				try {
					Thread.sleep(10);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}

				newSpans.add(total);
				// Split every span into halves or thirds until the spans are a single step long
				while(!newSpans.isEmpty() && !this.isCancelled()) {
					{
						// Swaps the vectors so the spans made last round are read now, and the
						// other vector is emptied to collect this round's children.
						Vector<TimeResolution> tmp = oldSpans;
						oldSpans = newSpans;
						newSpans = tmp;
						newSpans.clear();
						lightningTimes.clear();
					}
					Log.d(LOG_TAG, "new spans not empty");
					for(TimeResolution tr : oldSpans) {
						long span = (tr.endTime - tr.startTime) / tr.timeStep; 
						
						if(span > 1) {
							// A step count divisible by three is cut in thirds, any other in
							// halves at the lower middle step. With start 0, end 60 and step 10,
							// span 6 gives t1 20 and t2 40; each 2-step child then splits at 10,
							// 30 and 50; the 1-step spans after that produce nothing.
							if(span % 3L == 0L) {
								long t1 = tr.startTime + ((span / 3L) * tr.timeStep);
								long t2 = tr.startTime + ((2L * span / 3L) * tr.timeStep);
								lightningTimes.add(t1);
								lightningTimes.add(t2);
								newSpans.add(new TimeResolution(tr.startTime, t1, tr.timeStep));
								newSpans.add(new TimeResolution(t1, t2, tr.timeStep));
								newSpans.add(new TimeResolution(t2, tr.endTime, tr.timeStep));
							} else {
								long tc = tr.startTime + ((span / 2L) * tr.timeStep);
								lightningTimes.add(tc);
								newSpans.add(new TimeResolution(tr.startTime, tc, tr.timeStep));
								newSpans.add(new TimeResolution(tc, tr.endTime, tr.timeStep));
								
							}
						}
					}
					if(this.isCancelled()) {
						Log.d(LOG_TAG, "Cancelled old pre-loading task");
						break;
					}
					
					// On the round where every span is one step long this batch is empty, and the
					// worker and listeners still receive it once before the loop ends.
					loadLightningsDatas(lightningTimes);
					this.publishProgress(lightningTimes.toArray(new Long[0]));
					
					try {
						// An interrupt from cancel(true) ends this pause and is only printed; the
						// loop condition then sees the cancellation.
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				Log.d(LOG_TAG, "Finished loading lightnings");
				return null;
			}
			
			@Override
			protected void onProgressUpdate(Long... values) {
				notifyTimesLoaded(values);
			}
			
			
			@Override
			protected void onPostExecute(Long result) {
				// Only the task currently recorded reports finishing, so a cancelled older task
				// cannot announce the end while its replacement is still loading.
				if(LightningsPreLoader.this.loaderTask == this || LightningsPreLoader.this.loaderTask == null) {
					notifyLoadingStopped();
				}
				
			}
			
			@Override
			protected void onCancelled(Long result) {
				if(LightningsPreLoader.this.loaderTask == this || LightningsPreLoader.this.loaderTask == null) {
					notifyLoadingStopped();
				}
			}
		}.executeOnExecutor(executor, timeResolution);
	}


	private void loadLightningsDatas(Vector<Long> times) {
		if(worker != null) {
			// Uses the step of the current field, not of the running task's own range.
			worker.loadLightningsForTimes(times, this.timeResolution.timeStep);
		} else {
			Log.w(LOG_TAG, "No worker defined, lightnings won't be pre-loaded!");
		}
		
	}
	
	public void setWorker(LightningsPreLoaderWorker worker) {
		this.worker = worker;
	}

}
