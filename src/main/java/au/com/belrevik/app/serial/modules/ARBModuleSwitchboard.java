/*
 * Builds command packets for a switchboard module with six accessories, each of which owns four
 * consecutive item numbers: installed, on/off state, automation source and alarm battery. Each
 * per-accessory public method picks its accessory's item and passes it to a shared builder. That
 * builder wraps the module number, the item and, for writes, a value in a get-value or set-value
 * packet. All builders are static and keep no state between calls, so they can be called in any
 * order. The constructor sets up an instance whose configItems list all 24 items.
 */
package au.com.belrevik.app.serial.modules;

import au.com.belrevik.app.serial.packets.ARBPacket;
import au.com.belrevik.app.serial.packets.ARBPacketCommandGetValue;
import au.com.belrevik.app.serial.packets.ARBPacketCommandSetValue;

// Switch Board
public class ARBModuleSwitchboard extends ARBPacket
{
	/**
	 * Accessory n uses items 4(n-1) to 4(n-1)+3, with the same offsets in every group: +0
	 * installed, +1 state, +2 automation, +3 alarm battery. For accessory 3 that is items 8, 9, 10
	 * and 11.
	 */
	public static final int ITEM_ACCESSORY_1_INSTALLED          = 0;
	public static final int ITEM_ACCESSORY_1_STATE              = 1;
	public static final int ITEM_ACCESSORY_1_AUTOMATION         = 2;
	public static final int ITEM_ACCESSORY_1_ALARM_BATTERY      = 3;

	public static final int ITEM_ACCESSORY_2_INSTALLED          = 4;
	public static final int ITEM_ACCESSORY_2_STATE              = 5;
	public static final int ITEM_ACCESSORY_2_AUTOMATION         = 6;
	public static final int ITEM_ACCESSORY_2_ALARM_BATTERY      = 7;

	public static final int ITEM_ACCESSORY_3_INSTALLED          = 8;
	public static final int ITEM_ACCESSORY_3_STATE              = 9;
	public static final int ITEM_ACCESSORY_3_AUTOMATION         = 10;
	public static final int ITEM_ACCESSORY_3_ALARM_BATTERY      = 11;

	public static final int ITEM_ACCESSORY_4_INSTALLED          = 12;
	public static final int ITEM_ACCESSORY_4_STATE              = 13;
	public static final int ITEM_ACCESSORY_4_AUTOMATION         = 14;
	public static final int ITEM_ACCESSORY_4_ALARM_BATTERY      = 15;

	public static final int ITEM_ACCESSORY_5_INSTALLED          = 16;
	public static final int ITEM_ACCESSORY_5_STATE              = 17;
	public static final int ITEM_ACCESSORY_5_AUTOMATION         = 18;
	public static final int ITEM_ACCESSORY_5_ALARM_BATTERY      = 19;

	public static final int ITEM_ACCESSORY_6_INSTALLED          = 20;
	public static final int ITEM_ACCESSORY_6_STATE              = 21;
	public static final int ITEM_ACCESSORY_6_AUTOMATION         = 22;
	public static final int ITEM_ACCESSORY_6_ALARM_BATTERY      = 23;


	/**
	 * These are data values written to an _AUTOMATION item, not item numbers, so they overlap the
	 * item constants 0-4 without conflict.
	 */
	public static final int ITEM_ACCESSORY_AUTOMATION_NONE      = 0;
	public static final int ITEM_ACCESSORY_AUTOMATION_ACCESSORY = 1;
	public static final int ITEM_ACCESSORY_AUTOMATION_LOWBEAM   = 2;
	public static final int ITEM_ACCESSORY_AUTOMATION_HIGHBEAM  = 3;
	public static final int ITEM_ACCESSORY_AUTOMATION_REVERSE   = 4;


	/**
	 * Data values for an _ALARM_BATTERY item; 0 selects no battery, 1-3 select a numbered one.
	 */
	public static final int ITEM_ACCESSORY_BATTERY_NONE         = 0;
	public static final int ITEM_ACCESSORY_BATTERY_1            = 1;
	public static final int ITEM_ACCESSORY_BATTERY_2            = 2;
	public static final int ITEM_ACCESSORY_BATTERY_3            = 3;

	/**
	 * Data values for installed and state items; setInstalled maps true to 1 and false to 0, and
	 * turnOn and turnOff write these directly.
	 */
	public static final int SWITCH_ITEM_MODE_OFF                = 0;
	public static final int SWITCH_ITEM_MODE_ON                 = 1;

	/**
	 * Lists every item from 0 to 23 in numeric order, one group of four per accessory, so
	 * configItems covers the whole module.
	 */
	public ARBModuleSwitchboard()
	{
		configItems = new int[]
		{
			ITEM_ACCESSORY_1_INSTALLED, ITEM_ACCESSORY_1_STATE, ITEM_ACCESSORY_1_AUTOMATION, ITEM_ACCESSORY_1_ALARM_BATTERY,
			ITEM_ACCESSORY_2_INSTALLED, ITEM_ACCESSORY_2_STATE, ITEM_ACCESSORY_2_AUTOMATION, ITEM_ACCESSORY_2_ALARM_BATTERY,
			ITEM_ACCESSORY_3_INSTALLED, ITEM_ACCESSORY_3_STATE, ITEM_ACCESSORY_3_AUTOMATION, ITEM_ACCESSORY_3_ALARM_BATTERY,
			ITEM_ACCESSORY_4_INSTALLED, ITEM_ACCESSORY_4_STATE, ITEM_ACCESSORY_4_AUTOMATION, ITEM_ACCESSORY_4_ALARM_BATTERY,
			ITEM_ACCESSORY_5_INSTALLED, ITEM_ACCESSORY_5_STATE, ITEM_ACCESSORY_5_AUTOMATION, ITEM_ACCESSORY_5_ALARM_BATTERY,
			ITEM_ACCESSORY_6_INSTALLED, ITEM_ACCESSORY_6_STATE, ITEM_ACCESSORY_6_AUTOMATION, ITEM_ACCESSORY_6_ALARM_BATTERY
		};
		// Every builder below also passes the module number, so a change here has to be made in
		// all of them.
		module = MODULE_SWITCHBOARD;
		// Marks the instance as a command packet.
		packetType = TYPE_COMMAND;
	}

	// Builds the automation packet and the alarm battery packet for accessory 1-6.
	// automation: value from the ITEM_ACCESSORY_AUTOMATION_ constants.
	// battery: value from the ITEM_ACCESSORY_BATTERY_ constants.
	private static ARBModuleSwitchboard[] SetAlarmParameters(int accessory, int automation, int battery)
	{
		int batteryIndex;
		int automationIndex;

		// Maps an accessory number to its automation and battery items; accessory 4, for example,
		// gives items 14 and 15. Any other number, such as 0 or 7, takes the default branch, so
		// both packets address item 0.
		switch(accessory)
		{
			case 1:
				batteryIndex = ITEM_ACCESSORY_1_ALARM_BATTERY;
				automationIndex = ITEM_ACCESSORY_1_AUTOMATION;
				break;
			case 2:
				batteryIndex = ITEM_ACCESSORY_2_ALARM_BATTERY;
				automationIndex = ITEM_ACCESSORY_2_AUTOMATION;
				break;
			case 3:
				batteryIndex = ITEM_ACCESSORY_3_ALARM_BATTERY;
				automationIndex = ITEM_ACCESSORY_3_AUTOMATION;
				break;
			case 4:
				batteryIndex = ITEM_ACCESSORY_4_ALARM_BATTERY;
				automationIndex = ITEM_ACCESSORY_4_AUTOMATION;
				break;
			case 5:
				batteryIndex = ITEM_ACCESSORY_5_ALARM_BATTERY;
				automationIndex = ITEM_ACCESSORY_5_AUTOMATION;
				break;
			case 6:
				batteryIndex = ITEM_ACCESSORY_6_ALARM_BATTERY;
				automationIndex = ITEM_ACCESSORY_6_AUTOMATION;
				break;
			default:
				batteryIndex = 0;
				automationIndex = 0;
		}

		// One packet is needed per item, so two are built. The automation packet is first in the
		// returned array and the battery packet second. generateHash runs only after module, item
		// and data are filled in, so it sees the final values.
		ARBModuleSwitchboard automationPacket = new ARBModuleSwitchboard();
		automationPacket.module = MODULE_SWITCHBOARD;
		automationPacket.item   = automationIndex;
		automationPacket.data   = automation;
		automationPacket.generateHash();
		ARBModuleSwitchboard batteryPacket    = new ARBModuleSwitchboard();
		batteryPacket.module    = MODULE_SWITCHBOARD;
		batteryPacket.item      = batteryIndex;
		batteryPacket.data      = battery;
		batteryPacket.generateHash();
		return new ARBModuleSwitchboard[] { automationPacket, batteryPacket };
	}

	/**
	 * Turns the boolean into 1 or 0 and calls generateHash on the new packet before returning it,
	 * so callers get it ready to send.
	 */
	private static ARBPacket setInstalled(int index, boolean installed)
	{
		ARBPacket installedPacket = new ARBPacketCommandSetValue(MODULE_SWITCHBOARD, index,
				installed ? SWITCH_ITEM_MODE_ON : SWITCH_ITEM_MODE_OFF);
		installedPacket.generateHash();
		return installedPacket;
	}


	/**
	 * These six wrappers pass items 0, 4, 8, 12, 16 and 20, one per accessory.
	 */
	public static ARBPacket setInstalled1(boolean installed)
	{
		return setInstalled(ITEM_ACCESSORY_1_INSTALLED, installed);
	}
	public static ARBPacket setInstalled2(boolean installed)
	{
		return setInstalled(ITEM_ACCESSORY_2_INSTALLED, installed);
	}
	public static ARBPacket setInstalled3(boolean installed)
	{
		return setInstalled(ITEM_ACCESSORY_3_INSTALLED, installed);
	}
	public static ARBPacket setInstalled4(boolean installed)
	{
		return setInstalled(ITEM_ACCESSORY_4_INSTALLED, installed);
	}
	public static ARBPacket setInstalled5(boolean installed)
	{
		return setInstalled(ITEM_ACCESSORY_5_INSTALLED, installed);
	}
	public static ARBPacket setInstalled6(boolean installed)
	{
		return setInstalled(ITEM_ACCESSORY_6_INSTALLED, installed);
	}
	/**
	 * Builds a read request for one item and calls generateHash on it before returning.
	 */
	private static ARBPacket getInstalled(int index)
	{
		ARBPacket installedPacket = new ARBPacketCommandGetValue(MODULE_SWITCHBOARD, index);
		installedPacket.generateHash();
		return installedPacket;
	}
	/**
	 * These read items 0, 4, 8, 12, 16 and 20 in turn.
	 */
	public static ARBPacket getInstalled1()
	{
		return getInstalled(ITEM_ACCESSORY_1_INSTALLED);
	}
	public static ARBPacket getInstalled2()
	{
		return getInstalled(ITEM_ACCESSORY_2_INSTALLED);
	}
	public static ARBPacket getInstalled3()
	{
		return getInstalled(ITEM_ACCESSORY_3_INSTALLED);
	}
	public static ARBPacket getInstalled4()
	{
		return getInstalled(ITEM_ACCESSORY_4_INSTALLED);
	}
	public static ARBPacket getInstalled5()
	{
		return getInstalled(ITEM_ACCESSORY_5_INSTALLED);
	}
	public static ARBPacket getInstalled6()
	{
		return getInstalled(ITEM_ACCESSORY_6_INSTALLED);
	}
	/**
	 * Writes 1 to whatever item is given; the public wrappers only pass _STATE items, and the
	 * index itself is not checked.
	 */
	private static ARBPacket turnOn(int index)
	{
		return new ARBPacketCommandSetValue(MODULE_SWITCHBOARD, index, SWITCH_ITEM_MODE_ON);
	}
	/**
	 * These wrappers pass the state items 1, 5, 9, 13, 17 and 21.
	 */
	public static ARBPacket turnOn1()
	{
		return turnOn(ITEM_ACCESSORY_1_STATE);
	}
	public static ARBPacket turnOn2()
	{
		return turnOn(ITEM_ACCESSORY_2_STATE);
	}
	public static ARBPacket turnOn3()
	{
		return turnOn(ITEM_ACCESSORY_3_STATE);
	}
	public static ARBPacket turnOn4()
	{
		return turnOn(ITEM_ACCESSORY_4_STATE);
	}
	public static ARBPacket turnOn5()
	{
		return turnOn(ITEM_ACCESSORY_5_STATE);
	}
	public static ARBPacket turnOn6()
	{
		return turnOn(ITEM_ACCESSORY_6_STATE);
	}
	/**
	 * Same as turnOn but writes 0, so on and off differ only in the data value.
	 */
	private static ARBPacket turnOff(int index)
	{
		return new ARBPacketCommandSetValue(MODULE_SWITCHBOARD, index, SWITCH_ITEM_MODE_OFF);
	}
	public static ARBPacket turnOff1()
	{
		return turnOff(ITEM_ACCESSORY_1_STATE);
	}
	public static ARBPacket turnOff2()
	{
		return turnOff(ITEM_ACCESSORY_2_STATE);
	}
	public static ARBPacket turnOff3()
	{
		return turnOff(ITEM_ACCESSORY_3_STATE);
	}
	public static ARBPacket turnOff4()
	{
		return turnOff(ITEM_ACCESSORY_4_STATE);
	}
	public static ARBPacket turnOff5()
	{
		return turnOff(ITEM_ACCESSORY_5_STATE);
	}
	public static ARBPacket turnOff6()
	{
		return turnOff(ITEM_ACCESSORY_6_STATE);
	}

	/**
	 * Public and unchecked: any item number is accepted, so passing 2 would read accessory 1's
	 * automation item instead of a state. The request is the same as in getBatteryProtection and
	 * getAccessoryAutomation; only the item differs.
	 */
	public static ARBPacket getAccessoryState(int index)
	{
		return new ARBPacketCommandGetValue(MODULE_SWITCHBOARD, index);
	}

	public static ARBPacket getAccessory1State()
	{
		return getAccessoryState(ITEM_ACCESSORY_1_STATE);
	}

	public static ARBPacket getAccessory2State()
	{
		return getAccessoryState(ITEM_ACCESSORY_2_STATE);
	}

	public static ARBPacket getAccessory3State()
	{
		return getAccessoryState(ITEM_ACCESSORY_3_STATE);
	}

	public static ARBPacket getAccessory4State()
	{
		return getAccessoryState(ITEM_ACCESSORY_4_STATE);
	}

	public static ARBPacket getAccessory5State()
	{
		return getAccessoryState(ITEM_ACCESSORY_5_STATE);
	}

	public static ARBPacket getAccessory6State()
	{
		return getAccessoryState(ITEM_ACCESSORY_6_STATE);
	}

	/**
	 * Expects an _ALARM_BATTERY item (3, 7, 11, 15, 19, 23); the wrappers below pass exactly
	 * these.
	 */
	public static ARBPacket getBatteryProtection(int index)
	{
		return new ARBPacketCommandGetValue(MODULE_SWITCHBOARD, index);
	}

	public static ARBPacket getAccessory1BatteryProtection()
	{
		return getBatteryProtection(ITEM_ACCESSORY_1_ALARM_BATTERY);
	}

	public static ARBPacket getAccessory2BatteryProtection()
	{
		return getBatteryProtection(ITEM_ACCESSORY_2_ALARM_BATTERY);
	}

	public static ARBPacket getAccessory3BatteryProtection()
	{
		return getBatteryProtection(ITEM_ACCESSORY_3_ALARM_BATTERY);
	}

	public static ARBPacket getAccessory4BatteryProtection()
	{
		return getBatteryProtection(ITEM_ACCESSORY_4_ALARM_BATTERY);
	}

	public static ARBPacket getAccessory5BatteryProtection()
	{
		return getBatteryProtection(ITEM_ACCESSORY_5_ALARM_BATTERY);
	}

	public static ARBPacket getAccessory6BatteryProtection()
	{
		return getBatteryProtection(ITEM_ACCESSORY_6_ALARM_BATTERY);
	}

	/**
	 * Writes the battery value as given, with no range check; ITEM_ACCESSORY_BATTERY_ values 0-3
	 * are the ones defined.
	 */
	public static ARBPacket setBatteryProtection(int index, int battery)
	{
		return new ARBPacketCommandSetValue(MODULE_SWITCHBOARD, index, battery);
	}

	public static ARBPacket setAccessory1BatteryProtection(int battery)
	{
		return setBatteryProtection(ITEM_ACCESSORY_1_ALARM_BATTERY, battery);
	}

	public static ARBPacket setAccessory2BatteryProtection(int battery)
	{
		return setBatteryProtection(ITEM_ACCESSORY_2_ALARM_BATTERY, battery);
	}
	public static ARBPacket setAccessory3BatteryProtection(int battery)
	{
		return setBatteryProtection(ITEM_ACCESSORY_3_ALARM_BATTERY, battery);
	}
	public static ARBPacket setAccessory4BatteryProtection(int battery)
	{
		return setBatteryProtection(ITEM_ACCESSORY_4_ALARM_BATTERY, battery);
	}
	public static ARBPacket setAccessory5BatteryProtection(int battery)
	{
		return setBatteryProtection(ITEM_ACCESSORY_5_ALARM_BATTERY, battery);
	}
	public static ARBPacket setAccessory6BatteryProtection(int battery)
	{
		return setBatteryProtection(ITEM_ACCESSORY_6_ALARM_BATTERY, battery);
	}

	/**
	 * Expects an _AUTOMATION item (2, 6, 10, 14, 18, 22); the wrappers below supply them.
	 */
	public static ARBPacket getAccessoryAutomation(int index)
	{
		return new ARBPacketCommandGetValue(MODULE_SWITCHBOARD, index);
	}

	public static ARBPacket getAccessory1Automation()
	{
		return getAccessoryAutomation(ITEM_ACCESSORY_1_AUTOMATION);
	}

	public static ARBPacket getAccessory2Automation()
	{
		return getAccessoryAutomation(ITEM_ACCESSORY_2_AUTOMATION);
	}

	public static ARBPacket getAccessory3Automation()
	{
		return getAccessoryAutomation(ITEM_ACCESSORY_3_AUTOMATION);
	}

	public static ARBPacket getAccessory4Automation()
	{
		return getAccessoryAutomation(ITEM_ACCESSORY_4_AUTOMATION);
	}

	public static ARBPacket getAccessory5Automation()
	{
		return getAccessoryAutomation(ITEM_ACCESSORY_5_AUTOMATION);
	}

	public static ARBPacket getAccessory6Automation()
	{
		return getAccessoryAutomation(ITEM_ACCESSORY_6_AUTOMATION);
	}

	/**
	 * Writes the automation value unchecked; for example,
	 * setAccessory2Automation(ITEM_ACCESSORY_AUTOMATION_REVERSE) writes 4 to item 6.
	 */
	public static ARBPacket setAccessoryAutomation(int index, int automation)
	{
		return new ARBPacketCommandSetValue(MODULE_SWITCHBOARD, index, automation);
	}

	public static ARBPacket setAccessory1Automation(int automation)
	{
		return setAccessoryAutomation(ITEM_ACCESSORY_1_AUTOMATION, automation);
	}

	public static ARBPacket setAccessory2Automation(int automation)
	{
		return setAccessoryAutomation(ITEM_ACCESSORY_2_AUTOMATION, automation);
	}

	public static ARBPacket setAccessory3Automation(int automation)
	{
		return setAccessoryAutomation(ITEM_ACCESSORY_3_AUTOMATION, automation);
	}

	public static ARBPacket setAccessory4Automation(int automation)
	{
		return setAccessoryAutomation(ITEM_ACCESSORY_4_AUTOMATION, automation);
	}

	public static ARBPacket setAccessory5Automation(int automation)
	{
		return setAccessoryAutomation(ITEM_ACCESSORY_5_AUTOMATION, automation);
	}

	public static ARBPacket setAccessory6Automation(int automation)
	{
		return setAccessoryAutomation(ITEM_ACCESSORY_6_AUTOMATION, automation);
	}

}
