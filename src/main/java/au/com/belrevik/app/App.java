/*
 * Sets up process-wide state when the process starts and offers static helpers to the rest of the
 * app. onCreate first stores the instance so the static helpers can reach it, then tracks the top
 * activity through lifecycle callbacks and creates the notification channels. It then builds the
 * hub singletons on the main thread and listens for fridge connect broadcasts. Only after that
 * does it open the controller link, start GPS if permitted and queue BLE connects for installed
 * devices. The helpers cover settings, dp conversion, a checked state kept as a Button tag, press
 * debouncing, controller unpairing and a delayed process restart.
 */
package au.com.belrevik.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Button;

import au.com.belrevik.app.battery.BatteryHub;
import au.com.belrevik.app.clock.ClockHub;
import au.com.belrevik.app.compressor.CompressorHub;
import au.com.belrevik.app.dummy.DummyHub;
import au.com.belrevik.app.fridge.FridgeHub;
import au.com.belrevik.app.gps.GpsHub;
import au.com.belrevik.app.inclinometer.InclinometerHub;
import au.com.belrevik.app.serial.ARBSerial;
import au.com.belrevik.app.serial.iARBDevice;
import au.com.belrevik.app.suspension.AirSuspensionHub;
import au.com.belrevik.app.switchboard.SwitchboardHub;
import au.com.belrevik.app.tpms.TpmsHub;
import au.com.belrevik.app.traction.TractionHub;
import au.com.belrevik.app.ui.activities.BaseActivity;
import au.com.belrevik.app.ui.activities.MainActivity;

import java.lang.ref.WeakReference;

/**
 * The application. It creates the hubs on the main thread, the notification channels, starts the
 * controller link, and tracks the top most activity for the hubs.
 */
public class App extends Application {
    private static final String TAG = "App";

    /**
     * Channel ids used by ScreenService and AlarmReceiver.
     */
    private static final String SERVICE_CHANNEL_ID = "LINXCHANNEL";
    private static final String ALARM_CHANNEL_ID = "LINX_ALARM";

    /**
     * Presses closer together than this are ignored by ignoreButtonPress.
     */
    private static final long BUTTON_PRESS_GAP = 400;

    /**
     * Set in onCreate, so getInstance and every static helper that uses it return null or fail if
     * called before the application is created.
     */
    private static volatile App sInstance;

    /**
     * True while a firmware update runs; the serial threads read it.
     */
    public static volatile boolean APP_MODE_UPDATE = false;

    /**
     * Time of the last accepted press in elapsedRealtime milliseconds; 0 means no press has been
     * accepted yet.
     */
    private static long lastButtonPress = 0;

    /**
     * The reference is replaced, never changed in place, and the field is volatile, so a reader on
     * another thread sees the latest activity; the weak reference does not keep a finished
     * activity from being collected.
     */
    private volatile WeakReference<Activity> topMostActivity = new WeakReference<>(null);

    public static App getInstance() {
        return sInstance;
    }

    public static SharedPreferences getSettings() {
        // Relies on sInstance, so it works only after onCreate has run.
        return PreferenceManager.getDefaultSharedPreferences(sInstance);
    }

    public static SharedPreferences getSettings(String name) {
        return sInstance.getSharedPreferences(name, MODE_PRIVATE);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored before anything else below, so code that runs during the rest of onCreate can
        // already get this object.
        sInstance = this;

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                topMostActivity = new WeakReference<>(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // A resumed activity takes over again from any activity created after it, so
                // returning to an earlier screen makes it the top one again.
                topMostActivity = new WeakReference<>(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Clears only when the destroyed activity is the tracked one. Destroying an
                // activity further down leaves the top reference alone, and after the top is
                // destroyed getTopMostActivity returns null until another activity is created or
                // resumed.
                if (topMostActivity.get() == activity)
                    topMostActivity = new WeakReference<>(null);
            }
        });

        createNotificationChannels();

        // Hubs and modules make Handlers when built, so they are built here on the main thread
        // before the serial threads can reach them.
        GlobalSettingsHub.getInstance();
        ThemeManager.getInstance();
        BatteryHub.getInstance();
        CompressorHub.getInstance();
        SwitchboardHub.getInstance();
        TractionHub.getInstance();
        GpsHub.getInstance();
        AirSuspensionHub.getInstance();
        InclinometerHub.getInstance();
        // Fridge hubs are kept per index, so both fridges 1 and 2 are built here.
        FridgeHub.getInstance(1);
        FridgeHub.getInstance(2);
        TpmsHub.getInstance();
        ClockHub.getInstance();
        DummyHub.getInstance();
        // The registry is used below to decide which BLE devices to connect, so it must exist
        // before that check.
        ModuleRegistry.getInstance();

        // FridgeSettingsActivity asks for a connect with these broadcasts
        IntentFilter filter = new IntentFilter();
        filter.addAction("connect_fridge1");
        filter.addAction("connect_fridge2");
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any action other than connect_fridge1 selects fridge 2; the filter lets in only
                // the two actions.
                FridgeHub.getInstance("connect_fridge1".equals(intent.getAction()) ? 1 : 2).connectToFridge();
            }
        }, filter);

        // start the controller link
        ARBSerial.getInstance();

        // Without fine location permission GPS is not started here.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            GpsHub.getInstance().startGps();

        // The fridges only connect when the controller reports a new address, so installed BLE
        // devices are connected to their saved addresses here.
        ModuleRegistry registry = ModuleRegistry.getInstance();
        if (registry.getModuleForType(Module.ModuleType.FRIDGE1).isInstalled())
            connectToBleDevice(Module.ModuleType.FRIDGE1);
        if (registry.getModuleForType(Module.ModuleType.FRIDGE2).isInstalled())
            connectToBleDevice(Module.ModuleType.FRIDGE2);
        // Either TPMS type installed gives a single call, since both types reach the same
        // connectToTpms.
        if (registry.getModuleForType(Module.ModuleType.TPMS_VEHICLE).isInstalled()
                || registry.getModuleForType(Module.ModuleType.TPMS_TRAILER).isInstalled())
            connectToBleDevice(Module.ModuleType.TPMS_VEHICLE);
    }

    private void createNotificationChannels() {
        // Channels exist only from Android 8; on earlier versions notifications need none.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null)
            return;

        manager.createNotificationChannel(new NotificationChannel(SERVICE_CHANNEL_ID,
                getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        // High importance lets alarm notifications sound and show prominently, while the service
        // channel stays low and quiet.
        manager.createNotificationChannel(new NotificationChannel(ALARM_CHANNEL_ID,
                getString(R.string.clock_alarm_notification_title), NotificationManager.IMPORTANCE_HIGH));
    }

    public static int toPixels(int dp) {
        // The dp value is scaled by screen density and rounded, for example 5 dp at density 1.5
        // gives 7.5, rounded to 8 px.
        return Math.round(dp * getInstance().getResources().getDisplayMetrics().density);
    }

    public static boolean isScreenOn() {
        PowerManager powerManager = (PowerManager) getInstance().getSystemService(Context.POWER_SERVICE);
        // A missing PowerManager counts as screen off.
        return powerManager != null && powerManager.isInteractive();
    }

    /**
     * True when the current controller device, the demo device included, is connected.
     */
    public static boolean controllerIsConnected() {
        iARBDevice device = ARBSerial.getInstance().serialDevice;
        // No device yet, before the link has chosen one, counts as not connected.
        return device != null && device.isConnected();
    }

    public static void checkButton(Button button, boolean checked) {
        // Stores the state only; the look of the button is unchanged.
        button.setTag(R.id.button_checked, Boolean.valueOf(checked));
    }

    /**
     * With updateLook the button is also activated, which the toggle drawables show.
     */
    public static void checkButton(Button button, boolean checked, boolean updateLook) {
        checkButton(button, checked);
        if (updateLook)
            button.setActivated(checked);
    }

    public static void checkButton(Button button, boolean value, int tagId) {
        // Uses the caller's tag id, so one button can hold several independent flags next to
        // button_checked.
        button.setTag(tagId, Boolean.valueOf(value));
    }

    public static boolean isChecked(Button button, int tagId) {
        Object tag = button.getTag(tagId);
        // A missing or non-Boolean tag reads as unchecked.
        return tag instanceof Boolean && (Boolean) tag;
    }

    public static void toggleButton(Button button) {
        // The first toggle of a button that was never tagged sets it checked.
        checkButton(button, !isChecked(button, R.id.button_checked));
    }

    public static void toggleButton(Button button, boolean updateLook) {
        checkButton(button, !isChecked(button, R.id.button_checked), updateLook);
    }

    /**
     * True for a press that follows the last accepted one too closely, so one touch cannot open
     * and close a menu twice.
     */
    public static boolean ignoreButtonPress() {
        long now = SystemClock.elapsedRealtime();
        // A later time within the gap is ignored. For example, accepted at 10000, a press at 10300
        // is ignored (300 < 400) and a press at 10450 is accepted. A time earlier than the last
        // press is also accepted.
        if (lastButtonPress != 0 && now >= lastButtonPress && now - lastButtonPress < BUTTON_PRESS_GAP)
            return true;

        // Only accepted presses move the window, so ignored presses do not extend it.
        lastButtonPress = now;
        return false;
    }

    /**
     * The developer mode AboutActivity toggles.
     */
    public static boolean isDebugEnabled() {
        return TractionHub.getInstance().isDebugEnabled(true);
    }

    /**
     * Connects a fridge (10, 11) or the tyre pressure receiver (12, 13) to its saved address, on the
     * main thread as the callers run on the serial thread.
     */
    public static void connectToBleDevice(final int moduleType) {
        // The connect is always queued on the main looper, even from the main thread, so the calls
        // from onCreate run only after onCreate returns. Any other module type does nothing.
        new Handler(Looper.getMainLooper()).post(() -> {
            switch (moduleType) {
                case Module.ModuleType.FRIDGE1:
                    FridgeHub.getInstance(1).connectToFridge();
                    break;
                case Module.ModuleType.FRIDGE2:
                    FridgeHub.getInstance(2).connectToFridge();
                    break;
                case Module.ModuleType.TPMS_VEHICLE:
                // The trailer type falls through to the same receiver connect as the vehicle type.
                case Module.ModuleType.TPMS_TRAILER:
                    TpmsHub.getInstance().connectToTpms();
                    break;
            }
        });
    }

    /**
     * Asks ScreenService to work out the brightness again.
     */
    public static void adjustScreenBrightness() {
        // Local broadcast, so only receivers in this process registered with LocalBroadcastManager
        // get it.
        LocalBroadcastManager.getInstance(getInstance()).sendBroadcast(new Intent(ScreenService.UPDATE_BRIGHTNESS));
    }

    /**
     * Unpairs the controller so it can pair again.
     */
    public static void removeControllerBond() {
        try {
            String address = GlobalSettingsHub.getInstance().getBluetoothAddressController();
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // No saved controller address or no Bluetooth adapter means there is nothing to
            // unpair.
            if (address == null || adapter == null)
                return;

            for (BluetoothDevice device : adapter.getBondedDevices()) {
                // Addresses are compared without regard to case. removeBond is not part of the
                // public SDK, so it is called by reflection.
                if (address.equalsIgnoreCase(device.getAddress()))
                    device.getClass().getMethod("removeBond").invoke(device);
            }
        } catch (Exception e) {
            // Any failure, from reflection or Bluetooth, is only logged, and the method returns
            // normally.
            Log.e(TAG, "Unable to remove controller bond: " + e);
        }
    }

    public static String getVersionName() {
        try {
            return getInstance().getPackageManager().getPackageInfo(getInstance().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Gives an empty string when the package info cannot be found.
            return "";
        }
    }

    public Activity getTopMostActivity() {
        return topMostActivity.get();
    }

    public BaseActivity getTopMostBaseActivity() {
        Activity activity = getTopMostActivity();
        // Null when no activity is tracked or the top one is not a BaseActivity.
        return activity instanceof BaseActivity ? (BaseActivity) activity : null;
    }

    /**
     * Ends the process and opens the main screen in a fresh one, so demo and update state kept in
     * static fields is gone.
     */
    public void restartApp() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // FLAG_CANCEL_CURRENT drops any earlier pending intent with request code 0, so only the
        // latest restart request stays.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null)
            alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 500, pendingIntent);

        // The process is killed at once, so code after a restartApp call never runs.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
