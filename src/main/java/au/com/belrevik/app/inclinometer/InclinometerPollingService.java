/*
 * Polls the controller for live roll and pitch angles and drives the inclinometer alarm. onCreate
 * registers a receiver and starts a self-rescheduling runnable. Every 500 ms, while the controller
 * is connected and the screen is on, the runnable requests both live values over serial. Each
 * arb_inclinometer_live_value broadcast starts the alarm if either axis has its alarm both enabled
 * and active, and stops it otherwise. onDestroy unregisters the receiver, stops polling and
 * unloads the alarm.
 */
package au.com.belrevik.app.inclinometer;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import au.com.belrevik.app.App;
import au.com.belrevik.app.serial.ARBSerial;
import au.com.belrevik.app.serial.modules.ARBModuleInclinometer;

public class InclinometerPollingService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, so polling
        // resumes without another start call.
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        IntentFilter filter = new IntentFilter();
        filter.addAction("arb_inclinometer_live_value");
        filter.addAction("accessory_changed");
        registerReceiver(this.broadcastReceiver, filter);

        this.startLiveValueUpdates();
    }

    @Override
    public void onDestroy() {
        this.unregisterReceiver(this.broadcastReceiver);
        this.stopLiveValueUpdates();
        InclinometerAlarm.getInstance().Unload();

        super.onDestroy();
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "arb_inclinometer_live_value":
                    InclinometerHub hub = InclinometerHub.getInstance();
                    // The enabled key is what the settings screen's audible checkbox writes, so an
                    // active alarm alone does not start the sound.
                    boolean pitchAlarmIsActive = hub.getBoolValue(InclinometerHub.Key.PitchAlarmIsEnabled) &&
                                                 hub.getBoolValue(InclinometerHub.Key.PitchAlarmIsActive);
                    boolean rollAlarmIsActive = hub.getBoolValue(InclinometerHub.Key.RollAlarmIsEnabled) &&
                                                hub.getBoolValue(InclinometerHub.Key.RollAlarmIsActive);

                    if (pitchAlarmIsActive || rollAlarmIsActive) {
                        InclinometerAlarm.getInstance().Start();
                    } else {
                        InclinometerAlarm.getInstance().Stop();
                    }
                    break;

            }
        }
    };

    /**
     * Created when the service is constructed, so the runnable runs on that thread's looper.
     */
    private Handler mLiveValueUpdatesHandler = new Handler();
    private boolean isUpdatingLiveValues = false;
    private Runnable mLiveValueUpdatesRunnable = new Runnable() {
        @Override
        public void run() {
            // When disconnected or with the screen off, nothing is sent, but the runnable is still
            // rescheduled, so polling resumes by itself.
            if (App.controllerIsConnected()) {
                // In update mode polling stops and is not rescheduled
                if (App.APP_MODE_UPDATE) {
                    return;
                }
                //Only poll get new data every 500ms (2 times a second) if app is visible and connected
                if (App.isScreenOn()) {
                    ARBSerial serial = ARBSerial.getInstance();
                    serial.sendMessage(ARBModuleInclinometer.getRollLive());
                    serial.sendMessage(ARBModuleInclinometer.getPitchLive());
                }
            }
            mLiveValueUpdatesHandler.postDelayed(this, 500);
        }
    };

    synchronized void startLiveValueUpdates() {
        // The flag keeps a second start from posting a second runnable chain, which would double
        // the request rate.
        if (this.isUpdatingLiveValues) {
            return;
        }

        this.isUpdatingLiveValues = true;
        this.mLiveValueUpdatesHandler.post(this.mLiveValueUpdatesRunnable);
    }

    synchronized void stopLiveValueUpdates() {
        if (!this.isUpdatingLiveValues) {
            return;
        }

        this.isUpdatingLiveValues = false;
        // Removing callbacks cancels the pending next run; clearing the flag lets a later start
        // post again.
        this.mLiveValueUpdatesHandler.removeCallbacks(this.mLiveValueUpdatesRunnable);
    }
}
