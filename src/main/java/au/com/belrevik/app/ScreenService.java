/*
 * Runs as a foreground service that keeps the screen awake and sets its brightness from the
 * vehicle inputs held in GlobalSettingsHub. One receiver, registered for both system and local
 * broadcasts, turns link, accessory-power, battery and fridge-error events into calls to
 * updateScreenState, which holds or releases a full wake lock, and adjustScreenBrightness, which
 * writes the system brightness. The flags isConnected, accessoryOn and canDim are shared by these
 * paths; updateScreenState reloads accessoryOn and recomputes canDim from the hub each time, so
 * the values the receiver sets for those two are replaced on the next state update.
 */
package au.com.belrevik.app;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import au.com.belrevik.app.ui.activities.MainActivity;
import au.com.belrevik.app.ui.activities.NotificationActivity;

public class ScreenService extends Service {
    private static final String TAG = "ScreenService";

    public static final String UPDATE_BRIGHTNESS = "update_brightness";

    private PowerManager.WakeLock wakeLock;

    private boolean isConnected = false;
    private boolean canDim = false;
    private boolean accessoryOn = false;

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Each start posts the ongoing notification under the same id, so repeated starts replace it;
     * START_NOT_STICKY means the system does not recreate the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // show the user that linx is on
        startForeground(101, updateNotification());

        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter();

        // update brightness
        filter.addAction(UPDATE_BRIGHTNESS);

        // battery changes
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);

        // various linx actions
        filter.addAction("accessory_changed");
        filter.addAction("arb_device_connected");
        filter.addAction("arb_device_disconnected");
        filter.addAction("firmware_version_check");
        filter.addAction("arb.intent.action.FRIDGE_ERROR");

        // The same receiver is registered globally and with LocalBroadcastManager so the listed
        // actions arrive whichever way they are sent; onDestroy unregisters both.
        registerReceiver(broadcastReceiver, filter);

        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, filter);

        // the link may have come up before this service started
        isConnected = App.controllerIsConnected();
        Log.i(TAG, "Device connected at start: " + isConnected);

        adjustScreenBrightness();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        unregisterReceiver(broadcastReceiver);
        if (wakeLock != null && wakeLock.isHeld())
            wakeLock.release();
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action == null || action.isEmpty()) {
                Log.e(TAG, "No action on screen broadcast.");
                return;
            }

            switch (action) {
                case Intent.ACTION_BATTERY_CHANGED:
                    updateScreenState();
                    break;
                case "arb_device_connected":
                    isConnected = true;
                    canDim = !accessoryOn;
                    Log.i(TAG, "Device connected. Can Dim: " + canDim);
                    updateScreenState();
                    break;
                case "arb_device_disconnected":
                    isConnected = false;
                    canDim = false;
                    Log.i(TAG, "Device disconnected. Can Dim: " + canDim);
                    updateScreenState();
                    break;
                case "accessory_changed":
                    // When the extra is missing the state counts as on, which brings the app to
                    // the front.
                    accessoryOn = intent.getBooleanExtra("accessory_state", true);
                    Log.i(TAG, "Accessory Changed. On? " + accessoryOn);
                    canDim = !accessoryOn && isConnected;
                    Log.i(TAG, "Can dim: " + canDim);
                    if (accessoryOn)
                        bringAppToFront();

                    updateScreenState();

                    // By this point updateScreenState has reloaded accessoryOn from the hub, so
                    // the hub's value, not the extra, decides whether MainActivity is started.
                    if (!accessoryOn) preventMapsWakeLock();
                    break;
                case UPDATE_BRIGHTNESS:
                    adjustScreenBrightness();
                    break;
                case "firmware_version_check":
                    Log.i(TAG, "Firmware Version Changed, check for updated firmware");
                    break;
                case "arb.intent.action.FRIDGE_ERROR":
                    // The forced call holds the full wake lock and wakes the screen even with
                    // accessory power off; the plain call right after releases that lock again
                    // when dimming is allowed, so the error wakes the screen without keeping it
                    // on. The app is brought forward 1.5 s later on the thread this receiver runs
                    // on.
                    updateScreenState(true);
                    updateScreenState();
                    Handler handler = new Handler();
                    handler.postDelayed(() -> ScreenService.this.bringAppToFront(), 1500);
                    break;
            }
        }
    };

    private Notification updateNotification() {
        return new NotificationCompat
                .Builder(this, "LINXCHANNEL")
                .setContentTitle(getString(R.string.app_name))
                .setTicker(getString(R.string.open_linx))
                .setContentText(getString(R.string.open_linx))
                .setSmallIcon(R.drawable.logo_small_notification)
                .setLargeIcon(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.logo_small_linx), 128, 128, false))
                .setContentIntent(generatePendingIntent())
                .setOngoing(true).build();
    }

    /**
     * Does the same as bringAppToFront, but only while accessoryOn is false.
     */
    private void preventMapsWakeLock() {
        if(!accessoryOn) {
            Intent i = new Intent(getBaseContext(), MainActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            getApplication().startActivity(i);
        }
    }

    private void bringAppToFront() {
        Intent i = new Intent(getBaseContext(), MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        getApplication().startActivity(i);
    }

    private PendingIntent generatePendingIntent() {
        Intent notificationIntent = new Intent(getBaseContext(), NotificationActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // With request code 0 and no flags, every call asks for the same PendingIntent for the
        // NotificationActivity intent.
        return PendingIntent.getActivity(getApplicationContext(), 0 , notificationIntent,0);
    }

    /**
     * Picks a brightness fraction and writes it as the system setting on a 0 to 255 scale. With
     * either beam input on, the user's saved fraction is used, otherwise full brightness; a saved
     * -1 always gives full. A saved 0.5 with lights on gives 255 * 0.5 = 127.5, truncated to 127;
     * a saved 0 gives 0, raised to the minimum of 1, and a missing saved value reads as 0f with
     * the same result.
     */
    public void adjustScreenBrightness() {
        //Get the users brightness selection
        float selectedBrightness = GlobalSettingsHub.getInstance().getFloatValue(GlobalSettingsHub.Key.AutoNightModeBrightness);
        boolean parkingLampSet = GlobalSettingsHub.getInstance().getBoolValue(GlobalSettingsHub.Key.InputStatusLowBeamOn);
        boolean headlightsSet = GlobalSettingsHub.getInstance().getBoolValue(GlobalSettingsHub.Key.InputStatusHighBeamOn);

        float brightness;
        //If the parking or headlights are on, force the brightness to the users autodim selection
        if (parkingLampSet || headlightsSet) {
            brightness = selectedBrightness;
        } else { //If both the parking lights and headlights are off.
            brightness = 1f;
        }

        if (selectedBrightness == -1f) brightness = 1f;  //Set brightness to max if no selection was made

        int brightnessInt = (int) (255 * brightness);
        if (brightnessInt < 1) brightnessInt = 1;

        //We now have a brightness value to pass to the screen brightness settings
        if (Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1) != brightnessInt) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Manual mode is set first so automatic brightness does not override the stored
                // value, then DummyBrightnessActivity is started with the fraction. Without write
                // permission the system screen for granting it opens instead, and the brightness
                // stays unchanged until a later call.
                if (Settings.System.canWrite(getBaseContext())) {
                    //Switch to manual brightness mode
                    Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                            Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);

                    //Store the new brightness
                    Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, brightnessInt);

                    //Create an intent to be used to get back to linx after setting brightness.
                    Intent lIntent = new Intent(getBaseContext(), DummyBrightnessActivity.class);
                    lIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    lIntent.putExtra("brightness", brightness);
                    getApplication().startActivity(lIntent);
                } else {
                    // Show user a popup to grant write permissions.
                    Intent lIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    lIntent.setData(Uri.parse("package:" + getBaseContext().getPackageName()));
                    lIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(lIntent);
                }
            }
        }
    }

    public void updateScreenState() {
        updateScreenState(false);
    }

    /**
     * lockUninterruptable forces the wake path whatever the accessory power is. The full wake lock
     * is created once and reused, and it is acquired only when not already held, so a single
     * release frees it.
     */
    public void updateScreenState(boolean lockUninterruptable) {
        accessoryOn = GlobalSettingsHub.getInstance().getBoolValue(GlobalSettingsHub.Key.InputStatusAccessoryPowerOn);
        canDim = !accessoryOn && isConnected;

        if(wakeLock == null)
            wakeLock = ((PowerManager)getSystemService(Context.POWER_SERVICE))
                .newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "LINX:");
        if(accessoryOn|| lockUninterruptable) {
            if(!wakeLock.isHeld())
                wakeLock.acquire();

            // Disables Android lock screen
            KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            KeyguardManager.KeyguardLock kl = km.newKeyguardLock("keyguard");
            kl.disableKeyguard();

            // Briefly acquire a bright wake lock to wake the screen up
            PowerManager.WakeLock wl = ((PowerManager)getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "LINXTMP:");
            // Released at once because only the wake-up side effect is wanted; the full lock is
            // what keeps the screen on.
            wl.acquire();
            wl.release();
        }
        else {
            // The lock is released only when dimming is allowed, that is when connected with
            // accessory power off; while disconnected it stays held from any earlier acquire.
            if(canDim && wakeLock.isHeld())
                wakeLock.release();
        }
    }
}
