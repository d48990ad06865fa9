/*
 * Builds command packets that query or change compressor settings. Every packet goes to
 * MODULE_COMPRESSOR and carries one of the seven function numbers from 0 to 6 as its function
 * field. Each named builder is a one-line call to getValue or setValue with a fixed function
 * number. Live pressure and pressure-control adjusting have getters only. Instances get the same
 * module and command type from the constructor and list all seven functions as config items.
 */
package au.com.belrevik.app.serial.modules;

import au.com.belrevik.app.serial.packets.ARBPacket;
import au.com.belrevik.app.serial.packets.ARBPacketCommandGetValue;
import au.com.belrevik.app.serial.packets.ARBPacketCommandSetValue;

public class ARBModuleCompressor extends ARBPacket {

    /**
     * Values written with setInstalled and held by COMPRESSOR_INSTALLED.
     */
    public static final int IS_INSTALLED                    = 1;
    public static final int NOT_INSTALLED                   = 0;

    /**
     * Values for COMPRESSOR_STATE, sent through setState.
     */
    public static final int STATE_OFF                       = 0;
    public static final int STATE_ON                        = 1;
    public static final int STATE_AUTO_OFF                  = 2;
    public static final int STATE_AUTO_ON                   = 3;

    /**
     * Values for COMPRESSOR_PRESSURE_CONTROL_STATE, sent through setPressureControlState.
     */
    public static final int STATE_PC_OFF                    = 0;
    public static final int STATE_PC_ON                     = 1;
    public static final int STATE_PC_MAX                    = 2;

    /**
     * Function numbers, contiguous from 0 to 6, in the same order as configItems.
     */
    public static final int COMPRESSOR_INSTALLED                    = 0;
    public static final int COMPRESSOR_STATE                        = 1;

    public static final int COMPRESSOR_LIVE_PRESSURE                = 2;
    public static final int COMPRESSOR_SET_PRESSURE                 = 3;
    public static final int COMPRESSOR_RESTRICTION                  = 4;
    public static final int COMPRESSOR_PRESSURE_CONTROL_ADJUSTING   = 5;
    public static final int COMPRESSOR_PRESSURE_CONTROL_STATE       = 6;
    /**
     * Has the value 2, the same number as COMPRESSOR_LIVE_PRESSURE and STATE_PC_MAX, so a bare 2
     * cannot tell which one is meant.
     */
    public static final int INSTALLED_PRESSURE_CONTROL              = 2;

    public ARBModuleCompressor() {
        super();

        // Lists all seven function numbers, in ascending order.
        configItems = new int[] { COMPRESSOR_INSTALLED, COMPRESSOR_STATE, COMPRESSOR_LIVE_PRESSURE, COMPRESSOR_SET_PRESSURE,
                COMPRESSOR_RESTRICTION, COMPRESSOR_PRESSURE_CONTROL_ADJUSTING, COMPRESSOR_PRESSURE_CONTROL_STATE};

        // Must stay equal to the module number in setValue and getValue.
        module                      = MODULE_COMPRESSOR;
        packetType                  = TYPE_COMMAND;
    }

    /**
     * All setters below delegate here, so the module number is fixed in one place for writes.
     */
    public static ARBPacket setValue(int function, int value) {
        return new ARBPacketCommandSetValue(MODULE_COMPRESSOR, function, value);
    }

    /**
     * All getters below delegate here, so the module number is fixed in one place for reads.
     */
    public static ARBPacket getValue(int function) {
        return new ARBPacketCommandGetValue(MODULE_COMPRESSOR, function);
    }

    public static ARBPacket getInstalled() { return getValue(COMPRESSOR_INSTALLED); }
    public static ARBPacket setInstalled(int install) { return setValue(COMPRESSOR_INSTALLED, install); }

    public static ARBPacket getState() { return getValue(COMPRESSOR_STATE); }
    public static ARBPacket setState(int state) { return setValue(COMPRESSOR_STATE, state); }

    /**
     * getPressure reads the set point (function 3), not the live value (function 2).
     */
    public static ARBPacket getLivePressure() { return getValue(COMPRESSOR_LIVE_PRESSURE); }
    public static ARBPacket getPressure() { return getValue(COMPRESSOR_SET_PRESSURE); }
    public static ARBPacket setPressure(int pressure) { return setValue(COMPRESSOR_SET_PRESSURE, pressure); }

    public static ARBPacket getRestriction() { return getValue(COMPRESSOR_RESTRICTION); }
    public static ARBPacket setRestriction(int restriction) { return setValue(COMPRESSOR_RESTRICTION, restriction); }

    /**
     * Read only; no setter is built for the adjusting flag.
     */
    public static ARBPacket getPressureControlAdjusting() { return getValue(COMPRESSOR_PRESSURE_CONTROL_ADJUSTING); }

    public static ARBPacket getPressureControlState() { return getValue(COMPRESSOR_PRESSURE_CONTROL_STATE); }
    /**
     * Writes function 6; pass STATE_PC_OFF, STATE_PC_ON or STATE_PC_MAX.
     */
    public static ARBPacket setPressureControlState(int state) { return setValue(COMPRESSOR_PRESSURE_CONTROL_STATE, state); }

}
