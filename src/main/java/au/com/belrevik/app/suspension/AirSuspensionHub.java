/*
 * Keeps the air suspension settings in one shared hub object. On first use it loads every setting
 * from a SharedPreferences file into the keyed values of its HubBase parent. handleIncomingPacket
 * copies settings reported by the device into the same keys. doExportValue saves each changed
 * setting locally and, for most keys, sends a matching serial packet. onCorrectValue clamps
 * pressures and tidies mode labels, getKey maps the current mode and a wheel to that wheel's
 * per-mode pressure key, and a device-connected local broadcast starts a polling loop that asks
 * for the config items every five minutes.
 */
package au.com.belrevik.app.suspension;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Handler;
import android.support.annotation.IntDef;
import android.support.v4.content.LocalBroadcastManager;

import au.com.belrevik.app.App;
import au.com.belrevik.app.GlobalSettingsHub;
import au.com.belrevik.app.HubBase;
import au.com.belrevik.app.R;
import au.com.belrevik.app.serial.ARBSerial;
import au.com.belrevik.app.serial.modules.ARBModuleAirSuspension;
import au.com.belrevik.app.serial.packets.ARBPacket;

public class AirSuspensionHub extends HubBase
{
	/**
	 * Name of the preferences file that the constructor reads and that every persist helper and
	 * the Installed case write to.
	 */
	private static final String SETTINGS_NAME = "Air_Suspension";

	/**
	 * These strings are the keys inside the preferences file and are separate from the Key enum.
	 * Some are spelled differently from their Key (kDeflateDisabled is "Disabled" while the enum
	 * has DeflateDisable). Changing a string here leaves the value saved under the old string
	 * unread.
	 */
	private static final String kInstalled = "Installed";
	
	/**
	 * Front axle settings: an int Configuration value and the pressure bounds that onCorrectValue
	 * applies to every front wheel pressure.
	 */
	private static final String kFrontConfig = "FrontConfig";
	private static final String kFrontMinPressure = "MinPressureFront";
	private static final String kFrontMaxPressure = "MaxPressureFront";
	
	private static final String kRearConfig = "RearConfig";
	private static final String kRearMinPressure = "MinPressureRear";
	private static final String kRearMaxPressure = "MaxPressureRear";

	/**
	 * Flag stored as a boolean and sent to the device with setDeflateAccOff.
	 */
	private static final String kDeflateAccOff = "DeflateAccOff";

	/**
	 * When true, getMode reports Mode.DISABLED whatever mode is stored.
	 */
	private static final String kDeflateDisabled = "Disabled";

	/**
	 * Stored as a Mode int, 0 to 3, with MODE0 as the default.
	 */
	private static final String kLastUsedMode = "LastUsedMode";

	/**
	 * Each of the four mode blocks holds a label and four wheel pressures, one per Location and
	 * Side pair.
	 */
	private static final String kMode0Label = "Mode0Label";
	private static final String kMode0FrontLeftValue = "Mode0FrontLeftValue";
	private static final String kMode0FrontRightValue = "Mode0FrontRightValue";
	private static final String kMode0RearLeftValue = "Mode0RearLeftValue";
	private static final String kMode0RearRightValue = "Mode0RearRightValue";

	private static final String kMode1Label = "Mode1Label";
	private static final String kMode1FrontLeftValue = "Mode1FrontLeftValue";
	private static final String kMode1FrontRightValue = "Mode1FrontRightValue";
	private static final String kMode1RearLeftValue = "Mode1RearLeftValue";
	private static final String kMode1RearRightValue = "Mode1RearRightValue";

	private static final String kMode2Label = "Mode2Label";
	private static final String kMode2FrontLeftValue = "Mode2FrontLeftValue";
	private static final String kMode2FrontRightValue = "Mode2FrontRightValue";
	private static final String kMode2RearLeftValue = "Mode2RearLeftValue";
	private static final String kMode2RearRightValue = "Mode2RearRightValue";

	private static final String kMode3Label = "Mode3Label";
	private static final String kMode3FrontLeftValue = "Mode3FrontLeftValue";
	private static final String kMode3FrontRightValue = "Mode3FrontRightValue";
	private static final String kMode3RearLeftValue = "Mode3RearLeftValue";
	private static final String kMode3RearRightValue = "Mode3RearRightValue";

    /**
     * Created on the first getInstance call and kept after that.
     */
    private static AirSuspensionHub sInstance;

    /**
     * The no-argument Handler binds to the Looper of the thread that first calls getInstance, so
     * that thread must have a Looper, and the polling runnable runs on it.
     */
    private Handler mLessFrequentUpdateHandler = new Handler();
    /**
     * Polling loop. Each run sends one packet for every item in configItems, then schedules itself
     * again.
     */
    private Runnable mLessFrequentUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            // Returns before reposting, so while APP_MODE_UPDATE is set the loop stops until the
            // Receiver posts it again.
            if (App.APP_MODE_UPDATE) return;
            ARBSerial serial = ARBSerial.getInstance();
            // A new module instance is created only to read its configItems list.
            ARBModuleAirSuspension airSuspModule = new ARBModuleAirSuspension();
            for(int packetKey : airSuspModule.configItems) {
                // Sends the packet that getValue builds for each item key, one send per item.
                serial.sendMessage(ARBModuleAirSuspension.getValue(packetKey));
            }
            // 1000 * 60 * 5 = 300000 ms, which is five minutes between runs.
            mLessFrequentUpdateHandler.postDelayed(this, 1000*60*5);
        }
    };

    /**
     * Loads every Key from preferences, with a fallback for each one, so getters work before any
     * device data arrives.
     */
    private AirSuspensionHub()
    {
        SharedPreferences settings = App.getSettings(SETTINGS_NAME);
        
        // Defaults to not installed and not deflate-disabled.
        values.put(Key.Installed, settings.getBoolean(kInstalled, false));

        values.put(Key.DeflateDisable, settings.getBoolean(kDeflateDisabled, false));

        // Both axles default to Configuration.NONE.
        values.put(Key.FrontConfig, settings.getInt(kFrontConfig, Configuration.NONE));
        values.put(Key.RearConfig, settings.getInt(kRearConfig, Configuration.NONE));

        // With no saved values, both axles use the range 0 to 34, so onCorrectValue clamps wheel
        // pressures into 0 to 34.
        values.put(Key.FrontMinPressure, settings.getInt(kFrontMinPressure, 0));
        values.put(Key.FrontMaxPressure, settings.getInt(kFrontMaxPressure, 34));

        values.put(Key.RearMinPressure, settings.getInt(kRearMinPressure, 0));
        values.put(Key.RearMaxPressure, settings.getInt(kRearMaxPressure, 34));

        values.put(Key.DeflateAccOff, settings.getBoolean(kDeflateAccOff, false));

        values.put(Key.LastUsedMode, settings.getInt(kLastUsedMode, Mode.MODE0));

        // Default labels come from string resources through getDefaultModeName, so
        // App.getInstance() must already be available when the hub is built.
        values.put(Key.Mode0Label, settings.getString(kMode0Label, getDefaultModeName(Mode.MODE0)));
        // All sixteen per-mode wheel pressures default to 0.
        values.put(Key.Mode0FrontLeftValue, settings.getInt(kMode0FrontLeftValue, 0));
        values.put(Key.Mode0FrontRightValue, settings.getInt(kMode0FrontRightValue, 0));
        values.put(Key.Mode0RearLeftValue, settings.getInt(kMode0RearLeftValue, 0));
        values.put(Key.Mode0RearRightValue, settings.getInt(kMode0RearRightValue, 0));

        values.put(Key.Mode1Label, settings.getString(kMode1Label, getDefaultModeName(Mode.MODE1)));
        values.put(Key.Mode1FrontLeftValue, settings.getInt(kMode1FrontLeftValue, 0));
        values.put(Key.Mode1FrontRightValue, settings.getInt(kMode1FrontRightValue, 0));
        values.put(Key.Mode1RearLeftValue, settings.getInt(kMode1RearLeftValue, 0));
        values.put(Key.Mode1RearRightValue, settings.getInt(kMode1RearRightValue, 0));

        values.put(Key.Mode2Label, settings.getString(kMode2Label, getDefaultModeName(Mode.MODE2)));
        values.put(Key.Mode2FrontLeftValue, settings.getInt(kMode2FrontLeftValue, 0));
        values.put(Key.Mode2FrontRightValue, settings.getInt(kMode2FrontRightValue, 0));
        values.put(Key.Mode2RearLeftValue, settings.getInt(kMode2RearLeftValue, 0));
        values.put(Key.Mode2RearRightValue, settings.getInt(kMode2RearRightValue, 0));

        values.put(Key.Mode3Label, settings.getString(kMode3Label, getDefaultModeName(Mode.MODE3)));
        values.put(Key.Mode3FrontLeftValue, settings.getInt(kMode3FrontLeftValue, 0));
        values.put(Key.Mode3FrontRightValue, settings.getInt(kMode3FrontRightValue, 0));
        values.put(Key.Mode3RearLeftValue, settings.getInt(kMode3RearLeftValue, 0));
        values.put(Key.Mode3RearRightValue, settings.getInt(kMode3RearRightValue, 0));

        // Each "arb_device_connected" local broadcast makes the Receiver post the polling
        // runnable.
        IntentFilter filter = new IntentFilter("arb_device_connected");
        LocalBroadcastManager.getInstance(App.getInstance()).registerReceiver(new Receiver(), filter);
    }

    /**
     * Builds the hub lazily on the first call. The null check has no locking.
     */
    public static AirSuspensionHub getInstance()
    {
        if(sInstance == null) sInstance = new AirSuspensionHub();
        return sInstance;
    }

    /**
     * Keys of the values this hub keeps. Each one is handled by name in doExportValue,
     * onCorrectValue and, for most of them, handleIncomingPacket.
     */
    public enum Key implements IKey
    {
        Installed,

        FrontConfig,
        FrontMinPressure,
        FrontMaxPressure,

        RearConfig,
        RearMinPressure,
        RearMaxPressure,

        DeflateAccOff,
        DeflateDisable,

        LastUsedMode, //0-3

        Mode0Label,
        Mode0FrontLeftValue,
        Mode0FrontRightValue,
        Mode0RearLeftValue,
        Mode0RearRightValue,

        Mode1Label,
        Mode1FrontLeftValue,
        Mode1FrontRightValue,
        Mode1RearLeftValue,
        Mode1RearRightValue,

        Mode2Label,
        Mode2FrontLeftValue,
        Mode2FrontRightValue,
        Mode2RearLeftValue,
        Mode2RearRightValue,

        Mode3Label,
        Mode3FrontLeftValue,
        Mode3FrontRightValue,
        Mode3RearLeftValue,
        Mode3RearRightValue,
    }

    /**
     * Static entry point for packets from the device. It maps packet.item to a Key and passes the
     * data to importValue on the singleton. Items that match no case are ignored. Installed and
     * the four labels are never set from packets.
     */
    public static void handleIncomingPacket(ARBPacket packet)
    {
        switch (packet.item) {
            case ARBModuleAirSuspension.FRONT_CONFIG: // front configuration
                getInstance().importValue(Key.FrontConfig, packet.data);
                break;
            case ARBModuleAirSuspension.FRONT_MIN_PRESSURE: // front minimum pressure
                getInstance().importValue(Key.FrontMinPressure, packet.data);
                break;
            case ARBModuleAirSuspension.FRONT_MAX_PRESSURE: // front maximum pressure
                getInstance().importValue(Key.FrontMaxPressure, packet.data);
                break;
            case ARBModuleAirSuspension.REAR_CONFIG: // rear configuration
                getInstance().importValue(Key.RearConfig, packet.data);
                break;
            case ARBModuleAirSuspension.REAR_MIN_PRESSURE: // rear minimum pressure
                getInstance().importValue(Key.RearMinPressure, packet.data);
                break;
            case ARBModuleAirSuspension.REAR_MAX_PRESSURE: // rear maximum pressure
                getInstance().importValue(Key.RearMaxPressure, packet.data);
                break;
            case ARBModuleAirSuspension.DEFLATE_ACC_OFF: // deflate only with accessory off
                // The flag is true only when data equals 1, so 0, 2 or any other number gives
                // false.
                getInstance().importValue(Key.DeflateAccOff, packet.data == 1);
                break;
            case ARBModuleAirSuspension.DEFLATE_DISABLE: // deflate disable
                getInstance().importValue(Key.DeflateDisable, packet.data == 1);
                break;
            // The MODE item carries the mode number and is stored as LastUsedMode.
            case ARBModuleAirSuspension.MODE: // last used mode
                getInstance().importValue(Key.LastUsedMode, packet.data);
                break;
            // Each MODE_n pressure item goes to the Key of the same mode, axle and side.
            case ARBModuleAirSuspension.MODE_0_FRONT_LEFT_PRESSURE:
                getInstance().importValue(Key.Mode0FrontLeftValue, packet.data);
                break;
            case ARBModuleAirSuspension.MODE_0_FRONT_RIGHT_PRESSURE:
                getInstance().importValue(Key.Mode0FrontRightValue, packet.data);
                break;
            case ARBModuleAirSuspension.MODE_0_REAR_LEFT_PRESSURE:
                getInstance().importValue(Key.Mode0RearLeftValue, packet.data);
                break;
            case ARBModuleAirSuspension.MODE_0_REAR_RIGHT_PRESSURE:
                getInstance().importValue(Key.Mode0RearRightValue, packet.data);
                break;
            case ARBModuleAirSuspension.MODE_1_FRONT_LEFT_PRESSURE:
                getInstance().importValue(Key.Mode1FrontLeftValue, packet.data);
                break;
            case ARBModuleAirSuspension.MODE_1_FRONT_RIGHT_PRESSURE:
                getInstance().importValue(Key.Mode1FrontRightValue, packet.data);
                break;
            case ARBModuleAirSuspension.MODE_1_REAR_LEFT_PRESSURE:
                getInstance().importValue(Key.Mode1RearLeftValue, packet.data);
                break;
            case ARBModuleAirSuspension.MODE_1_REAR_RIGHT_PRESSURE:
                getInstance().importValue(Key.Mode1RearRightValue, packet.data);
                break;
            case ARBModuleAirSuspension.MODE_2_FRONT_LEFT_PRESSURE:
                getInstance().importValue(Key.Mode2FrontLeftValue, packet.data);
                break;
            case ARBModuleAirSuspension.MODE_2_FRONT_RIGHT_PRESSURE:
                getInstance().importValue(Key.Mode2FrontRightValue, packet.data);
                break;
            case ARBModuleAirSuspension.MODE_2_REAR_LEFT_PRESSURE:
                getInstance().importValue(Key.Mode2RearLeftValue, packet.data);
                break;
            case ARBModuleAirSuspension.MODE_2_REAR_RIGHT_PRESSURE:
                getInstance().importValue(Key.Mode2RearRightValue, packet.data);
                break;
            case ARBModuleAirSuspension.MODE_3_FRONT_LEFT_PRESSURE:
                getInstance().importValue(Key.Mode3FrontLeftValue, packet.data);
                break;
            case ARBModuleAirSuspension.MODE_3_FRONT_RIGHT_PRESSURE:
                getInstance().importValue(Key.Mode3FrontRightValue, packet.data);
                break;
            case ARBModuleAirSuspension.MODE_3_REAR_LEFT_PRESSURE:
                getInstance().importValue(Key.Mode3RearLeftValue, packet.data);
                break;
            case ARBModuleAirSuspension.MODE_3_REAR_RIGHT_PRESSURE:
                getInstance().importValue(Key.Mode3RearRightValue, packet.data);
                break;
        }
    }

    /**
     * Adds nothing and only passes the call to HubBase.
     */
    @Override
    protected Object setValue(IKey key, Object value)
    {
        return super.setValue(key, value);
    }

    /**
     * Resource names are one-based, so MODE0 maps to air_susp_mode_1 and MODE3 to air_susp_mode_4.
     * DISABLED has its own string, and any other id gets the generic air_susp_mode string.
     */
    private String getDefaultModeName(int mode)
    {
        Resources res = App.getInstance().getResources();
        switch(mode)
        {
            case Mode.MODE0:
                return res.getString(R.string.air_susp_mode_1);
            case Mode.MODE1:
                return res.getString(R.string.air_susp_mode_2);
            case Mode.MODE2:
                return res.getString(R.string.air_susp_mode_3);
            case Mode.MODE3:
                return res.getString(R.string.air_susp_mode_4);
            case Mode.DISABLED:
                return App.getInstance().getResources().getString(R.string.air_susp_mode_disabled);
            default:
                return res.getString(R.string.air_susp_mode);
        }
    }

    /**
     * For each key it saves the value under its preference string and, except for Installed and
     * the labels, builds a packet with ARBModuleAirSuspension. Keys of other IKey types are
     * ignored. The value must be non-null and of the key's type (Boolean or Integer, or any object
     * for labels), or the cast, unboxing or toString call throws before anything is saved or sent.
     */
    @Override
    protected void doExportValue(IKey key, Object value)
    {
        if(!(key instanceof Key)) return;

        ARBPacket message = null;
        switch ((Key)key)
        {
            // Stored on the phone only, with no packet sent.
            case Installed:
                App.getSettings(SETTINGS_NAME).edit().putBoolean(kInstalled, (Boolean)value).commit();
                break;
            // This flag is also sent to the device, and on the phone it makes getMode return
            // DISABLED.
            case DeflateDisable:
                Boolean disabled = (Boolean) value;
                persistBoolValue(kDeflateDisabled, disabled);
                message = ARBModuleAirSuspension.setDeflateDisable(disabled);
                break;
            case FrontConfig:
                Integer frontConfig = (Integer) value;
                persistIntValue(kFrontConfig, frontConfig);
                message = ARBModuleAirSuspension.setFrontConfig(frontConfig);
                break;
            case RearConfig:
                Integer rearConfig = (Integer) value;
                persistIntValue(kRearConfig, rearConfig);
                message = ARBModuleAirSuspension.setRearConfig(rearConfig);
                break;
            case DeflateAccOff:
                Boolean accOff = (Boolean)value;
                persistBoolValue(kDeflateAccOff, accOff);
                message = ARBModuleAirSuspension.setDeflateAccOff(accOff);
                break;
            case FrontMinPressure:
                Integer frontMinPressure = (Integer)value;
                persistIntValue(kFrontMinPressure, frontMinPressure);
                message = ARBModuleAirSuspension.setMinPressure(Location.FRONT, frontMinPressure);
                break;
            case FrontMaxPressure:
                Integer frontMaxPressure = (Integer)value;
                persistIntValue(kFrontMaxPressure, frontMaxPressure);
                message = ARBModuleAirSuspension.setMaxPressure(Location.FRONT, frontMaxPressure);
                break;
            case RearMinPressure:
                Integer rearMinPressure = (Integer)value;
                persistIntValue(kRearMinPressure, rearMinPressure);
                message = ARBModuleAirSuspension.setMinPressure(Location.REAR, rearMinPressure);
                break;
            case RearMaxPressure:
                Integer rearMaxPressure = (Integer)value;
                persistIntValue(kRearMaxPressure, rearMaxPressure);
                message = ARBModuleAirSuspension.setMaxPressure(Location.REAR, rearMaxPressure);
                break;
            // Selecting a mode saves it and sends setMode with the mode number.
            case LastUsedMode:
                Integer mode = (Integer)value;
                persistIntValue(kLastUsedMode, mode);
                message = ARBModuleAirSuspension.setMode(mode);
                break;
            // Labels exist only on the phone, so they are saved but no packet is built.
            case Mode0Label:
                persistStringValue(kMode0Label, value.toString());
                break;
            case Mode1Label:
                persistStringValue(kMode1Label, value.toString());
                break;
            case Mode2Label:
                persistStringValue(kMode2Label, value.toString());
                break;
            case Mode3Label:
                persistStringValue(kMode3Label, value.toString());
                break;
            // Each block limits its local to that case. The Location, Side and Mode arguments must
            // match the key name, or the device gets the pressure for a different wheel or mode.
            case Mode0FrontLeftValue:
            {
                Integer m0FLVal = (Integer) value;
                persistIntValue(kMode0FrontLeftValue, m0FLVal);
                message = ARBModuleAirSuspension.setPressure(Location.FRONT, Side.LEFT, Mode.MODE0, m0FLVal);
            }
            break;
            case Mode0FrontRightValue:
            {
                Integer m0FRVal = (Integer) value;
                persistIntValue(kMode0FrontRightValue, m0FRVal);
                message = ARBModuleAirSuspension.setPressure(Location.FRONT, Side.RIGHT, Mode.MODE0, m0FRVal);
            }
            break;
            case Mode0RearLeftValue:
            {
                Integer m0RLVal = (Integer) value;
                persistIntValue(kMode0RearLeftValue, m0RLVal);
                message = ARBModuleAirSuspension.setPressure(Location.REAR, Side.LEFT, Mode.MODE0, m0RLVal);
            }
            break;
            case Mode0RearRightValue:
            {
                Integer m0RRVal = (Integer) value;
                persistIntValue(kMode0RearRightValue, m0RRVal);
                message = ARBModuleAirSuspension.setPressure(Location.REAR, Side.RIGHT, Mode.MODE0, m0RRVal);
            }
            break;
            case Mode1FrontLeftValue:
            {
                Integer m1FLVal = (Integer) value;
                persistIntValue(kMode1FrontLeftValue, m1FLVal);
                message = ARBModuleAirSuspension.setPressure(Location.FRONT, Side.LEFT, Mode.MODE1, m1FLVal);
            }
            break;
            case Mode1FrontRightValue:
            {
                Integer m1FRVal = (Integer) value;
                persistIntValue(kMode1FrontRightValue, m1FRVal);
                message = ARBModuleAirSuspension.setPressure(Location.FRONT, Side.RIGHT, Mode.MODE1, m1FRVal);
            }
            break;
            case Mode1RearLeftValue:
            {
                Integer m1RLVal = (Integer) value;
                persistIntValue(kMode1RearLeftValue, m1RLVal);
                message = ARBModuleAirSuspension.setPressure(Location.REAR, Side.LEFT, Mode.MODE1, m1RLVal);
            }
            break;
            case Mode1RearRightValue:
            {
                Integer m1RRVal = (Integer) value;
                persistIntValue(kMode1RearRightValue, m1RRVal);
                message = ARBModuleAirSuspension.setPressure(Location.REAR, Side.RIGHT, Mode.MODE1, m1RRVal);
            }
            break;
            case Mode2FrontLeftValue:
            {
                Integer m2FLVal = (Integer) value;
                persistIntValue(kMode2FrontLeftValue, m2FLVal);
                message = ARBModuleAirSuspension.setPressure(Location.FRONT, Side.LEFT, Mode.MODE2, m2FLVal);
            }
            break;
            case Mode2FrontRightValue:
            {
                Integer m2FRVal = (Integer) value;
                persistIntValue(kMode2FrontRightValue, m2FRVal);
                message = ARBModuleAirSuspension.setPressure(Location.FRONT, Side.RIGHT, Mode.MODE2, m2FRVal);
            }
            break;
            case Mode2RearLeftValue:
            {
                Integer m2RLVal = (Integer) value;
                persistIntValue(kMode2RearLeftValue, m2RLVal);
                message = ARBModuleAirSuspension.setPressure(Location.REAR, Side.LEFT, Mode.MODE2, m2RLVal);
            }
            break;
            case Mode2RearRightValue:
            {
                Integer m2RRVal = (Integer) value;
                persistIntValue(kMode2RearRightValue, m2RRVal);
                message = ARBModuleAirSuspension.setPressure(Location.REAR, Side.RIGHT, Mode.MODE2, m2RRVal);
            }
            break;
            case Mode3FrontLeftValue:
            {
                Integer m3FLVal = (Integer) value;
                persistIntValue(kMode3FrontLeftValue, m3FLVal);
                message = ARBModuleAirSuspension.setPressure(Location.FRONT, Side.LEFT, Mode.MODE3, m3FLVal);
            }
            break;
            case Mode3FrontRightValue:
            {
                Integer m3FRVal = (Integer) value;
                persistIntValue(kMode3FrontRightValue, m3FRVal);
                message = ARBModuleAirSuspension.setPressure(Location.FRONT, Side.RIGHT, Mode.MODE3, m3FRVal);
            }
            break;
            case Mode3RearLeftValue:
            {
                Integer m3RLVal = (Integer) value;
                persistIntValue(kMode3RearLeftValue, m3RLVal);
                message = ARBModuleAirSuspension.setPressure(Location.REAR, Side.LEFT, Mode.MODE3, m3RLVal);
            }
            break;
            case Mode3RearRightValue:
            {
                Integer m3RRVal = (Integer) value;
                persistIntValue(kMode3RearRightValue, m3RRVal);
                message = ARBModuleAirSuspension.setPressure(Location.REAR, Side.RIGHT, Mode.MODE3, m3RRVal);
            }
            break;
        }

        // At most one packet is sent per call, and only after the preferences write has finished.
        if(message != null) ARBSerial.getInstance().sendMessage(message);
    }

    /**
     * commit writes to disk synchronously before it returns, and its boolean result is not checked
     * here.
     */
    private void persistStringValue(String key, String value)
    {
        App.getSettings(SETTINGS_NAME).edit().putString(key, value).commit();
    }
    private void persistIntValue(String key, int value)
    {
        App.getSettings(SETTINGS_NAME).edit().putInt(key, value).commit();
    }
    private void persistBoolValue(String key, boolean value)
    {
        App.getSettings(SETTINGS_NAME).edit().putBoolean(key, value).commit();
    }

    /**
     * DeflateDisable overrides the stored mode without changing it, so once the flag is cleared
     * the saved LastUsedMode is returned again.
     */
    @Mode public int getMode()
    {
        boolean disabled = getBoolValue(Key.DeflateDisable);
        if(disabled) return Mode.DISABLED;
        return getIntValue(Key.LastUsedMode);
    }
    /**
     * Only exports LastUsedMode. It does not clear DeflateDisable, so while that flag is true
     * getMode still returns DISABLED.
     */
    public void setMode(@Mode int mode)
    {
        exportValue(Key.LastUsedMode, mode);
    }

    /**
     * Returns the user label for modes 0 to 3 and the resource string for DISABLED. Any other id
     * falls out of the switch and returns null.
     */
    public String getModeText(@Mode int mode)
    {
        switch(mode)
        {
            case Mode.MODE0:
                return getStringValue(Key.Mode0Label);
            case Mode.MODE1:
                return getStringValue(Key.Mode1Label);
            case Mode.MODE2:
                return getStringValue(Key.Mode2Label);
            case Mode.MODE3:
                return getStringValue(Key.Mode3Label);
            case Mode.DISABLED:
                return App.getInstance().getResources().getString(R.string.air_susp_mode_disabled);
        }
        return null;
    }
    /**
     * Returns the label of the mode getMode reports, so it gives the disabled string while
     * DeflateDisable is set.
     */
    public String getCurrentModeText()
    {
        return getModeText(getMode());
    }

	/**
	 * Passes the stored integer to GlobalSettingsHub.formatPressure, the same formatter that
	 * getPressureValue uses.
	 */
	public String getMaxPressureFront(){
		return GlobalSettingsHub.getInstance().formatPressure(getIntValue(Key.FrontMaxPressure));
	}
	public String getMaxPressureRear(){
		return GlobalSettingsHub.getInstance().formatPressure(getIntValue(Key.RearMaxPressure));
	}
	public String getMinPressureFront(){
		return GlobalSettingsHub.getInstance().formatPressure(getIntValue(Key.FrontMinPressure));
	}
	public String getMinPressureRear(){
		return GlobalSettingsHub.getInstance().formatPressure(getIntValue(Key.RearMinPressure));
	}

	/**
	 * Limits incoming values before they are stored. The four axle bounds are clamped to 0 to
	 * 1000. Wheel pressures are first clamped into their axle's current min to max range, then
	 * into 0 to 1000. Example: with the front range at 20 to 34, 50 becomes 34 and 5 becomes 20.
	 * Labels go through processModeLabel, and any other key is returned unchanged.
	 */
	@Override
	protected Object onCorrectValue(IKey key, Object value) {
		if(!(key instanceof Key)) return value;

		// The bounds are read before the switch, so a new min or max is not checked against the
		// other bound of its axle.
		final int frontMin = getIntValue(Key.FrontMinPressure);
		final int frontMax = getIntValue(Key.FrontMaxPressure);
		final int rearMin = getIntValue(Key.RearMinPressure);
		final int rearMax = getIntValue(Key.RearMaxPressure);

		switch ((Key) key){
			case FrontMinPressure:
			case FrontMaxPressure:
			case RearMinPressure:
			// A min greater than its max is still accepted here, and clamp then returns the min
			// for every wheel value on that axle.
			case RearMaxPressure: {
				final Integer intValue = (Integer) value;
				return clamp(0, 1000, intValue);
			}

			// A null result means the label needs no change, so control breaks out and the final
			// return keeps the original value.
			case Mode0Label: {
				String processedStr = processModeLabel(Mode.MODE0, value);
				if(processedStr != null) return processedStr;
				break;
			}
			case Mode1Label: {
				String processedStr = processModeLabel(Mode.MODE1, value);
				if(processedStr != null) return processedStr;
				break;
			}
			case Mode2Label: {
				String processedStr = processModeLabel(Mode.MODE2, value);
				if(processedStr != null) return processedStr;
				break;
			}
			case Mode3Label: {
				String processedStr = processModeLabel(Mode.MODE3, value);
				if(processedStr != null) return processedStr;
				break;
			}
			case Mode0FrontLeftValue:
			case Mode0FrontRightValue:
			case Mode1FrontLeftValue:
			case Mode1FrontRightValue:
			case Mode2FrontLeftValue:
			case Mode2FrontRightValue:
			case Mode3FrontLeftValue:
			case Mode3FrontRightValue:{
				final Integer intValue = (Integer) value;
				// Clamping to the axle range first means a wheel value can never be above the axle
				// max or below the axle min, as long as min is not above max.
				int clampedVal = clamp(frontMin, frontMax, intValue);
				return clamp(0, 1000, clampedVal);
			}

			case Mode0RearLeftValue:
			case Mode0RearRightValue:
			case Mode1RearLeftValue:
			case Mode1RearRightValue:
			case Mode2RearLeftValue:
			case Mode2RearRightValue:
			case Mode3RearLeftValue:
			case Mode3RearRightValue:{
				final Integer intValue = (Integer) value;
				int clampedVal = clamp(rearMin, rearMax, intValue);
				return clamp(0, 1000, clampedVal);
			}
			default:
				return value;
		}
		// Reached only by the label cases when processModeLabel returns null.
		return value;
	}

	/**
	 * Returns null when the value is not a String or needs no change. A blank or whitespace-only
	 * label is replaced by the mode's default name, and a label longer than the resource limit is
	 * cut to that many characters. The length test uses the untrimmed string, so leading spaces
	 * count. Example: with a limit of 10, "ABCDEFGHIJKL" becomes "ABCDEFGHIJ", and "   " becomes
	 * the default name.
	 */
	private String processModeLabel(int modeId, Object value) {
		if(!(value instanceof String)) return null;
		String strValue = (String)value;
		int maxLength = App.getInstance().getResources().getInteger(R.integer.string_value_length_limit);
		if(strValue.trim().length() == 0) return getDefaultModeName(modeId);
		else if(strValue.length() > maxLength) return strValue.substring(0, maxLength);
		return null;
	}

	/**
	 * Picks the pressure key from getMode, the location and the side. For example, MODE2, REAR and
	 * RIGHT give Mode2RearRightValue. When getMode returns DISABLED, or the location or side is
	 * outside the declared values, no branch matches and the method returns null.
	 */
	public Key getKey(@Location int location, @Side int side){
		final int mode = getMode();
		switch (location){
			case Location.FRONT:
				switch (side){
					case Side.LEFT:
						if (mode == Mode.MODE0) return Key.Mode0FrontLeftValue;
						else if (mode == Mode.MODE1) return Key.Mode1FrontLeftValue;
						else if (mode == Mode.MODE2) return Key.Mode2FrontLeftValue;
						else if (mode == Mode.MODE3) return Key.Mode3FrontLeftValue;
						break;
					case Side.RIGHT:
						if (mode == Mode.MODE0) return Key.Mode0FrontRightValue;
						else if (mode == Mode.MODE1) return Key.Mode1FrontRightValue;
						else if (mode == Mode.MODE2) return Key.Mode2FrontRightValue;
						else if (mode == Mode.MODE3) return Key.Mode3FrontRightValue;
						break;
				}
				break;
			case Location.REAR:
				switch (side){
					case Side.LEFT:
						if (mode == Mode.MODE0) return Key.Mode0RearLeftValue;
						else if (mode == Mode.MODE1) return Key.Mode1RearLeftValue;
						else if (mode == Mode.MODE2) return Key.Mode2RearLeftValue;
						else if (mode == Mode.MODE3) return Key.Mode3RearLeftValue;
						break;
					case Side.RIGHT:
						if (mode == Mode.MODE0) return Key.Mode0RearRightValue;
						else if (mode == Mode.MODE1) return Key.Mode1RearRightValue;
						else if (mode == Mode.MODE2) return Key.Mode2RearRightValue;
						else if (mode == Mode.MODE3) return Key.Mode3RearRightValue;
						break;
				}
				break;
		}
		return null;
	}

	/**
	 * Converts a value in the user's selected unit into a whole hardware unit and exports it for
	 * the wheel of the current mode. In kPa, a result that is not a multiple of 10 is replaced by
	 * the current stored value snapped to a multiple of 10, up if the new value is larger and down
	 * otherwise. For example, with 123 stored, 127 gives roundUp(123) = 130 and 118 gives
	 * roundDown(123) = 120. A result that is already a multiple of 10, a result while the stored
	 * value is a multiple of 10 (such as 245 with 240 stored), or any result in another unit, is
	 * sent as it is.
	 */
	public void setPressureValue(@Location int location, @Side int side, float newValue) {
		final GlobalSettingsHub.PressureUnit unit = GlobalSettingsHub.getInstance().getSelectedPressureUnit();
		// Math.round on a float returns an int, with halves rounding up (12.5 becomes 13). That
		// int is held in the float newValue until the cast when it is exported.
		newValue = Math.round(GlobalSettingsHub.getInstance().toHardwarePressureUnit(newValue));
		if (newValue % 10 != 0 && unit == GlobalSettingsHub.PressureUnit.KPA){
			// The current value is read through getKey, which depends on getMode, so it is the
			// stored pressure of this wheel in the active mode.
			int currentValue = getIntValue(getKey(location, side));
			if (currentValue % 10 != 0)
				newValue = newValue > currentValue ? roundUp(currentValue) : roundDown(currentValue);
		}
		// getKey is called again here, so the key comes from the mode at this moment, and it is
		// null while the mode is DISABLED.
		exportValue(getKey(location, side), (int) newValue);
	}

	/**
	 * Formats the stored pressure of this wheel in the active mode. The key is null while getMode
	 * returns DISABLED.
	 */
	public String getPressureValue(@Location int location, @Side int side){
		return GlobalSettingsHub.getInstance().formatPressure(getIntValue(getKey(location, side)));
	}

	/**
	 * Upper bound first, then lower bound, so when min is greater than max the result is min.
	 * Example: clamp(40, 30, 35) gives min(30, 35) = 30, then max(40, 30) = 40.
	 */
	private int clamp(int min, int max, int value) {
		return Math.max(min,Math.min(max,value));
	}

	/**
	 * Rounds to the nearest multiple of 10 with halves going up: 125 becomes 130 and 124 becomes
	 * 120. Integer division truncates toward zero, so negative inputs do not follow this rule.
	 */
	private int round(int i){
		return (i + 5) / 10 * 10;
	}
	/**
	 * Adding 9 before dividing rounds up any remainder: 121 becomes 130, and 120 stays 120.
	 */
	private int roundUp(int i){
		return (i + 9) / 10 * 10;
	}
	/**
	 * Truncating division: 129 becomes 120. For negative values it moves toward zero, so -7
	 * becomes 0.
	 */
	private int roundDown(int i){
		return i / 10 * 10;
	}

	/**
	 * Modes 0 to 3 are the values that can be stored in LastUsedMode. DISABLED, value 4, comes
	 * only from getMode when DeflateDisable is set.
	 */
	@IntDef(value = {Mode.MODE0, Mode.MODE1, Mode.MODE2, Mode.MODE3, Mode.DISABLED})
	public @interface Mode{
		int MODE0 = 0,
				MODE1 = 1,
				MODE2 = 2,
				MODE3 = 3,
				DISABLED = 4;
	}

	/**
	 * Values stored in FrontConfig and RearConfig and sent with setFrontConfig or setRearConfig.
	 * NONE is the default when nothing is saved.
	 */
	@IntDef(value = {Configuration.NONE, Configuration.JOINED, Configuration.SPLIT})
	public @interface Configuration {
		int NONE = 0,
				JOINED = 1,
				SPLIT = 2;
	}

	/**
	 * Axle selector used by getKey and passed through to the pressure packet builders.
	 */
	@IntDef(value = {Location.FRONT, Location.REAR})
	public @interface Location{
		int FRONT = 0,
				REAR = 1;
	}

	/**
	 * Wheel side, used together with Location to choose one of the four wheels in a mode.
	 */
	@IntDef(value = {Side.LEFT, Side.RIGHT})
	public @interface Side{
		int LEFT = 0,
				RIGHT = 1;
	}

	/**
	 * Inner class, so it holds the hub and reaches the handler and runnable fields. Posting runs
	 * the first poll as soon as the handler thread is free, instead of after a five-minute delay.
	 */
	private class Receiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			mLessFrequentUpdateHandler.post(mLessFrequentUpdateRunnable);
		}
	}

}
