/*
 * Keeps live and configured state for up to three batteries in the hub's key-value store,
 * translating between that store and battery packets on the serial link. Device replies enter
 * through handleIncomingPacket, which routes each item code to a handler that converts hardware
 * units and then calls importValue. Outgoing changes pass through onCorrectValue for clamping and
 * reach doExportValue, which either writes SharedPreferences or builds and sends a packet. After a
 * device-connected broadcast, a five-minute polling chain requests configuration and
 * state-of-charge data. A separate one-second chain, driven by startLiveValueUpdates and
 * stopLiveValueUpdates, requests live voltages only for batteries marked installed.
 */
package au.com.belrevik.app.battery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import au.com.belrevik.app.App;
import au.com.belrevik.app.GlobalSettingsHub;
import au.com.belrevik.app.HubBase;
import au.com.belrevik.app.R;
import au.com.belrevik.app.charting.DataHistoryPoint;
import au.com.belrevik.app.serial.ARBSerial;
import au.com.belrevik.app.serial.modules.ARBModuleBattery;
import au.com.belrevik.app.serial.packets.ARBPacket;
import au.com.belrevik.app.ui.activities.BaseActivity;

import java.util.ArrayList;

public class BatteryHub extends HubBase
{
	/**
	 * Hardware voltage scales: newer firmware reports millivolts (factor 1000), legacy firmware
	 * reports tenths of a volt (factor 10).
	 */
	private static float TO_HARDWARE_VOLTAGE_MULTIPLIER = 1000F;
    private static float TO_HARDWARE_VOLTAGE_MULTIPLIER_LEGACY = 10F;

	/**
	 * Reciprocals of the scales above, used to turn raw readings back into volts.
	 */
	private static float FROM_HARDWARE_VOLTAGE_MULTIPLIER = 1f / TO_HARDWARE_VOLTAGE_MULTIPLIER;
    private static float FROM_HARDWARE_VOLTAGE_MULTIPLIER_LEGACY = 1f / TO_HARDWARE_VOLTAGE_MULTIPLIER_LEGACY;

	/**
	 * Bounds in volts used by onCorrectValue to clamp the low-voltage alarm set point.
	 */
	private static final float LOW_VOLTAGE_ALARM_MIN = 0f;
	private static final float LOW_VOLTAGE_ALARM_MAX = 15f;
	/**
	 * Raw state-of-charge readings are in tenths of a percent, so they are divided by this before
	 * rounding.
	 */
	private static final float SOC_PERCENT_MULTIPLIER = 10.0F;
	
	/**
	 * Picks the volts-to-raw factor from the firmware flag in GlobalSettingsHub, so the result can
	 * change once that flag is known. For example, 11.5 V becomes 11500 with millivolt firmware or
	 * 115 with legacy firmware, before the int cast in doExportValue.
	 */
	public static float getToHardwareVoltageMultiplier()
    {
        return GlobalSettingsHub.getInstance().getFirmwareUsesVoltageMillivolts() ? TO_HARDWARE_VOLTAGE_MULTIPLIER : TO_HARDWARE_VOLTAGE_MULTIPLIER_LEGACY;
    }


    /**
     * Inverse of getToHardwareVoltageMultiplier: a raw 12600 reads as 12.6 V with millivolt
     * firmware, and a raw 126 reads as 12.6 V with legacy firmware.
     */
    public static float getFromHardwareVoltageMultiplier()
    {
        return GlobalSettingsHub.getInstance().getFirmwareUsesVoltageMillivolts() ? FROM_HARDWARE_VOLTAGE_MULTIPLIER : FROM_HARDWARE_VOLTAGE_MULTIPLIER_LEGACY;
    }
	
	
	/**
	 * The handlers find keys by ordinal arithmetic, so the order matters. Each of the three
	 * per-battery groups Name, Installed, Voltage, LowVoltageAlarm and BelowLvp must stay five
	 * entries apart and in the same order. Inserting or reordering anything before
	 * Battery3BelowLvp would make those handlers address the wrong key.
	 */
	public enum Key implements IKey
	{
		Installed,
		Battery1Name,
		Battery1Installed,
		Battery1Voltage,
		Battery1LowVoltageAlarm,
		Battery1BelowLvp,
		Battery2Name,
		Battery2Installed,
		Battery2Voltage,
		Battery2LowVoltageAlarm,
		Battery2BelowLvp,
		Battery3Name,
		Battery3Installed,
		Battery3Voltage,
		Battery3LowVoltageAlarm,
		Battery3BelowLvp,
		BatteryData1DateTime,
		BatteryData2DateTime,
        BatteryData3DateTime,
		HistoryChartDuration,
        Battery1Type,
        Battery1Soc,
        Battery1SocVoltage,
        Battery1TimeToCorner,
        Battery1TimeToEmpty,
	    Battery2Type,
	    Battery2Soc,
        Battery2SocVoltage,
        Battery2TimeToCorner,
        Battery2TimeToEmpty,
        Battery3Type,
        Battery3Soc,
        Battery3SocVoltage,
        Battery3TimeToCorner,
        Battery3TimeToEmpty,

    }
	
	private static BatteryHub sInstance;
	
	/**
	 * Lazily creates the singleton. The constructor creates Handlers, so the first call has to
	 * come from a thread that has a Looper.
	 */
	public static BatteryHub getInstance()
	{
		if (sInstance == null)
			sInstance = new BatteryHub();
		
		return sInstance;
	}

	/**
	 * One history recorder per battery, indexed by battery number minus one. They are fed SOC
	 * voltages in volts.
	 */
	private BatteryHistoryManager[]batteryHistoryManager = new BatteryHistoryManager[3];
	
	/**
	 * SharedPreferences keys inside the "Battery" settings file. The chart-duration key is stored
	 * under a different string from the enum name.
	 */
	private static final String kInstalled = "Installed";
    private static final String kBattery1Name = "Battery1Name";
    private static final String kBattery2Name = "Battery2Name";
    private static final String kBattery3Name = "Battery3Name";
	private static final String kBatteryData1DateTime = "BatteryData1DateTime";
	private static final String kBatteryData2DateTime = "BatteryData2DateTime";
	private static final String kBatteryData3DateTime = "BatteryData3DateTime";
	private static final String kHistoryChartDuration = "BatteryChartDuration";
	
	private static final String SETTINGS_NAME = "Battery";

	
	/**
	 * Only the master installed flag, the three names, the data timestamps and the chart duration
	 * are restored from preferences. Every other value starts at a default until the device
	 * reports it: battery 1 installed, batteries 2 and 3 not installed, voltages 0. The receiver
	 * registered at the end begins polling on each device-connected broadcast.
	 */
	private BatteryHub()
	{
		SharedPreferences settings = App.getSettings(SETTINGS_NAME);
		
		values.put(Key.Installed, settings.getBoolean(kInstalled, true));
		
		values.put(Key.Battery1Name, settings.getString(kBattery1Name, getDefaultNameForBattery(Key.Battery1Name)));
		values.put(Key.Battery1Installed, true);
		values.put(Key.Battery1Voltage, 0f);
		values.put(Key.Battery1LowVoltageAlarm, 0f);
		values.put(Key.Battery1BelowLvp, false);
		values.put(Key.BatteryData1DateTime, settings.getLong(kBatteryData1DateTime, 0));
        
        values.put(Key.Battery2Name, settings.getString(kBattery2Name, getDefaultNameForBattery(Key.Battery2Name)));
        values.put(Key.Battery2Installed, false);
        values.put(Key.Battery2Voltage, 0f);
        values.put(Key.Battery2LowVoltageAlarm, 0f);
        values.put(Key.Battery2BelowLvp, false);
        values.put(Key.BatteryData2DateTime, settings.getLong(kBatteryData2DateTime, 0));
		
		values.put(Key.Battery3Name, settings.getString(kBattery3Name, getDefaultNameForBattery(Key.Battery3Name)));
		values.put(Key.Battery3Installed, false);
		values.put(Key.Battery3Voltage, 0f);
		values.put(Key.Battery3LowVoltageAlarm, 0f);
		values.put(Key.Battery3BelowLvp, false);
		values.put(Key.BatteryData3DateTime, settings.getLong(kBatteryData3DateTime, 0));
		
		values.put(Key.HistoryChartDuration, settings.getInt(kHistoryChartDuration, 24));
		
		// History managers are numbered from 1, matching the battery numbers used in packets.
		for (int i = 0; i < 3; i++)
		    batteryHistoryManager[i] = new BatteryHistoryManager(i + 1);
		
		values.put(Key.Battery1Type, 0);
		values.put(Key.Battery1Soc, 0);
		values.put(Key.Battery1SocVoltage, (float)0);
		values.put(Key.Battery1TimeToCorner, 0);
		values.put(Key.Battery1TimeToEmpty, 0);

		values.put(Key.Battery2Type, 0);
		values.put(Key.Battery2Soc, 0);
		values.put(Key.Battery2SocVoltage, (float)0);
		values.put(Key.Battery2TimeToCorner, 0);
		values.put(Key.Battery2TimeToEmpty, 0);

		values.put(Key.Battery3Type, 0);
		values.put(Key.Battery3Soc, 0);
		values.put(Key.Battery3SocVoltage, (float)0);
		values.put(Key.Battery3TimeToCorner, 0);
		values.put(Key.Battery3TimeToEmpty, 0);

		IntentFilter filter = new IntentFilter("arb_device_connected");
		LocalBroadcastManager.getInstance(App.getInstance()).registerReceiver(new Receiver(), filter);
	}
	
	
	
	/**
	 * Entry point for battery-module packets. Any item code not listed falls through the switch
	 * and is ignored. Exceptions are logged together with the packet and then rethrown to the
	 * caller.
	 */
	public static void handleIncomingPacket(ARBPacket packet)
	{
	    try
        {
            Log.e("Battery", "Incoming > " + packet.toString());

            switch (packet.item)
            {
                case ARBModuleBattery.BATTERY_1_LIVE_VOLTAGE:
                    handleLiveVoltage(packet.data, 1);
                    break;

                case ARBModuleBattery.BATTERY_1_LVP_VALUE:
                    handleLvpValue(packet.data, 1);
                    break; 
                    
                case ARBModuleBattery.BATTERY_1_BELOW_LVP:
                    handleIsBelowLvp(packet.data, 1);
                    break;
                    
                // There is no battery 1 installed item. Battery 1 is treated as always installed.
                case ARBModuleBattery.BATTERY_2_INSTALLED:
                    handleInstalledPacket(packet.data, 2);
                    break;
                    
                case ARBModuleBattery.BATTERY_2_LIVE_VOLTAGE:
                    handleLiveVoltage(packet.data, 2);
                    break;
                    
                case ARBModuleBattery.BATTERY_2_LVP_VALUE:
                    handleLvpValue(packet.data, 2);
                    break;
                    
                case ARBModuleBattery.BATTERY_2_BELOW_LVP:
                    handleIsBelowLvp(packet.data, 2);
                    break;
                    
                case ARBModuleBattery.BATTERY_3_INSTALLED:
                    handleInstalledPacket(packet.data, 3);
                    break;
                    
                case ARBModuleBattery.BATTERY_3_LIVE_VOLTAGE:
                    handleLiveVoltage(packet.data, 3);
                    break;
                    
                case ARBModuleBattery.BATTERY_3_LVP_VALUE:
                    handleLvpValue(packet.data, 3);
                    break;
    
                case ARBModuleBattery.BATTERY_3_BELOW_LVP:
                    handleIsBelowLvp(packet.data, 3);
                    break;

				case ARBModuleBattery.BATTERY_1_TYPE:
                case ARBModuleBattery.BATTERY_2_TYPE:
                case ARBModuleBattery.BATTERY_3_TYPE:
                    handleBatteryType(packet);
                    break;

				case ARBModuleBattery.BATTERY_1_SOC:
                case ARBModuleBattery.BATTERY_2_SOC:
                case ARBModuleBattery.BATTERY_3_SOC:
                    handleBatterySoc(packet);
                    break;

				case ARBModuleBattery.BATTERY_1_SOC_VOLTAGE:
                case ARBModuleBattery.BATTERY_2_SOC_VOLTAGE:
                case ARBModuleBattery.BATTERY_3_SOC_VOLTAGE:
                    handleBatterySocVoltage(packet);
                    break;

				case ARBModuleBattery.BATTERY_1_TIME_TO_CORNER:
				case ARBModuleBattery.BATTERY_1_TIME_TO_EMPTY:
                case ARBModuleBattery.BATTERY_2_TIME_TO_CORNER:
                case ARBModuleBattery.BATTERY_2_TIME_TO_EMPTY:
                case ARBModuleBattery.BATTERY_3_TIME_TO_CORNER:
                case ARBModuleBattery.BATTERY_3_TIME_TO_EMPTY:
                    handleBatteryTimeValues(packet);
                    break;
            }
        } catch (Exception e)
        {
            Log.e("Battery", "Exception receive battery data. " + e.getMessage());
            Log.e("Battery", "Exception receive battery data. " + packet.toString());
            throw e;
        }
    }

    /**
     * Accepts only 0 or 1 as the installed flag; any other value leaves the stored flag unchanged.
     */
    private static void handleInstalledPacket(int value, int battery)
    {
    	// battery 1 doesn't have an installed value
    	if (battery == 1) return;
    	
        Boolean isInstalled = null;
        
        switch (value)
        {
            case 0:
                isInstalled = false;
                break;
                
            case 1:
                isInstalled = true;
                break;
        }
        
        // if it's neither of these values, don't do anything
        if (isInstalled == null) return;
        
        // Steps five keys per battery from Battery1Installed. For battery 3 the offset is 5 × 2 =
        // 10, giving ordinal 2 + 10 = 12, which is Battery3Installed.
        int batteryOffset = (Key.Battery2Installed.ordinal() - Key.Battery1Installed.ordinal()) * (battery - 1);
        Key key = Key.values()[Key.Battery1Installed.ordinal() + batteryOffset];
        
        BatteryHub.getInstance().importValue(key, isInstalled);
    }
    
    /**
     * Stores the live reading in volts under the battery's Voltage key. For example, raw 12450
     * with millivolt firmware is stored as 12.45 for battery 2 under ordinal 3 + 5 = 8,
     * Battery2Voltage.
     */
    private static void handleLiveVoltage(int hardwareVoltageValue, int battery)
    {
        Float voltage = hardwareVoltageValue * getFromHardwareVoltageMultiplier();
        
        int batteryOffset = (Key.Battery2Voltage.ordinal() - Key.Battery1Voltage.ordinal()) * (battery - 1);
        Key key = Key.values()[Key.Battery1Voltage.ordinal() + batteryOffset];
        
        BatteryHub.getInstance().importValue(key, voltage);
    }
    
    /**
     * Same conversion and key stepping as handleLiveVoltage, but targets the LowVoltageAlarm key,
     * so the device's low-voltage-protection set point shows up as the alarm value.
     */
    private static void handleLvpValue(int hardwareVoltageValue, int battery)
    {
        Float voltage = hardwareVoltageValue * getFromHardwareVoltageMultiplier();
        
        int batteryOffset = (Key.Battery2LowVoltageAlarm.ordinal() - Key.Battery1LowVoltageAlarm.ordinal()) * (battery - 1);
        Key key = Key.values()[Key.Battery1LowVoltageAlarm.ordinal() + batteryOffset];
        
        BatteryHub.getInstance().importValue(key, voltage);
    }    

    /**
     * Ignores the reading unless both the master Installed flag and the battery's own installed
     * flag are true. This keeps a battery marked absent from raising a low-voltage alert.
     */
    private static void handleIsBelowLvp(int value, int battery)
    {
        BatteryHub hub = BatteryHub.getInstance();
      
        if (!hub.getBoolValue(Key.Installed)) return;
        
        boolean batteryInstalled = false;
        
        switch (battery)
        {
            case 2:
                batteryInstalled = hub.getBoolValue(Key.Battery2Installed);
                break;
            case 3:
                batteryInstalled = hub.getBoolValue(Key.Battery3Installed);
                break;
            // Any battery number other than 2 or 3 is checked against battery 1's installed flag.
            default:
                batteryInstalled = hub.getBoolValue(Key.Battery1Installed);
                break;
        }
        
        if (!batteryInstalled) return;
      
        Boolean isBelowLvp;
        
        // Only 1 means below protection; every other value, including unexpected ones, clears the
        // flag.
        if (value == 1)
            isBelowLvp = true;
        else
            isBelowLvp = false;
        
        int batteryOffset = (Key.Battery2BelowLvp.ordinal() - Key.Battery1BelowLvp.ordinal()) * (battery - 1);
        Key key = Key.values()[Key.Battery1BelowLvp.ordinal() + batteryOffset];
        
        hub.importValue(key, isBelowLvp);
    }

    /**
     * Runs the base import first, then shows an alert each time a BelowLvp key is imported as
     * true, including repeats. For these keys the value must be a non-null Boolean, because it is
     * unboxed.
     */
    public void importValue(IKey key, Object value)
    {
        super.importValue(key, value);

        if (key.equals(Key.Battery1BelowLvp) ||
        		key.equals(Key.Battery2BelowLvp) ||
        		key.equals(Key.Battery3BelowLvp))
        {
	        Boolean isBelowLvp = (Boolean) value;
	        
	        if (isBelowLvp)
	            displayLowVoltageAlert((Key) key);
        }
    }
    
    /**
     * Shows the alert only when a top-most BaseActivity exists, is running and is not destroyed;
     * otherwise it is dropped silently.
     */
    private void displayLowVoltageAlert(Key batteryKey)
    {
        if (!(batteryKey == Key.Battery1BelowLvp || batteryKey == Key.Battery2BelowLvp || batteryKey == Key.Battery3BelowLvp)) return;
        
        final BaseActivity baseActivity = App.getInstance().getTopMostBaseActivity();
        
        if (baseActivity == null) return;
        
        // Maps a BelowLvp key to its Name key by stepping back four ordinals. For example,
        // Battery2BelowLvp (10) minus 4 gives 6, which is Battery2Name.
        int keyOffset = Key.Battery1Name.ordinal() - Key.Battery1BelowLvp.ordinal();
        Key nameKey = Key.values()[batteryKey.ordinal() + keyOffset];
        final String batteryName = getInstance().getStringValue(nameKey);
        
        if (baseActivity.isRunning() && !baseActivity.isDestroyed())
        {
            // The toast is posted to the UI thread because imports arrive from the serial packet
            // path.
            baseActivity.runOnUiThread(() ->
            {
                Toast.makeText(App.getInstance().getApplicationContext(), baseActivity.getString(R.string.voltage_is_running_low,
                        batteryName), Toast.LENGTH_LONG).show();
            });
        }
    }
    
    /**
     * Stores the raw type code unchanged; only the three type item codes routed here have an
     * effect.
     */
    private static void handleBatteryType(ARBPacket packet)
	{
		switch (packet.item)
		{
			case ARBModuleBattery.BATTERY_1_TYPE:
				getInstance().importValue(Key.Battery1Type, packet.data);
				break;
			case ARBModuleBattery.BATTERY_2_TYPE:
				getInstance().importValue(Key.Battery2Type, packet.data);
				break;
			case ARBModuleBattery.BATTERY_3_TYPE:
				getInstance().importValue(Key.Battery3Type, packet.data);
				break;
		}
	}

	/**
	 * Converts tenths of a percent to a whole percent. For example, raw 875 gives 87.5, which
	 * Math.round turns into the int 88.
	 */
	private static void handleBatterySoc(ARBPacket packet)
	{
		switch (packet.item)
		{
			case ARBModuleBattery.BATTERY_1_SOC:
				getInstance().importValue(Key.Battery1Soc, Math.round(packet.data / SOC_PERCENT_MULTIPLIER));
				break;
			case ARBModuleBattery.BATTERY_2_SOC:
				getInstance().importValue(Key.Battery2Soc, Math.round(packet.data / SOC_PERCENT_MULTIPLIER));
				break;
			case ARBModuleBattery.BATTERY_3_SOC:
				getInstance().importValue(Key.Battery3Soc, Math.round(packet.data / SOC_PERCENT_MULTIPLIER));
				break;
		}
	}

	/**
	 * Two forms of the same reading go to two places: the history manager gets the reading
	 * converted to volts, while the hub value stores the raw hardware integer.
	 */
	private static void handleBatterySocVoltage(ARBPacket packet)
	{

		float convertedSocVoltage =  ((float)packet.data * getFromHardwareVoltageMultiplier());

		Log.e("battery", "SOC Voltage: " + convertedSocVoltage + " > " + packet.toString());
		switch (packet.item)
		{
			case ARBModuleBattery.BATTERY_1_SOC_VOLTAGE:
				getInstance().batteryHistoryManager[0].updateHistoryData(convertedSocVoltage);
				getInstance().importValue(Key.Battery1SocVoltage, packet.data);

				break;
			case ARBModuleBattery.BATTERY_2_SOC_VOLTAGE:
				getInstance().batteryHistoryManager[1].updateHistoryData(convertedSocVoltage);
				getInstance().importValue(Key.Battery2SocVoltage, packet.data);

				break;
			case ARBModuleBattery.BATTERY_3_SOC_VOLTAGE:
				getInstance().batteryHistoryManager[2].updateHistoryData(convertedSocVoltage);
				getInstance().importValue(Key.Battery3SocVoltage, packet.data);

				break;
		}
	}

	/**
	 * Time-to-corner and time-to-empty are stored exactly as received, with no unit conversion.
	 */
	private static void handleBatteryTimeValues(ARBPacket packet)
	{
		switch (packet.item)
		{
			case ARBModuleBattery.BATTERY_1_TIME_TO_CORNER: getInstance().importValue(Key.Battery1TimeToCorner, packet.data); break;
			case ARBModuleBattery.BATTERY_1_TIME_TO_EMPTY: getInstance().importValue(Key.Battery1TimeToEmpty, packet.data); break;
			case ARBModuleBattery.BATTERY_2_TIME_TO_CORNER: getInstance().importValue(Key.Battery2TimeToCorner, packet.data); break;
			case ARBModuleBattery.BATTERY_2_TIME_TO_EMPTY: getInstance().importValue(Key.Battery2TimeToEmpty, packet.data); break;
			case ARBModuleBattery.BATTERY_3_TIME_TO_CORNER: getInstance().importValue(Key.Battery3TimeToCorner, packet.data); break;
			case ARBModuleBattery.BATTERY_3_TIME_TO_EMPTY: getInstance().importValue(Key.Battery3TimeToEmpty, packet.data); break;

		}
	}
	
	
	/**
	 * Called for outgoing changes. Names, the master Installed flag and the chart duration stay on
	 * the phone in preferences. Installed flags for batteries 2 and 3, alarm set points and types
	 * are sent to the device; other keys, such as Battery1Installed, produce neither.
	 */
	@Override
	protected void doExportValue(IKey key, Object value)
	{
		if (!(key instanceof Key)) return;

		ARBPacket packet = null;
		
		switch ((Key) key)
		{
			case Installed:
				SharedPreferences.Editor settings = App.getSettings(SETTINGS_NAME).edit();
				Boolean installed = (Boolean) value;
				settings.putBoolean(kInstalled, installed).commit();
				
				// Turning the master flag off also exports batteries 2 and 3 as not installed,
				// which sends a packet to the device for each.
				if (installed == false)
				{
					exportValue(Key.Battery2Installed, false);
					exportValue(Key.Battery3Installed, false);
				}
				break;
				
			case Battery1Name:
				persistAccessoryName(kBattery1Name, (String)value);
				break;
            case Battery2Name:
                persistAccessoryName(kBattery2Name, (String)value);
                break;
            case Battery3Name:
                persistAccessoryName(kBattery3Name, (String)value);
                break;

			case Battery2Installed:	
				packet = ARBModuleBattery.setBatteryInstalled2((Boolean) value);
				break;
			case Battery3Installed:	
				packet = ARBModuleBattery.setBatteryInstalled3((Boolean) value);
				break;
				
			// Volts are scaled to the hardware unit and the int cast truncates toward zero. For
			// example, 11.5 V becomes 11500 with millivolt firmware.
			case Battery1LowVoltageAlarm:
			    packet = ARBModuleBattery.setBatteryLvp1((int) ((Float) value * getToHardwareVoltageMultiplier()));
			    break;
			case Battery2LowVoltageAlarm:
			    packet = ARBModuleBattery.setBatteryLvp2((int) ((Float) value * getToHardwareVoltageMultiplier()));
			    break;
			case Battery3LowVoltageAlarm:
			    packet = ARBModuleBattery.setBatteryLvp3((int) ((Float) value * getToHardwareVoltageMultiplier()));
			    break;
			    
			// Only the preference is written here; getChartDuration reads it back from preferences
			// rather than from the value store.
			case HistoryChartDuration:
				App.getSettings(SETTINGS_NAME).edit()
					.putInt(kHistoryChartDuration, (Integer)value).commit();
				break;
            case Battery1Type: packet = ARBModuleBattery.setBatteryType1((Integer)value); break;
            case Battery2Type: packet = ARBModuleBattery.setBatteryType2((Integer)value); break;
            case Battery3Type: packet = ARBModuleBattery.setBatteryType3((Integer)value); break;

		}
		
		// Keys that only touch preferences leave packet null, so nothing is sent for them.
		if (packet != null)
		    ARBSerial.getInstance().sendMessage(packet);
	}

    /**
     * Writes the name under the given preference key in the Battery settings file.
     */
    private void persistAccessoryName(String name, String newName)
    {
        App.getSettings(SETTINGS_NAME).edit().putString(name, newName).commit();
    }

    
    /**
     * Returns the previous value from the base class unchanged.
     */
    @Override
    protected Object setValue(IKey key, Object value)
	{
		Object prev = super.setValue(key, value);
		if (prev == null) return null;

		return prev;
	}
	
	

	/**
	 * Adjusts a value before it is set. Names and alarm set points are corrected, device-reported
	 * readings return null, and any other key, or a value of an unexpected type, passes through
	 * unchanged.
	 */
	@Override
	protected Object onCorrectValue(IKey key, Object value)
	{
		if (!(key instanceof Key))
			return value;
		
		switch ((Key) key)
		{
			case Battery1Name:
			case Battery2Name:
			case Battery3Name:
				if (value instanceof String)
				{
					String name = (String) value;
					
					int stringLengthLimit = App.getInstance().getResources().getInteger(R.integer.string_value_length_limit);
					
					// A blank or whitespace-only name reverts to the battery's default resource
					// name. Longer names are cut to the resource length limit, counted before
					// trimming.
					if (name.trim().length() == 0)
						return getDefaultNameForBattery((Key) key);
					
					if (name.length() > stringLengthLimit)
						return name.substring(0, stringLengthLimit);
				}
				break;

			case Battery1LowVoltageAlarm:
			case Battery2LowVoltageAlarm:
			case Battery3LowVoltageAlarm:
				if (value instanceof Float)
				{
					float alarmVoltage = (Float)value;

					// Clamps the set point to 0–15 V. For example, 18.2 becomes 15 and −1 becomes
					// 0.
					if (alarmVoltage > LOW_VOLTAGE_ALARM_MAX)
						return LOW_VOLTAGE_ALARM_MAX;
					else if (alarmVoltage < LOW_VOLTAGE_ALARM_MIN)
						return LOW_VOLTAGE_ALARM_MIN;
				}
				break;
			
			// These keys are readings the device reports, and null is returned for them here
			// instead of the value.
			case Battery1Installed:
			case Battery1Voltage:
			case Battery2Voltage:
			case Battery3Voltage:
			case Battery1BelowLvp:
			case Battery2BelowLvp:
			case Battery3BelowLvp:
			case Battery1Soc:
			case Battery1SocVoltage:
			case Battery1TimeToCorner:
			case Battery1TimeToEmpty:
			case Battery2Soc:
			case Battery2SocVoltage:
			case Battery2TimeToCorner:
			case Battery2TimeToEmpty:
			case Battery3Soc:
			case Battery3SocVoltage:
			case Battery3TimeToCorner:
			case Battery3TimeToEmpty:
				return null;
			
			default:
				return value;
		}
		
		return value;
	}
	
	
	/**
	 * Returns an empty string for any key that is not one of the three Name keys.
	 */
	private String getDefaultNameForBattery(Key batteryKey)
	{
	    Resources resources = App.getInstance().getResources();
	    
	    switch (batteryKey)
	    {
	        case Battery1Name:
	            return resources.getString(R.string.battery_1);
	        case Battery2Name:
	            return resources.getString(R.string.battery_2);
            case Battery3Name:
                return resources.getString(R.string.battery_3);
        }
	    
	    return "";
	}

	
	/**
	 * Registered in the constructor for "arb_device_connected". Each broadcast restarts the
	 * five-minute request chain and requests live voltages at normal priority straight away.
	 */
	private class Receiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// start the less-frequent requests
			mLessFrequentUpdateHandler.post(mLessFrequentUpdateRunnable);
			
			pollLiveVoltages();
		}
	}
	
	
	/**
	 * Bound to the Looper of the thread that built the singleton, so both runnables run on that
	 * thread.
	 */
	private Handler mLessFrequentUpdateHandler = new Handler();
	// for requesting less-frequently changing data
	private Runnable mLessFrequentUpdateRunnable = new Runnable()
	{
		// Requests installed flags, alarm set points, below-protection flags, type, state of
		// charge, SOC voltage and time estimates for all three batteries, whether or not they are
		// installed. It then reschedules itself after 5 × 60 × 1000 = 300000 ms. In update mode it
		// returns before rescheduling, so the chain stops until the next connect broadcast.
		public void run()
		{
			if (App.APP_MODE_UPDATE)
				return;
			
			ARBSerial serial = ARBSerial.getInstance();
			
			serial.sendMessage(ARBModuleBattery.getBatteryInstalled2());
			serial.sendMessage(ARBModuleBattery.getBatteryInstalled3());
			
			serial.sendMessage(ARBModuleBattery.getBatteryLvp1());
			serial.sendMessage(ARBModuleBattery.getBatteryLvp2());
			serial.sendMessage(ARBModuleBattery.getBatteryLvp3());
			
			serial.sendMessage(ARBModuleBattery.getBatteryIsBelowLvp1());
			serial.sendMessage(ARBModuleBattery.getBatteryIsBelowLvp2());
			serial.sendMessage(ARBModuleBattery.getBatteryIsBelowLvp3());

            serial.sendMessage(ARBModuleBattery.getBatteryType1());
            serial.sendMessage(ARBModuleBattery.getBatterySoc1());
            serial.sendMessage(ARBModuleBattery.getBatterySocVoltage1());
            serial.sendMessage(ARBModuleBattery.getBatteryTimeToCorner1());
            serial.sendMessage(ARBModuleBattery.getBatteryTimeToEmpty1());

            serial.sendMessage(ARBModuleBattery.getBatteryType2());
            serial.sendMessage(ARBModuleBattery.getBatterySoc2());
            serial.sendMessage(ARBModuleBattery.getBatterySocVoltage2());
            serial.sendMessage(ARBModuleBattery.getBatteryTimeToCorner2());
            serial.sendMessage(ARBModuleBattery.getBatteryTimeToEmpty2());

            serial.sendMessage(ARBModuleBattery.getBatteryType3());
            serial.sendMessage(ARBModuleBattery.getBatterySoc3());
            serial.sendMessage(ARBModuleBattery.getBatterySocVoltage3());
            serial.sendMessage(ARBModuleBattery.getBatteryTimeToCorner3());
            serial.sendMessage(ARBModuleBattery.getBatteryTimeToEmpty3());

            mLessFrequentUpdateHandler.postDelayed(this, 5 * 60 * 1000);
		}
	};

    /**
     * Guards against posting the live-update runnable twice; access is via the synchronized start
     * and stop methods.
     */
    private boolean isUpdatingLiveValues = false;
    private Handler mLiveValueUpdatesHandler = new Handler();
    private Runnable mLiveValueUpdatesRunnable = new Runnable()
    {
        // Disconnection or update mode ends the chain without clearing isUpdatingLiveValues, so
        // startLiveValueUpdates stays a no-op until stopLiveValueUpdates is called. While the
        // screen is off the chain keeps ticking every second but sends nothing.
        public void run()
        {
            if (!App.controllerIsConnected())
                return;

            if (App.APP_MODE_UPDATE)
                return;
            
            if (App.isScreenOn())
            	pollLiveVoltagesLowPriority();

            mLiveValueUpdatesHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Queues live-voltage requests at low priority for the periodic poll, skipping any battery
     * whose installed flag is false.
     */
    private void pollLiveVoltagesLowPriority()
    {
        ARBSerial serial = ARBSerial.getInstance();

        if (getBoolValue(Key.Battery1Installed))
            serial.sendMessageLowPriority(ARBModuleBattery.getBatteryLiveVoltage1());

        if (getBoolValue(Key.Battery2Installed))
            serial.sendMessageLowPriority(ARBModuleBattery.getBatteryLiveVoltage2());

        if (getBoolValue(Key.Battery3Installed))
            serial.sendMessageLowPriority(ARBModuleBattery.getBatteryLiveVoltage3());
    }


    /**
     * Same requests as the low-priority poll, sent through the normal queue; used for the
     * immediate poll on connect.
     */
    public void pollLiveVoltages()
    {
        ARBSerial serial = ARBSerial.getInstance();

        if (getBoolValue(Key.Battery1Installed))
            serial.sendMessage(ARBModuleBattery.getBatteryLiveVoltage1());

        if (getBoolValue(Key.Battery2Installed))
            serial.sendMessage(ARBModuleBattery.getBatteryLiveVoltage2());

        if (getBoolValue(Key.Battery3Installed))
            serial.sendMessage(ARBModuleBattery.getBatteryLiveVoltage3());
    }

	/**
	 * Reads straight from preferences, defaulting to 24 when nothing has been saved.
	 */
	public int getChartDuration()
	{
		return App.getSettings(SETTINGS_NAME).getInt(kHistoryChartDuration, 24);
	}
	
	/**
	 * The battery is numbered 1 to 3; any other number goes outside the three-entry array and
	 * throws.
	 */
	public ArrayList<DataHistoryPoint> getHistoryData(int battery)
	{
		return batteryHistoryManager[battery - 1].getData();
	}

    /**
     * Only the first call after a stop posts the runnable; repeated calls do not stack extra
     * one-second loops.
     */
    synchronized void startLiveValueUpdates()
    {
        if (isUpdatingLiveValues)
            return;

        isUpdatingLiveValues = true;
        mLiveValueUpdatesHandler.post(mLiveValueUpdatesRunnable);
    }

    /**
     * Removes any pending run so the one-second chain ends, and clears the flag so a later start
     * can post it again.
     */
    synchronized void stopLiveValueUpdates()
    {
        if (!isUpdatingLiveValues)
            return;

        isUpdatingLiveValues = false;
        mLiveValueUpdatesHandler.removeCallbacks(mLiveValueUpdatesRunnable);
    }

	public void activityBeingDestroyed()
	{
	}
}
