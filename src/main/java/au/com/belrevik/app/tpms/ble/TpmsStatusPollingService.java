/*
 * Android service that, once created, runs a runnable on the main-thread Handler every three
 * minutes and removes it when destroyed. The runnable stops rescheduling itself once App reports
 * the controller connected and APP_MODE_UPDATE is set. start and stop are synchronized and guarded
 * by a flag, so repeated calls neither double-post nor remove a runnable that was never posted.
 */
package au.com.belrevik.app.tpms.ble;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import au.com.belrevik.app.App;

public class TpmsStatusPollingService extends Service {
    /** Tag for logging activity. */
    protected static final String TAG = "TpmsStatusPollService";

    private boolean isUpdatingLiveValues = false;
    private Handler liveValueUpdatesHandler = new Handler();
    private Runnable liveValueUpdatesRunnable = new Runnable() {
        @Override
        public void run() {
            // Returning here ends the cycle for good, but isUpdatingLiveValues stays true, so
            // startLiveValueUpdates will not post it again.
            if (App.controllerIsConnected() && App.APP_MODE_UPDATE) {
                return;
            }

            // 1000 * 60 * 3 = 180000 ms, i.e. three minutes between runs.
            liveValueUpdatesHandler.postDelayed(liveValueUpdatesRunnable, 1000 * 60 * 3);
        }
    };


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

    synchronized void startLiveValueUpdates() {
        if (isUpdatingLiveValues){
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


    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate and restarts the cycle.
        return START_STICKY;
    }
}
