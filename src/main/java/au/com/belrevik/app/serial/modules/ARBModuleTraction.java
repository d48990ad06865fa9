/*
 * Builds read and write packets for a traction module with a front and a rear axle locker, which
 * can be absent, an air locker or an IBD unit. Front items are 0-6 and rear items 10-15. Each rear
 * item is its front counterpart plus 10, except FRONT_AXLE_SECOND, which only the front has. Every
 * builder is static and creates a fresh get-value or set-value packet from the module number, one
 * item and, for writes, a value. No state is shared between calls.
 */
package au.com.belrevik.app.serial.modules;

import au.com.belrevik.app.serial.packets.ARBPacket;
import au.com.belrevik.app.serial.packets.ARBPacketCommandGetValue;
import au.com.belrevik.app.serial.packets.ARBPacketCommandSetValue;

// IBD / Airlocker
public class ARBModuleTraction extends ARBPacket
{
	/**
	 * Data values for an _INSTALLED item, written through setInstalled; they are not item numbers.
	 */
	public static final int TYPE_NONE                = 0;
	public static final int TYPE_AIRLOCKER           = 1;
	public static final int TYPE_IBD                 = 2;

	/**
	 * Front items run 0-6, and item 6 exists only for the front axle.
	 */
	public static final int FRONT_AXLE_INSTALLED            = 0;
	public static final int FRONT_AXLE_SWITCH_INSTALLED     = 1;
	public static final int FRONT_AXLE_LOCK_STATE           = 2;
	public static final int FRONT_AXLE_MODE_PRESSURE        = 3;
	public static final int FRONT_AXLE_LOCK_PRESSURE        = 4;
	public static final int FRONT_AXLE_LIVE_PRESSURE        = 5;
	public static final int FRONT_AXLE_SECOND               = 6;

	/**
	 * Rear items start at 10, leaving 7-9 without a name; each matches the front item of the same
	 * name plus 10.
	 */
	public static final int REAR_AXLE_INSTALLED       = 10;
	public static final int REAR_AXLE_SWITCH_INSTALLED = 11;
	public static final int REAR_AXLE_LOCK_STATE       = 12;
	public static final int REAR_AXLE_MODE_PRESSURE    = 13;
	public static final int REAR_AXLE_LOCK_PRESSURE    = 14;
	public static final int REAR_AXLE_LIVE_PRESSURE    = 15;

	/**
	 * Data values for a _LOCK_STATE item, passed as is by setFrontLockState and setRearLockState;
	 * two names here share the value 2.
	 */
	public static final int LOCK_STATE_UNLOCKED  = 0;
	public static final int LOCK_STATE_LOCKED    = 1;
	public static final int LOCK_STATE_UNLOCKED_AUTO_REAR = 2;
	public static final int LOCK_STATE_UNLOCKED_AUTO_FRONT = 4;
	public static final int LOCK_STATE_UNLOCKED_DISABLED = 2;
	public static final int LOCK_STATE_UNLOCKED_DISABLED_AUTO = 3;

	/**
	 * Lists all 13 named items: 7 front, then 6 rear, in numeric order.
	 */
	public ARBModuleTraction()
	{
		configItems = new int[]{
				FRONT_AXLE_INSTALLED,     FRONT_AXLE_SWITCH_INSTALLED, FRONT_AXLE_LOCK_STATE, FRONT_AXLE_MODE_PRESSURE,
				FRONT_AXLE_LOCK_PRESSURE, FRONT_AXLE_LIVE_PRESSURE,    FRONT_AXLE_SECOND,
				REAR_AXLE_INSTALLED,       REAR_AXLE_SWITCH_INSTALLED,
				REAR_AXLE_LOCK_STATE,      REAR_AXLE_MODE_PRESSURE, REAR_AXLE_LOCK_PRESSURE, REAR_AXLE_LIVE_PRESSURE,
		};
		// The builders below pass the module number too, so a change here has to be made in all of
		// them.
		module = MODULE_TRACTION;
		packetType = TYPE_COMMAND;
	}

	//
	// Generic get/set for front/rear axles
	//
	public static ARBPacket setInstalled(int axle, int type)
	{
		// Takes any item and value without checking; the wrappers below always pass an _INSTALLED
		// item with a TYPE_ value. For example, setInstalledRearIBD writes 2 to item 10.
		return new ARBPacketCommandSetValue(MODULE_TRACTION, axle, type);
	}

	//
	// Front axle
	//
	public static ARBPacket getInstalledFront()
	{
		// Reads item 0, whose value is one of the TYPE_ constants when set through the builders
		// here.
		return new ARBPacketCommandGetValue(MODULE_TRACTION, FRONT_AXLE_INSTALLED);
	}
	public static ARBPacket setInstalledFrontNone()
	{
		return setInstalled(FRONT_AXLE_INSTALLED, TYPE_NONE);
	}
	public  static ARBPacket setInstalledFrontAirlocker()
	{
		return setInstalled(FRONT_AXLE_INSTALLED, TYPE_AIRLOCKER);
	}
	public  static ARBPacket setInstalledFrontIBD()
	{
		return setInstalled(FRONT_AXLE_INSTALLED, TYPE_IBD);
	}
	/**
	 * The state is written unchecked, so a caller can pass any int, not only the LOCK_STATE_
	 * values.
	 */
	public static ARBPacket setFrontLockState(int state)
	{
		return new ARBPacketCommandSetValue(MODULE_TRACTION, FRONT_AXLE_LOCK_STATE, state);
	}
	public static ARBPacket getFrontLockState()
	{
		return new ARBPacketCommandGetValue(MODULE_TRACTION, FRONT_AXLE_LOCK_STATE);
	}
	/**
	 * Writes the pressure as given; no unit or range is applied here. Mode pressure has a setter
	 * but no getter in this class.
	 */
	public static ARBPacket setFrontAxleModePressure(int pressure)
	{
		return new ARBPacketCommandSetValue(MODULE_TRACTION, FRONT_AXLE_MODE_PRESSURE, pressure);
	}
	public static ARBPacket setFrontAxleLockPressure(int pressure)
	{
		return new ARBPacketCommandSetValue(MODULE_TRACTION, FRONT_AXLE_LOCK_PRESSURE, pressure);
	}
	public static ARBPacket getFrontAxleLockPressure()
	{
		return new ARBPacketCommandGetValue(MODULE_TRACTION, FRONT_AXLE_LOCK_PRESSURE);
	}
	public static ARBPacket getFrontAxleLivePressure()
	{
		return new ARBPacketCommandGetValue(MODULE_TRACTION, FRONT_AXLE_LIVE_PRESSURE);
	}
	/**
	 * The switch-installed flag is written as 1 or 0; a separate method sets each value.
	 */
	public static ARBPacket setFrontLockSwitchInstalled()
	{
		return new ARBPacketCommandSetValue(MODULE_TRACTION, FRONT_AXLE_SWITCH_INSTALLED, 1);
	}
    public static ARBPacket setFrontLockSwitchNotInstalled()
    {
        return new ARBPacketCommandSetValue(MODULE_TRACTION, FRONT_AXLE_SWITCH_INSTALLED, 0);
    }
	public static ARBPacket getFrontLockSwitchInstalled()
	{
		return new ARBPacketCommandGetValue(MODULE_TRACTION, FRONT_AXLE_SWITCH_INSTALLED);
	}
	/**
	 * The value is sent unchanged to item 6, which has no rear counterpart.
	 */
	public static ARBPacket setFrontAxleSecond(int value)
	{
		return new ARBPacketCommandSetValue(MODULE_TRACTION, FRONT_AXLE_SECOND, value);
	}
	public static ARBPacket getFrontAxleSecond()
	{
		return new ARBPacketCommandGetValue(MODULE_TRACTION, FRONT_AXLE_SECOND);
	}


	//
	// Rear axle
	//
	public static ARBPacket getInstalledRear()
	{
		// Reads item 10; the rear builders below mirror the front ones, using item numbers raised
		// by 10.
		return new ARBPacketCommandGetValue(MODULE_TRACTION, REAR_AXLE_INSTALLED);
	}
	public static ARBPacket setInstalledRearNone()
	{
		return setInstalled(REAR_AXLE_INSTALLED, TYPE_NONE);
	}
	public  static ARBPacket setInstalledRearAirlocker()
	{
		return setInstalled(REAR_AXLE_INSTALLED, TYPE_AIRLOCKER);
	}
	public  static ARBPacket setInstalledRearIBD()
	{
		return setInstalled(REAR_AXLE_INSTALLED, TYPE_IBD);
	}
	/**
	 * Writes the state to item 12 unchecked, the rear counterpart of the front lock state at item
	 * 2.
	 */
	public static ARBPacket setRearLockState(int state)
	{
		return new ARBPacketCommandSetValue(MODULE_TRACTION, REAR_AXLE_LOCK_STATE, state);
	}
	public static ARBPacket getRearLockState()
	{
		return new ARBPacketCommandGetValue(MODULE_TRACTION, REAR_AXLE_LOCK_STATE);
	}
	public static ARBPacket setRearAxleModePressure(int pressure)
	{
		return new ARBPacketCommandSetValue(MODULE_TRACTION, REAR_AXLE_MODE_PRESSURE, pressure);
	}
	public static ARBPacket setRearAxleLockPressure(int pressure)
	{
		return new ARBPacketCommandSetValue(MODULE_TRACTION, REAR_AXLE_LOCK_PRESSURE, pressure);
	}
	public static ARBPacket getRearAxleLockPressure()
	{
		return new ARBPacketCommandGetValue(MODULE_TRACTION, REAR_AXLE_LOCK_PRESSURE);
	}
	public static ARBPacket getRearAxleLivePressure()
	{
		return new ARBPacketCommandGetValue(MODULE_TRACTION, REAR_AXLE_LIVE_PRESSURE);
	}
	public static ARBPacket setRearLockSwitchInstalled()
	{
		return new ARBPacketCommandSetValue(MODULE_TRACTION, REAR_AXLE_SWITCH_INSTALLED, 1);
	}
    public static ARBPacket setRearLockSwitchNotInstalled()
    {
        return new ARBPacketCommandSetValue(MODULE_TRACTION, REAR_AXLE_SWITCH_INSTALLED, 0);
    }
	public static ARBPacket getRearLockSwitchInstalled()
	{
		return new ARBPacketCommandGetValue(MODULE_TRACTION, REAR_AXLE_SWITCH_INSTALLED);
	}

}
