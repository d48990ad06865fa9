/*
 * Keeps the tyre pressure monitoring state for the app as one shared hub: settings live in the
 * inherited values map and in a preference file, while live sensor packets live in a per-sensor
 * store. Controller packets enter through handleIncomingPacket. Sensor allocations fill the shared
 * sensor list, six address bytes are assembled into the sensor receiver's Bluetooth address, and
 * everything else is imported as a setting. User edits go through exportValue, where saveValue and
 * doExportValue write preferences and, for alarm and pressure settings, send a serial packet back
 * to the controller. BLE callbacks and importPacketFromTpms feed live readings through
 * checkForAlerts into the packet store, then bump RawTpmsStateDataTime so listeners redraw. Two
 * handlers poll the BLE manager every five seconds and re-check sensor communication every minute.
 */
package au.com.belrevik.app.tpms;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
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
import au.com.belrevik.app.ModuleRegistry;
import au.com.belrevik.app.R;
import au.com.belrevik.app.serial.ARBSerial;
import au.com.belrevik.app.serial.modules.ARBModuleTpms;
import au.com.belrevik.app.serial.packets.ARBPacket;
import au.com.belrevik.app.tpms.ble.ITpmsBleManager;
import au.com.belrevik.app.tpms.ble.TpmsBleManager;
import au.com.belrevik.app.tpms.ble.TpmsBleManagerCallbacks;
import au.com.belrevik.app.tpms.ble.TpmsDemoBleManager;
import au.com.belrevik.app.tpms.packet.TpmsPacket;
import au.com.belrevik.app.ui.activities.BaseActivity;
import au.com.belrevik.app.ui.activities.MainActivity;

import java.io.File;
import java.util.Locale;
import java.util.Map;

/**
 * Receives the BLE manager callbacks for the real TpmsBleManager, which the constructor builds
 * with this instance; the demo manager is built without it.
 */
public class TpmsHub extends HubBase implements TpmsBleManagerCallbacks {
	private static final String TAG = "TpmsHub";
	/**
	 * Action of the local broadcast sent when the user taps the show button on an alert dialog
	 * raised from MainActivity.
	 */
	public static final String TPMS_SCROLL_TO_MODULE = "tpms_scroll_to_module"; // Intent

	/**
	 * Offset added to the raw temperature alarm value to get degrees Celsius in
	 * getTpmsAlertTempValueInC, so a raw value of 0 reads as -60 C.
	 */
	public final static int ABS_ZERO_TPMS_TEMP = -60;
	private final static int DEFAULT_TYRE_ALERT_TEMP = 100; // 40C

	/**
	 * Base name of the preference file; getSettingsName appends "D" while the demo manager is
	 * active, so demo and real settings are stored apart.
	 */
	private static final String SETTINGS_NAME = "Tpms_Settings";
	/**
	 * Preference keys; each is the stored counterpart of a Key constant and is read in the
	 * constructor and written in doExportValue or saveValue.
	 */
	private static final String kInstalledVehicle = "InstalledVehicle";
	private static final String kInstalledTrailer = "InstalledTrailer";
	private static final String kRawTpmsStateDataTime = "RawTpmsDataTime";
	private static final String kRawTpmsIncomingPacketData = "RawTpmsIncomingPacketData";
	private static final String kTpmsBluetoothAddress = "TpmsBluetoothAddress";
	private static final String kTpmsBluetoothName = "TpmsBluetoothName";
	private static final String kTpmsTrailer1AxleType = "TpmsTrailer1AxleType";
	private static final String kTpmsTrailer2AxleType = "TpmsTrailer2AxleType";
	private static final String kTpmsTrailer3AxleType = "TpmsTrailer3AxleType";
	private static final String kTpmsMaxTempAlarm = "TpmsMaxTempAlarm";
	private static final String kTpmsPressureAlertInflation = "TpmsPressureAlertInflation";
	private static final String kVehicleCurrentMode = "TpmsVehicleCurrentMode";
	private static final String kMode0Label = "TpmsMode0Label";
	private static final String kMode0VehicleFrontPressure = "TpmsMode0VehicleFrontPressure";
	private static final String kMode0VehicleRearPressure = "TpmsMode0VehicleRearPressure";

	private static final String kMode1Label = "TpmsMode1Label";
	private static final String kMode1VehicleFrontPressure = "TpmsMode1VehicleFrontPressure";
	private static final String kMode1VehicleRearPressure = "TpmsMode1VehicleRearPressure";

	private static final String kMode2Label = "TpmsMode2Label";
	private static final String kMode2VehicleFrontPressure = "TpmsMode2VehicleFrontPressure";
	private static final String kMode2VehicleRearPressure = "TpmsMode2VehicleRearPressure";

	private static final String kMode3Label = "TpmsMode3Label";
	private static final String kMode3VehicleFrontPressure = "TpmsMode3VehicleFrontPressure";
	private static final String kMode3VehicleRearPressure = "TpmsMode3VehicleRearPressure";

	private static final String kSpareAlertPressure = "TpmsSpareAlertPressure";
	private static final String kVehicleSpare1Name = "TpmsVehicleSpare1Name";
	private static final String kVehicleSpare2Name = "TpmsVehicleSpare2Name";

	private static final String kTrailer1Name = "TpmsTrailer1Name";
	private static final String kTrailer2Name = "TpmsTrailer2Name";
	private static final String kTrailer3Name = "TpmsTrailer3Name";
	private static final String kTrailer1Type = "TpmsTrailer1Type";
	private static final String kTrailer1Spare1Name = "TpmsTrailer1Spare1Name";
	private static final String kTrailer1Spare2Name = "TpmsTrailer1Spare2Name";
	private static final String kTrailer1Mode0Pressure = "TpmsTrailer1Mode0Pressure";
	private static final String kTrailer1Mode0Label = "TpmsTrailer1Mode0Name";

	private static final String kTrailer1Mode1Pressure = "TpmsTrailer1Mode1Pressure";
	private static final String kTrailer1Mode1Label = "TpmsTrailer1Mode1Name";
	private static final String kTrailer1Mode2Pressure = "TpmsTrailer1Mode2Pressure";
	private static final String kTrailer1Mode2Label = "TpmsTrailer1Mode2Name";
	private static final String kTrailer1Mode3Pressure = "TpmsTrailer1Mode3Pressure";
	private static final String kTrailer1Mode3Label = "TpmsTrailer1Mode3Name";

	private static final String kTrailer2Type = "TpmsTrailer2Type";
	private static final String kTrailer2Spare1Name = "TpmsTrailer2Spare1Name";
	private static final String kTrailer2Spare2Name = "TpmsTrailer2Spare2Name";
	private static final String kTrailer2Mode0Pressure = "TpmsTrailer2Mode0Pressure";
	private static final String kTrailer2Mode0Label = "TpmsTrailer2Mode0Name";

	private static final String kTrailer2Mode1Pressure = "TpmsTrailer2Mode1Pressure";
	private static final String kTrailer2Mode1Label = "TpmsTrailer2Mode1Name";
	private static final String kTrailer2Mode2Pressure = "TpmsTrailer2Mode2Pressure";
	private static final String kTrailer2Mode2Label = "TpmsTrailer2Mode2Name";
	private static final String kTrailer2Mode3Pressure = "TpmsTrailer2Mode3Pressure";
	private static final String kTrailer2Mode3Label = "TpmsTrailer2Mode3Name";

	private static final String kTrailer3Type = "TpmsTrailer3Type";
	private static final String kTrailer3Spare1Name = "TpmsTrailer3Spare1Name";
	private static final String kTrailer3Spare2Name = "TpmsTrailer3Spare2Name";
	private static final String kTrailer3Mode0Pressure = "TpmsTrailer3Mode0Pressure";
	private static final String kTrailer3Mode0Label = "TpmsTrailer3Mode0Name";

	private static final String kTrailer3Mode1Pressure = "TpmsTrailer3Mode1Pressure";
	private static final String kTrailer3Mode1Label = "TpmsTrailer3Mode1Name";
	private static final String kTrailer3Mode2Pressure = "TpmsTrailer3Mode2Pressure";
	private static final String kTrailer3Mode2Label = "TpmsTrailer3Mode2Name";
	private static final String kTrailer3Mode3Pressure = "TpmsTrailer3Mode3Pressure";
	private static final String kTrailer3Mode3Label = "TpmsTrailer3Mode3Name";
	private static final String kTrailerCurrentTrailer = "TpmsTrailerCurrentTrailer";
	private static final String kTrailerCurrentMode = "TpmsTrailerCurrentMode";

	/**
	 * Created lazily by getInstance; every static helper that needs hub values goes through it.
	 */
	private static TpmsHub sInstance;
	private ITpmsBleManager tpmsBleManager;
	/**
	 * Latest packet per sensor id, created by the constructor and read by getCurrentData and the
	 * comms helpers below.
	 */
	private static TpmsSensorStateData tpmsStateData;
	/**
	 * The single alert dialog on screen; checkForAlerts and showError skip new alerts while it is
	 * showing.
	 */
	private AlertDialog alertDialog;
	/**
	 * Maps sensor ids to controller slot positions; filled from controller packets in
	 * handleIncomingPacket and from pairing calls such as addSensorId and updateSensor.
	 */
	private static TpmsSensorAllocationList tpmsSensorList = new TpmsSensorAllocationList();
	/**
	 * The six address bytes as they arrive from the controller; -1 marks a byte that has not been
	 * received yet.
	 */
	private static int tpmsBluetoothAddress[] = new int[]{-1, -1, -1, -1, -1, -1};
	/**
	 * Counts learning packets only while debug is on; importPacketFromTpms creates it on demand
	 * and setDebugEnabled replaces or clears it.
	 */
	private static TpmsLearningPacketCounter tpmsLearningPacketCounter;

	/**
	 * The first call runs the private constructor, which loads stored settings, registers the
	 * connection receiver and picks the demo or real BLE manager.
	 */
	public static TpmsHub getInstance() {
		if (sInstance == null) {
			sInstance = new TpmsHub();
		}
		return sInstance;
	}

	/**
	 * Vehicle and trailer tyre modes
	 */
	@IntDef({TpmsHub.Mode.MODE0, TpmsHub.Mode.MODE1, TpmsHub.Mode.MODE2, TpmsHub.Mode.MODE3})
	public @interface Mode {
		int MODE0 = 0;
		int MODE1 = 1;
		int MODE2 = 2;
		int MODE3 = 3;
	}

	/**
	 * Trailer types
	 */
	@IntDef({TpmsHub.TpmsType.VEHICLE, TpmsHub.TpmsType.UNKNOWN, TpmsHub.TpmsType.TRAILER_BOX_SINGLE, TpmsHub.TpmsType.TRAILER_BOX_TANDEM, TpmsHub.TpmsType.TRAILER_BOAT_SINGLE, TpmsHub.TpmsType.TRAILER_BOAT_TANDEM, TpmsHub.TpmsType.TRAILER_CARAVAN_SINGLE, TpmsHub.TpmsType.TRAILER_CARAVAN_TANDEM})
	public @interface TpmsType {
		// UNKNOWN is -1 so it sits apart from VEHICLE at 0 and the trailer kinds at 1 to 6; the
		// axle type settings default to VEHICLE.
		int VEHICLE = 0;
		int UNKNOWN = -1;
		int TRAILER_BOX_SINGLE = 1;
		int TRAILER_BOX_TANDEM = 2;
		int TRAILER_BOAT_SINGLE = 3;
		int TRAILER_BOAT_TANDEM = 4;
		int TRAILER_CARAVAN_SINGLE = 5;
		int TRAILER_CARAVAN_TANDEM = 6;
	}

	/**
	 * Routes one controller packet by item number: sensor id slots go to the sensor list, address
	 * bytes are assembled and may start a BLE connection, and any other known item is imported as
	 * a hub setting. Settings arrive through importValue, while user edits go through exportValue
	 * instead.
	 */
	public static void handleIncomingPacket(@NonNull ARBPacket packet) {
		if (packet.module != ARBPacket.MODULE_TPMS) {
			Log.e(TAG, "Incorrect packet sent for processing, ignoring.");
			return;
		}
		// Check for a tpms sensor data
		if (packet.item >= ARBModuleTpms.TPMS_SENSOR_ID_START && packet.item <= ARBModuleTpms.TPMS_SENSOR_ID_END) {
			Log.d(TAG, "Packet Data :" + packet.data + " Item: " + packet);
			// The slot index is relative to the first sensor item, so item TPMS_SENSOR_ID_START +
			// 4 is stored in slot 4.
			getTpmsSensorList().setSensorData(packet.item - ARBModuleTpms.TPMS_SENSOR_ID_START, packet.data);
		} else if (packet.item >= ARBModuleTpms.TPMS_BD_BYTE0 && packet.item <= ARBModuleTpms.TPMS_BD_BYTE5) {
			// Each byte packet fills one position, and the address is rebuilt after every byte, so
			// the six bytes may arrive in any order.
			switch (packet.item) {
			case ARBModuleTpms.TPMS_BD_BYTE0:
				tpmsBluetoothAddress[0] = packet.data;
				break;
			case ARBModuleTpms.TPMS_BD_BYTE1:
				tpmsBluetoothAddress[1] = packet.data;
				break;
			case ARBModuleTpms.TPMS_BD_BYTE2:
				tpmsBluetoothAddress[2] = packet.data;
				break;
			case ARBModuleTpms.TPMS_BD_BYTE3:
				tpmsBluetoothAddress[3] = packet.data;
				break;
			case ARBModuleTpms.TPMS_BD_BYTE4:
				tpmsBluetoothAddress[4] = packet.data;
				break;
			case ARBModuleTpms.TPMS_BD_BYTE5:
				tpmsBluetoothAddress[5] = packet.data;
				break;
			}
			String btAddr = GlobalSettingsHub.buildBtAddress(tpmsBluetoothAddress);
			// A null address means some byte is still missing; the method waits for the next byte
			// packet.
			if (btAddr == null) {
				Log.v(TAG, "Not all BT bytes received yet");
				return;
			}
			Log.d(TAG, "Received full TPMS BT address " + btAddr);
			boolean tpmsConnected = getInstance().getTpmsManager().isTpmsConnected();
			// Connects only while no BLE link is up and at least one of the vehicle or trailer
			// TPMS modules is installed, so a repeated address from the controller does not
			// disturb a live connection.
			if (!tpmsConnected && (ModuleRegistry.getInstance().getModuleForType(Module.ModuleType.TPMS_VEHICLE).isInstalled() ||
					ModuleRegistry.getInstance().getModuleForType(Module.ModuleType.TPMS_TRAILER).isInstalled())) {
				Log.d(TAG, "Saving/connecting TPMS BT address " + btAddr);
				// The address is exported before the connect call, so the stored TPMS address is
				// the one the connection uses.
				getInstance().exportValue(Key.TpmsBluetoothAddress, btAddr);
				App.connectToBleDevice(Module.ModuleType.TPMS_VEHICLE); // Save the BT address and connect to the selected device
			}
		} else {
			// Alarm limits, axle types and per-mode target pressures; each item maps to exactly
			// one Key.
			switch (packet.item) {
			case ARBModuleTpms.TPMS_TRAILER1_AXLE_TYPE:
				getInstance().importValue(Key.TpmsTrailer1AxleType, packet.data);
				break;
			case ARBModuleTpms.TPMS_TRAILER2_AXLE_TYPE:
				getInstance().importValue(Key.TpmsTrailer2AxleType, packet.data);
				break;
			case ARBModuleTpms.TPMS_TRAILER3_AXLE_TYPE:
				getInstance().importValue(Key.TpmsTrailer3AxleType, packet.data);
				break;
			case ARBModuleTpms.TPMS_MAX_TEMP_ALARM:
				getInstance().importValue(Key.TpmsMaxTempAlarm, packet.data);
				break;
			case ARBModuleTpms.TPMS_PRES_UNDER_INFLATION:
				getInstance().importValue(Key.TpmsPressureAlertInflation, packet.data);
				break;
			case ARBModuleTpms.TPMS_PRES_SPARE_TYRES:
				getInstance().importValue(Key.SpareAlertPressure, packet.data);
				break;
			case ARBModuleTpms.TPMS_PRES_VEHICLE_FRONT_MODE0:
				getInstance().importValue(Key.Mode0VehicleFrontPressure, packet.data);
				break;
			case ARBModuleTpms.TPMS_PRES_VEHICLE_REAR_MODE0:
				getInstance().importValue(Key.Mode0VehicleRearPressure, packet.data);
				break;
			case ARBModuleTpms.TPMS_PRES_VEHICLE_FRONT_MODE1:
				getInstance().importValue(Key.Mode1VehicleFrontPressure, packet.data);
				break;
			case ARBModuleTpms.TPMS_PRES_VEHICLE_REAR_MODE1:
				getInstance().importValue(Key.Mode1VehicleRearPressure, packet.data);
				break;
			case ARBModuleTpms.TPMS_PRES_VEHICLE_FRONT_MODE2:
				getInstance().importValue(Key.Mode2VehicleFrontPressure, packet.data);
				break;
			case ARBModuleTpms.TPMS_PRES_VEHICLE_REAR_MODE2:
				getInstance().importValue(Key.Mode2VehicleRearPressure, packet.data);
				break;
			case ARBModuleTpms.TPMS_PRES_VEHICLE_FRONT_MODE3:
				getInstance().importValue(Key.Mode3VehicleFrontPressure, packet.data);
				break;
			case ARBModuleTpms.TPMS_PRES_VEHICLE_REAR_MODE3:
				getInstance().importValue(Key.Mode3VehicleRearPressure, packet.data);
				break;

			// Trailer 1
			case ARBModuleTpms.TPMS_PRES_TRAILER1_MODE0:
				getInstance().importValue(Key.Trailer1Mode0Pressure, packet.data);
				break;
			case ARBModuleTpms.TPMS_PRES_TRAILER1_MODE1:
				getInstance().importValue(Key.Trailer1Mode1Pressure, packet.data);
				break;
			case ARBModuleTpms.TPMS_PRES_TRAILER1_MODE2:
				getInstance().importValue(Key.Trailer1Mode2Pressure, packet.data);
				break;
			case ARBModuleTpms.TPMS_PRES_TRAILER1_MODE3:
				getInstance().importValue(Key.Trailer1Mode3Pressure, packet.data);
				break;

			// Trailer 2
			case ARBModuleTpms.TPMS_PRES_TRAILER2_MODE0:
				getInstance().importValue(Key.Trailer2Mode0Pressure, packet.data);
				break;
			case ARBModuleTpms.TPMS_PRES_TRAILER2_MODE1:
				getInstance().importValue(Key.Trailer2Mode1Pressure, packet.data);
				break;
			case ARBModuleTpms.TPMS_PRES_TRAILER2_MODE2:
				getInstance().importValue(Key.Trailer2Mode2Pressure, packet.data);
				break;
			case ARBModuleTpms.TPMS_PRES_TRAILER2_MODE3:
				getInstance().importValue(Key.Trailer2Mode3Pressure, packet.data);
				break;

			// Trailer 3
			case ARBModuleTpms.TPMS_PRES_TRAILER3_MODE0:
				getInstance().importValue(Key.Trailer3Mode0Pressure, packet.data);
				break;
			case ARBModuleTpms.TPMS_PRES_TRAILER3_MODE1:
				getInstance().importValue(Key.Trailer3Mode1Pressure, packet.data);
				break;
			case ARBModuleTpms.TPMS_PRES_TRAILER3_MODE2:
				getInstance().importValue(Key.Trailer3Mode2Pressure, packet.data);
				break;
			case ARBModuleTpms.TPMS_PRES_TRAILER3_MODE3:
				getInstance().importValue(Key.Trailer3Mode3Pressure, packet.data);
				break;
			default:
				Log.e(TAG, "Unknown command sent to TPMS from controller " + packet.toString());
			}
		}
	}

	/**
	 * pos is an absolute controller item number. Each sensor id spans pos and pos + 1, so pos + 1
	 * may not pass TPMS_SENSOR_ID_END. Out of range it returns a new empty id, which callers such
	 * as swapSensors reject through isValid.
	 */
	public static TpmsSensorId getSensorId(int pos) {
		if (pos + 1 <= ARBModuleTpms.TPMS_SENSOR_ID_END) {
			return getTpmsSensorList().getSensorId(pos - ARBModuleTpms.TPMS_SENSOR_ID_START);
		}
		Log.e(TAG, "SensorID position out of range");
		return new TpmsSensorId();
	}

	/**
	 * Identifies whether the current pressure is enough to trigger an underinflation alert
	 *
	 * @param targetPressureKPa The target pressure of the tyre
	 * @param actualPressureKPa The actual pressure of the tyre
	 * @return true when the tyre is under-inflated else false
	 */
	public static boolean isPressureUnderInflated(float targetPressureKPa, float actualPressureKPa) {
		// A target below 1 kPa counts as not set, so unconfigured tyres never alarm.
		if (targetPressureKPa < 1) {
			return false; // No target set, don't alarm
		}
		// The allowed deviation comes from the controller setting; 0 turns pressure alerts off
		// entirely.
		int pressureAlertValue = getInstance().getIntValue(Key.TpmsPressureAlertInflation, 0); //value received from Tpms module
		if (pressureAlertValue == 0) {
			return false; // No offset set, don't change anything
		}
		// Example: target 240, deviation 30, so an actual value below 210 is under-inflated;
		// exactly 210 is not.
		return actualPressureKPa < (targetPressureKPa - pressureAlertValue);
	}

	/**
	 * Identifies whether the current pressure is enough to trigger an over inflation alert
	 *
	 * @param targetPressureKPa The target pressure of the tyre
	 * @param actualPressureKPa The actual pressure of the tyre
	 * @return true when the tyre is over-inflated else false
	 */
	public static boolean isPressureOverInflated(float targetPressureKPa, float actualPressureKPa) {
		// Same guards as isPressureUnderInflated; the deviation is shared by both directions.
		if (targetPressureKPa < 1) {
			return false; // No target set, don't alarm
		}
		int pressureAlertValue = getInstance().getIntValue(Key.TpmsPressureAlertInflation, 0); //value received from Tpms module
		if (pressureAlertValue == 0) {
			return false; // No offset set, don't change anything
		}
		// Example: target 240, deviation 30, so an actual value above 270 is over-inflated;
		// exactly 270 is not.
		return actualPressureKPa > (targetPressureKPa + pressureAlertValue);
	}

	public static TpmsSensorAllocationList getTpmsSensorList() {
		return tpmsSensorList;
	}

	/**
	 * Unlike importPacketFromTpms, this creates the counter even when debug is off.
	 */
	public static TpmsLearningPacketCounter getTpmsLearningPacketCounter() {
		if (tpmsLearningPacketCounter == null) {
			tpmsLearningPacketCounter = new TpmsLearningPacketCounter();
		}
		return tpmsLearningPacketCounter;
	}

	/**
	 * Keys of the values held by this hub; the constructor seeds them from preferences, and
	 * doExportValue maps each one to its preference key and, for pressures and alarms, to a
	 * controller item.
	 */
	public enum Key implements IKey {
		InstalledVehicle,
		InstalledTrailer,
		RawTpmsStateDataTime,
		RawTpmsIncomingPacketData,
		TpmsBluetoothAddress,
		TpmsBluetoothName,
		TpmsTrailer1AxleType,
		TpmsTrailer2AxleType,
		TpmsTrailer3AxleType,
		TpmsMaxTempAlarm,
		TpmsPressureAlertInflation,
		VehicleCurrentMode,
		Mode0Label,
		Mode0VehicleFrontPressure, Mode0VehicleRearPressure,
		Mode1Label,
		Mode1VehicleFrontPressure, Mode1VehicleRearPressure,
		Mode2Label,
		Mode2VehicleFrontPressure, Mode2VehicleRearPressure,
		Mode3Label,
		Mode3VehicleFrontPressure, Mode3VehicleRearPressure,
		SpareAlertPressure,
		VehicleSpare1Name, VehicleSpare2Name,
		Trailer1Type,
		Trailer1Name,
		Trailer1Spare1Name, Trailer1Spare2Name,
		Trailer1Mode0Pressure,
		Trailer1Mode0Label,
		Trailer1Mode1Pressure,
		Trailer1Mode1Label,
		Trailer1Mode2Pressure,
		Trailer1Mode2Label,
		Trailer1Mode3Pressure,
		Trailer1Mode3Label,
		Trailer2Type,
		Trailer2Name,
		Trailer2Spare1Name, Trailer2Spare2Name,
		Trailer2Mode0Pressure,
		Trailer2Mode0Label,
		Trailer2Mode1Pressure,
		Trailer2Mode1Label,
		Trailer2Mode2Pressure,
		Trailer2Mode2Label,
		Trailer2Mode3Pressure,
		Trailer2Mode3Label,
		Trailer3Type,
		Trailer3Name,
		Trailer3Spare1Name, Trailer3Spare2Name,
		Trailer3Mode0Pressure,
		Trailer3Mode0Label,
		Trailer3Mode1Pressure,
		Trailer3Mode1Label,
		Trailer3Mode2Pressure,
		Trailer3Mode2Label,
		Trailer3Mode3Pressure,
		Trailer3Mode3Label,
		TrailerCurrentTrailer, // The vehicle trailer selection
		TrailerCurrentMode // The vehicle mode selection for currently selected trailer
	}

	/**
	 * Seeds every Key from preferences with defaults, then registers the connection receiver and
	 * chooses the BLE manager. tpmsBleManager is still null while the preferences are read, so
	 * getTpmsPrefs resolves to the non-demo file here.
	 */
	private TpmsHub() {
		tpmsStateData = new TpmsSensorStateData();
		SharedPreferences prefs = getTpmsPrefs();

		// Set defaults
		values.put(Key.InstalledVehicle, prefs.getBoolean(kInstalledVehicle, true));
		values.put(Key.InstalledTrailer, prefs.getBoolean(kInstalledTrailer, true));
		// The live data time and raw packet start empty rather than being read from preferences,
		// so a cold start shows no stale reading.
		values.put(Key.RawTpmsStateDataTime, 0L);
		values.put(Key.RawTpmsIncomingPacketData, "");
		values.put(Key.TpmsBluetoothAddress, prefs.getString(kTpmsBluetoothAddress, ""));
		values.put(Key.TpmsBluetoothName, prefs.getString(kTpmsBluetoothName, ""));
		values.put(Key.TpmsTrailer1AxleType, prefs.getInt(kTpmsTrailer1AxleType, TpmsHub.TpmsType.VEHICLE));
		values.put(Key.TpmsTrailer2AxleType, prefs.getInt(kTpmsTrailer2AxleType, TpmsHub.TpmsType.VEHICLE));
		values.put(Key.TpmsTrailer3AxleType, prefs.getInt(kTpmsTrailer3AxleType, TpmsHub.TpmsType.VEHICLE));
		// The raw default of 100 is stored with the -60 offset applied later, giving 40 C.
		values.put(Key.TpmsMaxTempAlarm, prefs.getInt(kTpmsMaxTempAlarm, DEFAULT_TYRE_ALERT_TEMP));
		// A deviation of 0 disables both the under- and over-inflation checks.
		values.put(Key.TpmsPressureAlertInflation, prefs.getInt(kTpmsPressureAlertInflation, 0));

		// Target pressures default to 0, which isPressureUnderInflated and isPressureOverInflated
		// treat as not set.
		values.put(Key.VehicleCurrentMode, prefs.getInt(kVehicleCurrentMode, TpmsHub.Mode.MODE0));
		values.put(Key.Mode0Label, prefs.getString(kMode0Label, getDefaultModeName(TpmsHub.Mode.MODE0)));
		values.put(Key.Mode0VehicleFrontPressure, prefs.getInt(kMode0VehicleFrontPressure, 0));
		values.put(Key.Mode0VehicleRearPressure, prefs.getInt(kMode0VehicleRearPressure, 0));
		values.put(Key.Mode1Label, prefs.getString(kMode1Label, getDefaultModeName(TpmsHub.Mode.MODE1)));
		values.put(Key.Mode1VehicleFrontPressure, prefs.getInt(kMode1VehicleFrontPressure, 0));
		values.put(Key.Mode1VehicleRearPressure, prefs.getInt(kMode1VehicleRearPressure, 0));
		values.put(Key.Mode2Label, prefs.getString(kMode2Label, getDefaultModeName(TpmsHub.Mode.MODE2)));
		values.put(Key.Mode2VehicleFrontPressure, prefs.getInt(kMode2VehicleFrontPressure, 0));
		values.put(Key.Mode2VehicleRearPressure, prefs.getInt(kMode2VehicleRearPressure, 0));
		values.put(Key.Mode3Label, prefs.getString(kMode3Label, getDefaultModeName(TpmsHub.Mode.MODE3)));
		values.put(Key.Mode3VehicleFrontPressure, prefs.getInt(kMode3VehicleFrontPressure, 0));
		values.put(Key.Mode3VehicleRearPressure, prefs.getInt(kMode3VehicleRearPressure, 0));
		values.put(Key.SpareAlertPressure, prefs.getInt(kSpareAlertPressure, 0));
		values.put(Key.VehicleSpare1Name, prefs.getString(kVehicleSpare1Name, getDefaultSpareName(1)));
		values.put(Key.VehicleSpare2Name, prefs.getString(kVehicleSpare2Name, getDefaultSpareName(2)));
		// Default kinds for the three trailer slots: box, boat and caravan, each single axle.
		values.put(Key.Trailer1Type, prefs.getInt(kTrailer1Type, TpmsHub.TpmsType.TRAILER_BOX_SINGLE));
		values.put(Key.Trailer1Name, prefs.getString(kTrailer1Name, getDefaultTrailerName(1)));
		values.put(Key.Trailer1Spare1Name, prefs.getString(kTrailer1Spare1Name, getDefaultSpareName(1)));
		values.put(Key.Trailer1Spare2Name, prefs.getString(kTrailer1Spare2Name, getDefaultSpareName(2)));
		values.put(Key.Trailer1Mode0Pressure, prefs.getInt(kTrailer1Mode0Pressure, 0));
		values.put(Key.Trailer1Mode0Label, prefs.getString(kTrailer1Mode0Label, getDefaultModeName(TpmsHub.Mode.MODE0)));
		values.put(Key.Trailer1Mode1Pressure, prefs.getInt(kTrailer1Mode1Pressure, 0));
		values.put(Key.Trailer1Mode1Label, prefs.getString(kTrailer1Mode1Label, getDefaultModeName(TpmsHub.Mode.MODE1)));
		values.put(Key.Trailer1Mode2Pressure, prefs.getInt(kTrailer1Mode2Pressure, 0));
		values.put(Key.Trailer1Mode2Label, prefs.getString(kTrailer1Mode2Label, getDefaultModeName(TpmsHub.Mode.MODE2)));
		values.put(Key.Trailer1Mode3Pressure, prefs.getInt(kTrailer1Mode3Pressure, 0));
		values.put(Key.Trailer1Mode3Label, prefs.getString(kTrailer1Mode3Label, getDefaultModeName(TpmsHub.Mode.MODE3)));
		values.put(Key.Trailer2Type, prefs.getInt(kTrailer2Type, TpmsHub.TpmsType.TRAILER_BOAT_SINGLE));
		values.put(Key.Trailer2Name, prefs.getString(kTrailer2Name, getDefaultTrailerName(2)));
		values.put(Key.Trailer2Spare1Name, prefs.getString(kTrailer2Spare1Name, getDefaultSpareName(1)));
		values.put(Key.Trailer2Spare2Name, prefs.getString(kTrailer2Spare2Name, getDefaultSpareName(2)));
		values.put(Key.Trailer2Mode0Pressure, prefs.getInt(kTrailer2Mode0Pressure, 0));
		values.put(Key.Trailer2Mode0Label, prefs.getString(kTrailer2Mode0Label, getDefaultModeName(TpmsHub.Mode.MODE0)));
		values.put(Key.Trailer2Mode1Pressure, prefs.getInt(kTrailer2Mode1Pressure, 0));
		values.put(Key.Trailer2Mode1Label, prefs.getString(kTrailer2Mode1Label, getDefaultModeName(TpmsHub.Mode.MODE1)));
		values.put(Key.Trailer2Mode2Pressure, prefs.getInt(kTrailer2Mode2Pressure, 0));
		values.put(Key.Trailer2Mode2Label, prefs.getString(kTrailer2Mode2Label, getDefaultModeName(TpmsHub.Mode.MODE2)));
		values.put(Key.Trailer2Mode3Pressure, prefs.getInt(kTrailer2Mode3Pressure, 0));
		values.put(Key.Trailer2Mode3Label, prefs.getString(kTrailer2Mode3Label, getDefaultModeName(TpmsHub.Mode.MODE3)));
		values.put(Key.Trailer3Type, prefs.getInt(kTrailer3Type, TpmsHub.TpmsType.TRAILER_CARAVAN_SINGLE));
		values.put(Key.Trailer3Name, prefs.getString(kTrailer3Name, getDefaultTrailerName(3)));
		values.put(Key.Trailer3Spare1Name, prefs.getString(kTrailer3Spare1Name, getDefaultSpareName(1)));
		values.put(Key.Trailer3Spare2Name, prefs.getString(kTrailer3Spare2Name, getDefaultSpareName(2)));
		values.put(Key.Trailer3Mode0Pressure, prefs.getInt(kTrailer3Mode0Pressure, 0));
		values.put(Key.Trailer3Mode0Label, prefs.getString(kTrailer3Mode0Label, getDefaultModeName(TpmsHub.Mode.MODE0)));
		values.put(Key.Trailer3Mode1Pressure, prefs.getInt(kTrailer3Mode1Pressure, 0));
		values.put(Key.Trailer3Mode1Label, prefs.getString(kTrailer3Mode1Label, getDefaultModeName(TpmsHub.Mode.MODE1)));
		values.put(Key.Trailer3Mode2Pressure, prefs.getInt(kTrailer3Mode2Pressure, 0));
		values.put(Key.Trailer3Mode2Label, prefs.getString(kTrailer3Mode2Label, getDefaultModeName(TpmsHub.Mode.MODE2)));
		values.put(Key.Trailer3Mode3Pressure, prefs.getInt(kTrailer3Mode3Pressure, 0));
		values.put(Key.Trailer3Mode3Label, prefs.getString(kTrailer3Mode3Label, getDefaultModeName(TpmsHub.Mode.MODE3)));

		// Trailer selection is 1-based with default 1; getSelectedTrailer clamps any stored value
		// into 1..3.
		values.put(Key.TrailerCurrentTrailer, prefs.getInt(kTrailerCurrentTrailer, 1));
		values.put(Key.TrailerCurrentMode, prefs.getInt(kTrailerCurrentMode, TpmsHub.Mode.MODE0));

		// Each "arb_device_connected" broadcast restarts the once-a-minute sensor comms check.
		IntentFilter intentFilter = new IntentFilter("arb_device_connected");
		LocalBroadcastManager.getInstance(App.getInstance()).registerReceiver(new Receiver(), intentFilter);

		// The demo manager is used whenever the global demo flag is set at construction;
		// enableDemoMode can switch over later.
		if (GlobalSettingsHub.getInstance().getIsInDemoMode()) {
			tpmsBleManager = new TpmsDemoBleManager(App.getInstance());
		} else {
			tpmsBleManager = new TpmsBleManager(App.getInstance(), this);
		}
	}

	/**
	 * Example: with the demo manager active the file is "Tpms_SettingsD", so all preference reads
	 * and writes follow the active manager.
	 */
	public String getSettingsName() {
		if (isTpmsDemo()) {
			return SETTINGS_NAME + "D";
		}
		return SETTINGS_NAME;
	}

	/**
	 * Dropping the old counter first means re-enabling debug always starts counting from a fresh
	 * counter.
	 */
	public void setDebugEnabled(boolean set) {
		tpmsLearningPacketCounter = null;
		if (set) {
			tpmsLearningPacketCounter = new TpmsLearningPacketCounter();
		}
	}

	/**
	 * Switches to the demo manager only once. Calling onDeviceConnected with null relies on the
	 * demo manager reporting demo mode, since the other branch reads the device address. The nine
	 * demo packets (indices 1 to 9) then pass through the normal import path.
	 */
	public void enableDemoMode() {
		if (!(tpmsBleManager instanceof TpmsDemoBleManager)) {
			tpmsBleManager = new TpmsDemoBleManager(App.getInstance());
			onDeviceConnected(null);
			// Feed a set of demo packets
			for (int i = 1; i < 10; i++) {
				importPacketFromTpms(TpmsPacket.CreateDemoPacket(i));
			}
		}
	}

	public ITpmsBleManager getTpmsManager() {
		return tpmsBleManager;
	}

	public boolean isTpmsDemo() {
		return getTpmsManager() instanceof TpmsDemoBleManager;
	}

	/**
	 * commit writes synchronously, so a later read of the same preference sees the new value.
	 */
	private void persistStringValue(String key, String value) {
		getTpmsPrefs().edit().putString(key, value).commit();
	}

	private void persistIntValue(String key, int value) {
		getTpmsPrefs().edit().putInt(key, value).commit();
	}

	private void persistBoolValue(String key, boolean value) {
		getTpmsPrefs().edit().putBoolean(key, value).commit();
	}

	/**
	 * Returns a hub key for the pressure alert settings based on the parameters
	 *
	 * @param moduleId  The module ID for the pressure alert value
	 * @param left      True for the front tyre pressure else the rear
	 * @return The hub key for the pressure alert value or null if there is no matching key
	 */
	public Key getPressureAlertKey(int moduleId, boolean left) {
		return getPressureAlertKey(moduleId, left, getMode(moduleId));
	}

	/**
	 * Returns a hub key for the pressure alert settings based on the parameters
	 *
	 * @param moduleId  The module ID for the pressure alert value
	 * @param left      True for the front tyre pressure else the rear
	 * @param modeIndex The mode index for the pressure alert value
	 * @return The hub key for the pressure alert value or null if there is no matching key
	 */
	public Key getPressureAlertKey(int moduleId, boolean left, int modeIndex) {
		if (moduleId == Module.ModuleType.TPMS_VEHICLE) {
			switch (modeIndex) {
			case TpmsHub.Mode.MODE0:
				return left ? Key.Mode0VehicleFrontPressure : Key.Mode0VehicleRearPressure;
			case TpmsHub.Mode.MODE1:
				return left ? Key.Mode1VehicleFrontPressure : Key.Mode1VehicleRearPressure;
			case TpmsHub.Mode.MODE2:
				return left ? Key.Mode2VehicleFrontPressure : Key.Mode2VehicleRearPressure;
			case TpmsHub.Mode.MODE3:
				return left ? Key.Mode3VehicleFrontPressure : Key.Mode3VehicleRearPressure;
			}
		} else {
			return getModeKeyForTrailer(getSelectedTrailer(), modeIndex);
		}
		return null;
	}

	/**
	 * Trailer cases fall through when the mode is not matched. The later cases test the same mode
	 * values, so an unknown mode still ends with the log and a null result.
	 */
	public Key getModeLabelKeyForTrailer(int trailerIndex, int modeIndex) {
		switch (trailerIndex) {
		case 1:
			if (modeIndex == TpmsHub.Mode.MODE0) {
				return Key.Trailer1Mode0Label;
			} else if (modeIndex == TpmsHub.Mode.MODE1) {
				return Key.Trailer1Mode1Label;
			} else if (modeIndex == TpmsHub.Mode.MODE2) {
				return Key.Trailer1Mode2Label;
			} else if (modeIndex == TpmsHub.Mode.MODE3) {
				return Key.Trailer1Mode3Label;
			}
		case 2:
			if (modeIndex == TpmsHub.Mode.MODE0) {
				return Key.Trailer2Mode0Label;
			} else if (modeIndex == TpmsHub.Mode.MODE1) {
				return Key.Trailer2Mode1Label;
			} else if (modeIndex == TpmsHub.Mode.MODE2) {
				return Key.Trailer2Mode2Label;
			} else if (modeIndex == TpmsHub.Mode.MODE3) {
				return Key.Trailer2Mode3Label;
			}
		case 3:
			if (modeIndex == TpmsHub.Mode.MODE0) {
				return Key.Trailer3Mode0Label;
			} else if (modeIndex == TpmsHub.Mode.MODE1) {
				return Key.Trailer3Mode1Label;
			} else if (modeIndex == TpmsHub.Mode.MODE2) {
				return Key.Trailer3Mode2Label;
			} else if (modeIndex == TpmsHub.Mode.MODE3) {
				return Key.Trailer3Mode3Label;
			}
		}
		Log.e(TAG, "Invalid trailer number selected");
		return null;
	}

	/**
	 * Same layout as getModeLabelKeyForTrailer, but for the target pressure keys; an unknown
	 * trailer or mode returns null.
	 */
	private Key getModeKeyForTrailer(int trailerIndex, int modeIndex) {
		switch (trailerIndex) {
		case 1:
			if (modeIndex == TpmsHub.Mode.MODE0) {
				return Key.Trailer1Mode0Pressure;
			} else if (modeIndex == TpmsHub.Mode.MODE1) {
				return Key.Trailer1Mode1Pressure;
			} else if (modeIndex == TpmsHub.Mode.MODE2) {
				return Key.Trailer1Mode2Pressure;
			} else if (modeIndex == TpmsHub.Mode.MODE3) {
				return Key.Trailer1Mode3Pressure;
			}
		case 2:
			if (modeIndex == TpmsHub.Mode.MODE0) {
				return Key.Trailer2Mode0Pressure;
			} else if (modeIndex == TpmsHub.Mode.MODE1) {
				return Key.Trailer2Mode1Pressure;
			} else if (modeIndex == TpmsHub.Mode.MODE2) {
				return Key.Trailer2Mode2Pressure;
			} else if (modeIndex == TpmsHub.Mode.MODE3) {
				return Key.Trailer2Mode3Pressure;
			}
		case 3:
			if (modeIndex == TpmsHub.Mode.MODE0) {
				return Key.Trailer3Mode0Pressure;
			} else if (modeIndex == TpmsHub.Mode.MODE1) {
				return Key.Trailer3Mode1Pressure;
			} else if (modeIndex == TpmsHub.Mode.MODE2) {
				return Key.Trailer3Mode2Pressure;
			} else if (modeIndex == TpmsHub.Mode.MODE3) {
				return Key.Trailer3Mode3Pressure;
			}
		}
		Log.e(TAG, "Invalid trailer number selected");
		return null;
	}

	/**
	 * Clamps a stored index into 1..3, so 0 becomes 1 and 5 becomes 3, with an error logged.
	 */
	public int getSelectedTrailer() {
		int result = getIntValue(Key.TrailerCurrentTrailer);
		if (result < 1) {
			Log.e(TAG, "Invalid trailer index " + result);
			result = 1;
		} else if (result > 3) {
			Log.e(TAG, "Invalid trailer index " + result);
			result = 3;
		}
		return result;
	}

	public void setSelectedTrailer(int index) {
		exportValue(Key.TrailerCurrentTrailer, index);
	}

	/**
	 * Any module id other than TPMS_VEHICLE reads the trailer mode.
	 */
	public int getMode(int moduleId) {
		return getIntValue(moduleId == Module.ModuleType.TPMS_VEHICLE ? Key.VehicleCurrentMode : Key.TrailerCurrentMode);
	}

	public void setMode(int moduleId, int index) {
		if (moduleId == Module.ModuleType.TPMS_VEHICLE) {
			exportValue(Key.VehicleCurrentMode, index);
		} else {
			exportValue(Key.TrailerCurrentMode, index);
		}
	}

	/**
	 * For the vehicle, any spare number other than 1 selects spare 2. For a trailer the same holds
	 * per trailer, and a trailer number outside 1..3 returns null.
	 */
	public Key getSpareTextKey(int spareNumber, int moduleId, int trailerNumber) {
		if (moduleId == Module.ModuleType.TPMS_VEHICLE) {
			if (spareNumber == 1) {
				return Key.VehicleSpare1Name;
			} else {
				return Key.VehicleSpare2Name;
			}
		} else {
			switch (trailerNumber) {
			case 1:
				if (spareNumber == 1) {
					return Key.Trailer1Spare1Name;
				} else {
					return Key.Trailer1Spare2Name;
				}
			case 2:
				if (spareNumber == 1) {
					return Key.Trailer2Spare1Name;
				} else {
					return Key.Trailer2Spare2Name;
				}
			case 3:
				if (spareNumber == 1) {
					return Key.Trailer3Spare1Name;
				} else {
					return Key.Trailer3Spare2Name;
				}
			}
		}
		Log.e(TAG, "Invalid Spare tyre number selected");
		return null;
	}

	/**
	 * Trailer labels come from the currently selected trailer; a vehicle mode outside 0..3 returns
	 * null.
	 */
	public String getModeText(int moduleId, int modeIndex) {
		if (moduleId == Module.ModuleType.TPMS_TRAILER) {
			return getStringValue(getModeLabelKeyForTrailer(getSelectedTrailer(), modeIndex));
		}
		switch (modeIndex) {
		case TpmsHub.Mode.MODE0:
			return getStringValue(Key.Mode0Label);
		case TpmsHub.Mode.MODE1:
			return getStringValue(Key.Mode1Label);
		case TpmsHub.Mode.MODE2:
			return getStringValue(Key.Mode2Label);
		case TpmsHub.Mode.MODE3:
			return getStringValue(Key.Mode3Label);
		}
		return null;
	}

	public String getTrailerName(int identifier) {
		return getStringValue(getTrailerNameKey(identifier));
	}

	/**
	 * Identifiers outside 1..3 return null, which getTrailerName then passes to getStringValue.
	 */
	public Key getTrailerNameKey(int identifier) {
		switch (identifier) {
		case 1:
			return Key.Trailer1Name;
		case 2:
			return Key.Trailer2Name;
		case 3:
			return Key.Trailer3Name;
		default:
			return null;
		}
	}

	public int getTrailerType() {
		return getIntValue(getTrailerTypeKey());
	}

	/**
	 * getSelectedTrailer already clamps to 1..3, so the default branch is not reached.
	 */
	public Key getTrailerTypeKey() {
		switch (getSelectedTrailer()) {
		case 1:
			return Key.Trailer1Type;
		case 2:
			return Key.Trailer2Type;
		case 3:
			return Key.Trailer3Type;
		default:
			return null;
		}
	}

	/**
	 * Clears stored packets and exports time 0, which tells listeners there is no live data.
	 */
	public synchronized void resetLiveTpmsData() {
		tpmsStateData.reset();
		exportValue(Key.RawTpmsStateDataTime, 0L);
	}

	public synchronized void forceUITpmsData() {
		// Re-export the stored time so listeners see a change
		long time = getTpmsPrefs().getLong(kRawTpmsStateDataTime, 0);
		exportValue(Key.RawTpmsStateDataTime, 0L);
		exportValue(Key.RawTpmsStateDataTime, time);
	}

	/**
	 * Order matters: alerts are checked before the packet is saved, so checkForAlerts sees the new
	 * packet while the store still holds the previous reading. The raw bytes and the time are
	 * exported last.
	 */
	public synchronized void importPacketFromTpms(TpmsPacket packet) {
		if (App.isDebugEnabled()) {
			if (tpmsLearningPacketCounter == null) {
				tpmsLearningPacketCounter = new TpmsLearningPacketCounter();
			}
			tpmsLearningPacketCounter.addData(packet);
		}
		checkForAlerts(packet);

		tpmsStateData.saveTpmsData(packet);

		// The raw packet bytes are exported as Base64 text so they fit the string value and the
		// string preference.
		exportValue(Key.RawTpmsIncomingPacketData, Base64.encodeToString(packet.getByteData(), Base64.DEFAULT));
		// This line forces the UI to update
		exportValue(Key.RawTpmsStateDataTime, System.currentTimeMillis());
	}

	/**
	 * Decides per sensor whether an alert should fire now; checkForAlerts asks it before each
	 * alert kind and resets a sensor's comms state when that sensor reports.
	 */
	private TpmsAlarmNotifyList tpmsAlarmNotifyList = new TpmsAlarmNotifyList();

	/**
	 * A null packet makes checkForAlerts run its sensor communication pass instead of checking a
	 * reading.
	 */
	private void verifySensorComms() {
		checkForAlerts(null);
	}

	/**
	 * Raises at most one dialog per call. With a null packet it scans allocated sensors for lost
	 * communication; with a valid packet it checks battery, then temperature, then pressure, and
	 * acts on the first that fires. Nothing runs in demo mode, while disconnected, or while
	 * another alert dialog is showing.
	 */
	private void checkForAlerts(TpmsPacket packet) {
		if (getTpmsManager().isDemoMode()) {
			return;
		}
		if (!getTpmsManager().isTpmsConnected()) {
			return;
		}

		// Dialogs need a foreground activity; without one the checks below are skipped, but the
		// reading is still stored by the caller.
		boolean activityRunning = App.getInstance().getTopMostBaseActivity() != null;

		// Packets from sensors not allocated here, on a trailer that is not selected, or on a
		// trailer whose module is not installed, raise no alerts at all.
		if (packet != null && packet.isValid()) {
			String sensorId = packet.getSensorID();
			if (isPacketFromUnselectedTrailer(sensorId) || getTpmsSensorList().findSensorPosition(sensorId) < 0) {
				Log.e(TAG, "Not checking packet as it is from an unselected trailer sensor");
				return;
			}
		}

		// An alert already on screen blocks all further checks, so the notify list is not advanced
		// while the user still sees an earlier alert.
		if (activityRunning && (this.alertDialog == null || !this.alertDialog.isShowing())) {
			Resources resources = App.getInstance().getResources();
			if (packet == null) {
				// NULL packet passed to show communications error alarms
				TpmsSensorAllocationList tpmsSensorList = TpmsHub.getTpmsSensorList();
				// Entries whose key does not parse into a valid sensor id are skipped.
				for (Map.Entry<String, Integer> entry : tpmsSensorList.getMap().entrySet()) {
					String key = entry.getKey();
					TpmsSensorId sensorId = TpmsSensorId.createFromString(key);
					if (!sensorId.isValid()) {
						continue;
					}
					int pos = entry.getValue();
					Log.d(TAG, "Checking comms for sensor " + key + " in position: " + (pos + ARBModuleTpms.TPMS_SENSOR_ID_START));
					if (isPacketFromUnselectedTrailer(key)) {
						Log.d(TAG, "Ignoring sensor check for unselected trailer");
						continue;
					}
					// Spare tyres never raise comms alerts, and sensors whose module is currently
					// displayed are skipped; only non-displayed ones with a comms error alert.
					if (!tpmsSensorList.isSensorIdSpareTyre(pos) && !isModuleDisplayedForSensor(key) && TpmsDataView.SensorCommsError(key)) {
						Log.d(TAG, "ALARM: Non-communicating sensor + " + key);
						if (tpmsAlarmNotifyList.shouldAlarmComms(key, true)) {
							String tyreLocation = getAlarmTyreStringFromSensor(key);
							showError(tpmsSensorList.isSensorIdTrailer(pos) ? Module.ModuleType.TPMS_TRAILER : Module.ModuleType.TPMS_VEHICLE, resources.getString(R.string.tpms_alert_comms) + " " + tyreLocation);
							// Stops after the first dialog, since showError keeps only one dialog
							// at a time.
							return;
						}
					}
				}
			} else if (packet.isValid()) {
				String sensorId = packet.getSensorID();
				tpmsAlarmNotifyList.shouldAlarmComms(sensorId, false); // Reset the comms alarm
				// The temperature limit in Celsius, with the -60 offset already applied.
				int alarmTemp = getTpmsAlertTempValueInC();
				// Battery comes first, so a packet that is both low on battery and too hot reports
				// only the battery.
				if (tpmsAlarmNotifyList.shouldAlarmBattery(packet)) {
					int pos = TpmsHub.getTpmsSensorList().findSensorPosition(sensorId);
					boolean isSensorSpareTyre = TpmsHub.getTpmsSensorList().isSensorIdSpareTyre(pos);
					Log.d(TAG, "ALARM: BATTERY triggered " + sensorId);
					// A dialog appears only for spare tyres or when the sensor's module is not on
					// screen.
					if (isSensorSpareTyre || !isModuleDisplayedForSensor(sensorId)) {
						String tyreLocation = getAlarmTyreStringFromSensor(sensorId);
						showError(TpmsHub.getTpmsSensorList().isSensorIdTrailer(pos) ? Module.ModuleType.TPMS_TRAILER : Module.ModuleType.TPMS_VEHICLE, resources.getString(R.string.tpms_alert_battery) + " " + tyreLocation);
					}
				} else if (tpmsAlarmNotifyList.shouldAlarmTemp(packet, alarmTemp)) {
					int pos = TpmsHub.getTpmsSensorList().findSensorPosition(sensorId);
					boolean isSensorSpareTyre = TpmsHub.getTpmsSensorList().isSensorIdSpareTyre(pos);
					Log.d(TAG, "ALARM: TEMP " + sensorId);
					if (isSensorSpareTyre || !isModuleDisplayedForSensor(sensorId)) {
						String tyreLocation = getAlarmTyreStringFromSensor(sensorId);
						showError(TpmsHub.getTpmsSensorList().isSensorIdTrailer(pos) ? Module.ModuleType.TPMS_TRAILER : Module.ModuleType.TPMS_VEHICLE, resources.getString(R.string.tpms_alert_temp) + " " + tyreLocation);
					}
				} else {
					// The target depends on where the sensor is allocated; 0 means none, and
					// isPressureUnderInflated and isPressureOverInflated then both report false.
					int pressureValue = getPressureAlarmValueForSensor(packet.getSensorID());
					if (tpmsAlarmNotifyList.shouldAlarmPressure(packet, pressureValue)) {
						// Picks the message: under-inflated if below the limit, otherwise the
						// over-inflated text is used.
						boolean isUnderInflated = TpmsHub.isPressureUnderInflated(pressureValue, (float) packet.getPressureInkPa());
						// The sound plays for every pressure alarm, even when the module is
						// displayed and no dialog follows.
						playAlarmSound();
						int pos = TpmsHub.getTpmsSensorList().findSensorPosition(sensorId);
						boolean isSensorSpareTyre = TpmsHub.getTpmsSensorList().isSensorIdSpareTyre(pos);
						Log.d(TAG, "ALARM: PRESSURE " + sensorId);
						if (isSensorSpareTyre || !isModuleDisplayedForSensor(sensorId)) {
							String tyreLocation = getAlarmTyreStringFromSensor(sensorId);
							showError(TpmsHub.getTpmsSensorList().isSensorIdTrailer(pos) ? Module.ModuleType.TPMS_TRAILER : Module.ModuleType.TPMS_VEHICLE, String.format(Locale.US, "%s %s", tyreLocation, resources.getString(isUnderInflated ? R.string.tpms_alert_pressure_underinflated : R.string.tpms_alert_pressure_overinflated)));
						}
					}
				}
			}
		}
	}

	/**
	 * Human-readable tyre location for the sensor's slot, used as the alert text.
	 */
	private String getAlarmTyreStringFromSensor(String sensorId) {
		int pos = TpmsHub.getTpmsSensorList().findSensorPosition(sensorId);
		return TpmsHub.getTpmsSensorList().getDescriptionForPosition(pos);
	}

	/**
	 * -1 is the marker value for a connection change; real times are positive and 0 means no data.
	 */
	public synchronized void connectionChange() {
		exportValue(Key.RawTpmsStateDataTime, -1L);
	}

	/**
	 * Precedence: a spare uses the spare limit. Front and rear vehicle slots are used only when
	 * the vehicle module is installed, and trailer slots only when the trailer module is
	 * installed. Trailer sensors use the selected trailer and its current mode. Any other case
	 * returns 0, which disables the pressure alarm.
	 */
	private int getPressureAlarmValueForSensor(String sensorID) {
		boolean vehicleInstalled = ModuleRegistry.getInstance().getModuleForType(Module.ModuleType.TPMS_VEHICLE).isInstalled();
		boolean trailerInstalled = ModuleRegistry.getInstance().getModuleForType(Module.ModuleType.TPMS_TRAILER).isInstalled();

		int pos = TpmsHub.getTpmsSensorList().findSensorPosition(sensorID);
		if (TpmsHub.getTpmsSensorList().isSensorIdSpareTyre(pos)) {
			return getIntValue(Key.SpareAlertPressure);
		} else if (vehicleInstalled && TpmsHub.getTpmsSensorList().isSensorIdVehicleFront(pos)) {
			return getIntValue(getPressureAlertKey(Module.ModuleType.TPMS_VEHICLE, true));
		} else if (vehicleInstalled && TpmsHub.getTpmsSensorList().isSensorIdVehicleRear(pos)) {
			return getIntValue(getPressureAlertKey(Module.ModuleType.TPMS_VEHICLE, false));
		} else if (trailerInstalled && TpmsHub.getTpmsSensorList().isSensorIdTrailer(pos)) {
			return getIntValue(getPressureAlertKey(Module.ModuleType.TPMS_TRAILER, false));
		}
		return 0;
	}

	@Override
	protected Object setValue(IKey key, Object value) {
		Object result = super.setValue(key, value);
		if (result == null) {
			return null;
		}

		return result;
	}

	@Override
	public void importValue(IKey key, Object value) {
		super.importValue(key, value);
	}

	/**
	 * Per-key persistence and controller sync. Alarm, deviation and target pressure keys build one
	 * packet that is sent at the end; labels, names, types and modes are only persisted. Keys of
	 * other hubs are ignored.
	 */
	@Override
	protected void doExportValue(IKey k, Object value) {
		if (!(k instanceof Key)) {
			return;
		}
		ARBPacket packet = null;
		SharedPreferences prefs = getTpmsPrefs();
		SharedPreferences.Editor e;
		switch ((Key) k) {
		case InstalledVehicle: {
			e = getTpmsPrefs().edit();
			e.putBoolean(kInstalledVehicle, (Boolean) value).commit();
			break;
		}
		case InstalledTrailer: {
			e = getTpmsPrefs().edit();
			e.putBoolean(kInstalledTrailer, (Boolean) value).commit();
			break;
		}
		case TpmsBluetoothAddress: {
			e = prefs.edit();
			e.putString(kTpmsBluetoothAddress, (String) value).commit();
			// The address is split into packets by ARBModuleTpms; a null result sends nothing, but
			// the address is still stored.
			ARBPacket[] packets = ARBModuleTpms.setBleAddress((String) value);
			if (packets != null) {
				for (ARBPacket dataPacket : packets) {
					ARBSerial.getInstance().sendMessage(dataPacket);
				}
			}
			break;
		}
		case TpmsBluetoothName:
			persistStringValue(kTpmsBluetoothName, (String) value);
			break;
		case TpmsMaxTempAlarm: {
			Integer temp = (Integer) value;
			persistIntValue(kTpmsMaxTempAlarm, temp);
			packet = ARBModuleTpms.setValue(ARBModuleTpms.TPMS_MAX_TEMP_ALARM, temp);
			break;
		}
		case TpmsPressureAlertInflation: {
			Integer temp = (Integer) value;
			persistIntValue(kTpmsPressureAlertInflation, temp);
			packet = ARBModuleTpms.setValue(ARBModuleTpms.TPMS_PRES_UNDER_INFLATION, temp);
			break;
		}
		case VehicleCurrentMode: {
			Integer temp = (Integer) value;
			persistIntValue(kVehicleCurrentMode, temp);
			break;
		}
		case Mode0Label:
			persistStringValue(kMode0Label, value.toString());
			break;
		case Mode0VehicleFrontPressure: {
			Integer temp = (Integer) value;
			persistIntValue(kMode0VehicleFrontPressure, temp);
			packet = ARBModuleTpms.setValue(ARBModuleTpms.TPMS_PRES_VEHICLE_FRONT_MODE0, temp);
			break;
		}
		case Mode0VehicleRearPressure: {
			Integer temp = (Integer) value;
			persistIntValue(kMode0VehicleRearPressure, temp);
			packet = ARBModuleTpms.setValue(ARBModuleTpms.TPMS_PRES_VEHICLE_REAR_MODE0, temp);
			break;
		}
		case Mode1Label:
			persistStringValue(kMode1Label, value.toString());
			break;
		case Mode1VehicleFrontPressure: {
			Integer temp = (Integer) value;
			persistIntValue(kMode1VehicleFrontPressure, temp);
			packet = ARBModuleTpms.setValue(ARBModuleTpms.TPMS_PRES_VEHICLE_FRONT_MODE1, temp);
			break;
		}
		case Mode1VehicleRearPressure: {
			Integer temp = (Integer) value;
			persistIntValue(kMode1VehicleRearPressure, temp);
			packet = ARBModuleTpms.setValue(ARBModuleTpms.TPMS_PRES_VEHICLE_REAR_MODE1, temp);
			break;
		}
		case Mode2Label:
			persistStringValue(kMode2Label, value.toString());
			break;
		case Mode2VehicleFrontPressure: {
			Integer temp = (Integer) value;
			persistIntValue(kMode2VehicleFrontPressure, temp);
			packet = ARBModuleTpms.setValue(ARBModuleTpms.TPMS_PRES_VEHICLE_FRONT_MODE2, temp);
			break;
		}
		case Mode2VehicleRearPressure: {
			Integer temp = (Integer) value;
			persistIntValue(kMode2VehicleRearPressure, temp);
			packet = ARBModuleTpms.setValue(ARBModuleTpms.TPMS_PRES_VEHICLE_REAR_MODE2, temp);
			break;
		}
		case Mode3Label:
			persistStringValue(kMode3Label, value.toString());
			break;
		case Mode3VehicleFrontPressure: {
			Integer temp = (Integer) value;
			persistIntValue(kMode3VehicleFrontPressure, temp);
			packet = ARBModuleTpms.setValue(ARBModuleTpms.TPMS_PRES_VEHICLE_FRONT_MODE3, temp);
			break;
		}
		case Mode3VehicleRearPressure: {
			Integer temp = (Integer) value;
			persistIntValue(kMode3VehicleRearPressure, temp);
			packet = ARBModuleTpms.setValue(ARBModuleTpms.TPMS_PRES_VEHICLE_REAR_MODE3, temp);
			break;
		}
		case SpareAlertPressure: {
			Integer temp = (Integer) value;
			persistIntValue(kSpareAlertPressure, temp);
			packet = ARBModuleTpms.setValue(ARBModuleTpms.TPMS_PRES_SPARE_TYRES, temp);
			break;
		}
		case VehicleSpare1Name: {
			String temp = (String) value;
			persistStringValue(kVehicleSpare1Name, temp);
			break;
		}
		case VehicleSpare2Name: {
			String temp = (String) value;
			persistStringValue(kVehicleSpare2Name, temp);
			break;
		}
		case Trailer1Type: {
			Integer temp = (Integer) value;
			persistIntValue(kTrailer1Type, temp);
			break;
		}
		case Trailer1Spare1Name: {
			String temp = (String) value;
			persistStringValue(kTrailer1Spare1Name, temp);
			break;
		}
		case Trailer1Spare2Name: {
			String temp = (String) value;
			persistStringValue(kTrailer1Spare2Name, temp);
			break;
		}
		case Trailer1Mode0Pressure: {
			Integer temp = (Integer) value;
			persistIntValue(kTrailer1Mode0Pressure, temp);
			packet = ARBModuleTpms.setValue(ARBModuleTpms.TPMS_PRES_TRAILER1_MODE0, temp);
			break;
		}
		case Trailer1Mode0Label:
			persistStringValue(kTrailer1Mode0Label, value.toString());
			break;
		case Trailer1Mode1Pressure: {
			Integer temp = (Integer) value;
			persistIntValue(kTrailer1Mode1Pressure, temp);
			packet = ARBModuleTpms.setValue(ARBModuleTpms.TPMS_PRES_TRAILER1_MODE1, temp);
			break;
		}
		case Trailer1Mode1Label:
			persistStringValue(kTrailer1Mode1Label, value.toString());
			break;
		case Trailer1Mode2Pressure: {
			Integer temp = (Integer) value;
			persistIntValue(kTrailer1Mode2Pressure, temp);
			packet = ARBModuleTpms.setValue(ARBModuleTpms.TPMS_PRES_TRAILER1_MODE2, temp);
			break;
		}
		case Trailer1Mode2Label:
			persistStringValue(kTrailer1Mode2Label, value.toString());
			break;
		case Trailer1Mode3Pressure: {
			Integer temp = (Integer) value;
			persistIntValue(kTrailer1Mode3Pressure, temp);
			packet = ARBModuleTpms.setValue(ARBModuleTpms.TPMS_PRES_TRAILER1_MODE3, temp);
			break;
		}
		case Trailer1Mode3Label:
			persistStringValue(kTrailer1Mode3Label, value.toString());
			break;
		case Trailer2Type: {
			Integer temp = (Integer) value;
			persistIntValue(kTrailer2Type, temp);
			break;
		}
		case Trailer2Spare1Name: {
			String temp = (String) value;
			persistStringValue(kTrailer2Spare1Name, temp);
			break;
		}
		case Trailer2Spare2Name: {
			String temp = (String) value;
			persistStringValue(kTrailer2Spare2Name, temp);
			break;
		}
		case Trailer2Mode0Pressure: {
			Integer temp = (Integer) value;
			persistIntValue(kTrailer2Mode0Pressure, temp);
			packet = ARBModuleTpms.setValue(ARBModuleTpms.TPMS_PRES_TRAILER2_MODE0, temp);
			break;
		}
		case Trailer2Mode0Label:
			persistStringValue(kTrailer2Mode0Label, value.toString());
			break;
		case Trailer2Mode1Pressure: {
			Integer temp = (Integer) value;
			persistIntValue(kTrailer2Mode1Pressure, temp);
			packet = ARBModuleTpms.setValue(ARBModuleTpms.TPMS_PRES_TRAILER2_MODE1, temp);
			break;
		}
		case Trailer2Mode1Label:
			persistStringValue(kTrailer2Mode1Label, value.toString());
			break;
		case Trailer2Mode2Pressure: {
			Integer temp = (Integer) value;
			persistIntValue(kTrailer2Mode2Pressure, temp);
			packet = ARBModuleTpms.setValue(ARBModuleTpms.TPMS_PRES_TRAILER2_MODE2, temp);
			break;
		}
		case Trailer2Mode2Label:
			persistStringValue(kTrailer2Mode2Label, value.toString());
			break;
		case Trailer2Mode3Pressure: {
			Integer temp = (Integer) value;
			persistIntValue(kTrailer2Mode3Pressure, temp);
			packet = ARBModuleTpms.setValue(ARBModuleTpms.TPMS_PRES_TRAILER2_MODE3, temp);
			break;
		}
		case Trailer2Mode3Label:
			persistStringValue(kTrailer2Mode3Label, value.toString());
			break;

		case Trailer3Type: {
			Integer temp = (Integer) value;
			persistIntValue(kTrailer3Type, temp);
			break;
		}
		case Trailer3Spare1Name: {
			String temp = (String) value;
			persistStringValue(kTrailer3Spare1Name, temp);
			break;
		}
		case Trailer3Spare2Name: {
			String temp = (String) value;
			persistStringValue(kTrailer3Spare2Name, temp);
			break;
		}
		case Trailer3Mode0Pressure: {
			Integer temp = (Integer) value;
			persistIntValue(kTrailer3Mode0Pressure, temp);
			packet = ARBModuleTpms.setValue(ARBModuleTpms.TPMS_PRES_TRAILER3_MODE0, temp);
			break;
		}
		case Trailer3Mode0Label:
			persistStringValue(kTrailer3Mode0Label, value.toString());
			break;
		case Trailer3Mode1Pressure: {
			Integer temp = (Integer) value;
			persistIntValue(kTrailer3Mode1Pressure, temp);
			packet = ARBModuleTpms.setValue(ARBModuleTpms.TPMS_PRES_TRAILER3_MODE1, temp);
			break;
		}
		case Trailer3Mode1Label:
			persistStringValue(kTrailer3Mode1Label, value.toString());
			break;
		case Trailer3Mode2Pressure: {
			Integer temp = (Integer) value;
			persistIntValue(kTrailer3Mode2Pressure, temp);
			packet = ARBModuleTpms.setValue(ARBModuleTpms.TPMS_PRES_TRAILER3_MODE2, temp);
			break;
		}
		case Trailer3Mode2Label:
			persistStringValue(kTrailer3Mode2Label, value.toString());
			break;
		case Trailer3Mode3Pressure: {
			Integer temp = (Integer) value;
			persistIntValue(kTrailer3Mode3Pressure, temp);
			packet = ARBModuleTpms.setValue(ARBModuleTpms.TPMS_PRES_TRAILER3_MODE3, temp);
			break;
		}
		case Trailer3Mode3Label:
			persistStringValue(kTrailer3Mode3Label, value.toString());
			break;
		case TrailerCurrentTrailer:
			persistIntValue(kTrailerCurrentTrailer, (Integer) value);
			break;
		case TrailerCurrentMode:
			persistIntValue(kTrailerCurrentMode, (Integer) value);
			break;
		case Trailer1Name:
			persistStringValue(kTrailer1Name, (String) value);
			break;
		case Trailer2Name:
			persistStringValue(kTrailer2Name, (String) value);
			break;
		case Trailer3Name:
			persistStringValue(kTrailer3Name, (String) value);
			break;
		}
		// A single send covers every case that built a packet; cases that leave it null send
		// nothing.
		if (packet != null) {
			ARBSerial.getInstance().sendMessage(packet);
		}
	}

	/**
	 * saveValue runs first, so its preference writes and connect or disconnect calls happen before
	 * the base class handles the value.
	 */
	@Override
	public boolean exportValue(IKey key, Object v) {
		saveValue(key, v);
		return super.exportValue(key, v);
	}

	/**
	 * The two install flags share one BLE link. Enabling either connects. Disabling one
	 * disconnects only when the other's stored flag is false, and a missing flag counts as
	 * installed. Example: turning off the vehicle while the trailer flag is true keeps the link.
	 */
	public void saveValue(IKey key, Object value) {
		if (key.equals(Key.InstalledVehicle)) {
			getTpmsPrefs().edit().putBoolean(kInstalledVehicle, (Boolean) value).commit();
			if ((Boolean) value) {
				getTpmsManager().connectToTpms(getTpmsBluetoothAddress());
			} else if (!getTpmsPrefs().getBoolean(kInstalledTrailer, true)) {
				// Both modules are disabled
				getTpmsManager().disconnectTpms();
			}
		} else if (key.equals(Key.InstalledTrailer)) {
			getTpmsPrefs().edit().putBoolean(kInstalledTrailer, (Boolean) value).commit();
			if ((Boolean) value) {
				getTpmsManager().connectToTpms(getTpmsBluetoothAddress());
			} else if (!getTpmsPrefs().getBoolean(kInstalledVehicle, true)) {
				// Both modules are disabled
				getTpmsManager().disconnectTpms();
			}
		} else if (key.equals(Key.RawTpmsStateDataTime)) {
			getTpmsPrefs().edit().putLong(kRawTpmsStateDataTime, (Long) value).commit();
		} else if (key.equals(Key.RawTpmsIncomingPacketData)) {
			getTpmsPrefs().edit().putString(kRawTpmsIncomingPacketData, (String) value).commit();
		} else if (key.equals(Key.TpmsBluetoothName)) {
			getTpmsPrefs().edit().putString(kTpmsBluetoothName, (String) value).commit();
		}
	}

	/**
	 * Display names are 1-based: MODE0 and any unknown value become "… 1", and MODE3 becomes "…
	 * 4".
	 */
	private String getDefaultModeName(@Mode int mode) {
		Resources resources = App.getInstance().getResources();
		String result = resources.getString(R.string.tpms_default_mode_name) + " ";
		switch (mode) {
		default:
			result += "1";
			break;
		case TpmsHub.Mode.MODE1:
			result += "2";
			break;
		case TpmsHub.Mode.MODE2:
			result += "3";
			break;
		case TpmsHub.Mode.MODE3:
			result += "4";
			break;
		}
		return result;
	}

	/**
	 * Reads the preference directly rather than the values map, so it reflects the last persisted
	 * address.
	 */
	public String getTpmsBluetoothAddress() {
		return getTpmsPrefs().getString(kTpmsBluetoothAddress, "");
	}

	/**
	 * In demo mode a fixed resource name replaces the stored device name.
	 */
	public String getTpmsBluetoothName() {
		if (getInstance().getTpmsManager() instanceof TpmsDemoBleManager) {
			return App.getInstance().getString(R.string.tpms_demo_ble_name);
		}
		return getTpmsPrefs().getString(kTpmsBluetoothName, "");
	}

	/**
	 * Uses the currently selected trailer; the vehicle ignores the trailer number.
	 */
	public String getTpmsSpare1Name(int moduleId) {
		return getTpmsSpare1Name(moduleId, getSelectedTrailer());
	}

	public String getTpmsSpare1Name(int moduleId, int trailerNumber) {
		return getStringValue(getSpareTextKey(1, moduleId, trailerNumber));
	}

	public String getTpmsSpare2Name(int moduleId) {
		return getTpmsSpare2Name(moduleId, getSelectedTrailer());
	}

	public String getTpmsSpare2Name(int moduleId, int trailerNumber) {
		return getStringValue(getSpareTextKey(2, moduleId, trailerNumber));
	}

	/**
	 * Example: spare 2 gives the localized spare name followed by " 2".
	 */
	private String getDefaultSpareName(int number) {
		return String.format("%s %d", App.getInstance().getResources().getString(R.string.tpms_default_spare_name), number);
	}

	private String getDefaultTrailerName(int identifier) {
		return String.format("%s %d", App.getInstance().getResources().getString(R.string.tpms_default_trailer_name), identifier);
	}

	@Override
	public void onDataReceived(boolean packetCountGreaterThanZero) {
		// Do nothing we never expect any data
		Log.d(TAG, "onDataReceived");
	}

	@Override
	public void onDataSent(boolean packetCountGreaterThanZero) {
		// Do nothing we never expect any data
		Log.e(TAG, "TPMS does not send data");
	}

	@Override
	public void onDeviceConnecting(BluetoothDevice device) {
		Log.d(TAG, "onDeviceConnecting");
	}

	/**
	 * Marks the manager connected. Demo mode only logs. A real connection prunes stale readings,
	 * resets alert state, sends the receiver's address to the controller in packets, and stores
	 * its address and name. connectionChange then exports the -1 marker after the 0 reset.
	 */
	@Override
	public void onDeviceConnected(BluetoothDevice device) {
		getTpmsManager().setDeviceHasConnected(true);
		if (getTpmsManager().isDemoMode()) {
			Log.d(TAG, "onDeviceConnected : Dummy mode");
		} else {
			// Erase all previous data, update comms issues
			tpmsStateData.pruneStaleData();
			tpmsAlarmNotifyList.resetCurrentAlerts();
			// The device is non-null on this branch; a null device would fail here.
			final ARBPacket[] addrPackets = ARBModuleTpms.setBleAddress(device.getAddress());
			if (addrPackets != null) {
				for (ARBPacket bleAddrPacket : addrPackets) {
					Log.d(TAG, "Sending: " + bleAddrPacket.toString());
					ARBSerial.getInstance().sendMessage(bleAddrPacket);
				}
			}
			Log.d(TAG, "TPMS onDeviceConnected");
			if (promptConnectionChange()) {
				Toast.makeText(App.getInstance(), "TPMS Device Connected:" + device.getName(), Toast.LENGTH_SHORT).show();
			}
			Log.d(TAG, "TPMS Connected to: " + device.getName());
			String name = device.getName();
			// Exporting stores the address and, through the TpmsBluetoothAddress case of
			// doExportValue, repeats the address packets.
			exportValue(Key.TpmsBluetoothAddress, device.getAddress());
			exportValue(Key.TpmsBluetoothName, name);
			exportValue(Key.RawTpmsStateDataTime, 0L);
		}

		connectionChange();
	}

	@Override
	public void onDeviceDisconnecting(BluetoothDevice device) {
		Log.d(TAG, "onDeviceDisconnecting: TPMS");
	}

	/**
	 * Re-exports the stored data time so views refresh, clears the manager's connected flag, then
	 * exports the -1 connection marker.
	 */
	@Override
	public void onDeviceDisconnected(BluetoothDevice device) {
		Log.d(TAG, "onDeviceDisconnected: TPMS: " + (device != null ? device.getName() : " demo"));
		forceUITpmsData();
		if (promptConnectionChange()) {
			Toast.makeText(App.getInstance(), "TPMS Device Disconnected: " + ((device != null) ? device.getName() : " Demo"), Toast.LENGTH_SHORT).show();
		}
		tpmsBleManager.setDeviceHasConnected(false);
		connectionChange();
	}

	/**
	 * Unlike onDeviceDisconnected, this leaves the manager's has-connected flag as it is.
	 */
	@Override
	public void onLinkLossOccurred(BluetoothDevice device) {
		Log.d(TAG, "onDeviceDisconnected: TPMS: " + (device != null ? device.getName() : " demo"));
		forceUITpmsData();
		if (promptConnectionChange()) {
			Toast.makeText(App.getInstance(), "TPMS Link lost: " + ((device != null) ? device.getName() : " Demo"), Toast.LENGTH_SHORT).show();
		}
		connectionChange();
	}

	@Override
	public void onServicesDiscovered(BluetoothDevice device, boolean optionalServicesFound) {
		// Ignored.
	}

	@Override
	public void onBondingRequired(BluetoothDevice device) {
		Log.e(TAG, "onBondingRequired");
	}

	@Override
	public void onBonded(BluetoothDevice device) {
		Log.e(TAG, "onBonded");
	}

	@Override
	public void onBondingFailed(BluetoothDevice device) {
		Log.e(TAG, "onBondingFailed");
	}

	@Override
	public void onError(BluetoothDevice device, String message, int errorCode) {
		Log.e(TAG, "onError: " + message + " > " + errorCode);
	}

	@Override
	public void onDeviceNotSupported(BluetoothDevice device) {
		Log.e(TAG, "onDeviceNotSupported");
	}

	@Override
	public void onDeviceReady(BluetoothDevice device) {
		// Ignored.
	}

	public void connectToTpms() {
		getTpmsManager().connectToTpms(getTpmsBluetoothAddress());
	}

	public void disconnectTpms() {
		getTpmsManager().disconnectTpms();
	}

	/**
	 * A null id returns null without touching the store.
	 */
	public TpmsPacket getCurrentData(String sensorId) {
		if (sensorId == null) {
			return null;
		}
		return tpmsStateData.getTpmsPacketFromSensorId(sensorId);
	}

	/**
	 * Only a packet already stored for the sensor is flagged; an unknown id is logged and left
	 * alone.
	 */
	void updatePacketCommsError(String sensorId, boolean isError) {
		if (sensorId == null) {
			return;
		}
		TpmsPacket packet = tpmsStateData.getTpmsPacketFromSensorId(sensorId);
		if (packet != null) {
			// Corresponding sensorId has been received
			packet.setCommsError(isError);
		} else {
			Log.e(TAG, "Unable to find packet to update from sensor : " + sensorId);
		}
	}

	/**
	 * Stamps an existing packet with the current time, marking it as freshly seen.
	 */
	void updateCurrentDataTime(String sensorId) {
		if (sensorId == null) {
			return;
		}
		TpmsPacket packet = tpmsStateData.getTpmsPacketFromSensorId(sensorId);
		if (packet != null) {
			// Corresponding sensorId has been received
			packet.setDateTime(System.currentTimeMillis());
		} else {
			Log.e(TAG, "Unable to find packet from sensor : " + sensorId);
		}
	}

	/**
	 * Adds an empty invalid placeholder only when the sensor has no stored packet, so real data is
	 * never overwritten.
	 */
	void createDummyPacketData(TpmsSensorId sensorId) {
		if (tpmsStateData.getTpmsPacketFromSensorId(sensorId.formattedString()) != null) {
			return;
		}
		TpmsPacket packet = TpmsPacket.CreateEmptyInvalidPacket(sensorId);
		tpmsStateData.saveTpmsData(packet);
	}

	/**
	 * Example: raw 100 gives 40 C, which is 104 F; the cast truncates any fractional Fahrenheit
	 * value.
	 */
	public String getTpmsFormattedTempAlertValue() {
		int temp = getTpmsAlertTempValueInC();
		if (GlobalSettingsHub.getInstance().getSelectedTemperatureUnit() == GlobalSettingsHub.TemperatureUnit.FAHRENHEIT) {
			temp = (int) Conversion.CtoF(temp);
		}
		return String.format(Locale.US, "%d", temp);
	}

	/**
	 * The raw stored value plus the -60 offset; with no stored value the limit is -60 C.
	 */
	public int getTpmsAlertTempValueInC() {
		return getIntValue(Key.TpmsMaxTempAlarm, 0) + ABS_ZERO_TPMS_TEMP;
	}

	public String getTpmsFormattedPressureAlertInflationValue() {
		int value = getIntValue(Key.TpmsPressureAlertInflation, 0);
		return GlobalSettingsHub.getInstance().formatPressure(value);
	}

	public String getTpmsFormattedSparePressureAlertValue() {
		int value = getIntValue(Key.SpareAlertPressure, 0);
		return GlobalSettingsHub.getInstance().formatPressure(value);
	}

	/**
	 * new Handler() binds to the looper of the thread that first calls getInstance, so that thread
	 * must have a looper.
	 */
	private Handler mLiveValueUpdatesHandler = new Handler();
	/**
	 * Requests data every five seconds while the controller is connected and the screen is on. In
	 * update mode it returns without reposting, which ends the loop.
	 */
	private Runnable mLiveValueUpdatesRunnable = new Runnable() {
		@Override
		public void run() {
			if (App.controllerIsConnected()) {
				if (App.APP_MODE_UPDATE) {
					return;
				}
				if (App.isScreenOn()) {
					tpmsBleManager.requestData();
				}
			}

			mLiveValueUpdatesHandler.postDelayed(this, 5000);
		}
	};

	/**
	 * Guards against posting the polling runnable twice.
	 */
	private boolean isUpdatingLiveValues = false;

	/**
	 * Does nothing in update mode or when polling is already running.
	 */
	synchronized void startLiveValueUpdates() {
		if (App.APP_MODE_UPDATE) {
			return;
		}

		if (isUpdatingLiveValues) {
			return;
		}
		isUpdatingLiveValues = true;
		mLiveValueUpdatesHandler.post(mLiveValueUpdatesRunnable);
	}

	/**
	 * Removes pending callbacks so the five-second loop stops after any run in progress.
	 */
	synchronized void stopLiveValueUpdates() {
		if (!isUpdatingLiveValues) {
			return;
		}
		isUpdatingLiveValues = false;
		mLiveValueUpdatesHandler.removeCallbacks(mLiveValueUpdatesRunnable);
	}

	/**
	 * A sensor id takes two controller items, position and position + 1, each holding one half.
	 * Both halves are sent, then mirrored into the local list at the slot relative to
	 * TPMS_SENSOR_ID_START.
	 */
	public void addSensorId(int position, TpmsSensorId id) {
		Log.e(TAG, "Saving sensor to controller. Position: " + position + " Sensor Id: " + id.toString());
		if (id.isValid()) {
			ARBPacket pairingPacket1 = ARBModuleTpms.setValue(position, id.getControllerValue1());
			ARBSerial.getInstance().sendMessage(pairingPacket1);
			ARBPacket pairingPacket2 = ARBModuleTpms.setValue(position + 1, id.getControllerValue2());
			ARBSerial.getInstance().sendMessage(pairingPacket2);
			TpmsHub.getTpmsSensorList().setSensorData(position - ARBModuleTpms.TPMS_SENSOR_ID_START, id.getControllerValue1(), id.getControllerValue2());
		} else {
			Log.e(TAG, "Invalid TPMS sensor ID cannot be saved to controller");
		}
	}

	public void DEBUG_remove_all_sensors() {
		// Steps by two because each sensor occupies a pair of items; removeSensor zeroes both.
		for (int i = ARBModuleTpms.TPMS_SENSOR_ID_START; i <= ARBModuleTpms.TPMS_SENSOR_ID_END; i += 2) {
			removeSensor(i);
		}
	}

	/**
	 * Both ids are read before either is written, so the second update still uses the original
	 * first id. The swap runs only when both slots hold valid ids.
	 */
	public void swapSensors(int first, int second) {
		TpmsSensorId firstId = getSensorId(first);
		TpmsSensorId secondId = getSensorId(second);
		if (firstId.isValid() && secondId.isValid()) {
			Log.d(TAG, "Swapping " + firstId.toString() + " with " + secondId.toString());
			updateSensor(first, secondId.getControllerValue1(), secondId.getControllerValue2());
			updateSensor(second, firstId.getControllerValue1(), firstId.getControllerValue2());
		} else {
			Log.e(TAG, "Unable to swap sensors. At least once sensor is invalid");
		}
	}

	public void removeSensor(int pos) {
		updateSensor(pos, 0, 0);
	}

	/**
	 * The local list is updated before the two serial packets are sent, so the view reflects the
	 * change at once.
	 */
	public void updateSensor(int pos, int value1, int value2) {
		Log.d(TAG, "Updating sensor, pos : " + pos + " value1: " + value1 + " value2: " + value2);
		TpmsHub.getTpmsSensorList().setSensorData(pos - ARBModuleTpms.TPMS_SENSOR_ID_START, value1, value2);
		ARBPacket pairingPacket1 = ARBModuleTpms.setValue(pos, value1);
		ARBSerial.getInstance().sendMessage(pairingPacket1);
		ARBPacket pairingPacket2 = ARBModuleTpms.setValue(pos + 1, value2);
		ARBSerial.getInstance().sendMessage(pairingPacket2);
	}

	/**
	 * Spare numbers 1 and 2 override the tyre flags and give items 58 and 60. Otherwise the flags
	 * pick 50, 52, 54 or 56. Any non-zero trailerNumber adds 12 per selected trailer, and the
	 * offset uses the selection rather than trailerNumber. Example: item1 true, item2 false,
	 * trailer selected 2 gives 52 + 24 = 76.
	 */
	public int getParameterSensorIdPosition(boolean item1, boolean item2, int spareNumber, int trailerNumber) {
		int pos;
		if (spareNumber == 1) {
			pos = 58;
		} else if (spareNumber == 2) {
			pos = 60;
		} else if (item1) {
			if (item2) { //left
				pos = 50;
			} else {
				pos = 52;
			}
		} else if (item2) {
			pos = 54;
		} else {
			pos = 56;
		}

		if (trailerNumber != 0) {
			pos = pos + (12 * getSelectedTrailer()); // The trailer offset
		}

		return pos;
	}

	/**
	 * True only when the sensor's module is installed in some form and is one of the registry's
	 * left or right excluded modules; trailer slots test the trailer module and the rest test the
	 * vehicle module. An unallocated sensor returns false.
	 */
	private boolean isModuleDisplayedForSensor(String sensorId) {
		TpmsModule vehicleTpms = (TpmsModule) ModuleRegistry.getInstance().getModuleForType(Module.ModuleType.TPMS_VEHICLE);
		TpmsModule trailerTpms = (TpmsModule) ModuleRegistry.getInstance().getModuleForType(Module.ModuleType.TPMS_TRAILER);
		if (!vehicleTpms.isInstalled() && !trailerTpms.isInstalled()) {
			return false; // No modules are displayed
		}

		// Each reference may be absent or may yield null, and both cases count as not displayed.
		Module left = (ModuleRegistry.getInstance().leftExcludedModule != null) ? ModuleRegistry.getInstance().leftExcludedModule.get() : null;
		Module right = (ModuleRegistry.getInstance().rightExcludedModule != null) ? ModuleRegistry.getInstance().rightExcludedModule.get() : null;
		boolean displayVehicle = left == vehicleTpms || right == vehicleTpms;
		boolean displayTrailer = left == trailerTpms || right == trailerTpms;
		int pos = TpmsHub.getTpmsSensorList().findSensorPosition(sensorId);
		if (pos >= 0) {
			if (TpmsHub.getTpmsSensorList().isSensorIdTrailer(pos)) {
				return displayTrailer;
			} else {
				return displayVehicle;
			}
		}
		return false;
	}

	/**
	 * Identifies whether the packet for the provided sensor ID should be
	 * displayed in the current trailer selected.
	 *
	 * @param sensorId The id for the TPMS sensor.
	 * @return true when the data should not be displayed else false
	 */
	private boolean isPacketFromUnselectedTrailer(String sensorId) {
		int pos = TpmsHub.getTpmsSensorList().findSensorPosition(sensorId);
		if (pos >= 0 && TpmsHub.getTpmsSensorList().isSensorIdTrailer(pos)) {
			if (!((TpmsModule) ModuleRegistry.getInstance().getModuleForType(Module.ModuleType.TPMS_TRAILER)).isInstalled()) {
				return true;
			}
			return !TpmsHub.getTpmsSensorList().isSensorIdFromTrailerNum(pos, getSelectedTrailer());
		}
		return false;
	}

	/**
	 * Without a running foreground activity, or with the screen off, it only logs and no dialog is
	 * built. A dialog already showing blocks a new one.
	 */
	public void showError(int module, String error) {
		BaseActivity activity = App.getInstance().getTopMostBaseActivity();
		if (activity == null || !activity.isRunning() || !App.isScreenOn()) {
			Log.d(TAG, "Activity no longer exists or app is not in the foreground. Force display");
		} else if (alertDialog == null || !alertDialog.isShowing()) {
			ContextThemeWrapper ctw = new ContextThemeWrapper(activity, R.style.FridgeAlertDialogStyle);
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ctw);
			alertDialogBuilder.setTitle(App.getInstance().getString(module == Module.ModuleType.TPMS_TRAILER ? R.string.tpms_title_trailer : R.string.tpms_title_vehicle));
			alertDialogBuilder.setMessage(error);
			alertDialogBuilder.setCancelable(true);
			// MainActivity gets a show button that broadcasts TPMS_SCROLL_TO_MODULE and an ignore
			// button that clears the dialog reference. Other activities get a single OK. The show
			// button leaves the reference set, so later checks rely on isShowing.
			if (activity instanceof MainActivity) {
				alertDialogBuilder.setNegativeButton(App.getInstance().getString(R.string.tpms_show_error), (dialog, id) -> {
					Intent i = new Intent(TPMS_SCROLL_TO_MODULE);
					LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(i);
				});
				alertDialogBuilder.setPositiveButton(App.getInstance().getString(R.string.tpms_ignore_error), (dialog, id) -> {
					alertDialog = null;
				});
			} else {
				alertDialogBuilder.setPositiveButton(App.getInstance().getString(R.string.ok), (dialog, id) -> {
					alertDialog = null;
				});
			}

			alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		} else {
			Log.d(TAG, "Already displayed error to user. Ignoring showError()");
		}
	}

	/**
	 * Connection toasts appear only while debug is enabled.
	 */
	private boolean promptConnectionChange() {
		return App.isDebugEnabled();
	}

	private class Receiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Each connection broadcast restarts the once-a-minute comms check, which keeps
			// reposting itself.
			lessFrequentUpdateHandler.removeCallbacks(lessFrequentUpdateRunnable);
			lessFrequentUpdateHandler.post(lessFrequentUpdateRunnable);
		}
	}

	private Handler lessFrequentUpdateHandler = new Handler();

	/**
	 * Runs the comms check once a minute. In update mode it returns without reposting, which ends
	 * the loop until the next connection broadcast.
	 */
	private Runnable lessFrequentUpdateRunnable = new Runnable() {
		@Override
		public void run() {
			if (App.APP_MODE_UPDATE) {
				return;
			}
			Log.d(TAG, "less frequent update check");
			verifySensorComms();
			lessFrequentUpdateHandler.postDelayed(this, 60000);
		}
	};

	/**
	 * Follows getSettingsName, so the file switches when the demo manager is active.
	 */
	private SharedPreferences getTpmsPrefs() {
		return App.getSettings(getSettingsName());
	}

	/**
	 * Looks on external storage for a custom alarm as mp3, then wav, then ogg, and the first file
	 * found wins. Without one it plays the bundled raw resource. The player is released on
	 * completion or on any playback error.
	 */
	private void playAlarmSound() {
		try {
			Log.d(TAG, "Playing audio alarm for TPMS");
			MediaPlayer mp = new MediaPlayer();
			mp.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
			String[] file_paths = new String[]{
				String.format("%s/%s.mp3", "/LINX", "inclinometer_alarm"),
				String.format("%s/%s.wav", "/LINX", "inclinometer_alarm"),
				String.format("%s/%s.ogg", "/LINX", "inclinometer_alarm")
			};
			// Fall back to the bundled sound when no external file is present
			String path = "android.resource://" + App.getInstance().getPackageName() + "/raw/" + "inclinometer_alarm";
			for (String s : file_paths) {
				String test = Environment.getExternalStorageDirectory().getPath() + s;
				File f = new File(test);
				if (f.exists()) {
					path = test;
					break;
				}
			}

			try {
				mp.setDataSource(App.getInstance().getApplicationContext(), Uri.parse(path));
				// Releasing on completion frees the player, since no reference is kept after this
				// method returns.
				mp.setOnCompletionListener(MediaPlayer::release);
				mp.prepare();
				mp.start();
			} catch (Exception e) {
				mp.release();
				Log.e(TAG, "Unable to play TPMS audio");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
