/*
 * Builds get packets for the misc module: vehicle input states, an error code, firmware details,
 * and install-state checkboxes for other modules. Each public getter is a one-line call to
 * getValue with a fixed function number. Instances get the misc module number, the command type
 * and a list of 21 config items. Functions 6 (FIRMWARE_UPDATE_MODE) and 8 (FIRMWARE_CONFIGURE_ICC)
 * appear neither in that list nor in any named getter, and can only be reached through getValue or
 * setValue.
 */
package au.com.belrevik.app.serial.modules;

import au.com.belrevik.app.serial.packets.ARBPacket;
import au.com.belrevik.app.serial.packets.ARBPacketCommandGetValue;
import au.com.belrevik.app.serial.packets.ARBPacketCommandSetValue;

public class ARBModuleMisc extends ARBPacket {

    /**
     * Functions 0 to 3 hold the four input states, read by the getStateX methods.
     */
    public static final int INPUT_STATE_ACC             = 0;
    public static final int INPUT_STATE_LOW_BEAM        = 1;
    public static final int INPUT_STATE_HIGH_BEAM       = 2;
    public static final int INPUT_STATE_REVERSE         = 3;
    public static final int ERROR_CODE                  = 4;
    /**
     * Firmware items sit at 5 to 9; only 5, 7 and 9 have getters.
     */
    public static final int FIRMWARE_VERSION_NUMBER     = 5;
    public static final int FIRMWARE_UPDATE_MODE        = 6;
    public static final int FIRMWARE_MEMORY_BANK        = 7;
    public static final int FIRMWARE_CONFIGURE_ICC      = 8;
    public static final int FIRMWARE_BUILD_NUMBER       = 9;

    /**
     * Checkbox items run from 10 to 22, one per installable module.
     */
    public static final int CHECKBOX_TRACTION_FRONT     = 10;
    public static final int CHECKBOX_TRACTION_REAR      = 11;
    public static final int CHECKBOX_COMPRESSOR         = 12;
    public static final int CHECKBOX_SWITCHBOARD        = 13;
    public static final int CHECKBOX_BATTERY            = 14;
    public static final int CHECKBOX_SPEEDOMETER        = 15;
    public static final int CHECKBOX_AIR_SUSPENSION     = 16;
    public static final int CHECKBOX_FRIDGE_1           = 17;
    /**
     * Out of name order: fridge 2 is 20, after the inclinometer pitch (18) and roll (19) items.
     */
    public static final int CHECKBOX_FRIDGE_2           = 20;
    public static final int CHECKBOX_INCLINOMETER_PITCH = 18;
    public static final int CHECKBOX_INCLINOMETER_ROLL  = 19;

    public static final int CHECKBOX_TPMS_VEHICLE       = 21;
    public static final int CHECKBOX_TPMS_TRAILER       = 22;

    public ARBModuleMisc() {
        super();

        // 21 entries: 0 to 5, 7, 9, and 10 to 22 in ascending order, so 6 and 8 are skipped.
        configItems = new int[] {INPUT_STATE_ACC, INPUT_STATE_LOW_BEAM, INPUT_STATE_HIGH_BEAM, INPUT_STATE_REVERSE, ERROR_CODE, FIRMWARE_VERSION_NUMBER, FIRMWARE_MEMORY_BANK, FIRMWARE_BUILD_NUMBER, CHECKBOX_TRACTION_FRONT, CHECKBOX_TRACTION_REAR, CHECKBOX_COMPRESSOR, CHECKBOX_SWITCHBOARD, CHECKBOX_BATTERY, CHECKBOX_SPEEDOMETER, CHECKBOX_AIR_SUSPENSION, CHECKBOX_FRIDGE_1, CHECKBOX_INCLINOMETER_PITCH, CHECKBOX_INCLINOMETER_ROLL, CHECKBOX_FRIDGE_2, CHECKBOX_TPMS_VEHICLE, CHECKBOX_TPMS_TRAILER};

        module                  = MODULE_MISC;
        packetType              = TYPE_COMMAND;
    }

    /**
     * No setter in this class calls this; writes to any misc function must go through it directly.
     */
    public static ARBPacket setValue(int function, int value) {
        return new ARBPacketCommandSetValue(MODULE_MISC, function, value);
    }

    public static ARBPacket getValue(int function) {
        return new ARBPacketCommandGetValue(MODULE_MISC, function);
    }

    /**
     * Each getter from here on sends no data; it only names the function to read.
     */
    public static ARBPacket getStateAcc() {
        return getValue(INPUT_STATE_ACC);
    }

    public static ARBPacket getStateLowBeam() {
        return getValue(INPUT_STATE_LOW_BEAM);
    }

    public static ARBPacket getStateHighBeam() {
        return getValue(INPUT_STATE_HIGH_BEAM);
    }

    public static ARBPacket getStateReverse() {
        return getValue(INPUT_STATE_REVERSE);
    }

    public static ARBPacket getErrorCode() {
        return getValue(ERROR_CODE);
    }

    public static ARBPacket getFirmwareVersionNumber() {
        return getValue(FIRMWARE_VERSION_NUMBER);
    }

    /**
     * Function 9; the version number is the separate function 5.
     */
    public static ARBPacket getFirmwareBuildNumber() {
        return getValue(FIRMWARE_BUILD_NUMBER);
    }

    /**
     * Function 7, read between the version and build numbers in value order.
     */
    public static ARBPacket getFirmwareMemoryBank() {
        return getValue(FIRMWARE_MEMORY_BANK);
    }

    public static ARBPacket getInstallStateTractionFront() {
        return getValue(CHECKBOX_TRACTION_FRONT);
    }

    public static ARBPacket getInstallStateTractionRear() {
        return getValue(CHECKBOX_TRACTION_REAR);
    }

    public static ARBPacket getInstallStateCompressor() {
        return getValue(CHECKBOX_COMPRESSOR);
    }

    public static ARBPacket getInstallStateSwitchboard() {
        return getValue(CHECKBOX_SWITCHBOARD);
    }

    public static ARBPacket getInstallStateBattery() {
        return getValue(CHECKBOX_BATTERY);
    }

    public static ARBPacket getInstallStateSpeedometer() {
        return getValue(CHECKBOX_SPEEDOMETER);
    }

    public static ARBPacket getInstallStateAirSuspension() {
        return getValue(CHECKBOX_AIR_SUSPENSION);
    }

    /**
     * Function 17, directly after the air suspension checkbox.
     */
    public static ARBPacket getInstallStateFridge1() {
        return getValue(CHECKBOX_FRIDGE_1);
    }

    /**
     * Reads function 20, not 18, which belongs to the inclinometer pitch checkbox.
     */
    public static ARBPacket getInstallStateFridge2() {
        return getValue(CHECKBOX_FRIDGE_2);
    }

    /**
     * Function 18, followed by roll at 19.
     */
    public static ARBPacket getInstallStateInclinometerPitch() {
        return getValue(CHECKBOX_INCLINOMETER_PITCH);
    }

    public static ARBPacket getInstallStateInclinometerRoll() {
        return getValue(CHECKBOX_INCLINOMETER_ROLL);
    }

    /**
     * Functions 21 and 22 hold the vehicle and trailer TPMS checkboxes.
     */
    public static ARBPacket getInstallStateTpmsVehicle() {
        return getValue(CHECKBOX_TPMS_VEHICLE);
    }

    /**
     * Function 22, the highest number in configItems.
     */
    public static ARBPacket getInstallStateTpmsTrailer() {
        return getValue(CHECKBOX_TPMS_TRAILER);
    }
}
