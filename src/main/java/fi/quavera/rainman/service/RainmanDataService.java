/*
 * Android service that, once created, takes the app's data provider and starts a timer whose task
 * first runs after one second and then every two seconds until onDestroy cancels the timer. Each
 * run asks the provider to start downloads, logs any failure, and then calls stopSelf.
 */
package fi.quavera.rainman.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import fi.quavera.rainman.RainmanApp;
import fi.quavera.rainman.data.IDataProvider;

import java.util.Timer;
import java.util.TimerTask;

public class RainmanDataService extends Service {
	private static final String LOG_TAG = "RainmanDataService";
	int counter = 0;
	final int COUNTER_MAX = 10;
	private IDataProvider dataProvider;
	
	
	private Timer timer;
	
	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(LOG_TAG, "Creating service");
		dataProvider = ((RainmanApp)getApplication()).getDataProvider();
		timer = new Timer("DownloadTimer");
		timer.schedule(backgroundTask, 1000, 2000);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(LOG_TAG, "Destroying service");
		timer.cancel();
		timer = null;
		dataProvider = null;
	}

	private TimerTask backgroundTask = new TimerTask() {
		
		@Override
		public void run() {
			// Do background operations..
			Log.i(LOG_TAG, "Starting background operations");
			try {
				dataProvider.initiateDownloads();
			} catch(Exception e) {
				Log.d(LOG_TAG, "initiating downloads failed");
			}
			stopSelf();
		}
	};

	@Override
	public IBinder onBind(Intent arg0) {
		// Returning null means clients cannot bind; the service only runs when started.
		return null;
	}

}
