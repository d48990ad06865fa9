/*
 * Keeps a repeating task on a Handler that, while the controller is connected, asks fridge hubs 1
 * and 2 to poll for history every three minutes. Polling starts in onCreate and stops in
 * onDestroy; isUpdatingLiveValues keeps start and stop from posting or removing the task twice.
 */
package au.com.belrevik.app.charting;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import au.com.belrevik.app.App;
import au.com.belrevik.app.fridge.FridgeHub;

public class HistoryPollingService extends Service {
	
	protected static final String TAG = "HistoryPollingService";
	
	private boolean isUpdatingLiveValues = false;
	
	/**
	 * Bound to the Looper of the thread that constructs the service, so the runnable runs on that
	 * thread.
	 */
	private Handler liveValueUpdatesHandler = new Handler();
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		startLiveValueUpdates();
	}
	
	@Override
	public void onDestroy() {
		stopLiveValueUpdates();
		
		super.onDestroy();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed, which restarts
		// polling through onCreate.
		return Service.START_STICKY;
	}
	
	// Update Live Values
	
	private Runnable liveValueUpdatesRunnable = new Runnable() {
		@Override
		public void run() {
			// In update mode the task returns before rescheduling, so no further polls are posted.
			if (App.controllerIsConnected()) {
				if (App.APP_MODE_UPDATE) {
					return;
				}
				
				FridgeHub.getInstance(1).pollForHistory();
				FridgeHub.getInstance(2).pollForHistory();
			}
			
			liveValueUpdatesHandler.postDelayed(this, 3 * 60 * 1000); // 3mins
		}
	};
	
	synchronized void startLiveValueUpdates() {
		if (isUpdatingLiveValues) {
			return;
		}
		
		isUpdatingLiveValues = true;
		
		liveValueUpdatesHandler.post(liveValueUpdatesRunnable);
	}
	
	synchronized void stopLiveValueUpdates() {
		if (!isUpdatingLiveValues) {
			return;
		}
		
		isUpdatingLiveValues = false;
		
		liveValueUpdatesHandler.removeCallbacks(liveValueUpdatesRunnable);
	}
}
