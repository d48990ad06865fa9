/*
 * Keeps the state of six switchboard accessories in the key/value store inherited from HubBase and
 * translates between that model and serial packets. Each accessory has an installed flag, an
 * on/off/auto state, an automation source, a low-battery protection setting and a display name.
 * Outgoing changes go through doExportValue, which saves names and the installed flag to
 * SharedPreferences or builds an ARBModuleSwitchboard packet for ARBSerial. Incoming packets enter
 * at handleIncomingPacket, are decoded into enum values and pushed in with importValue. Each
 * "arb_device_connected" local broadcast starts a runnable that requests every accessory value and
 * then repeats every five minutes. The per-accessory decoders find keys by ordinal arithmetic, so
 * the order of the Key constants matters.
 */
package au.com.belrevik.app.switchboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import au.com.belrevik.app.App;
import au.com.belrevik.app.HubBase;
import au.com.belrevik.app.R;
import au.com.belrevik.app.serial.ARBSerial;
import au.com.belrevik.app.serial.modules.ARBModuleSwitchboard;
import au.com.belrevik.app.serial.packets.ARBPacket;

public class SwitchboardHub extends HubBase {

	/**
	 * Created on the first getInstance call, so the constructor and its receiver registration run
	 * once per process.
	 */
	private static SwitchboardHub sInstance;

	/**
	 * The no-argument Handler binds to the Looper of the thread that builds the hub, so the first
	 * getInstance call must come from a thread that has a Looper.
	 */
	private Handler mLessFrequentUpdateHandler = new Handler();
	/**
	 * Polls all six accessories for four values each, 24 requests per run, then reposts itself
	 * 300000 ms (five minutes) later.
	 */
	private Runnable mLessFrequentUpdateRunnable = new Runnable() {

		@Override
		public void run() {
			// Returning here also skips the repost, so polling stops until the next connect
			// broadcast posts the runnable again.
			if (App.APP_MODE_UPDATE) {
				return;
			}

			//	Send messages
			ARBSerial h = ARBSerial.getInstance();

			// Replies are not read here; they come back through handleIncomingPacket, which
			// imports them into the model.
			h.sendMessage(ARBModuleSwitchboard.getInstalled1());
			h.sendMessage(ARBModuleSwitchboard.getInstalled2());
			h.sendMessage(ARBModuleSwitchboard.getInstalled3());
			h.sendMessage(ARBModuleSwitchboard.getInstalled4());
			h.sendMessage(ARBModuleSwitchboard.getInstalled5());
			h.sendMessage(ARBModuleSwitchboard.getInstalled6());

			h.sendMessage(ARBModuleSwitchboard.getAccessory1State());
			h.sendMessage(ARBModuleSwitchboard.getAccessory2State());
			h.sendMessage(ARBModuleSwitchboard.getAccessory3State());
			h.sendMessage(ARBModuleSwitchboard.getAccessory4State());
			h.sendMessage(ARBModuleSwitchboard.getAccessory5State());
			h.sendMessage(ARBModuleSwitchboard.getAccessory6State());

			h.sendMessage(ARBModuleSwitchboard.getAccessory1Automation());
			h.sendMessage(ARBModuleSwitchboard.getAccessory2Automation());
			h.sendMessage(ARBModuleSwitchboard.getAccessory3Automation());
			h.sendMessage(ARBModuleSwitchboard.getAccessory4Automation());
			h.sendMessage(ARBModuleSwitchboard.getAccessory5Automation());
			h.sendMessage(ARBModuleSwitchboard.getAccessory6Automation());

			h.sendMessage(ARBModuleSwitchboard.getAccessory1BatteryProtection());
			h.sendMessage(ARBModuleSwitchboard.getAccessory2BatteryProtection());
			h.sendMessage(ARBModuleSwitchboard.getAccessory3BatteryProtection());
			h.sendMessage(ARBModuleSwitchboard.getAccessory4BatteryProtection());
			h.sendMessage(ARBModuleSwitchboard.getAccessory5BatteryProtection());
			h.sendMessage(ARBModuleSwitchboard.getAccessory6BatteryProtection());

			// Run again after a delay
			mLessFrequentUpdateHandler.postDelayed(this, 300000);	//	5 minutes
		}
	};

	/**
	 * The first call runs the private constructor, which reads saved settings and registers the
	 * connect receiver.
	 */
	public static SwitchboardHub getInstance() {
		if (sInstance == null) {
			sInstance = new SwitchboardHub();
		}
		return sInstance;
	}


	////////////////////////////////////////////////////////////////////////////////
	//region Inner classes
	////////////////////////////////////////////////////////////////////////////////
	public enum Key implements IKey {
		Installed,

		/**
		 * Each row must keep the order State, Name, Installed, Automation, LowBatteryProtection,
		 * and rows must stay in accessory order. The decoders rely on a stride of 5 ordinals. For
		 * example, Accessory3State is Accessory1State's ordinal 1 plus 5 * 2, which is 11.
		 */
		Accessory1State, Accessory1Name, Accessory1Installed, Accessory1Automation, Accessory1LowBatteryProtection,
		Accessory2State, Accessory2Name, Accessory2Installed, Accessory2Automation, Accessory2LowBatteryProtection,
		Accessory3State, Accessory3Name, Accessory3Installed, Accessory3Automation, Accessory3LowBatteryProtection,
		Accessory4State, Accessory4Name, Accessory4Installed, Accessory4Automation, Accessory4LowBatteryProtection,
		Accessory5State, Accessory5Name, Accessory5Installed, Accessory5Automation, Accessory5LowBatteryProtection,
		Accessory6State, Accessory6Name, Accessory6Installed, Accessory6Automation, Accessory6LowBatteryProtection
	}

	enum State {
		OFF, ON, AUTO_OFF, AUTO_ON;

		/**
		 * AUTO_ON counts as on and AUTO_OFF as off. Ordinals 0 to 3 match the wire codes decoded
		 * in handleStatePacket.
		 */
		boolean isOn() {
			return this == ON || this == AUTO_ON;
		}

		boolean isAuto() {
			return this == AUTO_OFF || this == AUTO_ON;
		}
	}

	/**
	 * Declaration order differs from the wire codes: ACCESSORY_POWER has ordinal 4 but wire code
	 * 1. Conversion must go through getAutomationState and handleAutomationPacket, never
	 * ordinal().
	 */
	enum AccessoryAutomation {
		NONE,
		LOW_BEAM,
		HIGH_BEAM,
		REVERSE_LIGHT,
		ACCESSORY_POWER
	}

	/**
	 * Here ordinals 0 to 3 do match the wire codes used by getBatteryProtectionState and
	 * handleAlarmBatteryPacket.
	 */
	enum LowBatteryProtection {
		NONE,
		BATTERY_1,
		BATTERY_2,
		BATTERY_3
	}
	//endregion


	////////////////////////////////////////////////////////////////////////////////
	//region Constants and Fields
	////////////////////////////////////////////////////////////////////////////////
	private static final String SETTINGS_NAME						= "Switchboard";

	/**
	 * Only the hub installed flag and the six names are stored under these keys. State, automation
	 * and protection restart from defaults each launch until the device reports them.
	 */
	private static final String kInstalled = "Installed";

	private static final String kAccessory1Name = "Accessory1Name";
	private static final String kAccessory2Name = "Accessory2Name";
	private static final String kAccessory3Name = "Accessory3Name";
	private static final String kAccessory4Name = "Accessory4Name";
	private static final String kAccessory5Name = "Accessory5Name";
	private static final String kAccessory6Name = "Accessory6Name";


	////////////////////////////////////////////////////////////////////////////////
	//region Private Methods
	////////////////////////////////////////////////////////////////////////////////
	private SwitchboardHub() {
		// Per-accessory values start as not installed, OFF, ACCESSORY_POWER and no protection. A
		// saved name is used if present, otherwise the resource default from
		// getDefaultNameForAccessory.
		SharedPreferences settings = App.getSettings(SETTINGS_NAME);

		values.put(Key.Installed, settings.getBoolean(kInstalled, false));

		values.put(Key.Accessory1State, State.OFF);
		values.put(Key.Accessory1Name, settings.getString(kAccessory1Name, getDefaultNameForAccessory(Key.Accessory1Name)));
		values.put(Key.Accessory1Installed, false);
		values.put(Key.Accessory1Automation, AccessoryAutomation.ACCESSORY_POWER);
		values.put(Key.Accessory1LowBatteryProtection, LowBatteryProtection.NONE);

		values.put(Key.Accessory2State, State.OFF);
		values.put(Key.Accessory2Name, settings.getString(kAccessory2Name, getDefaultNameForAccessory(Key.Accessory2Name)));
		values.put(Key.Accessory2Installed, false);
		values.put(Key.Accessory2Automation, AccessoryAutomation.ACCESSORY_POWER);
		values.put(Key.Accessory2LowBatteryProtection, LowBatteryProtection.NONE);

		values.put(Key.Accessory3State, State.OFF);
		values.put(Key.Accessory3Name, settings.getString(kAccessory3Name, getDefaultNameForAccessory(Key.Accessory3Name)));
		values.put(Key.Accessory3Installed, false);
		values.put(Key.Accessory3Automation, AccessoryAutomation.ACCESSORY_POWER);
		values.put(Key.Accessory3LowBatteryProtection, LowBatteryProtection.NONE);

		values.put(Key.Accessory4State, State.OFF);
		values.put(Key.Accessory4Name, settings.getString(kAccessory4Name, getDefaultNameForAccessory(Key.Accessory4Name)));
		values.put(Key.Accessory4Installed, false);
		values.put(Key.Accessory4Automation, AccessoryAutomation.ACCESSORY_POWER);
		values.put(Key.Accessory4LowBatteryProtection, LowBatteryProtection.NONE);

		values.put(Key.Accessory5State, State.OFF);
		values.put(Key.Accessory5Name, settings.getString(kAccessory5Name, getDefaultNameForAccessory(Key.Accessory5Name)));
		values.put(Key.Accessory5Installed, false);
		values.put(Key.Accessory5Automation, AccessoryAutomation.ACCESSORY_POWER);
		values.put(Key.Accessory5LowBatteryProtection, LowBatteryProtection.NONE);

		values.put(Key.Accessory6State, State.OFF);
		values.put(Key.Accessory6Name, settings.getString(kAccessory6Name, getDefaultNameForAccessory(Key.Accessory6Name)));
		values.put(Key.Accessory6Installed, false);
		values.put(Key.Accessory6Automation, AccessoryAutomation.ACCESSORY_POWER);
		values.put(Key.Accessory6LowBatteryProtection, LowBatteryProtection.NONE);

		//	Add listeners
		IntentFilter filter = new IntentFilter("arb_device_connected");
		// Registered against the application instance, once, because the constructor only runs for
		// the singleton.
		LocalBroadcastManager.getInstance(App.getInstance()).registerReceiver(new Receiver(), filter);
	}

	/**
	 * To be run when a new device is connected
	 */
	private class Receiver extends BroadcastReceiver {
		/**
		 * Posting runs the poll on the handler's thread straight away; the runnable then keeps
		 * rescheduling itself.
		 */
		@Override public void onReceive(Context context, Intent intent) {
			mLessFrequentUpdateHandler.post(mLessFrequentUpdateRunnable);
		}
	}

	/**
	 * Adds no behaviour and simply passes through to HubBase.
	 */
	protected Object setValue(IKey key, Object value) {
		return super.setValue(key, value);
	}


	/**
	 * Keys that are not switchboard Keys are ignored. At most one packet is built per call, and
	 * related keys are updated through exportValue. For example, exporting Installed = false saves
	 * the flag, then exports each AccessoryNInstalled = false. Each of those sends
	 * setInstalledN(false) and exports AccessoryNState = OFF, which sends turnOffN.
	 */
	protected void doExportValue(IKey key, Object value) {
		if (!(key instanceof Key)) return;
		Key k = (Key) key;

		ARBPacket packet = null;

		switch (k) {
			case Installed:
				SharedPreferences.Editor editor = App.getSettings(SETTINGS_NAME).edit();
				// The value must be a Boolean for this key; the cast is unchecked.
				boolean b = (Boolean) value;
				// commit() writes synchronously, so the flag is on disk before the cascade below
				// starts.
				editor.putBoolean(kInstalled, b).commit();

				//	If the object is not installed, turn everything OFF
				if (!b) {
					exportValue(Key.Accessory1Installed, false);
					exportValue(Key.Accessory2Installed, false);
					exportValue(Key.Accessory3Installed, false);
					exportValue(Key.Accessory4Installed, false);
					exportValue(Key.Accessory5Installed, false);
					exportValue(Key.Accessory6Installed, false);
				}
				break;

			// Names are only stored locally; packet stays null, so nothing is sent for them.
			case Accessory1Name:
				persistAccessoryName(kAccessory1Name, (String) value);
				break;

			case Accessory2Name:
				persistAccessoryName(kAccessory2Name, (String) value);
				break;

			case Accessory3Name:
				persistAccessoryName(kAccessory3Name, (String) value);
				break;

			case Accessory4Name:
				persistAccessoryName(kAccessory4Name, (String) value);
				break;

			case Accessory5Name:
				persistAccessoryName(kAccessory5Name, (String) value);
				break;

			case Accessory6Name:
				persistAccessoryName(kAccessory6Name, (String) value);
				break;


			// Sends the installed flag for accessory 1 and, when it is cleared, also forces its
			// state off.
			case Accessory1Installed:
				b = (Boolean) value;
				packet = ARBModuleSwitchboard.setInstalled1(b);

				//	If the object is not installed, turn everything OFF
				if (!b) {
					// This exportValue is invoked before this call's own setInstalled1 packet is
					// sent at the end of the method.
					exportValue(Key.Accessory1State, State.OFF);
				}
				break;

			case Accessory2Installed:
				b = (Boolean) value;
				packet = ARBModuleSwitchboard.setInstalled2(b);

				//	If the object is not installed, turn everything OFF
				if (!b) {
					exportValue(Key.Accessory2State, State.OFF);
				}
				break;

			case Accessory3Installed:
				b = (Boolean) value;
				packet = ARBModuleSwitchboard.setInstalled3(b);

				//	If the object is not installed, turn everything OFF
				if (!b) {
					exportValue(Key.Accessory3State, State.OFF);
				}
				break;

			case Accessory4Installed:
				b = (Boolean) value;
				packet = ARBModuleSwitchboard.setInstalled4(b);

				//	If the object is not installed, turn everything OFF
				if (!b) {
					exportValue(Key.Accessory4State, State.OFF);
				}
				break;

			case Accessory5Installed:
				b = (Boolean) value;
				packet = ARBModuleSwitchboard.setInstalled5(b);

				//	If the object is not installed, turn everything OFF
				if (!b) {
					exportValue(Key.Accessory5State, State.OFF);
				}
				break;

			case Accessory6Installed:
				b = (Boolean) value;
				packet = ARBModuleSwitchboard.setInstalled6(b);

				//	If the object is not installed, turn everything OFF
				if (!b) {
					exportValue(Key.Accessory6State, State.OFF);
				}
				break;


			case Accessory1State:
				// Only on or off reaches the device: AUTO_ON sends turnOn1 and AUTO_OFF sends
				// turnOff1. The auto part of the state is not transmitted.
				if (((State) value).isOn()) {
					packet = ARBModuleSwitchboard.turnOn1();
				} else {
					packet = ARBModuleSwitchboard.turnOff1();
				}
				break;

			case Accessory2State:
				if (((State) value).isOn()) {
					packet = ARBModuleSwitchboard.turnOn2();
				} else {
					packet = ARBModuleSwitchboard.turnOff2();
				}
				break;

			case Accessory3State:
				if (((State) value).isOn()) {
					packet = ARBModuleSwitchboard.turnOn3();
				} else {
					packet = ARBModuleSwitchboard.turnOff3();
				}
				break;

			case Accessory4State:
				if (((State) value).isOn()) {
					packet = ARBModuleSwitchboard.turnOn4();
				} else {
					packet = ARBModuleSwitchboard.turnOff4();
				}
				break;

			case Accessory5State:
				if (((State) value).isOn()) {
					packet = ARBModuleSwitchboard.turnOn5();
				} else {
					packet = ARBModuleSwitchboard.turnOff5();
				}
				break;

			case Accessory6State:
				if (((State) value).isOn()) {
					packet = ARBModuleSwitchboard.turnOn6();
				} else {
					packet = ARBModuleSwitchboard.turnOff6();
				}
				break;


			case Accessory1Automation:
				// The enum is converted to its wire code first, for example LOW_BEAM becomes 2.
				packet = ARBModuleSwitchboard.setAccessory1Automation(getAutomationState((AccessoryAutomation) value));
				break;

			case Accessory2Automation:
				packet = ARBModuleSwitchboard.setAccessory2Automation(getAutomationState((AccessoryAutomation) value));
				break;

			case Accessory3Automation:
				packet = ARBModuleSwitchboard.setAccessory3Automation(getAutomationState((AccessoryAutomation) value));
				break;

			case Accessory4Automation:
				packet = ARBModuleSwitchboard.setAccessory4Automation(getAutomationState((AccessoryAutomation) value));
				break;

			case Accessory5Automation:
				packet = ARBModuleSwitchboard.setAccessory5Automation(getAutomationState((AccessoryAutomation) value));
				break;

			case Accessory6Automation:
				packet = ARBModuleSwitchboard.setAccessory6Automation(getAutomationState((AccessoryAutomation) value));
				break;


			case Accessory1LowBatteryProtection:
				// BATTERY_2, for example, is sent as code 2.
				packet = ARBModuleSwitchboard.setAccessory1BatteryProtection(getBatteryProtectionState((LowBatteryProtection) value));
				break;

			case Accessory2LowBatteryProtection:
				packet = ARBModuleSwitchboard.setAccessory2BatteryProtection(getBatteryProtectionState((LowBatteryProtection) value));
				break;

			case Accessory3LowBatteryProtection:
				packet = ARBModuleSwitchboard.setAccessory3BatteryProtection(getBatteryProtectionState((LowBatteryProtection) value));
				break;

			case Accessory4LowBatteryProtection:
				packet = ARBModuleSwitchboard.setAccessory4BatteryProtection(getBatteryProtectionState((LowBatteryProtection) value));
				break;

			case Accessory5LowBatteryProtection:
				packet = ARBModuleSwitchboard.setAccessory5BatteryProtection(getBatteryProtectionState((LowBatteryProtection) value));
				break;

			case Accessory6LowBatteryProtection:
				packet = ARBModuleSwitchboard.setAccessory6BatteryProtection(getBatteryProtectionState((LowBatteryProtection) value));
				break;

		}

		// The packet is null for Installed and the Name keys, so only device-side settings produce
		// a serial message.
		if (packet != null) {
			ARBSerial.getInstance().sendMessage(packet);
		}
	}

	/**
	 * Writes one name synchronously into the same settings file the constructor reads on startup.
	 */
	private void persistAccessoryName(String key, String value) {
		SharedPreferences.Editor editor = App.getSettings(SETTINGS_NAME).edit();
		editor.putString(key, value).commit();
	}

	/**
	 * Inverse of the decoding in handleAutomationPacket: NONE 0, ACCESSORY_POWER 1, LOW_BEAM 2,
	 * HIGH_BEAM 3, REVERSE_LIGHT 4. The default label shares the ACCESSORY_POWER branch, so any
	 * constant added later maps to 1. A null argument makes the enum switch throw a
	 * NullPointerException.
	 */
	private int getAutomationState(AccessoryAutomation value) {
		switch(value) {
			case NONE:
				return 0;

			default: case ACCESSORY_POWER:
				return 1;

			case LOW_BEAM:
				return 2;

			case HIGH_BEAM:
				return 3;

			case REVERSE_LIGHT:
				return 4;
		}
	}

	/**
	 * Maps NONE to 0 and BATTERY_1 to BATTERY_3 to 1 to 3. As above, the default shares the
	 * BATTERY_1 branch, and null throws.
	 */
	private int getBatteryProtectionState(LowBatteryProtection lbp) {
		switch (lbp) {
			case NONE:
				return 0;

			default: case BATTERY_1:
				return 1;

			case BATTERY_2:
				return 2;

			case BATTERY_3:
				return 3;
		}
	}

	/**
	 * Adjusts only the six Name keys; other keys, and non-String values for Name keys, pass
	 * through unchanged. A blank or whitespace-only name becomes the default name. Otherwise, a
	 * name longer than the string_value_length_limit resource is cut. For example, with a limit of
	 * 10, a 14-character name keeps its first 10 characters.
	 */
	protected Object onCorrectValue(IKey key, Object value) {
		if (!(key instanceof Key)) return value;
		Key k = (Key) key;

		switch (k) {
			case Accessory1Name:
			case Accessory2Name:
			case Accessory3Name:
			case Accessory4Name:
			case Accessory5Name:
			case Accessory6Name:
				if (value instanceof String) {
					String valueString = (String) value;
					int maxStringLength = App.getInstance().getResources().getInteger(R.integer.string_value_length_limit);

					// The blank check trims, but the length check and any cut use the untrimmed
					// string, so surrounding spaces count toward the limit.
					if (valueString.trim().length() == 0) {
						return getDefaultNameForAccessory(k);
					}

					if (valueString.length() > maxStringLength) {
						return valueString.substring(0, maxStringLength);
					}
				}
				break;
		}

		return value;
	}

	/**
	 * Reads the per-accessory label from string resources; any key other than the six Name keys
	 * yields an empty name.
	 */
	private String getDefaultNameForAccessory(Key k) {
		//	Default display name for each accessory name key
		Resources res = App.getInstance().getResources();
		switch (k) {
			case Accessory1Name:
				return res.getString(R.string.accessory_1);

			case Accessory2Name:
				return res.getString(R.string.accessory_2);

			case Accessory3Name:
				return res.getString(R.string.accessory_3);

			case Accessory4Name:
				return res.getString(R.string.accessory_4);

			case Accessory5Name:
				return res.getString(R.string.accessory_5);

			case Accessory6Name:
				return res.getString(R.string.accessory_6);

			default:
				return "";
		}
	}
	//endregion



	////////////////////////////////////////////////////////////////////////////////
	//region Update
	////////////////////////////////////////////////////////////////////////////////
	/**
	 * Update the object model with the latest data from the packet.
	 * This is where we process the incoming communication
	 */
	public static void handleIncomingPacket(ARBPacket packet) {
		//	Items come in groups of four per accessory: installed, state, automation, battery protection
		switch (packet.item) {

			// Items that match no case are ignored. Being static, this entry point obtains the hub
			// through getInstance and so may create it.
			case ARBModuleSwitchboard.ITEM_ACCESSORY_1_INSTALLED:
				handleInstalledPacket(packet.data, 1);
				break;
			case ARBModuleSwitchboard.ITEM_ACCESSORY_1_STATE:
				handleStatePacket(packet.data, 1);
				break;
			case ARBModuleSwitchboard.ITEM_ACCESSORY_1_AUTOMATION:
				handleAutomationPacket(packet.data, 1);
				break;
			case ARBModuleSwitchboard.ITEM_ACCESSORY_1_ALARM_BATTERY:
				handleAlarmBatteryPacket(packet.data, 1);
				break;

			case ARBModuleSwitchboard.ITEM_ACCESSORY_2_INSTALLED:
				handleInstalledPacket(packet.data, 2);
				break;
			case ARBModuleSwitchboard.ITEM_ACCESSORY_2_STATE:
				handleStatePacket(packet.data, 2);
				break;
			case ARBModuleSwitchboard.ITEM_ACCESSORY_2_AUTOMATION:
				handleAutomationPacket(packet.data, 2);
				break;
			case ARBModuleSwitchboard.ITEM_ACCESSORY_2_ALARM_BATTERY:
				handleAlarmBatteryPacket(packet.data, 2);
				break;

			case ARBModuleSwitchboard.ITEM_ACCESSORY_3_INSTALLED:
				handleInstalledPacket(packet.data, 3);
				break;
			case ARBModuleSwitchboard.ITEM_ACCESSORY_3_STATE:
				handleStatePacket(packet.data, 3);
				break;
			case ARBModuleSwitchboard.ITEM_ACCESSORY_3_AUTOMATION:
				handleAutomationPacket(packet.data, 3);
				break;
			case ARBModuleSwitchboard.ITEM_ACCESSORY_3_ALARM_BATTERY:
				handleAlarmBatteryPacket(packet.data, 3);
				break;

			case ARBModuleSwitchboard.ITEM_ACCESSORY_4_INSTALLED:
				handleInstalledPacket(packet.data, 4);
				break;
			case ARBModuleSwitchboard.ITEM_ACCESSORY_4_STATE:
				handleStatePacket(packet.data, 4);
				break;
			case ARBModuleSwitchboard.ITEM_ACCESSORY_4_AUTOMATION:
				handleAutomationPacket(packet.data, 4);
				break;
			case ARBModuleSwitchboard.ITEM_ACCESSORY_4_ALARM_BATTERY:
				handleAlarmBatteryPacket(packet.data, 4);
				break;

			case ARBModuleSwitchboard.ITEM_ACCESSORY_5_INSTALLED:
				handleInstalledPacket(packet.data, 5);
				break;
			case ARBModuleSwitchboard.ITEM_ACCESSORY_5_STATE:
				handleStatePacket(packet.data, 5);
				break;
			case ARBModuleSwitchboard.ITEM_ACCESSORY_5_AUTOMATION:
				handleAutomationPacket(packet.data, 5);
				break;
			case ARBModuleSwitchboard.ITEM_ACCESSORY_5_ALARM_BATTERY:
				handleAlarmBatteryPacket(packet.data, 5);
				break;

			case ARBModuleSwitchboard.ITEM_ACCESSORY_6_INSTALLED:
				handleInstalledPacket(packet.data, 6);
				break;
			case ARBModuleSwitchboard.ITEM_ACCESSORY_6_STATE:
				handleStatePacket(packet.data, 6);
				break;
			case ARBModuleSwitchboard.ITEM_ACCESSORY_6_AUTOMATION:
				handleAutomationPacket(packet.data, 6);
				break;
			case ARBModuleSwitchboard.ITEM_ACCESSORY_6_ALARM_BATTERY:
				handleAlarmBatteryPacket(packet.data, 6);
				break;
		}
	}

	/**
	 * Only codes 0 and 1 are accepted; any other code leaves the model untouched. The key is found
	 * by stride: Accessory1Installed has ordinal 3 and the stride is 5. For accessory 4 that gives
	 * 3 + 5 * 3 = 18, which is Accessory4Installed. accessoryNumber must be 1 to 6, as every
	 * caller passes, or the array index goes out of range.
	 */
	private static void handleInstalledPacket(int data, int accessoryNumber) {

		Boolean b;

		switch (data) {
			case 0:
				b = false;
				break;
			case 1:
				b = true;
				break;
			default:
				b = null;
				break;
		}

		if (b == null) return;

		int interval = Key.Accessory2Installed.ordinal() - Key.Accessory1Installed.ordinal();
		int offset = accessoryNumber - 1;
		Key key = Key.values()[Key.Accessory1Installed.ordinal() + interval * offset];

		SwitchboardHub.getInstance().importValue(key, b);
	}

	/**
	 * Codes 0 to 3 map to OFF, ON, AUTO_OFF and AUTO_ON; other codes are dropped. For accessory 2
	 * the index is 1 + 5 * 1 = 6, which is Accessory2State.
	 */
	private static void handleStatePacket(int data, int accessoryNumber) {

		State s;

		switch (data) {
			case 0:
				s = State.OFF;
				break;
			case 1:
				s = State.ON;
				break;
			case 2:
				s = State.AUTO_OFF;
				break;
			case 3:
				s = State.AUTO_ON;
				break;
			default:
				s = null;
				break;
		}

		if (s == null) return;

		int interval = Key.Accessory2State.ordinal() - Key.Accessory1State.ordinal();
		int offset = accessoryNumber - 1;
		Key key = Key.values()[Key.Accessory1State.ordinal() + interval * offset];

		SwitchboardHub.getInstance().importValue(key, s);
	}

	/**
	 * Code 1 decodes to ACCESSORY_POWER, not the enum's second constant. Codes above 4 are
	 * dropped. For accessory 6 the index is 4 + 5 * 5 = 29, which is Accessory6Automation.
	 */
	private static void handleAutomationPacket(int data, int accessoryNumber) {

		AccessoryAutomation a;

		switch (data) {
			case 0:
				a = AccessoryAutomation.NONE;
				break;
			case 1:
				a = AccessoryAutomation.ACCESSORY_POWER;
				break;
			case 2:
				a = AccessoryAutomation.LOW_BEAM;
				break;
			case 3:
				a = AccessoryAutomation.HIGH_BEAM;
				break;
			case 4:
				a = AccessoryAutomation.REVERSE_LIGHT;
				break;
			default:
				a = null;
				break;
		}

		if (a == null) return;

		int interval = Key.Accessory2Automation.ordinal() - Key.Accessory1Automation.ordinal();
		int offset = accessoryNumber - 1;
		Key key = Key.values()[Key.Accessory1Automation.ordinal() + interval * offset];

		SwitchboardHub.getInstance().importValue(key, a);
	}

	/**
	 * Codes 0 to 3 map directly to the protection constants; other codes are dropped. For
	 * accessory 2 the index is 5 + 5 * 1 = 10, which is Accessory2LowBatteryProtection.
	 */
	private static void handleAlarmBatteryPacket(int data, int accessoryNumber) {

		LowBatteryProtection lp;

		switch (data) {
			case 0:
				lp = LowBatteryProtection.NONE;
				break;
			case 1:
				lp = LowBatteryProtection.BATTERY_1;
				break;
			case 2:
				lp = LowBatteryProtection.BATTERY_2;
				break;
			case 3:
				lp = LowBatteryProtection.BATTERY_3;
				break;
			default:
				lp = null;
				break;
		}

		if (lp == null) return;

		int interval = Key.Accessory2LowBatteryProtection.ordinal() - Key.Accessory1LowBatteryProtection.ordinal();
		int offset = accessoryNumber - 1;
		Key key = Key.values()[Key.Accessory1LowBatteryProtection.ordinal() + interval * offset];

		SwitchboardHub.getInstance().importValue(key, lp);
	}

	//endregion
}
