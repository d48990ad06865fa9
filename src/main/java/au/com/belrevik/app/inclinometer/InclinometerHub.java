/*
 * Keeps the inclinometer state as keyed values in HubBase, loaded from the "Inclinometer" shared
 * preferences and updated from serial packets through handleIncomingPacket. Setpoint changes made
 * in the app go back to the controller as packets, and the other settings are written to
 * preferences. Two Handler loops poll the controller: a 500 ms live-value loop that runs while an
 * inclinometer panel is shown and accessory power is on, and a five-minute loop that each
 * "arb_device_connected" local broadcast starts. Live readings update the stored maxima, and alarm
 * packets are combined with the enabled flags to start or pause the shared InclinometerAlarm
 * sound.
 */
package au.com.belrevik.app.inclinometer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import au.com.belrevik.app.App;
import au.com.belrevik.app.GlobalSettingsHub;
import au.com.belrevik.app.HubBase;
import au.com.belrevik.app.Module;
import au.com.belrevik.app.ModuleRegistry;
import au.com.belrevik.app.serial.ARBSerial;
import au.com.belrevik.app.serial.modules.ARBModuleInclinometer;
import au.com.belrevik.app.serial.packets.ARBPacket;

public class InclinometerHub extends HubBase {


    private static final String SETTINGS_NAME = "Inclinometer";
    private static final String kInstalledPitch = "InstalledPitch";
    private static final String kInstalledRoll = "InstalledRoll";
    private static final String kSetting = "Setting";
    private static final String kPitchLive = "PitchLive";
    public static final String kPitchAlarmSetpoint = "PitchAlarmSetpoint";
    private static final String kPitchAlarmIsEnabled = "PitchAlarmIsEnabled";
    private static final String kPitchMax = "PitchMax";
    private static final String kRollLive = "RollLive";
    public static final String kRollAlarmSetpoint = "RollAlarmSetpoint";
    private static final String kRollAlarmIsEnabled = "RollAlarmIsEnabled";
    private static final String kRollMax = "RollMax";


    /**
     * Calibrated, CalibrateStep1, CalibrateStep2 and SleepAwake get no value in the constructor
     * and are never saved; they hold only what the latest packet reported.
     */
    public static enum Key implements IKey {
        InstalledPitch,
        InstalledRoll,
        Setting,
        Calibrated,
        CalibrateStep1,
        CalibrateStep2,
        SleepAwake,
        PitchLive,
        PitchAlarmSetpoint,
        PitchAlarmIsActive,
        PitchAlarmIsEnabled,
        PitchMax,
        RollLive,
        RollAlarmSetpoint,
        RollAlarmIsActive,
        RollAlarmIsEnabled,
        RollMax
    }


    /**
     * Prevents a second live-polling chain from being posted; it is read and written only inside
     * the synchronized start and stop methods.
     */
    private boolean isUpdatingLiveValues = false;
    /**
     * A Handler built with no Looper argument binds to the Looper of the thread that creates it,
     * so the hub's first getInstance call must run on a thread with a Looper, such as the main
     * thread.
     */
    private Handler mLiveValueUpdatesHandler = new Handler();
    private Runnable mLiveValueUpdatesRunnable = new Runnable() {
        @Override
        public void run() {
            // The requests are sent only while a controller is connected and the screen is on, but
            // the runnable re-posts itself either way, so polling resumes on its own once those
            // conditions hold again.
            if (App.controllerIsConnected()) {
                if (App.APP_MODE_UPDATE) {
                    // Returning here skips the re-post, so the 500 ms chain stops while update
                    // mode is on.
                    return;
                }

                if (App.isScreenOn()) {
                    ARBSerial serial = ARBSerial.getInstance();

                    serial.sendMessageLowPriority(ARBModuleInclinometer.getRollLive());
                    serial.sendMessageLowPriority(ARBModuleInclinometer.getPitchLive());
                }
            }

            mLiveValueUpdatesHandler.postDelayed(this, 500);
        }
    };



    private Handler lessFrequentUpdateHandler = new Handler();
    private Runnable lessFrequentUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            if (App.APP_MODE_UPDATE) {
                // Returning here also skips the re-post, which ends the five-minute chain.
                return;
            }

            ARBSerial serial = ARBSerial.getInstance();

            // Uses sendMessage rather than the low-priority variant that the 500 ms loop uses.
            serial.sendMessage(ARBModuleInclinometer.getRollAlarmSetpoint());
            serial.sendMessage(ARBModuleInclinometer.getPitchAlarmSetpoint());
            serial.sendMessage(ARBModuleInclinometer.getRollLive());
            serial.sendMessage(ARBModuleInclinometer.getPitchLive());

            // 5 * 60 * 1000 = 300000 ms, so each run schedules the next one five minutes later.
            lessFrequentUpdateHandler.postDelayed(this, 5 * 60 * 1000);
        }
    };



    private static InclinometerHub sInstance;


    private class Receiver extends BroadcastReceiver {

        Receiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs the slow refresh at once when a device connects, which also starts its
            // five-minute repeat.
            lessFrequentUpdateHandler.post(lessFrequentUpdateRunnable);
        }
    }


    private InclinometerHub() {
        // Persisted values load with defaults when absent: both sensors installed, setting "0",
        // setpoints and maxima 0, alarms disabled.
        SharedPreferences settings = App.getSettings(SETTINGS_NAME);

        values.put(Key.InstalledPitch, settings.getBoolean(kInstalledPitch, true));
        values.put(Key.InstalledRoll, settings.getBoolean(kInstalledRoll, true));
        values.put(Key.Setting, settings.getString(kSetting, "0"));
        // 90 is the neutral reading: updateMaxValue measures deviation as |value - 90|, so 90
        // counts as 0. The alarm-active flags always start false because they are never persisted.
        values.put(Key.PitchLive, 90);
        values.put(Key.PitchAlarmIsActive, false);
        values.put(Key.PitchAlarmSetpoint, settings.getInt(kPitchAlarmSetpoint, 0));
        values.put(Key.PitchAlarmIsEnabled, settings.getBoolean(kPitchAlarmIsEnabled, false));
        values.put(Key.PitchMax, settings.getInt(kPitchMax, 0));
        values.put(Key.RollLive, 90);
        values.put(Key.RollAlarmIsActive, false);
        values.put(Key.RollAlarmSetpoint, settings.getInt(kRollAlarmSetpoint, 0));
        values.put(Key.RollAlarmIsEnabled, settings.getBoolean(kRollAlarmIsEnabled, false));
        values.put(Key.RollMax, settings.getInt(kRollMax, 0));


        IntentFilter receiverFilter = new IntentFilter("arb_device_connected");
        // The receiver is registered with the app-wide LocalBroadcastManager, so it hears only
        // broadcasts sent through that manager inside this process.
        LocalBroadcastManager.getInstance(App.getInstance()).registerReceiver(new Receiver(), receiverFilter);

        // Creating the alarm here starts loading the sound early, so a player is already set up
        // when the first alarm packet arrives.
        InclinometerAlarm.getInstance();
    }

    /**
     * The lazy check is not synchronized, so the first call is expected from one thread; the
     * constructor also ties both Handlers to that thread.
     */
    public static InclinometerHub getInstance() {
        if (sInstance == null) {
            sInstance = new InclinometerHub();
        }

        return sInstance;
    }

    public static void handleIncomingPacket(ARBPacket packet) {
        // Packets from other modules are dropped, as are inclinometer items with no case below.
        if (packet.module != ARBPacket.MODULE_INCLINOMETER) {
            return;
        }

        switch (packet.item) {
            case ARBModuleInclinometer.INCLINOMETER_PITCH_ALARM_SETPOINT : {
                getInstance().importValue(Key.PitchAlarmSetpoint, packet.data);
                break;
            }

            case ARBModuleInclinometer.INCLINOMETER_RESET_CALIBRATED : {
                getInstance().importValue(Key.Calibrated, packet.data);
                break;
            }

            case ARBModuleInclinometer.INCLINOMETER_CALIBRATE_STEP1 : {
                getInstance().importValue(Key.CalibrateStep1, packet.data);
                break;
            }

            case ARBModuleInclinometer.INCLINOMETER_CALIBRATE_STEP2 : {
                getInstance().importValue(Key.CalibrateStep2, packet.data);
                break;
            }

            case ARBModuleInclinometer.INCLINOMETER_SLEEP_AWAKE : {
                getInstance().importValue(Key.SleepAwake, packet.data);
                break;
            }

            case ARBModuleInclinometer.INCLINOMETER_PITCH_LIVE : {
                // A reading of 0 is skipped, which leaves the stored live value and maximum
                // unchanged.
                if (packet.data != 0) {
                    getInstance().importValue(Key.PitchLive, packet.data);
                    // Example: data 75 gives |75 - 90| = 15, which replaces a stored maximum of 12
                    // but not one of 20.
                    updateMaxValue(Key.PitchMax, kPitchMax, Math.abs(packet.data - 90));
                    // InclinometerPollingService re-checks the alarm sound on each live value.
                    App.getInstance().sendBroadcast(new Intent(ARBSerial.ARB_INCLINOMETER_LIVE));
                }

                break;
            }

            case ARBModuleInclinometer.INCLINOMETER_PITCH_ALARM : {
                // Only data equal to 1 counts as active; 0 or any other value clears the flag and
                // can pause the sound.
                getInstance().importValue(Key.PitchAlarmIsActive, packet.data == 1);

                checkAlarm(Key.PitchAlarmIsActive, packet.data == 1);
                break;
            }

            case ARBModuleInclinometer.INCLINOMETER_ROLL_LIVE : {
                if (packet.data != 0) {
                    getInstance().importValue(Key.RollLive, packet.data);
                    updateMaxValue(Key.RollMax, kRollMax, Math.abs(packet.data - 90));
                    App.getInstance().sendBroadcast(new Intent(ARBSerial.ARB_INCLINOMETER_LIVE));
                }

                break;
            }

            case ARBModuleInclinometer.INCLINOMETER_ROLL_ALARM : {
                getInstance().importValue(Key.RollAlarmIsActive, packet.data == 1);

                checkAlarm(Key.RollAlarmIsActive, packet.data == 1);
                break;
            }

            case ARBModuleInclinometer.INCLINOMETER_ROLL_ALARM_SETPOINT : {
                getInstance().importValue(Key.RollAlarmSetpoint, packet.data);
                break;
            }
        }
    }

    /**
     * The side named by the packet uses the value passed in, and the other side uses the hub's
     * stored flag. Each side counts only if its alarm is enabled, and the sound plays if either
     * side counts. Example: pitch enabled and active, roll disabled, and a roll packet with data 1
     * gives pitch true and roll false, so Start is called.
     */
    private static void checkAlarm(IKey alarm, boolean active) {
        InclinometerHub inclinometerHub = InclinometerHub.getInstance();

        boolean isPitchAlarmActive = false;
        boolean isRollAlarmActive = false;

        // Pitch
        boolean isPitchEnabled = inclinometerHub.getBoolValue(Key.PitchAlarmIsEnabled);
        if (alarm == Key.PitchAlarmIsActive) {
            isPitchAlarmActive = active;

        } else {
            isPitchAlarmActive = inclinometerHub.getBoolValue(Key.PitchAlarmIsActive);
        }

        isPitchAlarmActive = isPitchEnabled && isPitchAlarmActive;


        // Roll
        boolean isRollEnabled = inclinometerHub.getBoolValue(Key.RollAlarmIsEnabled);
        if (alarm == Key.RollAlarmIsActive) {
            isRollAlarmActive = active;

        } else {
            isRollAlarmActive = inclinometerHub.getBoolValue(Key.RollAlarmIsActive);
        }

        isRollAlarmActive = isRollEnabled && isRollAlarmActive;


        boolean isAlarmActive = isPitchAlarmActive || isRollAlarmActive;

        // Start and Stop both check isPlaying, so calling them on every alarm packet does not
        // restart or re-pause the sound.
        if (isAlarmActive) {
            InclinometerAlarm.getInstance().Start();

        } else {
            InclinometerAlarm.getInstance().Stop();
        }
    }

    @Override
    protected Object setValue(IKey key, Object newValue) {
        // Returns the base class's previous value unchanged, null included.
        Object oldValue = super.setValue(key, newValue);

        if (oldValue == null) {
            return null;
        }

        return oldValue;
    }

    @Override
    public void importValue(IKey key, Object value) {
        super.importValue(key, value);
    }

    /**
     * Installed flags are written to preferences, and the two setpoints become packets sent to the
     * controller; every other key, and any key from another hub, is ignored here.
     */
    @Override
    protected void doExportValue(IKey key, Object value) {
        if (!(key instanceof Key)) {
            return;
        }

        ARBPacket packet = null;

        switch ((Key)key) {
            case InstalledPitch: {
                App.getSettings(SETTINGS_NAME).edit().putBoolean(kInstalledPitch, (boolean)value).commit();
                break;
            }

            case InstalledRoll: {
                App.getSettings(SETTINGS_NAME).edit().putBoolean(kInstalledRoll, (boolean)value).commit();
                break;
            }

            case PitchAlarmSetpoint: {
                // The cast needs an Integer value; any other type throws ClassCastException.
                packet = ARBModuleInclinometer.setPitchAlarmSetpoint((int)value);
                break;
            }

            case RollAlarmSetpoint: {
                packet = ARBModuleInclinometer.setRollAlarmSetpoint((int)value);
                break;
            }

            default:
                break;
        }

        if (packet != null) {
            ARBSerial.getInstance().sendMessage(packet);
        }
    }

    @Override
    public boolean exportValue(IKey key, Object value) {
        // Preferences are written before the base export runs, so a setting is saved whatever
        // super.exportValue returns.
        saveValue(key, value);

        return super.exportValue(key, value);
    }

    /**
     * Maps each persisted key to its preference entry; live values, alarm-active flags and
     * calibration keys match no branch and are not saved. The casts need a Boolean or an Integer,
     * and a null value for Setting throws NullPointerException at toString.
     */
    public void saveValue(IKey key, Object value) {
        if(key.equals(Key.Setting)) {
            App.getSettings(SETTINGS_NAME).edit().putString(kSetting, value.toString()).commit();

        } else if(key.equals(Key.RollAlarmIsEnabled)) {
            App.getSettings(SETTINGS_NAME).edit().putBoolean(kRollAlarmIsEnabled, (boolean)value).commit();

        } else if(key.equals(Key.RollAlarmSetpoint)) {
            App.getSettings(SETTINGS_NAME).edit().putInt(kRollAlarmSetpoint, (int)value).commit();

        } else if(key.equals(Key.PitchAlarmIsEnabled)) {
            App.getSettings(SETTINGS_NAME).edit().putBoolean(kPitchAlarmIsEnabled, (boolean)value).commit();

        } else if(key.equals(Key.PitchAlarmSetpoint)) {
            App.getSettings(SETTINGS_NAME).edit().putInt(kPitchAlarmSetpoint, (int)value).commit();

        } else if(key.equals(Key.PitchMax)) {
            App.getSettings(SETTINGS_NAME).edit().putInt(kPitchMax, (int)value).commit();

        } else if(key.equals(Key.RollMax)) {
            App.getSettings(SETTINGS_NAME).edit().putInt(kRollMax, (int)value).commit();

        } else if(key.equals(Key.RollAlarmIsEnabled)) {
            App.getSettings(SETTINGS_NAME).edit().putBoolean(kRollAlarmIsEnabled, (boolean)value).commit();

        } else if(key.equals(Key.InstalledPitch)) {
            App.getSettings(SETTINGS_NAME).edit().putBoolean(kInstalledPitch, (boolean)value).commit();

        } else if(key.equals(Key.InstalledRoll)) {
            App.getSettings(SETTINGS_NAME).edit().putBoolean(kInstalledRoll, (boolean)value).commit();

        } else if(key.equals(Key.PitchAlarmIsEnabled)) {
            App.getSettings(SETTINGS_NAME).edit().putBoolean(kPitchAlarmIsEnabled, (boolean)value).commit();

        }
    }


    public boolean isPitchInstalled() {
        return getInstance().getBoolValue(Key.InstalledPitch);
    }

    public boolean isRollInstalled() {
        return getInstance().getBoolValue(Key.InstalledRoll);
    }

    // Max values //
    private static void updateMaxValue(IKey key, String settingName, int newValue) {
        // Deviations of 90 or more are ignored. The comparison uses the stored preference rather
        // than the hub value, then saves and imports the new maximum so the two stay equal.
        if (newValue >= 90) {
            return;
        }

        SharedPreferences settings = App.getSettings(SETTINGS_NAME);
        int storedValue = settings.getInt(settingName, 0);

        if (Math.abs(newValue) > Math.abs(storedValue)) {
            getInstance().saveValue(key, newValue);
            getInstance().importValue(key, newValue);
        }
    }


    // Live updates //
    synchronized void updateLiveUpdates() {
        // Live polling is needed only when an inclinometer panel sits in the right or left
        // excluded slot; an empty slot is null and counts as no panel.
        Module rightModule = ModuleRegistry.getInstance().rightExcludedModule.get();
        Module leftModule = ModuleRegistry.getInstance().leftExcludedModule.get();

        // Module types 7 and 8 are the inclinometer panels
        if(
                (rightModule != null && rightModule.getModuleType() == Module.ModuleType.INCLINOMETER_PITCH) ||
                        (rightModule != null && rightModule.getModuleType() == Module.ModuleType.INCLINOMETER_ROLL) ||
                        (leftModule != null && leftModule.getModuleType() == Module.ModuleType.INCLINOMETER_PITCH) ||
                        (leftModule != null && leftModule.getModuleType() == Module.ModuleType.INCLINOMETER_ROLL)) {
            startLiveValueUpdates();

        } else {
            stopLiveValueUpdates();
        }
    }

    synchronized void startLiveValueUpdates() {
        // Polling is refused in update mode, when a chain is already running, or when accessory
        // power is off. A missing power value counts as off because of the false default.
        if (App.APP_MODE_UPDATE) {
            return;
        }

        if (isUpdatingLiveValues) {
            return;
        }

        if (!GlobalSettingsHub.getInstance().getBoolValue(GlobalSettingsHub.Key.InputStatusAccessoryPowerOn, false)) {
            return;
        }

        // The flag is set before posting, so a repeat call finds it set and cannot post a second
        // chain.
        isUpdatingLiveValues = true;

        mLiveValueUpdatesHandler.post(mLiveValueUpdatesRunnable);
    }

    synchronized void stopLiveValueUpdates() {
        if (!isUpdatingLiveValues) {
            return;
        }

        isUpdatingLiveValues = false;
        // removeCallbacks drops the pending run, ending the 500 ms chain.
        mLiveValueUpdatesHandler.removeCallbacks(mLiveValueUpdatesRunnable);

        // Resetting to 90 shows zero deviation on the panels and does not touch the maxima, since
        // updateMaxValue is not called here.
        importValue(Key.PitchLive, 90);
        importValue(Key.RollLive, 90);
        importValue(Key.PitchAlarmIsActive, false);
        importValue(Key.RollAlarmIsActive, false);

        // The sound is paused but the player is kept, so a later alarm can resume it without
        // loading again.
        InclinometerAlarm.getInstance().Stop();
    }


    /**
     * Both getters read the hub values that updateMaxValue keeps equal to the stored preferences.
     */
    public int getPitchMax() {
        return getIntValue(Key.PitchMax);
    }

    public int getRollMax() {
        return getIntValue(Key.RollMax);
    }
}
