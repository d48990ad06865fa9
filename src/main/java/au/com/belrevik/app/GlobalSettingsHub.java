/*
 * Keeps app-wide settings and controller-reported state in one lazily created singleton, storing
 * them through the HubBase key/value methods. The constructor loads display units, module choices
 * and flags from shared preferences, and doExportValue writes them back when a persisted key is
 * exported. Serial packets enter through the static handleIncomingPacket, which updates module
 * install states, assembles the controller's Bluetooth address, or routes a value to importValue,
 * where error codes raise a dialog and firmware numbers lead to a broadcast. Each
 * "arb_device_connected" local broadcast makes requestSettingsUpdate ask the controller for all of
 * this state again. The other methods convert and format speeds, pressures, altitudes, angles and
 * bearings in the units the user picked.
 */
package au.com.belrevik.app;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.TextView;

import au.com.belrevik.app.serial.ARBSerial;
import au.com.belrevik.app.serial.modules.ARBModuleBluetoothInfo;
import au.com.belrevik.app.serial.modules.ARBModuleFridge;
import au.com.belrevik.app.serial.modules.ARBModuleMisc;
import au.com.belrevik.app.serial.modules.ARBModuleTpms;
import au.com.belrevik.app.serial.packets.ARBPacket;
import au.com.belrevik.app.serial.packets.ARBPacketCommandSetValue;
import au.com.belrevik.app.ui.activities.BaseActivity;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Central location for accessing global settings for the application.
 *
 */
public class GlobalSettingsHub extends HubBase
{
    // Internal
    private static GlobalSettingsHub sInstance;
    /**
     * Last error code recorded by displayErrorAlert; stays -1 until one is recorded.
     */
    private int mCurErrorCode = -1;
    /**
     * Only one error dialog exists at a time: displayErrorAlert skips new errors while it is
     * showing, and activityBeingDestroyed dismisses and drops it.
     */
    private AlertDialog mErrorDialog;
    /**
     * Raw version from the controller, with the major number in the high byte and the minor in the
     * low byte; see getFirmwareMajorVersionNumber.
     */
    private int mFirmwareVersionNumber;
    private int mFirmwareBuildNumber;
    /**
     * Stays -1 until the controller reports a memory bank.
     */
    private int mFirmwareMemoryBank = -1;
    /**
     * Set when a new version number arrives and cleared when the next build number sends
     * FIRMWARE_VERSION_CHANGED, so each version change gives one broadcast.
     */
    private boolean mFirmwareVersionChanged;

    // Units
    public enum TemperatureUnit {
        /**
         * The unit enums are persisted as localized resource strings, not by constant name, so a
         * stored choice matches only while the resource text it was saved with is unchanged.
         */
        CELSIUS,
        FAHRENHEIT
    }

    public enum PressureUnit {
        KPA,
        BAR,
        PSI
    }

    public enum SpeedUnit {
        METRIC,
        IMPERIAL
    }

    public enum AngleUnit {
        DEGREES,
        GRADIENT
    }

    // Settings keys
    private static final String kAutoNightModeBrightness = "AutoNightModeBrightness";
    /**
     * The four input-state keys are public and are written only in demo mode by doExportValue.
     */
    public static final String kAccessoryPowerOn = "AccessoryPowerOn";
    public static final String kLowBeamOn = "LowBeamOn";
    public static final String kHighBeamOn = "HighBeamOn";
    public static final String kReverseOn = "ReverseOn";
    /**
     * Unit keys hold the localized display string of the chosen unit, which the constructor
     * compares against the same resource strings.
     */
    private static final String kTemperatureUnit = "TemperatureUnit";
    private static final String kBluetoothAddress = "BluetoothAddress";
    private static final String kPressureUnit = "PressureUnit";
    private static final String kSpeedUnit = "SpeedUnit";
    private static final String kAngleUnit = "AngleUnit";
    private static final String kFavoriteModuleLeft = "FavoriteModuleLeft";
    private static final String kFavoriteModuleRight = "FavoriteModuleRight";
    private static final String kLastUsedModuleLeft = "LastUsedModuleLeft";
    private static final String kLastUsedModuleRight = "LastUsedModuleRight";
    private static final String kIBDActivated = "IBDActivated";
    /**
     * Both timestamps are stored as longs, and their getters return 0 when nothing was stored.
     */
    private static final String kLastUpdateCheck = "UpdateCheckDate";
    private static final String kLastUpdateNoInternetMsg = "UpdateNoInternetDate";
    private static final String kInclinometerViewFront = "InclinometerViewFront";

    // Unit conversions
    private static float MPH_MULTIPLIER = 2.2369f;
    /**
     * Multiply a speed in metres per second: 10 m/s gives 36 km/h or about 22.4 mph.
     */
    private static float KPH_MULTIPLIER = 3.6f;
    /**
     * Metres to feet, used by formatAltitude.
     */
    private static float FT_MULTIPLIER = 3.28084f;

    /**
     * Controller pressures are in kPa; these pairs convert to and from PSI and bar, e.g. 200 kPa
     * times KPA_PSI is about 29.0 PSI, and 2.5 bar times 100 is 250 kPa.
     */
    private static float PSI_KPA_MULTIPLIER = 6.8947573f;
    private static float KPA_PSI_MULTIPLIER = 1.0f/PSI_KPA_MULTIPLIER;
    private static float BAR_KPA_MULTIPLIER = 100.0f;
    private static float KPA_BAR_MULTIPLIER = 1.0f/BAR_KPA_MULTIPLIER;

    // Broadcasts
    public static final String THEME_CHANGED = "theme_changed";
    /**
     * These are sent with the application context's sendBroadcast, not the LocalBroadcastManager
     * the hub listens on, so their receivers must register with a context rather than the local
     * manager.
     */
    public static final String FIRMWARE_VERSION_CHANGED = "firmware_version_check";
    public static final String ACCESSORY_CHANGED = "accessory_changed";
    public static final String EXTRA_ACCESSORY_STATE = "accessory_state";

    // Keys
    public enum Key implements IKey {
        /**
         * Keys into the HubBase value store; importValue stores every value passed to it as a
         * Boolean, so keys fed from serial packets read back true only when the raw value was 1.
         */
        AutoNightModeBrightness,
        InputStatusAccessoryPowerOn,
        InputStatusLowBeamOn,
        InputStatusHighBeamOn,
        InputStatusReverseOn,
        TemperatureUnit,
        PressureUnit,
        SpeedUnit,
        ErrorCode,
        FirmwareVersionNumber,
        FirmwareMemoryBank,
        FirmwareBuildNumber,
        DemoMode,
        FavoriteModuleLeft,
        FavoriteModuleRight,
        LastUsedModuleLeft,
        LastUsedModuleRight,
        IBDActivated,
        CheckboxTractionFront,
        CheckboxTractionRear,
        CheckboxCompressor,
        CheckboxSwitchboard,
        CheckboxBattery,
        CheckboxSpeedometer,
        CheckboxAirSuspension,
        CheckboxFridge,
        CheckboxInclinometer,
        CheckboxClock,
        AngleUnit,
        InclinometerViewFront
    }

    // Delays screen brightness adjustment after a light state change.
    private static Timer mDimmerDelayTimer;

    /**
     * Re-requests all controller state each time a device-connected broadcast arrives; it is
     * registered in the constructor and unregistered in clearInstance.
     */
    private class Receiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            requestSettingsUpdate();
        }
    }

    private final Receiver receiver = new Receiver();

    /**
     * Preferences are read only here, so later direct writes to them are not seen until
     * clearInstance is followed by a new getInstance; input states and demo mode always start
     * false whatever was stored.
     */
    private GlobalSettingsHub()
    {
        SharedPreferences sharedPref = App.getSettings();
        Resources res = App.getInstance().getResources();

        // Update states
        values.put(Key.InputStatusAccessoryPowerOn, false);
        values.put(Key.InputStatusLowBeamOn, false);
        values.put(Key.InputStatusHighBeamOn, false);
        values.put(Key.InputStatusReverseOn, false);
        // -1 is returned when no brightness was ever saved.
        values.put(Key.AutoNightModeBrightness, sharedPref.getFloat(kAutoNightModeBrightness, -1.0f));

        // Read stored preferences for units
        String temperatureUnitStr = res.getString(R.string.celsius);
        // Any stored text other than the Celsius string, including the Fahrenheit string, selects
        // FAHRENHEIT.
        if (sharedPref.getString(kTemperatureUnit, temperatureUnitStr).equals(temperatureUnitStr))
            values.put(Key.TemperatureUnit, TemperatureUnit.CELSIUS);
        else
            values.put(Key.TemperatureUnit, TemperatureUnit.FAHRENHEIT);

        String pressureUnitKpaStr = res.getString(R.string.kpa);
        String pressureUnitBarStr = res.getString(R.string.bar);
        String pressureUnitPsiStr = res.getString(R.string.psi);
        String pressureUnitStr = sharedPref.getString(kPressureUnit, pressureUnitKpaStr);
        // Only exact matches of the bar or psi text select those units; any other stored text, or
        // none, gives KPA.
        if (pressureUnitStr.equals(pressureUnitBarStr))
            values.put(Key.PressureUnit, PressureUnit.BAR);
        else if (pressureUnitStr.equals(pressureUnitPsiStr))
            values.put(Key.PressureUnit, PressureUnit.PSI);
        else
            values.put(Key.PressureUnit, PressureUnit.KPA);


        String speedUnitMetricStr = res.getString(R.string.metric);
        String speedUnitStr = sharedPref.getString(kSpeedUnit, speedUnitMetricStr);
        // Anything but the metric text selects IMPERIAL.
        if (speedUnitStr.equals(speedUnitMetricStr))
            values.put(Key.SpeedUnit, SpeedUnit.METRIC);
        else
            values.put(Key.SpeedUnit, SpeedUnit.IMPERIAL);

        String angleUnitDegreesStr = res.getString(R.string.angle_degrees);
        String angleUnitGradientStr = sharedPref.getString(kAngleUnit, angleUnitDegreesStr);
        // Anything but the degrees text selects GRADIENT.
        if (angleUnitGradientStr.equals(angleUnitDegreesStr))
            values.put(Key.AngleUnit, AngleUnit.DEGREES);
        else
            values.put(Key.AngleUnit, AngleUnit.GRADIENT);

        // Module settings
        values.put(Key.FavoriteModuleLeft, sharedPref.getInt(kFavoriteModuleLeft, -1));
        // Each of the four module slots reads back as -1 when nothing was saved for it.
        values.put(Key.FavoriteModuleRight, sharedPref.getInt(kFavoriteModuleRight, -1));
        values.put(Key.LastUsedModuleLeft, sharedPref.getInt(kLastUsedModuleLeft, -1));
        values.put(Key.LastUsedModuleRight, sharedPref.getInt(kLastUsedModuleRight, -1));

        // Demo mode
        values.put(Key.DemoMode, false);

        values.put(Key.IBDActivated, sharedPref.getBoolean(kIBDActivated, false));

        // Settings preferences
        values.put(Key.InclinometerViewFront, sharedPref.getBoolean(kInclinometerViewFront, false));

        // Create receiver to get indications of device connection
        IntentFilter filter = new IntentFilter("arb_device_connected");
        // Registered with LocalBroadcastManager, so only broadcasts sent through that manager in
        // this process reach the receiver.
        LocalBroadcastManager.getInstance(App.getInstance()).registerReceiver(receiver, filter);
    }

    public static boolean hasInstance()
    {
        // Lets callers check for the hub without creating it, since creation registers a receiver
        // and reads preferences.
        return sInstance != null;
    }

    public static GlobalSettingsHub getInstance()
    {
        // Created on first use; after clearInstance the next call builds a fresh hub that rereads
        // preferences.
        if (sInstance == null)
        {
            sInstance = new GlobalSettingsHub();
        }

        return sInstance;
    }

    public static void clearInstance()
    {
        if (sInstance != null) {
            // A dropped hub must not keep asking the controller for everything on each connect
            LocalBroadcastManager.getInstance(App.getInstance()).unregisterReceiver(sInstance.receiver);
            // The static mDimmerDelayTimer is not touched here, so a pending brightness adjustment
            // still runs.
            sInstance = null;
        }
    }

    /**
     * -1 marks a byte not yet received; buildBtAddress returns null while any byte is still -1.
     */
    private static int[] bluetoothAddress = {-1,-1,-1,-1,-1,-1}; //setup default for comparison later.

    /**
     * Items 0 to 5 each fill one byte of the six-byte address; other items are ignored. The array
     * is static, so it survives clearInstance(). Once all six bytes are valid, every later address
     * packet saves the address again and resends the command.
     */
    private static void handleIncomingBluetoothInfoPacket(ARBPacket packet) {
        switch (packet.item)
        {
            case ARBModuleBluetoothInfo.BD_ADDRESS_BYTE_0:
                bluetoothAddress[0] = packet.data;
                break;
            case ARBModuleBluetoothInfo.BD_ADDRESS_BYTE_1:
                bluetoothAddress[1] = packet.data;
                break;
            case ARBModuleBluetoothInfo.BD_ADDRESS_BYTE_2:
                bluetoothAddress[2] = packet.data;
                break;
            case ARBModuleBluetoothInfo.BD_ADDRESS_BYTE_3:
                bluetoothAddress[3] = packet.data;
                break;
            case ARBModuleBluetoothInfo.BD_ADDRESS_BYTE_4:
                bluetoothAddress[4] = packet.data;
                break;
            case ARBModuleBluetoothInfo.BD_ADDRESS_BYTE_5:
                bluetoothAddress[5] = packet.data;
                break;
            default:
                // The controller's echo of the command sent below must not send it again.
                return;
        }

        // Runs after every address byte, but yields an address only once all six bytes are in
        // range.
        String btAddress = buildBtAddress(bluetoothAddress);
        if (btAddress == null)
            return;

        Log.i("ARBLINX", "Controller sent bluetooth address : "+btAddress);
        GlobalSettingsHub.saveBtAddress(btAddress);

        ARBSerial arbSerial = ARBSerial.getInstance();
        // After saving, sends value 1 on the confirmation item of the Bluetooth info module.
        arbSerial.sendMessage(new ARBPacketCommandSetValue(ARBPacket.MODULE_BLUETOOTH_INFO, ARBModuleBluetoothInfo.BD_ADDRESS_CONFIRMED_BY_APP, 1));
    }

    public static boolean isBtAddressReceived() {
        // Looks only at byte 5, so earlier bytes may still be -1 when this returns true.
        return bluetoothAddress[5] != -1;
    }

    /**
     * Turns each value into two lower-case hex digits joined by colons, then upper-cases the
     * result: {1,2,3,4,5,171} gives "01:02:03:04:05:AB". A value below 0 or above 255 gives null,
     * and so does an address with four zero bytes in a row anywhere.
     */
    public static String buildBtAddress(int[] byteArray) {
        StringBuilder btAddress = new StringBuilder();
        String addressPart;

        for (int i = 0; i < byteArray.length; i++) {
            if (byteArray[i] < 0)
                return null;

            if (byteArray[i] > 255)
                return null;

            addressPart = String.format("%02x", byteArray[i]);
            btAddress.append(addressPart);
            if (i != byteArray.length - 1)
                btAddress.append(":");
        }

        if (btAddress.toString().contains("00:00:00:00"))
            return null;

        return btAddress.toString().toUpperCase();
    }

    /**
     * Upper-cases again so every caller's address is stored in one case; commit writes before
     * returning.
     */
    public static void saveBtAddress(String btAddress) {
        App.getSettings().edit().putString(kBluetoothAddress, btAddress.toUpperCase()).commit();
    }

    /**
     * Apart from the Bluetooth info module, dispatch goes by packet.item against the ARBModuleMisc
     * constants.
     */
    public static void handleIncomingPacket(ARBPacket packet)
    {
        if (packet.module == ARBPacket.MODULE_BLUETOOTH_INFO) {
            handleIncomingBluetoothInfoPacket(packet);
            return;
        }

        Key key = null;
        // Install-state items update the module registry directly and leave key null, so they stop
        // at the null check below, as do items no case matches.
        switch (packet.item)
        {
            case ARBModuleMisc.INPUT_STATE_ACC:
                key = Key.InputStatusAccessoryPowerOn;
                break;

            case ARBModuleMisc.INPUT_STATE_LOW_BEAM:
                key = Key.InputStatusLowBeamOn;
                break;

            case ARBModuleMisc.INPUT_STATE_HIGH_BEAM:
                key = Key.InputStatusHighBeamOn;
                break;

            case ARBModuleMisc.INPUT_STATE_REVERSE:
                key = Key.InputStatusReverseOn;
                break;

            case ARBModuleMisc.ERROR_CODE:
                key = Key.ErrorCode;
                break;

            case ARBModuleMisc.FIRMWARE_VERSION_NUMBER:
                key = Key.FirmwareVersionNumber;
                break;

            case ARBModuleMisc.FIRMWARE_BUILD_NUMBER:
                key = Key.FirmwareBuildNumber;
                break;

            case ARBModuleMisc.FIRMWARE_UPDATE_MODE:
                // Only logged; key stays null, so nothing is stored.
                Log.i("Incoming", "Firmware update response");
                break;

            case ARBModuleMisc.FIRMWARE_MEMORY_BANK:
                key = Key.FirmwareMemoryBank;
                break;

            // Module installation states
            case ARBModuleMisc.CHECKBOX_TRACTION_FRONT:
                // Any non-zero data marks the module installed and zero marks it not installed.
                ModuleRegistry.getInstance().getModuleForType(Module.ModuleType.TRACTION_FRONT).setModuleInstalledNotified(packet.data != 0);
                break;

            case ARBModuleMisc.CHECKBOX_TRACTION_REAR:
                ModuleRegistry.getInstance().getModuleForType(Module.ModuleType.TRACTION_REAR).setModuleInstalledNotified(packet.data != 0);
                break;

            case ARBModuleMisc.CHECKBOX_COMPRESSOR:
                ModuleRegistry.getInstance().getModuleForType(Module.ModuleType.COMPRESSOR).setModuleInstalledNotified(packet.data != 0);
                break;

            case ARBModuleMisc.CHECKBOX_SWITCHBOARD:
                ModuleRegistry.getInstance().getModuleForType(Module.ModuleType.SWITCHBOARD).setModuleInstalledNotified(packet.data != 0);
                break;

            case ARBModuleMisc.CHECKBOX_BATTERY:
                ModuleRegistry.getInstance().getModuleForType(Module.ModuleType.BATTERY).setModuleInstalledNotified(packet.data != 0);
                break;

            case ARBModuleMisc.CHECKBOX_SPEEDOMETER:
                ModuleRegistry.getInstance().getModuleForType(Module.ModuleType.GPS).setModuleInstalledNotified(packet.data != 0);
                break;

            case ARBModuleMisc.CHECKBOX_AIR_SUSPENSION:
                ModuleRegistry.getInstance().getModuleForType(Module.ModuleType.AIR_SUSPENSION).setModuleInstalledNotified(packet.data != 0);
                break;

            case ARBModuleMisc.CHECKBOX_FRIDGE_1:
                ModuleRegistry.getInstance().getModuleForType(Module.ModuleType.FRIDGE1).setModuleInstalledNotified(packet.data != 0);
                break;

            case ARBModuleMisc.CHECKBOX_INCLINOMETER_PITCH:
                ModuleRegistry.getInstance().getModuleForType(Module.ModuleType.INCLINOMETER_PITCH).setModuleInstalledNotified(packet.data != 0);
                break;

            case ARBModuleMisc.CHECKBOX_INCLINOMETER_ROLL:
                ModuleRegistry.getInstance().getModuleForType(Module.ModuleType.INCLINOMETER_ROLL).setModuleInstalledNotified(packet.data != 0);
                break;

            case ARBModuleMisc.CHECKBOX_FRIDGE_2:
                ModuleRegistry.getInstance().getModuleForType(Module.ModuleType.FRIDGE2).setModuleInstalledNotified(packet.data != 0);
                break;

            case ARBModuleMisc.CHECKBOX_TPMS_VEHICLE:
                // The two TPMS cases act only when the registry returns a module for the type.
                Module module = ModuleRegistry.getInstance().getModuleForType(Module.ModuleType.TPMS_VEHICLE);

                if (module != null) {
                    Log.e("Settings", "TPMS Vehicle Value: "+packet.data);
                    module.setModuleInstalledNotified(packet.data != 0);
                }
                break;

            case ARBModuleMisc.CHECKBOX_TPMS_TRAILER:
                module = ModuleRegistry.getInstance().getModuleForType(Module.ModuleType.TPMS_TRAILER);

                if (module != null) {
                    module.setModuleInstalledNotified(packet.data != 0);
                }
                break;

        }

        if (key == null)
            return;

        // Because this method is static, getInstance may create the hub here.
        getInstance().importValue(key, packet.data);

        // Adjust screen brightness based on light states, delayed by 1.5 seconds.
        if (key.equals(Key.InputStatusLowBeamOn) || key.equals(Key.InputStatusHighBeamOn)) {
            // Each light change cancels the pending adjustment and schedules a new one, so a burst
            // of changes leads to one adjustment 1.5 s after the last; the task runs on the
            // Timer's own thread.
            if (mDimmerDelayTimer != null)
            {
                mDimmerDelayTimer.cancel();
            }

            mDimmerDelayTimer = new Timer();
            mDimmerDelayTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    App.adjustScreenBrightness();
                }
            }, 1500);
        }
    }

    /**
     * Broadcasts a key-down then a key-up with the same code so receivers see one complete button
     * press.
     */
    private static void sendMediaButton(int keyCode)
    {
        KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        intent.putExtra(Intent.EXTRA_KEY_EVENT, event);
        App.getInstance().sendBroadcast(intent);

        event = new KeyEvent(KeyEvent.ACTION_UP, keyCode);
        intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        intent.putExtra(Intent.EXTRA_KEY_EVENT, event);
        App.getInstance().sendBroadcast(intent);
    }

    /**
     * Reads the default locale's separator, e.g. ',' in German, and falls back to '.' when that
     * locale's NumberFormat is not a DecimalFormat.
     */
    public static char getDecimalSeparator()
    {
        NumberFormat nf = NumberFormat.getInstance();
        if (nf instanceof DecimalFormat)
        {
            DecimalFormatSymbols dfs = ((DecimalFormat) nf).getDecimalFormatSymbols();
            return dfs.getDecimalSeparator();
        }

        return '.';
    }

    /**
     * Replaces the locale's separator with '.' before Float.parseFloat, so "12,5" parses as 12.5
     * under a comma locale, and "12.5" is still accepted there; text that fails is logged and the
     * NumberFormatException is thrown on.
     */
    public static float parseFloat(String floatString)
    {
        char separator = getDecimalSeparator();
        if (separator != '.')
        {
            String removedSeps = floatString.replace(separator, '.');
            floatString = removedSeps;
        }

        float retVal = 0.0f;
        try
        {
            retVal = Float.parseFloat(floatString);
        } catch (NumberFormatException exc) {
            Log.e("ARBLINX", "Unable to parse float from string");
            throw exc;
        }

        return retVal;
    }

    public boolean isIBDActivated()
    {
        return getBoolValue(Key.IBDActivated);
    }

    public TemperatureUnit getSelectedTemperatureUnit()
    {
        return (TemperatureUnit)getValue(Key.TemperatureUnit);
    }

    /**
     * The default branch shares the Celsius text with CELSIUS.
     */
    public String getSelectedTemperatureUnitString()
    {
        Resources res = App.getInstance().getResources();
        String retVal = "";
        switch (getSelectedTemperatureUnit())
        {
            default:
            case CELSIUS:
                retVal = res.getString(R.string.celsius);
                break;
            case FAHRENHEIT:
                retVal = res.getString(R.string.fahrenheit);
                break;
        }
        return retVal;
    }

    /**
     * Converts whole degrees Celsius, cutting toward zero: 25 gives 77, and -3 gives 26 because
     * 26.6 is truncated; any unit but FAHRENHEIT returns the input unchanged.
     */
    public int convertCto(int degrees, TemperatureUnit unit)
    {
        if (unit == TemperatureUnit.FAHRENHEIT)
            degrees = (int)(((double) degrees) * 9.0 / 5.0 + 32.0);

        return degrees;
    }

    public PressureUnit getSelectedPressureUnit()
    {
        return (PressureUnit) getValue(Key.PressureUnit);
    }

    /**
     * Returns an empty string if no case matches.
     */
    public String getSelectedPressureUnitString()
    {
        Resources res = App.getInstance().getResources();
        String retVal = "";
        switch (getSelectedPressureUnit())
        {
            case KPA:
                retVal = res.getString(R.string.kpa);
                break;
            case BAR:
                retVal = res.getString(R.string.bar);
                break;
            case PSI:
                retVal = res.getString(R.string.psi);
                break;
        }
        return retVal;
    }

    public boolean getInclinometerRollViewFront()
    {
        return getBoolValue(Key.InclinometerViewFront);
    }

    /**
     * Written with commit, so the value is on disk when this returns; both timestamps bypass the
     * value store and go straight to preferences.
     */
    public void setLastUpdateCheck(long time)
    {
        App.getSettings().edit().putLong(kLastUpdateCheck, time).commit();
    }

    /**
     * Returns 0 when no check was ever stored.
     */
    public long getLastUpdateCheck()
    {
        return App.getSettings().getLong(kLastUpdateCheck, 0);
    }

    public void setLastUpdateNoInternetMessage(long time)
    {
        App.getSettings().edit().putLong(kLastUpdateNoInternetMsg, time).commit();
    }

    public long getLastUpdateNoInternetMessage()
    {
        return App.getSettings().getLong(kLastUpdateNoInternetMsg, 0);
    }

    /**
     * Turns a kPa value from the controller into the selected unit: 200 gives about 29.0 for PSI,
     * 2.0 for BAR, and stays 200 for KPA.
     */
    public float fromHardwarePressureUnit(float degrees)
    {
        switch (getInstance().getSelectedPressureUnit())
        {
            case PSI:
                degrees *= KPA_PSI_MULTIPLIER;
                break;

            case BAR:
                degrees *= KPA_BAR_MULTIPLIER;
                break;

            case KPA:
            default:
                break;
        }

        return degrees;
    }

    /**
     * Reverses fromHardwarePressureUnit for values going back to the controller: 30 PSI becomes
     * about 206.8 kPa, and 2.2 bar becomes 220.
     */
    public float toHardwarePressureUnit(float degrees)
    {
        switch (getInstance().getSelectedPressureUnit())
        {
            case PSI:
                degrees *= PSI_KPA_MULTIPLIER;
                break;

            case BAR:
                degrees *= BAR_KPA_MULTIPLIER;
                break;

            case KPA:
            default:
                break;
        }

        return degrees;
    }

    /**
     * Bar keeps one decimal and the other units none: 215 kPa shows "2.2" in bar, "31" in PSI and
     * "215" in kPa. String.format uses the default locale, so the decimal mark follows it, which
     * parseFloat accepts back.
     */
    public String formatPressure(float pressure)
    {
        String format = "%.0f";
        switch (getInstance().getSelectedPressureUnit())
        {
            case BAR:
                format = "%.1f";
                break;
            default:
                break;
        }

        return String.format(format, fromHardwarePressureUnit(pressure));
    }

    /**
     * Uses the same multipliers as fromHardwarePressureUnit, but takes the unit as a parameter and
     * works in double precision.
     */
    public double convertKpaTo(double degrees, PressureUnit unit)
    {
        switch (unit)
        {
            case PSI:
                degrees *= KPA_PSI_MULTIPLIER;
                break;

            case BAR:
                degrees *= KPA_BAR_MULTIPLIER;
                break;

            case KPA:
            default:
                break;
        }

        return degrees;
    }

    /*
     * Function to get android key input type depending on pressure unit.
     */
    public int getPressureInputType()
    {
        // Only bar allows a decimal point, matching formatPressure, which shows decimals only for
        // bar.
        int retVal;
        switch (getInstance().getSelectedPressureUnit())
        {
            case BAR:
                retVal = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
                break;
            case PSI:
                retVal = InputType.TYPE_CLASS_NUMBER;
                break;
            case KPA:
            default:
                retVal = InputType.TYPE_CLASS_NUMBER;
                break;
        }

        return retVal;
    }

    public SpeedUnit getSelectedSpeedUnit()
    {
        return (SpeedUnit)getValue(Key.SpeedUnit);
    }

    public String getSelectedSpeedUnitString()
    {
        Resources res = App.getInstance().getResources();
        String retVal = "";
        switch (getSelectedSpeedUnit())
        {
            case METRIC:
                retVal = res.getString(R.string.kph);
                break;
            case IMPERIAL:
                retVal = res.getString(R.string.mph);
                break;
        }
        return retVal;
    }

    /**
     * Altitude follows the speed unit: metric shows metres and imperial shows feet.
     */
    public String getSelectedAltitudeUnitString()
    {
        Resources res = App.getInstance().getResources();
        String retVal = "";
        switch (getSelectedSpeedUnit())
        {
            case METRIC:
                retVal = res.getString(R.string.metres);
                break;
            case IMPERIAL:
                retVal = res.getString(R.string.feet);
                break;
        }
        return retVal;
    }

    public AngleUnit getSelectedAngleUnit()
    {
        return (AngleUnit)getValue(Key.AngleUnit);
    }

    /**
     * Integer division by 256 takes the high byte: version 261 is major 1, and % 256 below gives
     * minor 5.
     */
    public int getFirmwareMajorVersionNumber()
    {
        return mFirmwareVersionNumber / 256;
    }

    public int getFirmwareMinorVersionNumber()
    {
        return mFirmwareVersionNumber % 256;
    }

    public int getFirmwareBuildNumber() {
        return mFirmwareBuildNumber;
    }

    public int getFirmwareMemoryBank() {
        return mFirmwareMemoryBank;
    }

    /**
     * Only versions 1.0 to 1.4 give false; 1.5, 2.0 and major 0 give true. Before any version
     * arrives the field is 0, which also gives true.
     */
    public boolean getFirmwareUsesVoltageMillivolts()
    {
        int majorVerNum = getFirmwareMajorVersionNumber();
        int minorVerNum = getFirmwareMinorVersionNumber();

        // Check version number to determine the value of voltage coming from ARBlinx
        if (majorVerNum == 1 && minorVerNum < 5)
            return false;
        else
            return true;
    }

    /**
     * Scales, then rounds to whole units: 10 gives "36" in metric and "22" in imperial.
     */
    public String formatSpeed(float speed)
    {
        float multiplier;
        switch (getInstance().getSelectedSpeedUnit())
        {
            case IMPERIAL:
                multiplier = MPH_MULTIPLIER;
                break;

            case METRIC:
            default:
                multiplier = KPH_MULTIPLIER;
                break;
        }

        return String.format("%.0f", speed * multiplier);
    }

    /**
     * Returns the unrounded value for the unit passed in, not the selected one.
     */
    public float getSpeed(float speed, SpeedUnit unit)
    {
        float multiplier;
        switch (unit)
        {
            case IMPERIAL:
                multiplier = MPH_MULTIPLIER;
                break;

            case METRIC:
            default:
                multiplier = KPH_MULTIPLIER;
                break;
        }

        return speed * multiplier;
    }

    /**
     * Metric leaves the value as it is, while imperial turns 100 into "328".
     */
    public String formatAltitude(double altitude)
    {
        double multiplier;
        switch (getInstance().getSelectedSpeedUnit())
        {
            case IMPERIAL:
                multiplier = FT_MULTIPLIER;
                break;

            case METRIC:
            default:
                multiplier = 1;
                break;
        }

        return String.format("%.0f", altitude * multiplier);
    }

    /**
     * Index 0 covers 348.75 to 11.25 and each later index the next 22.5° sector, so the array
     * needs sixteen entries, the first centred on 0°.
     */
    public String formatBearing(float bearing) {
        Resources res = App.getInstance().getResources();
        String[] bearings = res.getStringArray(R.array.bearings);

        // Offset by half a sector so each direction is centred on its bearing
        double adjusted = (bearing + 11.25) % 360.0;

        // For a bearing from 0 up to 360 the index runs 0 to 15: 350 gives 1.25 and index 0, and
        // 100 gives 111.25 and index 4.
        int index = (int) Math.floor(adjusted / 22.5);

        return bearings[index];
    }

    /**
     * Null until saveBtAddress has stored an address.
     */
    public String getBluetoothAddressController() {
        return App.getSettings().getString(kBluetoothAddress,null);
    }

    /**
     * In gradient mode any angle beyond ±60° shows as "0%", and other angles show their slope in
     * percent, so 30° gives "58%"; the sign is dropped in both modes, so -12 shows "12".
     */
    public String convertAngle(int angle)
    {
        String retVal;

        switch (getInstance().getSelectedAngleUnit())
        {
            case GRADIENT:
                angle = (int)Math.round(degreesToGradient(Math.abs(angle) > 60 ? 0 : angle));
                int angleGradient = Math.round(angle);
                retVal = String.format(Locale.US, "%d%%", Math.abs(angleGradient));
                break;

            case DEGREES:
            default:
                retVal = String.format(Locale.US, "%d", Math.abs(angle));
                break;
        }

        return retVal;
    }

    /**
     * Treats the input as being in the selected unit, so in gradient mode a gradient of 100 gives
     * 45; the result is never negative.
     */
    public int getAngleInDegrees(int angle)
    {
        switch (getInstance().getSelectedAngleUnit())
        {
            case GRADIENT:
                angle = (int)Math.round(gradientToDegrees(angle));
                break;

            case DEGREES:
            default:
                break;
        }

        return Math.abs(angle);
    }

    /**
     * Without a symbol both units give a bare number; with one, gradient mode uses its own symbol
     * in place of the degree sign, so 45° shows as 100 followed by that symbol.
     */
    public String formatAngle(int angle, boolean withSymbol)
    {
        String angleString;
        String degreeSymbol = "";
        if (withSymbol) degreeSymbol = App.getInstance().getResources().getString(R.string.angle_degrees_symbol);

        switch (getInstance().getSelectedAngleUnit())
        {
            case GRADIENT:
            {
                String gradientSymbol = withSymbol ? App.getInstance().getResources().getString(R.string.angle_gradient_symbol) : degreeSymbol;
                int gradient = (int)Math.round(degreesToGradient(angle));
                    angleString = String.format(Locale.US, "%d%s", Math.abs(gradient), gradientSymbol);
                break;
            }

            case DEGREES:
            default:
                angleString = String.format(Locale.US, "%d%s", Math.abs(angle), degreeSymbol);
                break;
        }

        return angleString;
    }

    /**
     * 45° gives 100 and 10° about 17.6; near 90° the value grows without bound.
     */
    public double degreesToGradient(double degrees)
    {
        return Math.tan(Math.toRadians(degrees)) * 100.0;
    }

    /**
     * A gradient of 100 gives 45° and 0 gives 0°.
     */
    public static double gradientToDegrees(double gradient)
    {
        return Math.toDegrees(Math.atan(gradient / 100.0));
    }

    public boolean getIsInDemoMode()
    {
        return getBoolValue(Key.DemoMode);
    }

    /**
     * Persisted keys are written to preferences with commit, unit enums as their localized text so
     * the constructor can match them on the next start; keys not handled here stay only in memory.
     */
    @Override
    protected void doExportValue(IKey k, Object value)
    {
        if (k.equals(Key.AutoNightModeBrightness))
        {
            App.getSettings().edit().putFloat(kAutoNightModeBrightness, (float)value).commit();
            // Applies the new brightness straight away, once it is saved.
            App.adjustScreenBrightness();
        }
        else if (k.equals(Key.TemperatureUnit))
        {
            String unitStr = null;
            Resources res = App.getInstance().getResources();

            TemperatureUnit unit = (TemperatureUnit)value;
            if (unit == TemperatureUnit.CELSIUS) unitStr = res.getString(R.string.celsius);
            else unitStr = res.getString(R.string.fahrenheit);

            App.getSettings().edit().putString(kTemperatureUnit, unitStr).commit();
        }
        else if (k.equals(Key.PressureUnit))
        {
            String unitStr = null;
            Resources res = App.getInstance().getResources();

            PressureUnit unit = (PressureUnit)value;
            if (unit == PressureUnit.BAR) unitStr = res.getString(R.string.bar);
            else if (unit == PressureUnit.PSI) unitStr = res.getString(R.string.psi);
            else unitStr = res.getString(R.string.kpa);

            App.getSettings().edit().putString(kPressureUnit, unitStr).commit();
        }
        else if (k.equals(Key.SpeedUnit))
        {
            String unitStr = null;
            Resources res = App.getInstance().getResources();

            SpeedUnit unit = (SpeedUnit)value;
            if (unit == SpeedUnit.METRIC) unitStr = res.getString(R.string.metric);
            else unitStr = res.getString(R.string.imperial);

            App.getSettings().edit().putString(kSpeedUnit, unitStr).commit();
        }
        else if (k.equals(Key.AngleUnit))
        {
            String unitStr = null;
            Resources res = App.getInstance().getResources();

            AngleUnit unit = (AngleUnit)value;
            if (unit == AngleUnit.DEGREES) unitStr = res.getString(R.string.angle_degrees);
            else unitStr = res.getString(R.string.angle_gradient);

            App.getSettings().edit().putString(kAngleUnit, unitStr).commit();
        }
        else if (k.equals(Key.FavoriteModuleLeft))
        {
            App.getSettings().edit().putInt(kFavoriteModuleLeft, (Integer)value).commit();
        }
        else if (k.equals(Key.FavoriteModuleRight))
        {
            App.getSettings().edit().putInt(kFavoriteModuleRight, (Integer)value).commit();
        }
        else if (k.equals(Key.LastUsedModuleLeft))
        {
            App.getSettings().edit().putInt(kLastUsedModuleLeft, (Integer)value).commit();
        }
        else if (k.equals(Key.LastUsedModuleRight))
        {
            App.getSettings().edit().putInt(kLastUsedModuleRight, (Integer)value).commit();
        }
        else if (k.equals(Key.IBDActivated))
        {
            App.getSettings().edit().putBoolean(kIBDActivated, (Boolean)value).commit();
        }
        else if (k.equals(Key.InclinometerViewFront))
        {
            App.getSettings().edit().putBoolean(kInclinometerViewFront, (Boolean)value).commit();
        }

        // In demo mode the input-state keys are saved too, and a demo accessory change sends the
        // same broadcast and pause press that importValue sends for a real one.
        if (getIsInDemoMode())
        {
            if (k.equals(Key.InputStatusAccessoryPowerOn))
            {
                App.getSettings().edit().putBoolean(kAccessoryPowerOn, (boolean)value).commit();
                Intent intent = new Intent(ACCESSORY_CHANGED);
                intent.putExtra(EXTRA_ACCESSORY_STATE, (boolean) value);
                App.getInstance().sendBroadcast(intent);

                // Turning accessory power off also pauses media playback.
                if (!(boolean)value)
                {
                    sendMediaButton(KeyEvent.KEYCODE_MEDIA_PAUSE);
                }
            }
            else if (k.equals(Key.InputStatusLowBeamOn))
            {
                App.getSettings().edit().putBoolean(kLowBeamOn, (boolean)value).commit();
            }
            else if (k.equals(Key.InputStatusHighBeamOn))
            {
                App.getSettings().edit().putBoolean(kHighBeamOn, (boolean)value).commit();
            }
            else if (k.equals(Key.InputStatusReverseOn))
            {
                App.getSettings().edit().putBoolean(kReverseOn, (boolean)value).commit();
            }
        }
    }

    /**
     * Each value must be an Integer. After the special cases below it is stored as a Boolean that
     * is true only for 1, so the error code and firmware keys are stored as booleans too, while
     * their numbers are kept in the fields.
     */
    @Override
    public void importValue(IKey k, Object value)
    {
        if (k.equals(Key.ErrorCode))
        {
            // Runs for every reported code, including 0, which displayErrorAlert never shows.
            displayErrorAlert((int) value);
        }

        if (k.equals(Key.FirmwareVersionNumber))
        {
            Log.i("GlobalSettings", "Connected to firmware version number : " + value);
            int oldValue = mFirmwareVersionNumber;
            mFirmwareVersionNumber = (int)value;

            // Broadcasts only when the number changes. Because the field starts at 0, the first
            // non-zero version after start-up always broadcasts. The bank and build are asked
            // for after the version, so the broadcast waits for the build.
            if (oldValue != mFirmwareVersionNumber)
                mFirmwareVersionChanged = true;
        }

        if (k.equals(Key.FirmwareBuildNumber))
        {
            Log.i("GlobalSettings", "Connected to firmware build number : " + value);
            mFirmwareBuildNumber = (int) value;
            if (mFirmwareVersionChanged)
            {
                mFirmwareVersionChanged = false;
                Intent intent = new Intent(FIRMWARE_VERSION_CHANGED);
                App.getInstance().sendBroadcast(intent);
            }
        }

        if (k.equals(Key.FirmwareMemoryBank)) {
            Log.i("GlobalSettings", "Memory Bank : " + value);
            mFirmwareMemoryBank = (int) value;
        }

        Boolean torf = ((int)value == 1);
        // Read before the import, which may apply the value at once on this thread.
        Object oldValue = getValue(k);
        super.importValue(k, torf);

        // Param set from serial - notify listeners when the accessory state differs
        if (k.equals(Key.InputStatusAccessoryPowerOn) && oldValue != torf)
        {
            Intent intent = new Intent(ACCESSORY_CHANGED);
            intent.putExtra(EXTRA_ACCESSORY_STATE, torf.booleanValue());
            App.getInstance().sendBroadcast(intent);

            // Losing accessory power sends a pause key press to media players.
            if (!torf)
            {
                sendMediaButton(KeyEvent.KEYCODE_MEDIA_PAUSE);
            }
        }
    }

    /**
     * Shows at most one error dialog: it returns early with no top activity or while a dialog is
     * showing, and builds the dialog in a Runnable posted to the main looper because views must be
     * made on that thread.
     */
    void displayErrorAlert(int errorCode) {
        BaseActivity baseActivity = App.getInstance().getTopMostBaseActivity();

        if (baseActivity == null)
            return;

        if (mErrorDialog != null && mErrorDialog.isShowing())
            return;

        mCurErrorCode = errorCode;

        // Error code 0 means no error
        if (baseActivity != null && (errorCode != 0) && baseActivity.isRunning()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Checked again because several posts can queue before the first dialog is
                    // shown.
                    if (mErrorDialog != null && mErrorDialog.isShowing())
                        return;
                    TextView tv = new TextView(baseActivity);
                    String versionStr = App.getInstance().getResources().getString(R.string.app_name);
                    tv.setText(versionStr);
                    tv.setPadding(App.toPixels(12),App.toPixels(12),App.toPixels(12),App.toPixels(12));
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                    tv.setTextColor(Color.BLACK);
                    tv.setGravity(Gravity.CENTER_HORIZONTAL);

                    TextView alertText = new TextView(baseActivity);
                    String alertTextStr = String.format(App.getInstance().getResources().getString(R.string.alert_error_with_code), String.valueOf(errorCode));
                    // Error code 22 means the engine must be running
                    alertTextStr = errorCode == 22 ? App.getInstance().getResources().getString(R.string.alert_error_engine_must_be_running) : alertTextStr;
                    alertText.setText(alertTextStr);
                    alertText.setPadding(App.toPixels(12),App.toPixels(12),App.toPixels(12),App.toPixels(12));
                    alertText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    alertText.setTextColor(Color.BLACK);
                    alertText.setGravity(Gravity.CENTER_HORIZONTAL);

                    // Wraps the activity in the alert style so the dialog and its views take that
                    // theme.
                    ContextThemeWrapper ctx = new ContextThemeWrapper(baseActivity, R.style.AlertDialogStyle);

                    AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
                    alert.setCustomTitle(tv);
                    alert.setView(alertText);
                    // With a null listener, pressing OK just closes the dialog.
                    alert.setPositiveButton(R.string.alert_button_ok, null);
                    alert.setCancelable(true);

                    // Kept in mErrorDialog so later calls and activityBeingDestroyed can see it.
                    mErrorDialog = alert.create();
                    mErrorDialog.show();
                }
            });
        }
    }

    // Request current state from the controller
    public void requestSettingsUpdate()
    {
        // Requests are sent in this order, and the Bluetooth address bytes go last; their replies
        // are handled in handleIncomingBluetoothInfoPacket.
        ARBSerial arbSerial = ARBSerial.getInstance();
        arbSerial.sendMessage(ARBModuleMisc.getStateAcc());
        arbSerial.sendMessage(ARBModuleMisc.getStateLowBeam());
        arbSerial.sendMessage(ARBModuleMisc.getStateHighBeam());
        arbSerial.sendMessage(ARBModuleMisc.getStateReverse());
        arbSerial.sendMessage(ARBModuleMisc.getErrorCode());
        arbSerial.sendMessage(ARBModuleMisc.getFirmwareVersionNumber());
        arbSerial.sendMessage(ARBModuleMisc.getFirmwareMemoryBank());
        arbSerial.sendMessage(ARBModuleMisc.getFirmwareBuildNumber());
        // Request module installation states
        arbSerial.sendMessage(ARBModuleMisc.getInstallStateTractionFront());
        arbSerial.sendMessage(ARBModuleMisc.getInstallStateTractionRear());
        arbSerial.sendMessage(ARBModuleMisc.getInstallStateCompressor());
        arbSerial.sendMessage(ARBModuleMisc.getInstallStateSwitchboard());
        arbSerial.sendMessage(ARBModuleMisc.getInstallStateBattery());
        arbSerial.sendMessage(ARBModuleMisc.getInstallStateSpeedometer());
        arbSerial.sendMessage(ARBModuleMisc.getInstallStateAirSuspension());
        arbSerial.sendMessage(ARBModuleMisc.getInstallStateInclinometerPitch());
        arbSerial.sendMessage(ARBModuleMisc.getInstallStateInclinometerRoll());
        arbSerial.sendMessage(ARBModuleMisc.getInstallStateFridge1());
        arbSerial.sendMessage(ARBModuleMisc.getInstallStateFridge2());
        arbSerial.sendMessage(ARBModuleMisc.getInstallStateTpmsVehicle());
        arbSerial.sendMessage(ARBModuleMisc.getInstallStateTpmsTrailer());
        // Fridge module settings
        ARBModuleFridge.getModeSettings(arbSerial);
        ARBModuleFridge.getAllBluetoothAddressBytes(arbSerial);
        // TPMS module settings
        ARBModuleTpms tpmsModule = new ARBModuleTpms();
        // A new ARBModuleTpms is made on each update just to call getAllSettings.
        tpmsModule.getAllSettings();
        ARBModuleTpms.getAllBluetoothAddressBytes(arbSerial);
        ARBModuleTpms.getAllSensorIdBytes(arbSerial);
        // Lastly, the bluetooth address
        ARBModuleBluetoothInfo.getAllBluetoothAddressBytes(arbSerial);
    }

    /**
     * Call when an activity is destroyed so the dialog does not outlive its window. The dialog is
     * dismissed only while the top activity is running, but the reference is dropped either way;
     * if dismiss throws, the error is logged and the reference stays.
     */
    public void activityBeingDestroyed()
    {
        if (mErrorDialog != null && mErrorDialog.isShowing())
        {
            try
            {
                BaseActivity baseActivity = App.getInstance().getTopMostBaseActivity();
                if (baseActivity != null && baseActivity.isRunning())
                {
                    mErrorDialog.dismiss();
                }
                mErrorDialog = null;
            }
            catch (Exception m)
            {
                Log.e("ARBLINX", "Error dialog could not be dismissed on destroy of activity. Activity may not still be attached. " + m.getMessage());
            }
        }
    }
}
