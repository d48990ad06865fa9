/*
 * Holds the dummy module's two values, Installed and Setting, in the HubBase value map. It loads
 * them from the "Dummy" shared preferences when the singleton is first built and writes them back
 * on export. Two Handler loops poll. A 500 ms live loop is started and stopped through
 * startLiveValueUpdates and stopLiveValueUpdates. A 5-minute loop is posted on each local
 * "arb_device_connected" broadcast. hasValidCode accepts the Setting string only when
 * GlobalSettingsActivity.transformCode maps it to the fixed module ID 9000.
 */
package au.com.belrevik.app.dummy;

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
import au.com.belrevik.app.serial.ARBSerial;
import au.com.belrevik.app.serial.packets.ARBPacket;
import au.com.belrevik.app.ui.activities.GlobalSettingsActivity;

public class DummyHub extends HubBase {
    private static final String SETTINGS_NAME = "Dummy";

    private static final String kInstalled = "Installed";
    private static final String kSetting = "Setting";

    private static long moduleID = 9000L;

    private static DummyHub sInstance;

    /**
     * Prevents posting the live runnable twice. It is written under the hub's monitor in start, in
     * stop and in the runnable's update-mode exit.
     */
    private boolean isUpdatingLiveValues = false;

    public static DummyHub getInstance() {
        if (sInstance == null) {
            sInstance = new DummyHub();
        }

        return sInstance;
    }

    /**
     * new Handler() binds to the Looper of the thread that builds this singleton, so both loops
     * run their runnables on that thread.
     */
    private Handler mLiveValueUpdatesHandler = new Handler();
    private Runnable mLiveValueUpdatesRunnable = new Runnable() {
        @Override
        public void run() {

            // With no controller connected, the update-mode check is skipped and the loop simply
            // reposts, so it keeps polling until stopLiveValueUpdates removes it.
            if (App.controllerIsConnected()) {
                boolean isUpdateMode = App.APP_MODE_UPDATE;
                if (isUpdateMode) {
                    // Clears the flag under the same lock that start and stop use, so a later
                    // startLiveValueUpdates can post again after the loop ends itself here.
                    synchronized (DummyHub.this) {
                        isUpdatingLiveValues = false;
                    }
                    return;
                }

                App.isScreenOn();
            }

            // should run every 0.5 secs
            mLiveValueUpdatesHandler.postDelayed(this, 500);
        }
    };

    private Handler lessFrequentUpdateHandler = new Handler();
    private Runnable lessFrequentUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            boolean isUpdateMode = App.APP_MODE_UPDATE;
            // In update mode this run does not repost, so the loop stays idle until the next
            // connection broadcast posts it again.
            if (isUpdateMode) return;

            ARBSerial.getInstance();

            // should run every 5 minutes
            lessFrequentUpdateHandler.postDelayed(this, 60000 * 5);
        }
    };

    public enum Key implements IKey {
        Installed,
        Setting
    }

    /**
     * The stored defaults are Installed true and Setting "0". The receiver is registered only
     * here, and the constructor runs only from getInstance.
     */
    private DummyHub() {
        SharedPreferences settings = App.getSettings(SETTINGS_NAME);

        values.put(Key.Installed, settings.getBoolean(kInstalled, true));
        values.put(Key.Setting, settings.getString(kSetting, "0"));

        // register receiver for connection to arb device
        IntentFilter filter = new IntentFilter();
        filter.addAction("arb_device_connected");
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(App.getInstance());
        lbm.registerReceiver(new Receiver(), filter);
    }

    @Override
    protected Object setValue(IKey key, Object value) {
        Object wasSet = super.setValue(key, value);

        if (wasSet == null)
            return null;

        return wasSet;
    }

    @Override
    public void importValue(IKey key, Object value) {
        super.importValue(key, value);
    }

    /**
     * Persists one key by casting the value to its preference type. A non-Boolean Installed or
     * non-String Setting throws ClassCastException, and keys of other types are ignored.
     */
    @Override
    protected void doExportValue(IKey key, Object value) {
        if (!(key instanceof Key)) {
            return;
        }

        Key keyValue = (Key)key;

        switch (keyValue) {
            case Installed:
                App.getSettings(SETTINGS_NAME).edit().putBoolean(kInstalled, (Boolean)value).commit();
                break;
            case Setting:
                App.getSettings(SETTINGS_NAME).edit().putString(kSetting, (String)value).commit();
                break;
        }
    }

    /**
     * Writes to preferences first, then hands the key to HubBase.exportValue. saveValue stores
     * Setting via toString, so any non-null object is accepted there, while Installed still needs
     * a Boolean.
     */
    @Override
    public boolean exportValue(IKey key, Object value) {
        saveValue(key, value);
        return super.exportValue(key, value);
    }

    public void saveValue(IKey key, Object value) {
        // key must be non-null for equals. For Setting, value must also be non-null because
        // toString is called on it.
        if (key.equals(Key.Setting)) {
            final SharedPreferences settings = App.getSettings(SETTINGS_NAME);
            settings.edit().putString(kSetting, value.toString()).commit();
        } else if (key.equals(Key.Installed)) {
            final SharedPreferences settings = App.getSettings(SETTINGS_NAME);
            settings.edit().putBoolean(kInstalled, (Boolean)value).commit();
        }
    }

    /**
     * Checks run in order: not in update mode, not already running, and accessory power on
     * (treated as off when unknown). Only if all pass is the flag set and the first run posted at
     * once.
     */
    synchronized void startLiveValueUpdates() {
        boolean isUpdateMode = App.APP_MODE_UPDATE;
        if (isUpdateMode) return;

        if (isUpdatingLiveValues) return;

        // only start when accessory power is on
        if (!GlobalSettingsHub.getInstance()
                .getBoolValue(GlobalSettingsHub.Key.InputStatusAccessoryPowerOn, false))
            return;

        isUpdatingLiveValues = true;
        mLiveValueUpdatesHandler.post(mLiveValueUpdatesRunnable);
    }

    synchronized void stopLiveValueUpdates() {
        if (!isUpdatingLiveValues) {
            return;
        }
        isUpdatingLiveValues = false;
        mLiveValueUpdatesHandler.removeCallbacks(mLiveValueUpdatesRunnable);
    }

    /**
     * The parameter shadows the static field, so the field is read through the class name.
     */
    public boolean hasModuleID(long moduleID) {
        return moduleID == DummyHub.moduleID;
    }

    /**
     * Valid only when the transformed code equals 9000. For example, a result of 9000 makes
     * DummyModule report lock type 0, and any other result gives 1.
     */
    public boolean hasValidCode() {
        String calcValue = this.getStringValue(Key.Setting);
        long code = GlobalSettingsActivity.transformCode(calcValue);

        return code == moduleID;
    }

    private class Receiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Posts the 5-minute runnable at once on the hub's handler each time the broadcast
            // arrives.
            lessFrequentUpdateHandler.post(lessFrequentUpdateRunnable);
        }
    }

    public static void handleIncomingPacket(ARBPacket packet) {

    }
}
