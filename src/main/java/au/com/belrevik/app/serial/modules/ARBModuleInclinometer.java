/*
 * Builds command packets for the inclinometer module: its installed flag, calibration steps, sleep
 * state, and live pitch and roll readings with their alarm set points and alarm flags. Function
 * numbers run from 0 to 10, and all eleven are listed as config items. Only the installed flag
 * uses the shared getValue and setValue helpers. The pitch and roll builders create the packet
 * classes directly, but produce the same packets those helpers would.
 */
package au.com.belrevik.app.serial.modules;

import au.com.belrevik.app.serial.packets.ARBPacket;
import au.com.belrevik.app.serial.packets.ARBPacketCommandGetValue;
import au.com.belrevik.app.serial.packets.ARBPacketCommandSetValue;

public class ARBModuleInclinometer extends ARBPacket {

    /**
     * Contiguous function numbers, 0 to 10; pitch items are 5 to 7 and roll items 8 to 10.
     */
    public static final int INCLINOMETER_INSTALLED = 0;
    public static final int INCLINOMETER_RESET_CALIBRATED = 1;
    public static final int INCLINOMETER_CALIBRATE_STEP1 = 2;
    public static final int INCLINOMETER_CALIBRATE_STEP2 = 3;
    public static final int INCLINOMETER_SLEEP_AWAKE = 4;
    public static final int INCLINOMETER_PITCH_LIVE = 5;
    public static final int INCLINOMETER_PITCH_ALARM_SETPOINT = 6;
    public static final int INCLINOMETER_PITCH_ALARM = 7;
    public static final int INCLINOMETER_ROLL_LIVE = 8;
    public static final int INCLINOMETER_ROLL_ALARM_SETPOINT = 9;
    public static final int INCLINOMETER_ROLL_ALARM = 10;

    /**
     * Gives each instance the inclinometer module number and the command packet type, with every
     * function number as a config item.
     */
    public ARBModuleInclinometer() {
        super();

        // The list is in ascending function-number order.
        configItems = new int[] { INCLINOMETER_INSTALLED, INCLINOMETER_RESET_CALIBRATED, INCLINOMETER_CALIBRATE_STEP1, INCLINOMETER_CALIBRATE_STEP2,
                                    INCLINOMETER_SLEEP_AWAKE, INCLINOMETER_PITCH_LIVE, INCLINOMETER_PITCH_ALARM_SETPOINT, INCLINOMETER_PITCH_ALARM,
                                    INCLINOMETER_ROLL_LIVE , INCLINOMETER_ROLL_ALARM_SETPOINT, INCLINOMETER_ROLL_ALARM
        };

        // Must match the module number in setValue, getValue and the builders below.
        module                      = MODULE_INCLINOMETER;
        packetType                  = TYPE_COMMAND;
    }

    /**
     * Used only by setInstalled in this class; the other setters build their packets directly.
     */
    public static ARBPacket setValue(int function, int value) {
        return new ARBPacketCommandSetValue(MODULE_INCLINOMETER, function, value);
    }

    /**
     * Used only by getInstalled in this class; the other getters build their packets directly.
     */
    public static ARBPacket getValue(int function) {
        return new ARBPacketCommandGetValue(MODULE_INCLINOMETER, function);
    }

    //INCLINOMETER_INSTALLED
    public static ARBPacket getInstalled() { return getValue(INCLINOMETER_INSTALLED); }
    /**
     * The caller chooses the value; this class defines no named constants for it.
     */
    public static ARBPacket setInstalled(int value) { return setValue(INCLINOMETER_INSTALLED, value); }


    //INCLINOMETER_ROLL_ALARM_SETPOINT
    public static ARBPacket setRollAlarmSetpoint(int value) { return new ARBPacketCommandSetValue(MODULE_INCLINOMETER, INCLINOMETER_ROLL_ALARM_SETPOINT, value); }
    /**
     * These builders pass the module number themselves instead of going through getValue or
     * setValue. If the module number changes, each of them must change too.
     */
    public static ARBPacket getRollAlarmSetpoint() { return new ARBPacketCommandGetValue(MODULE_INCLINOMETER, INCLINOMETER_ROLL_ALARM_SETPOINT); }

    //INCLINOMETER_PITCH_ALARM_SETPOINT
    public static ARBPacket setPitchAlarmSetpoint(int value) { return new ARBPacketCommandSetValue(MODULE_INCLINOMETER, INCLINOMETER_PITCH_ALARM_SETPOINT, value); }
    /**
     * The live readings and alarm flags below have getters only; only the two set points can be
     * written.
     */
    public static ARBPacket getPitchAlarmSetpoint() { return new ARBPacketCommandGetValue(MODULE_INCLINOMETER, INCLINOMETER_PITCH_ALARM_SETPOINT); }

    //INCLINOMETER_ROLL_LIVE
    public static ARBPacket getRollLive() { return new ARBPacketCommandGetValue(MODULE_INCLINOMETER, INCLINOMETER_ROLL_LIVE); }

    //INCLINOMETER_ROLL_ALARM
    public static ARBPacket getRollAlarm() { return new ARBPacketCommandGetValue(MODULE_INCLINOMETER, INCLINOMETER_ROLL_ALARM); }

    //INCLINOMETER_PITCH_LIVE
    public static ARBPacket getPitchLive() { return new ARBPacketCommandGetValue(MODULE_INCLINOMETER, INCLINOMETER_PITCH_LIVE); }

    //INCLINOMETER_PITCH_ALARM
    public static ARBPacket getPitchAlarm() { return new ARBPacketCommandGetValue(MODULE_INCLINOMETER, INCLINOMETER_PITCH_ALARM); }

}
