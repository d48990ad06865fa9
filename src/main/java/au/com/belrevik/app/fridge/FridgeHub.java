/*
 * Keeps the settings and live state of up to two fridges, with one lazily created instance per
 * fridge number, each backed by its own SharedPreferences store whose name gains a "D" suffix
 * while the demo manager drives it. Values arrive from serial packets decoded by the static
 * handleIncomingFridgePacket, from Bluetooth LE callbacks on the fridge manager, and from UI calls
 * to exportValue, which saves through saveValue before handing on to the base hub. The latest
 * fridge packet is stored as a Base64 snapshot that the getters decode on each call. A separate
 * temperature history list gains points at most every six minutes, is trimmed to 24 hours and is
 * saved as JSON. The constructor must assign the manager before it writes the first snapshot.
 */
package au.com.belrevik.app.fridge;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.view.ContextThemeWrapper;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import au.com.belrevik.app.App;
import au.com.belrevik.app.Conversion;
import au.com.belrevik.app.GlobalSettingsHub;
import au.com.belrevik.app.HubBase;
import au.com.belrevik.app.Module;
import au.com.belrevik.app.R;
import au.com.belrevik.app.charting.DataHistoryPoint;
import au.com.belrevik.app.fridge.ble.FridgeBleManager;
import au.com.belrevik.app.fridge.ble.FridgeBleManagerCallbacks;
import au.com.belrevik.app.fridge.ble.FridgeDemoBleManager;
import au.com.belrevik.app.fridge.ble.IFridgeManager;
import au.com.belrevik.app.fridge.packet.FridgeToAppPacket;
import au.com.belrevik.app.serial.ARBSerial;
import au.com.belrevik.app.serial.modules.ARBModuleFridge;
import au.com.belrevik.app.serial.packets.ARBPacket;
import au.com.belrevik.app.ui.activities.BaseActivity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;

public class FridgeHub extends HubBase implements FridgeBleManagerCallbacks {

    protected static final String TAG = "FridgeHub";

    /**
     * Names every value this hub holds; most map to a preference key below, while
     * FridgeHistoryDataTime records the time of the last accepted history point.
     */
    public enum Key implements IKey {
        InstalledFridge,
        NameFridge,
        Mode1Fridge,
        Mode1ValueFridge,
        Mode2Fridge,
        Mode2ValueFridge,
        Mode3Fridge,
        Mode3ValueFridge,
        HistoryChartDuration,
        RawFridgeStateData,
        FridgeBluetoothAddress,
        FridgeBluetoothName,
        FridgeType,
        FridgeHistoryDataTime,
        FridgeCode,
    }

    // broadcast when an error can't be shown in a foreground activity
    public static final String ACTION_FRIDGE_ERROR =
            "arb.intent.action.FRIDGE_ERROR";

    public static final String SETTINGS_NAME = "Fridge";
    /**
     * Clamping limits used by constrainTemp for all three mode set points, always in Celsius
     * whatever unit is displayed.
     */
    public static final int MAX_TEMP_IN_C = 10;     // +50F
    public static final int MIN_TEMP_IN_C = -18;    // 0F

    /**
     * Fridge numbers accepted by getInstance; any number other than FRIDGE_1 is treated as the
     * second fridge.
     */
    public static final int FRIDGE_1 = 1;
    public static final int FRIDGE_2 = 2;

    /**
     * Fallbacks used when a mode set point was never stored or is stored under a non-float type.
     */
    private static final float mode1DefaultValue = 0.0f;
    private static final float mode2DefaultValue = 0.0f;
    private static final float mode3DefaultValue = 0.0f;

    /**
     * Preference key names, several of which differ from their enum names (Mode1ValueFridge is
     * stored as "Mode1FridgeVal"); renaming any string leaves values already saved under the old
     * key unread.
     */
    private static final String kFridgeCode = "FridgeConnectCode";
    private static final String kInstalledFridge = "InstalledFridge1";
    private static final String kNameFridge = "NameFridge";
    private static final String kMode1Fridge = "Mode1Fridge";
    private static final String kMode1ValueFridge = "Mode1FridgeVal";
    private static final String kMode2Fridge = "Mode2Fridge";
    private static final String kMode2ValueFridge = "Mode2FridgeVal";
    private static final String kMode3Fridge = "Mode3Fridge";
    private static final String kMode3ValueFridge = "Mode3FridgeVal";

    private static final String kHistoryChartDuration = "ChartDuration";
    private static final String kRawFridgeStateData = "RawFridgeData";

    private static final String kFridgeBluetoothAddress = "FridgeBluetoothAddress";
    private static final String kFridgeBluetoothName = "FridgeBluetoothName";
    private static final String kFridgeType = "FridgeType";
    private static final String kFridgeHistoryList = "FridgeHistoryList";
    private static final String kFridgeHistoryDataTime = "FridgeHistoryDataTime";


    /**
     * One hub per fridge, created on the first getInstance call; nothing here clears them.
     */
    private static FridgeHub sInstanceFridge1 = null;
    private static FridgeHub sInstanceFridge2 = null;

    /**
     * Address bytes reported over serial, filled one position per packet; being static, a partly
     * received address stays in place until the missing bytes arrive.
     */
    private static int[] fridge1BluetoothAddress = {-1, -1, -1, -1, -1, -1};
    private static int[] fridge2BluetoothAddress = {-1, -1, -1, -1, -1, -1};

    /**
     * Stops a second posting of the demo polling runnable while one chain is already running.
     */
    private boolean isUpdatingLiveValues = false;
    private boolean isPromptingForPin = false;

    /**
     * When false, getFridgeType reports a stored ELEMENTS_TWO_WAY as ELEMENTS_ONE_WAY.
     */
    private static boolean allowElementsSeries2 = true;

    /**
     * The error dialog currently shown, kept so that a newer error can dismiss it before showing
     * its own.
     */
    private AlertDialog alertDialog;
    /**
     * Temperature history ordered oldest first; addHistoryPoint only appends points at least six
     * minutes after the last one, which keeps the order that pruneHistoryPoints depends on.
     */
    private ArrayList<DataHistoryPoint> historyData = new ArrayList<>();

    /**
     * Either the real BLE manager or the demo one; getSettingsName and several getters change
     * behaviour depending on which type is held.
     */
    private IFridgeManager fridgeBleManager;

    private int fridgeNumber;

    /**
     * Resolves a string resource through the application context, so static code can use it
     * without an activity.
     */
    public static String getString(int resourceId) {
        return App.getInstance().getResources().getString(resourceId);
    }

    /**
     * Lazily builds the hub for fridge 1 or, for any other number, fridge 2; the constructor sets
     * up preferences, a receiver and a BLE manager, so the first call has side effects.
     */
    public static FridgeHub getInstance(int fridgeNumber) {
        if (fridgeNumber == 1) {
            if (sInstanceFridge1 == null) {
                sInstanceFridge1 = new FridgeHub(fridgeNumber);
            }
            return sInstanceFridge1;
        } else {
            if (sInstanceFridge2 == null) {
                sInstanceFridge2 = new FridgeHub(fridgeNumber);
            }
            return sInstanceFridge2;
        }
    }

    /**
     * Copies stored settings into the base value map, registers for device-connected broadcasts,
     * loads history, then builds the BLE manager. Until the manager is assigned isFridgeDemo is
     * false, so the preference reads and the history load here use the store named without the "D"
     * suffix.
     */
    private FridgeHub(int fridgeNumber) {
        this.fridgeNumber = fridgeNumber;
        SharedPreferences prefs = getFridgePrefs();
        // InstalledFridge defaults to true, so a fridge with no saved settings counts as
        // installed.
        values.put(Key.InstalledFridge, prefs.getBoolean(kInstalledFridge, true));
        values.put(Key.NameFridge, prefs.getString(kNameFridge, getString(R.string.fridge_default_name) + " " + fridgeNumber));
        values.put(Key.Mode1Fridge, prefs.getString(kMode1Fridge, getString(R.string.fridge_mode_default_name) + " " + (1)));
        values.put(Key.Mode2Fridge, prefs.getString(kMode2Fridge, getString(R.string.fridge_mode_default_name) + " " + (2)));
        values.put(Key.Mode3Fridge, prefs.getString(kMode3Fridge, getString(R.string.fridge_mode_default_name) + " " + (3)));
        // getFloat throws ClassCastException when a key holds another type; then all three set
        // points fall back to 0.0, not only the bad one.
        try {
            values.put(Key.Mode1ValueFridge, prefs.getFloat(kMode1ValueFridge, mode1DefaultValue));
            values.put(Key.Mode2ValueFridge, prefs.getFloat(kMode2ValueFridge, mode2DefaultValue));
            values.put(Key.Mode3ValueFridge, prefs.getFloat(kMode3ValueFridge, mode3DefaultValue));
        } catch (Exception e) {
            values.put(Key.Mode1ValueFridge, mode1DefaultValue);
            values.put(Key.Mode2ValueFridge, mode2DefaultValue);
            values.put(Key.Mode3ValueFridge, mode3DefaultValue);
        }
        // Chart duration defaults to 24 hours; the history list is trimmed to 24 hours whatever
        // this holds.
        values.put(Key.HistoryChartDuration, prefs.getInt(kHistoryChartDuration, 24));
        // The value map starts with no snapshot, but getCurrentData still reads whatever snapshot
        // the store holds.
        values.put(Key.RawFridgeStateData, "");

        values.put(Key.FridgeBluetoothAddress, prefs.getString(kFridgeBluetoothAddress, ""));
        values.put(Key.FridgeBluetoothName, prefs.getString(kFridgeBluetoothName, ""));
        values.put(Key.FridgeType, prefs.getInt(kFridgeType, -1));
        values.put(Key.FridgeHistoryDataTime, prefs.getLong(kFridgeHistoryDataTime, 0));
        // Default connect code, compared in validateDeviceCode against the digits
        // GetValueFromAddress derives.
        values.put(Key.FridgeCode, prefs.getString(kFridgeCode, "0000"));

        // Each "arb_device_connected" local broadcast posts the five-minute serial runnable
        // through Receiver.
        IntentFilter filter = new IntentFilter("arb_device_connected");
        LocalBroadcastManager.getInstance(App.getInstance()).registerReceiver(new Receiver(), filter);

        loadHistoryData();

        // Need to build a Fridge Ble manager depending on demo mode or not.
        if (GlobalSettingsHub.getInstance().getIsInDemoMode()) {
            // Demo mode starts the 7.5 second polling loop and seeds the snapshot and history with
            // a generated packet.
            this.fridgeBleManager = new FridgeDemoBleManager(App.getInstance(), fridgeNumber);
            this.startLiveValueUpdates();
            importPacketFromFridge(FridgeToAppPacket.CreateDemoPacket());
        } else {
            this.fridgeBleManager = new FridgeBleManager(App.getInstance(), fridgeNumber, this);
            // Runs after the manager is assigned, because saveValue skips writing the snapshot while
            // the manager is null. The demo branch above replaces the snapshot with its own packet.
            resetLiveFridgeData();
        }
    }

    /**
     * Decodes one serial packet for either fridge. Address items fill the matching static byte
     * array; once buildBtAddress gives a non-null address that differs, ignoring case, from the
     * stored one and the fridge is not connected, the address is exported and a BLE connection is
     * started. Mode temperature items are stored as set points through importValue.
     */
    public static void handleIncomingFridgePacket(ARBPacket packet) {
        if (packet.item >= ARBModuleFridge.FRIDGE1_BD_BYTE0 &&
                packet.item <= ARBModuleFridge.FRIDGE1_BD_BYTE5) {

            switch (packet.item) {
                case ARBModuleFridge.FRIDGE1_BD_BYTE0:
                    fridge1BluetoothAddress[0] = packet.data;
                    break;
                case ARBModuleFridge.FRIDGE1_BD_BYTE1:
                    fridge1BluetoothAddress[1] = packet.data;
                    break;
                case ARBModuleFridge.FRIDGE1_BD_BYTE2:
                    fridge1BluetoothAddress[2] = packet.data;
                    break;
                case ARBModuleFridge.FRIDGE1_BD_BYTE3:
                    fridge1BluetoothAddress[3] = packet.data;
                    break;
                case ARBModuleFridge.FRIDGE1_BD_BYTE4:
                    fridge1BluetoothAddress[4] = packet.data;
                    break;
                case ARBModuleFridge.FRIDGE1_BD_BYTE5:
                    fridge1BluetoothAddress[5] = packet.data;
                    break;
            }

            // A null result is taken to mean some bytes are still missing, so nothing happens
            // until all six positions have been filled.
            String btAddress = GlobalSettingsHub.buildBtAddress(fridge1BluetoothAddress);
            if (btAddress == null) {
                Log.d(TAG, "Not all BT bytes delivered yet");
                return;
            } else {
                // An address equal to the stored one starts no reconnect, so repeated serial
                // reports of the same address do nothing.
                if (btAddress.compareToIgnoreCase(FridgeHub.getInstance(FRIDGE_1).getFridgeBluetoothAddress()) == 0) {
                    return;
                }
                // A connected fridge keeps its current link even when the serial side reports a
                // different address.
                if (FridgeHub.getInstance(FRIDGE_1).getFridge().isFridgeConnected()) {
                    return;
                }
                Log.d(TAG, "Got Fridge BT address " + btAddress);
                FridgeHub.getInstance(FRIDGE_1).exportValue(Key.FridgeBluetoothAddress, btAddress);
                App.connectToBleDevice(Module.ModuleType.FRIDGE1);
            }
        } else if (packet.item >= ARBModuleFridge.FRIDGE2_BD_BYTE0 &&
                packet.item <= ARBModuleFridge.FRIDGE2_BD_BYTE5) {
            switch (packet.item) {
                case ARBModuleFridge.FRIDGE2_BD_BYTE0:
                    fridge2BluetoothAddress[0] = packet.data;
                    break;
                case ARBModuleFridge.FRIDGE2_BD_BYTE1:
                    fridge2BluetoothAddress[1] = packet.data;
                    break;
                case ARBModuleFridge.FRIDGE2_BD_BYTE2:
                    fridge2BluetoothAddress[2] = packet.data;
                    break;
                case ARBModuleFridge.FRIDGE2_BD_BYTE3:
                    fridge2BluetoothAddress[3] = packet.data;
                    break;
                case ARBModuleFridge.FRIDGE2_BD_BYTE4:
                    fridge2BluetoothAddress[4] = packet.data;
                    break;
                case ARBModuleFridge.FRIDGE2_BD_BYTE5:
                    fridge2BluetoothAddress[5] = packet.data;
                    break;
            }

            // Fridge 2 follows the same steps as fridge 1.
            String btAddress = GlobalSettingsHub.buildBtAddress(fridge2BluetoothAddress);
            if (btAddress == null) {
                return;
            } else {
                if (btAddress.compareToIgnoreCase(FridgeHub.getInstance(FRIDGE_2).getFridgeBluetoothAddress()) == 0) {
                    return;
                }
                if (FridgeHub.getInstance(FRIDGE_2).getFridge().isFridgeConnected()) {
                    return;
                }
                FridgeHub.getInstance(FRIDGE_2).exportValue(Key.FridgeBluetoothAddress, btAddress);
                App.connectToBleDevice(Module.ModuleType.FRIDGE2);
            }
        }

        // The byte is shifted down by 128 and divided by ten to give Celsius with one decimal:
        // data 100 gives (100 - 128) / 10 = -2.8, and data 150 gives 2.2.
        if (packet.item == ARBModuleFridge.FRIDGE1_MODE1_TEMP) {
            float temperatureInCelsius = (packet.data - 128) / 10.0F;
            FridgeHub.getInstance(FRIDGE_1).importValue(FridgeHub.Key.Mode1ValueFridge, temperatureInCelsius);
        } else if (packet.item == ARBModuleFridge.FRIDGE1_MODE2_TEMP) {
            float temperatureInCelsius = (packet.data - 128) / 10.0F;
            FridgeHub.getInstance(FRIDGE_1).importValue(FridgeHub.Key.Mode2ValueFridge, temperatureInCelsius);
        } else if (packet.item == ARBModuleFridge.FRIDGE1_MODE3_TEMP) {
            float temperatureInCelsius = (packet.data - 128) / 10.0F;
            FridgeHub.getInstance(FRIDGE_1).importValue(FridgeHub.Key.Mode3ValueFridge, temperatureInCelsius);
        } else if (packet.item == ARBModuleFridge.FRIDGE2_MODE1_TEMP) {
            float temperatureInCelsius = (packet.data - 128) / 10.0F;
            FridgeHub.getInstance(FRIDGE_2).importValue(FridgeHub.Key.Mode1ValueFridge, temperatureInCelsius);
        } else if (packet.item == ARBModuleFridge.FRIDGE2_MODE2_TEMP) {
            float temperatureInCelsius = (packet.data - 128) / 10.0F;
            FridgeHub.getInstance(FRIDGE_2).importValue(FridgeHub.Key.Mode2ValueFridge, temperatureInCelsius);
        } else if (packet.item == ARBModuleFridge.FRIDGE2_MODE3_TEMP) {
            float temperatureInCelsius = (packet.data - 128) / 10.0F;
            FridgeHub.getInstance(FRIDGE_2).importValue(FridgeHub.Key.Mode3ValueFridge, temperatureInCelsius);
        }
    }


    /**
     * Clamps to the Celsius limits: 15 becomes 10, -25 becomes -18, and 4.5 is unchanged.
     */
    public static double constrainTemp(double value) {
        return Math.max(Math.min(value, MAX_TEMP_IN_C), MIN_TEMP_IN_C);
    }

    /**
     * Builds a digit string from the last four characters of the text, read as hex digits from
     * right to left, each replaced by the absolute difference from its index plus 6. For "A1B2":
     * '2' at index 3 gives |2 - 9| = 7, 'B' gives |11 - 8| = 3, '1' gives |1 - 7| = 6 and 'A'
     * gives |10 - 6| = 4, so "7364". Each result is 0 to 9, so four characters give four digits;
     * any non-hex character returns "0000".
     */
    public static String GetValueFromAddress(String address) {
        if (address.length() > 4) {
            address = address.substring(address.length() - 4);
        }
        String result = "";
        try {
            for (int i = address.length() - 1; i >= 0; i--) {
                int charValue = Integer.parseInt(Character.toString(address.charAt(i)), 16);
                result += Math.abs(charValue - (i + 6));
            }
        } catch (NumberFormatException e) {
            Log.e(TAG, "Bluetooth address for fridge is not valid for validation");
            return "0000";
        }
        return result;
    }

    /**
     * Switches to the demo manager unless one is already held, then starts demo polling and seeds
     * a demo packet; after the switch getSettingsName points at the "D" store, so later reads and
     * writes use demo settings.
     */
    public void enableDemoMode() {
        if (fridgeBleManager == null || !(fridgeBleManager instanceof FridgeDemoBleManager)) {
            this.fridgeBleManager = new FridgeDemoBleManager(App.getInstance(), fridgeNumber);
            FridgeHub.getInstance(fridgeNumber).startLiveValueUpdates();
            importPacketFromFridge(FridgeToAppPacket.CreateDemoPacket());
        }
    }

    /**
     * Holds the demo or real manager; the constructor assigns one in both branches, so callers
     * below assume it is set.
     */
    public IFridgeManager getFridge() {
        return fridgeBleManager;
    }

    /**
     * True only for the demo manager; a null manager counts as not demo.
     */
    public boolean isFridgeDemo(){
        return getFridge() instanceof FridgeDemoBleManager;
    }

    @Override
    protected Object setValue(IKey key, Object value) {
        Object result = super.setValue(key, value);
        if (result == null) {
            return null;
        }
        return result;
    }

    /**
     * Persists the three mode set points before passing the value to the base class; other keys
     * only reach the base class. The casts mean callers must pass a fridge Key and, for mode keys,
     * a boxed Float, since a Double would throw.
     */
    @Override
    public void importValue(IKey key, Object value) {
        SharedPreferences prefs = getFridgePrefs();
        switch ((Key) key) {
            case Mode1ValueFridge: {
                prefs.edit().putFloat(kMode1ValueFridge, (Float) value).commit();
                Log.d(TAG, "Setting Value :" + ((Float) value).floatValue());
            }
            break;
            case Mode2ValueFridge:
                prefs.edit().putFloat(kMode2ValueFridge, (Float) value).commit();
                Log.d(TAG, "Setting Value :" + ((Float) value).floatValue());
                break;
            case Mode3ValueFridge:
                prefs.edit().putFloat(kMode3ValueFridge, (Float) value).commit();
                Log.d(TAG, "Setting Value :" + ((Float) value).floatValue());
                break;
        }
        super.importValue(key, value);
    }

    /**
     * Persists exported settings and, for keys the controller mirrors, builds serial messages: a
     * mode set point becomes one packet sent after the switch, and a Bluetooth address becomes a
     * batch sent at once. Keys of other types are ignored.
     */
    @Override
    protected void doExportValue(IKey key, Object value) {
        if (!(key instanceof Key)) {
            return;
        }
        SharedPreferences prefs = getFridgePrefs();
        ARBPacket packet = null;
        switch ((Key) key) {
            case InstalledFridge:
                prefs.edit().putBoolean(kInstalledFridge, (Boolean) value).commit();
                break;
            case NameFridge:
                prefs.edit().putString(kNameFridge, (String) value).commit();
                break;
            case Mode1Fridge:
                prefs.edit().putString(kMode1Fridge, (String) value).commit();
                break;
            case Mode1ValueFridge: {
                prefs.edit().putFloat(kMode1ValueFridge, (Float) value).commit();
                packet = ARBModuleFridge.setFridgeModeValue(fridgeNumber, 1, (Float) value);
            }
            break;
            case Mode2Fridge:
                prefs.edit().putString(kMode2Fridge, (String) value).commit();
                break;
            case Mode2ValueFridge:
                prefs.edit().putFloat(kMode2ValueFridge, (Float) value).commit();
                packet = ARBModuleFridge.setFridgeModeValue(fridgeNumber, 2, (Float) value);
                break;
            case Mode3Fridge:
                prefs.edit().putString(kMode3Fridge, (String) value).commit();
                break;
            case Mode3ValueFridge:
                prefs.edit().putFloat(kMode3ValueFridge, (Float) value).commit();
                packet = ARBModuleFridge.setFridgeModeValue(fridgeNumber, 3, (Float) value);
                break;
            case HistoryChartDuration:
                prefs.edit().putInt(kHistoryChartDuration, (Integer) value).commit();
                break;
            case FridgeBluetoothAddress:
                prefs.edit().putString(kFridgeBluetoothAddress, (String) value).commit();
                // setBleAddress may return null, in which case only the preference is written.
                ARBPacket[] btBroadcast = ARBModuleFridge.setBleAddress((String) value, fridgeNumber);
                if (btBroadcast != null) {
                    for (ARBPacket p : btBroadcast) {
                        ARBSerial.getInstance().sendMessage(p);
                    }
                }
                break;
            case FridgeBluetoothName:
                prefs.edit().putString(kFridgeBluetoothName, (String) value).commit();
                break;
            case FridgeType:
                prefs.edit().putInt(kFridgeType, (Integer) value).commit();
                break;
        }
        // Only the three mode set point cases assign packet, so every other key sends nothing
        // here.
        if (packet != null) {
            ARBSerial.getInstance().sendMessage(packet);
        }
    }


    /**
     * Saves through saveValue before the base class handles the value, so preference-backed
     * getters return the new value from then on.
     */
    @Override
    public boolean exportValue(IKey key, Object value) {
        saveValue(key, value);
        return super.exportValue(key, value);
    }

    /**
     * Persists state keys and applies their side effects: installing a fridge starts its BLE
     * connection and uninstalling disconnects it. The cast to Key means any other IKey throws
     * ClassCastException.
     */
    public void saveValue(IKey key, Object value) {
        SharedPreferences.Editor edit = getFridgePrefs().edit();
        switch ((Key) key) {
            case InstalledFridge:
                boolean newValue = (Boolean) value;
                edit.putBoolean(kInstalledFridge, newValue).commit();

                if (newValue) {
                    //connect to the Fridge BLE
                    App.connectToBleDevice(fridgeNumber == FRIDGE_1 ? Module.ModuleType.FRIDGE1 : Module.ModuleType.FRIDGE2);
                } else {
                    disconnectFridge();
                }
                break;
            case RawFridgeStateData:
                // Snapshots are dropped while the manager withholds UI updates, so getCurrentData
                // keeps returning the previous packet.
                if (fridgeBleManager != null && fridgeBleManager.shouldUpdateUI()) {
                    edit.putString(kRawFridgeStateData, (String) value).commit();
                }
                break;
            case FridgeHistoryDataTime:
                edit.putLong(kFridgeHistoryDataTime, (Long) value).commit();
                break;
            case FridgeBluetoothName:
                edit.putString(kFridgeBluetoothName, (String) value).commit();
                break;
            case FridgeType:
                edit.putInt(kFridgeType, (Integer) value).commit();
                break;
            case FridgeCode:
                edit.putString(kFridgeCode, (String) value).commit();
                break;
        }
    }


    /**
     * Clamps mode set points to -18..10 °C and narrows them to float, so a Double 12.0 comes back
     * as 10.0f; other value types and other keys go to the base class.
     */
    @Override
    protected Object onCorrectValue(IKey key, Object value) {
        if (!(key instanceof Key)) {
            return value;
        }
        switch ((Key) key) {
            case Mode1ValueFridge:
            case Mode2ValueFridge:
            case Mode3ValueFridge:
                if (value instanceof Double) {
                    return (float) constrainTemp((Double) value);
                } else if (value instanceof Float) {
                    return (float) constrainTemp((Float) value);
                }
                break;
        }
        return super.onCorrectValue(key, value);
    }

    /**
     * Records the packet's Celsius temperature, as an int, at the current time; null or invalid
     * packets add nothing.
     */
    public void updateHistoryData(FridgeToAppPacket packet) {
        if (packet == null || !packet.isValid()) {
            return;
        }

        int temperatureInC = packet.getTemp(GlobalSettingsHub.TemperatureUnit.CELSIUS);
        addHistoryPoint(new DataHistoryPoint(temperatureInC, new Date(System.currentTimeMillis())));
    }

    /**
     * The store follows getSettingsName, so the same call reads different data before and after a
     * switch to demo mode.
     */
    private SharedPreferences getFridgePrefs() {
        return App.getSettings(getSettingsName());
    }

    /**
     * Fridge 1 uses "Fridge1", or "Fridge1D" while the demo manager is held.
     */
    public String getSettingsName() {
        return isFridgeDemo() ? SETTINGS_NAME + this.fridgeNumber + "D" : SETTINGS_NAME + this.fridgeNumber;
    }

    /**
     * Reads the stored name, defaulting to the default name resource followed by a space and the
     * fridge number.
     */
    public String getFridgeName() {
        SharedPreferences prefs = getFridgePrefs();
        return prefs.getString(kNameFridge, getString(R.string.fridge_default_name) + " " + fridgeNumber);
    }

    public String getMode1Name() {
        SharedPreferences prefs = getFridgePrefs();
        return prefs.getString(kMode1Fridge, getString(R.string.fridge_mode_default_name) + " 1");
    }

    /**
     * Joins the mode name, getMode1Value(true) and the selected unit suffix.
     */
    public String getMode1Label() {
        return this.getMode1Name() + " " +
                this.getMode1Value(true) +
                GlobalSettingsHub.getInstance().getSelectedTemperatureUnitString();
    }

    /**
     * Reads the Celsius set point through getFloatValue; with true and Fahrenheit selected it is
     * converted first, otherwise it stays Celsius. The result is always rounded half up, so -2.6
     * gives -3 and -2.5 gives -2.
     */
    public int getMode1Value(boolean roundedValue) {
        FridgeHub fridgeHub = FridgeHub.getInstance(fridgeNumber);
        double value = fridgeHub.getFloatValue(Key.Mode1ValueFridge);
        if (roundedValue && GlobalSettingsHub.getInstance().getSelectedTemperatureUnit()
                == GlobalSettingsHub.TemperatureUnit.FAHRENHEIT) {
            value = Conversion.CtoF(value);
        }
        return (int) Math.round(value);
    }

    public String getMode2Name() {
        SharedPreferences prefs = getFridgePrefs();
        return prefs.getString(kMode2Fridge, getString(R.string.fridge_mode_default_name) + " 2");
    }

    public String getMode2Label() {
        return this.getMode2Name() + " " +
                this.getMode2Value(true) +
                GlobalSettingsHub.getInstance().getSelectedTemperatureUnitString();
    }

    /**
     * Same conversion and rounding as getMode1Value, applied to mode 2.
     */
    public int getMode2Value(boolean roundedValue) {
        FridgeHub fridgeHub = FridgeHub.getInstance(fridgeNumber);
        double value = fridgeHub.getFloatValue(Key.Mode2ValueFridge);
        if (roundedValue && GlobalSettingsHub.getInstance().getSelectedTemperatureUnit()
                == GlobalSettingsHub.TemperatureUnit.FAHRENHEIT) {
            value = Conversion.CtoF(value);
        }
        return (int) Math.round(value);
    }

    public String getMode3Name() {
        SharedPreferences prefs = getFridgePrefs();
        return prefs.getString(kMode3Fridge, getString(R.string.fridge_mode_default_name) + " 3");
    }

    public String getMode3Label() {
        return this.getMode3Name() + " " +
                this.getMode3Value(true) +
                GlobalSettingsHub.getInstance().getSelectedTemperatureUnitString();
    }

    /**
     * Same conversion and rounding as getMode1Value, applied to mode 3.
     */
    public int getMode3Value(boolean roundedValue) {
        FridgeHub fridgeHub = FridgeHub.getInstance(fridgeNumber);
        double value = fridgeHub.getFloatValue(Key.Mode3ValueFridge);
        if (roundedValue && GlobalSettingsHub.getInstance().getSelectedTemperatureUnit()
                == GlobalSettingsHub.TemperatureUnit.FAHRENHEIT) {
            value = Conversion.CtoF(value);
        }
        return (int) Math.round(value);
    }

    /**
     * Defaults to "0000", the same value GetValueFromAddress returns on unreadable input.
     */
    public String getConnectCode() {
        SharedPreferences prefs = getFridgePrefs();
        return prefs.getString(kFridgeCode, "0000");
    }

    /**
     * Accepts the device when the stored connect code equals the digits derived from the last four
     * characters of the Bluetooth name; in demo mode that name is the demo string resource.
     */
    public boolean validateDeviceCode() {
        String connectCode = getConnectCode();
        String bleName = getFridgeBluetoothName();
        if (bleName == null) {
            return false;
        } else if (connectCode.compareTo(GetValueFromAddress(bleName)) == 0) {
            return true;
        } else {
            return false;
        }
    }

    public int getChartDuration() {
        SharedPreferences prefs = getFridgePrefs();
        return prefs.getInt(kHistoryChartDuration, 24);
    }

    public String getFridgeBluetoothAddress() {
        SharedPreferences prefs = getFridgePrefs();
        return prefs.getString(kFridgeBluetoothAddress, "");
    }

    /**
     * A demo manager yields a fixed resource name, so validation and display do not depend on a
     * stored real device.
     */
    public String getFridgeBluetoothName() {
        if (getInstance(fridgeNumber).getFridge() instanceof FridgeDemoBleManager) {
            return getString(R.string.fridge_demo_ble_name);
        }
        SharedPreferences prefs = getFridgePrefs();
        return prefs.getString(kFridgeBluetoothName, "");
    }

    /**
     * Decodes the stored Base64 snapshot on every call; callers check isValid before using its
     * fields.
     */
    public FridgeToAppPacket getCurrentData() {
        SharedPreferences prefs = getFridgePrefs();
        String b64 = prefs.getString(kRawFridgeStateData, "");
        return FridgeToAppPacket.CreateFromBase64(b64);
    }

    /**
     * Requests data only while connected and does nothing otherwise.
     */
    public void pollForHistory() {
        if (fridgeBleManager.isFridgeConnected()) {
            fridgeBleManager.requestData();
        }
    }

    /**
     * Returns UNKNOWN whenever the fridge is disconnected or the snapshot is not valid, even if
     * older data is stored.
     */
    public int getAbsVoltage() {
        FridgeToAppPacket packet = getCurrentData();
        if (!fridgeBleManager.isFridgeConnected() || !packet.isValid()) {
            return AbsVoltage.UNKNOWN;
        }

        return packet.getAbsValue();
    }

    /**
     * default shares the UNKNOWN case, so any value outside the three known levels gives an empty
     * string.
     */
    public String getAbsVoltageText() {
        switch (getAbsVoltage()) {
            default:
            case AbsVoltage.UNKNOWN:
                return "";
            case AbsVoltage.HIGH:
                return getString(R.string.fridge_abs_high);
            case AbsVoltage.MED:
                return getString(R.string.fridge_abs_medium_long);
            case AbsVoltage.LOW:
                return getString(R.string.fridge_abs_low);
        }
    }

    /**
     * Same gating as getAbsVoltage, returning the packet's dim value when connected and valid.
     */
    public int getFridgeDisplayBrightness() {
        FridgeToAppPacket packet = getCurrentData();
        if (!fridgeBleManager.isFridgeConnected() || !packet.isValid()) {
            return FridgeBrightness.UNKNOWN;
        }

        return packet.getDimValue();
    }

    /**
     * A disconnected fridge or an invalid snapshot reads as unlocked.
     */
    public boolean isLocked() {
        FridgeToAppPacket packet = getCurrentData();
        if (!fridgeBleManager.isFridgeConnected() || !packet.isValid()) {
            return false;
        }
        return packet.isLockEngaged();
    }

    public boolean isLockEnabled() {
        FridgeToAppPacket packet = getCurrentData();
        if (!fridgeBleManager.isFridgeConnected() || !packet.isValid()) {
            return false;
        }
        return packet.isLockEnabled();
    }

    /**
     * Demo fridges report fixed types: fridge 1 is one-way classic blue and fridge 2 is two-way
     * classic black. Otherwise the stored type is returned, or -1 (UNKNOWN) if none was saved.
     */
    public int getFridgeType() {
        if (this.isFridgeDemo()){
            return this.fridgeNumber == 1 ? FridgeType.CLASSIC_BLUE_ONE_WAY : FridgeType.CLASSIC_BLACK_TWO_WAY;
        }
        SharedPreferences prefs = getFridgePrefs();
        if (!FridgeHub.allowElementsSeries2 && prefs.getInt(kFridgeType, -1) == FridgeType.ELEMENTS_TWO_WAY) {
            return FridgeType.ELEMENTS_ONE_WAY;
        } else {
            return prefs.getInt(kFridgeType, -1);
        }
    }

    /**
     * Starts the demo polling loop. It returns for real managers, while the app is in update mode,
     * or if a loop already runs; being synchronized with stop, the flag and the posting change
     * together.
     */
    synchronized void startLiveValueUpdates() {
        if (!getFridge().isDemoMode()) return;
        if (App.APP_MODE_UPDATE) {
            return;
        }
        if (isUpdatingLiveValues) return;// to block the request coming in quick succession

        fridgeBleManager.isFridgeConnected();
        isUpdatingLiveValues = true;

        // The first request runs on the handler's next pass, then every 7.5 seconds.
        this.mLiveValueUpdatesHandler.post(mLiveValueUpdatesRunnable);
    }

    /**
     * Removing callbacks cancels the pending repost, and clearing the flag lets start post again.
     */
    synchronized void stopLiveValueUpdates() {
        if (!isUpdatingLiveValues) return;
        isUpdatingLiveValues = false;
        this.mLiveValueUpdatesHandler.removeCallbacks(mLiveValueUpdatesRunnable);
    }


    /**
     * Created with the looper of the thread that constructs the hub, so the runnables posted here
     * run on that thread.
     */
    private Handler mLiveValueUpdatesHandler = new Handler();
    /**
     * Requests data only while the screen is on but reschedules either way, every 7500 ms. In
     * update mode it returns without rescheduling, which ends the loop while isUpdatingLiveValues
     * stays true, so start does nothing until stop is called.
     */
    private Runnable mLiveValueUpdatesRunnable = new Runnable() {
        @Override
        public void run() {
            if (App.APP_MODE_UPDATE) {
                return;
            }
            if (App.isScreenOn()) {
                fridgeBleManager.requestData();
            }
            mLiveValueUpdatesHandler.postDelayed(this, 7500);
        }
    };

    private Handler lessFrequentUpdateHandler = new Handler();
    /**
     * Calls the serial singleton every 300000 ms (five minutes); the same update-mode check ends
     * the chain.
     */
    private Runnable lessFrequentUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            if (App.APP_MODE_UPDATE) {
                return;
            }
            ARBSerial.getInstance();
            lessFrequentUpdateHandler.postDelayed(this, 300000);
        }
    };

    /**
     * Clears the snapshot, so the getters report unknown values until the next packet.
     */
    public synchronized void resetLiveFridgeData() {
        exportValue(Key.RawFridgeStateData, "");
    }

    /**
     * Exports an empty string and then the saved snapshot, so the second export differs from the
     * value just set even when the snapshot itself is unchanged.
     */
    public synchronized void forceUIFridgeData() {
        SharedPreferences prefs = getFridgePrefs();
        String b64 = prefs.getString(kRawFridgeStateData, "");
        exportValue(Key.RawFridgeStateData, "");
        exportValue(Key.RawFridgeStateData, b64);
    }

    /**
     * Stores the packet as Base64 only when the manager allows UI updates, but every valid packet
     * still feeds the history.
     */
    public synchronized void importPacketFromFridge(FridgeToAppPacket packet) {
        if (getFridge().shouldUpdateUI()) {
            exportValue(Key.RawFridgeStateData, Base64.encodeToString(packet.getByteData(), Base64.DEFAULT));
        }
        updateHistoryData(packet);
    }

    /**
     * Connects to the stored address, which is empty when none has been saved.
     */
    public void connectToFridge() {
        getFridge().connectToFridge(getFridgeBluetoothAddress());
    }

    public void disconnectFridge() {
        getFridge().disconnectFridge();
    }

    /**
     * Maps the fridge type to one or two directions; UNKNOWN and CLASSIC_BLUE_NO_WAY give 0.
     */
    public int getCommsDirection() {
        if (getFridgeType() == FridgeType.CLASSIC_BLUE_ONE_WAY || getFridgeType() == FridgeType.ELEMENTS_ONE_WAY) {
            return 1;
        } else if (getFridgeType() == FridgeType.CLASSIC_BLACK_TWO_WAY || getFridgeType() == FridgeType.ELEMENTS_TWO_WAY) {
            return 2;
        } else {
            // unknown fridge type
            return 0;
        }
    }

    /**
     * With resetDisplay true the manager's displayed flag is cleared first, so an error already
     * shown can be shown again. An error is raised only for a connected fridge whose valid
     * snapshot reports a status error.
     */
    public void showCurrentError(boolean resetDisplay) {
        if (resetDisplay) {
            getFridge().setErrorDisplayed(false);
        }
        // check if fridge is connected with sufficient comms
        FridgeToAppPacket latest = getCurrentData();
        if (fridgeBleManager.isFridgeConnected() &&
                latest.isValid() &&
                latest.hasStatusError()) {
            showError(latest.getErrorCode());
        }
    }

    public boolean isPromptingForPin() {
        return isPromptingForPin;
    }

    public void isPromptingForPin(boolean value) {
        isPromptingForPin = value;
    }

    /**
     * Code 0 means nothing to show. In the foreground with the screen on it shows a cancelable
     * dialog titled with the fridge name and marks the error displayed; otherwise it sends the
     * global ACTION_FRIDGE_ERROR broadcast without setting that flag, so each later call
     * broadcasts again.
     */
    public void showError(int errorCode) {
        if (errorCode == 0) {
            Log.d(TAG, "No error to display");
            return;
        }
        if (!getFridge().shouldDisplayError()) {
            Log.d(TAG, "Already displayed error to user. Ignoring showError()");
            return;
        }
        BaseActivity activity = App.getInstance().getTopMostBaseActivity();
        if (activity != null && activity.isRunning() && App.isScreenOn()) {
            // Any earlier dialog is dismissed before a new one replaces the field.
            if (alertDialog != null) {
                if (alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
            }
            ContextThemeWrapper ctw = new ContextThemeWrapper(activity, R.style.FridgeAlertDialogStyle);
            AlertDialog.Builder adb = new AlertDialog.Builder(ctw);
            adb.setTitle(getFridgeName());
            adb.setMessage(FridgeToAppPacket.getSystemErrorTitleString(errorCode) + "\n\n" + FridgeToAppPacket.getSystemErrorDescString(errorCode));
            adb.setCancelable(true);
            // Only the OK button clears the reference; after a cancel it stays set, and the
            // isShowing check above handles that on the next error.
            adb.setPositiveButton(R.string.ok, (dialog, id) -> {
                alertDialog = null;
            });
            alertDialog = adb.create();
            alertDialog.show();
            getFridge().setErrorDisplayed(true); // stop any incoming fridge updates from triggering a duplicate message.
        } else {
            Log.d(TAG, "Activity no longer exists or app is not in the foreground. Force display");
            Intent intent = new Intent(FridgeHub.ACTION_FRIDGE_ERROR);
            App.getInstance().sendBroadcast(intent);
        }
    }

    /**
     * Connection toasts appear only while App.isDebugEnabled() is true.
     */
    private boolean promptConnectionChange() {
        return App.isDebugEnabled();
    }


    /**
     * Drops a point less than six minutes (360000 ms) after the last stored one: with the last at
     * 10:00, a point at 10:05 is ignored and one at 10:06 is kept. An accepted point is followed
     * by pruning, a save and an export of its time.
     */
    public synchronized void addHistoryPoint(DataHistoryPoint historyPoint) {
        if (historyData == null) {
            historyData = new ArrayList<>();
        }
        if (!historyData.isEmpty() &&
                historyData.get(historyData.size() - 1).getTime() + (1000 * 60 * 6) > historyPoint.getTime()) {
            return;
        }
        Log.v(TAG, "Adding History Point to DB: " + historyPoint.toString());
        historyData.add(historyPoint);
        pruneHistoryPoints();
        saveHistoryData();
        exportValue(Key.FridgeHistoryDataTime, historyPoint.getTime());
    }


    /**
     * Removes points from the front until the first one inside the last 24 hours (86,400,000 ms),
     * relying on oldest-first order; points after that one are kept without being checked.
     */
    private synchronized void pruneHistoryPoints() {
        Date endDate = new Date();
        Date startDate = new Date(System.currentTimeMillis() - (1000 * 60 * 60 * 24));//24 hours
        long start = startDate.getTime();
        long end = endDate.getTime();
        for (ListIterator<DataHistoryPoint> pointsIterator = historyData.listIterator(); pointsIterator.hasNext(); ) {
            DataHistoryPoint nextPoint = pointsIterator.next();
            if (nextPoint.getTime() >= start && nextPoint.getTime() <= end) {
                break;
            }
            pointsIterator.remove();
        }
    }

    /**
     * Stores the whole list as JSON with apply(), so the write finishes in the background, unlike
     * the commit() calls elsewhere.
     */
    private synchronized void saveHistoryData() {
        SharedPreferences.Editor prefs = getFridgePrefs().edit();
        Gson gson = new Gson();
        String json = gson.toJson(historyData);
        prefs.putString(kFridgeHistoryList, json);
        prefs.apply();
    }

    /**
     * Replaces the list with the stored JSON; a missing string makes Gson return null, and a parse
     * failure is caught and nulls the list, so either way historyData ends as a new empty list.
     */
    private synchronized void loadHistoryData() {
        historyData.clear();
        String json = null;
        try {
            SharedPreferences prefs = getFridgePrefs();
            json = prefs.getString(kFridgeHistoryList, "");
            Gson gson = new Gson();
            Type type = new TypeToken<List<DataHistoryPoint>>() {
            }.getType();
            historyData = gson.fromJson(json, type);
        } catch (Exception e) {
            Log.e(TAG, "** UNABLE TO READ STORED FRIDGE HISTORY DATA **");
            historyData = null;
        }
        if (historyData == null) {
            historyData = new ArrayList<DataHistoryPoint>();
        }
    }

    /**
     * Returns the live list itself, so later changes by addHistoryPoint show up in it.
     */
    public synchronized ArrayList<DataHistoryPoint> getHistoryData() {
        return historyData;
    }

    /**
     * Forwards to the real manager's log; a demo manager logs nothing here.
     */
    private void log(final String msg) {
        if (getFridge() instanceof FridgeBleManager) {
            FridgeBleManager bleManager = ((FridgeBleManager) getFridge());
            bleManager.log(20, msg);
        }
    }

    @Override
    public void onDataReceived(boolean success) {
        Log.d(TAG, "onDataReceived");
    }

    /**
     * Starts the less frequent serial update when a device has connected.
     */
    private class Receiver extends BroadcastReceiver {

        /**
         * Each broadcast posts the runnable once more, and the runnable then reposts itself.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            lessFrequentUpdateHandler.post(lessFrequentUpdateRunnable);
        }
    }

    @Override
    public void onDataSent(boolean success) {
        Log.d(TAG, "onDataSent.");
    }

    @Override
    public void onDeviceConnecting(@NonNull BluetoothDevice device) {
        Log.d(TAG, "onDeviceConnecting");
    }

    /**
     * Marks the manager connected first. The demo path refreshes views later; the real path sends
     * the device address to the controller over serial, persists the address and name, and clears
     * the snapshot.
     */
    @Override
    public void onDeviceConnected(@NonNull BluetoothDevice device) {
        fridgeBleManager.setDeviceHasConnected(true);
        if (getFridge().isDemoMode()) {
            Log.d(TAG, "onDeviceConnected : Dummy mode");
            // Views re-read the snapshot once the demo manager reports the connection.
            new Handler().post(this::forceUIFridgeData);
        } else {
            log("onDeviceConnected");
            ARBPacket[] bleMessage = ARBModuleFridge.setBleAddress(device.getAddress(), fridgeNumber);
            if (bleMessage != null) {
                for (ARBPacket msg : bleMessage) {
                    ARBSerial.getInstance().sendMessage(msg);
                }
            }
            Log.d(TAG, "onDeviceConnected " + device.getAddress());
            if (promptConnectionChange()) {
                Toast.makeText(App.getInstance(), "onDeviceConnected: " + device.getName() + " : " + fridgeNumber, Toast.LENGTH_SHORT).show();
            }
            Log.d(TAG, "Connected to: " + device.getName() + " : " + fridgeNumber);
            String bleDeviceName = device.getName();
            exportValue(Key.FridgeBluetoothAddress, device.getAddress());
            exportValue(Key.FridgeBluetoothName, bleDeviceName);
            // reset the values to unknown.
            exportValue(Key.RawFridgeStateData, "");
        }
    }

    @Override
    public void onDeviceDisconnecting(@NonNull BluetoothDevice device) {
        Log.d(TAG, "onDeviceDisconnecting " + fridgeNumber);
        log("onDeviceDisconnecting " + fridgeNumber);
    }

    /**
     * device is null for demo disconnections. After the disconnected state is set, the snapshot is
     * re-exported one second later so that views read the getters again.
     */
    @Override
    public void onDeviceDisconnected(@Nullable BluetoothDevice device) {
        Log.d(TAG, "onDeviceDisconnected: " + fridgeNumber + " > " + (device != null ? device.getName() : " demo"));
        if (device != null) {
            log("onDeviceDisconnected " + device.getAddress());
            if (promptConnectionChange()) {
                Toast.makeText(App.getInstance(), "onDeviceDisconnected: " + (device.getName() != null ? device.getName() : device.getAddress()) + " : " + fridgeNumber, Toast.LENGTH_SHORT).show();
            }
        }
        fridgeBleManager.setDeviceHasConnected(false);
        new Handler().postDelayed(() -> {
            forceUIFridgeData();
        }, 1000);
    }

    /**
     * Handled like a disconnect; the device is null-checked despite its annotation.
     */
    @Override
    public void onLinkLossOccurred(@NonNull BluetoothDevice device) {
        Log.d(TAG, "onLinkLossOccurred: " + fridgeNumber + " > " + (device != null ? device.getName() : " demo"));
        if (device != null) {
            log("onLinkLossOccurred " + device.getAddress());
            if (promptConnectionChange()) {
                Toast.makeText(App.getInstance(), "onLinkLossOccurred: " + (device.getName() != null ? device.getName() : device.getAddress()) + " : " + " : " + fridgeNumber, Toast.LENGTH_SHORT).show();
            }
        }
        fridgeBleManager.setDeviceHasConnected(false);
        new Handler().postDelayed(() -> {
            forceUIFridgeData();
        }, 1000);
    }

    @Override
    public void onServicesDiscovered(@NonNull BluetoothDevice device, boolean optionalServicesFound) {
        Log.d(TAG, "onServicesDiscovered");
    }

    @Override
    public void onDeviceReady(@NonNull BluetoothDevice device) {
        Log.e(TAG, "onDeviceReady");
    }

    @Override
    public void onBondingRequired(@NonNull BluetoothDevice device) {
        Log.e(TAG, "onBondingRequired");
    }

    @Override
    public void onBonded(@NonNull BluetoothDevice device) {
        Log.e(TAG, "onBonded");
    }

    @Override
    public void onBondingFailed(@NonNull BluetoothDevice device) {
        Log.e(TAG, "onBondingFailed");
    }

    @Override
    public void onError(@NonNull BluetoothDevice device, @NonNull String message, int errorCode) {
        Log.e(TAG, "OnError: " + message + " - " + errorCode);
    }

    @Override
    public void onDeviceNotSupported(@NonNull BluetoothDevice device) {
        Log.d(TAG, "OnDeviceNotSupported");
    }

    /**
     * Fridge models stored under kFridgeType; getCommsDirection groups them by how many directions
     * they communicate in.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({FridgeType.CLASSIC_BLUE_NO_WAY, FridgeType.CLASSIC_BLUE_ONE_WAY, FridgeType.CLASSIC_BLACK_TWO_WAY, FridgeType.ELEMENTS_ONE_WAY, FridgeType.ELEMENTS_TWO_WAY, FridgeType.UNKNOWN})
    public @interface FridgeType {
        int CLASSIC_BLUE_NO_WAY = 0;
        int CLASSIC_BLUE_ONE_WAY = 1;
        int CLASSIC_BLACK_TWO_WAY = 2;
        int ELEMENTS_ONE_WAY = 3;
        int ELEMENTS_TWO_WAY = 4;
        int UNKNOWN = -1;
    }

    /**
     * Display dim levels returned by getFridgeDisplayBrightness, which gives UNKNOWN without
     * connected, valid data.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({FridgeBrightness.HIGH, FridgeBrightness.LOW, FridgeBrightness.UNKNOWN})
    public @interface FridgeBrightness {
        int HIGH = 0;
        int LOW = 1;
        int UNKNOWN = -1;
    }

    /**
     * ABS levels returned by getAbsVoltage, which getAbsVoltageText turns into display strings.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({AbsVoltage.LOW, AbsVoltage.MED, AbsVoltage.HIGH, AbsVoltage.UNKNOWN})
    public @interface AbsVoltage {
        int LOW = 0;
        int MED = 1;
        int HIGH = 2;
        int UNKNOWN = -1;
    }
}
