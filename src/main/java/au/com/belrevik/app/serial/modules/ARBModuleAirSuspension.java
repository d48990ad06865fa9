/*
 * Builds command packets for the air suspension module. Static getValue and setValue wrap an item
 * number, and a value for setValue, in get or set packets. Helpers such as setFrontConfig, setMode
 * and setPressure turn small index arguments into the matching item number and throw on an index
 * outside their switch. Values pass through unchecked except where a helper maps a boolean to 1 or
 * 0. An instance lists the module's item numbers in the inherited configItems field and sets the
 * module and command type.
 */
package au.com.belrevik.app.serial.modules;

import au.com.belrevik.app.serial.packets.ARBPacket;
import au.com.belrevik.app.serial.packets.ARBPacketCommandGetValue;
import au.com.belrevik.app.serial.packets.ARBPacketCommandSetValue;

public class ARBModuleAirSuspension extends ARBPacket {

    /**
     * Item numbers 0 to 8 cover per-axle config, pressure limits, deflate options and the active
     * mode.
     */
    public static final int FRONT_CONFIG = 0;
    public static final int FRONT_MIN_PRESSURE = 1;
    public static final int FRONT_MAX_PRESSURE = 2;

    public static final int REAR_CONFIG = 3;
    public static final int REAR_MIN_PRESSURE = 4;
    public static final int REAR_MAX_PRESSURE = 5;

    public static final int DEFLATE_ACC_OFF = 6;
    public static final int DEFLATE_DISABLE = 7;

    public static final int MODE = 8;

    /**
     * These are values written to the MODE item by setMode, not item numbers.
     */
    public static final int MODE_0 = 0;
    public static final int MODE_1 = 1;
    public static final int MODE_2 = 2;
    public static final int MODE_3 = 3;

    /**
     * Per-mode corner pressure items follow 10 + 4*mode + 2*location + side, with location 0 front
     * or 1 rear and side 0 left or 1 right; e.g. mode 2, rear, left gives 10 + 8 + 2 + 0 = 20.
     */
    public static final int MODE_0_FRONT_LEFT_PRESSURE = 10;
    public static final int MODE_0_FRONT_RIGHT_PRESSURE = 11;
    public static final int MODE_0_REAR_LEFT_PRESSURE = 12;
    public static final int MODE_0_REAR_RIGHT_PRESSURE = 13;

    public static final int MODE_1_FRONT_LEFT_PRESSURE = 14;
    public static final int MODE_1_FRONT_RIGHT_PRESSURE = 15;
    public static final int MODE_1_REAR_LEFT_PRESSURE = 16;
    public static final int MODE_1_REAR_RIGHT_PRESSURE = 17;

    public static final int MODE_2_FRONT_LEFT_PRESSURE = 18;
    public static final int MODE_2_FRONT_RIGHT_PRESSURE = 19;
    public static final int MODE_2_REAR_LEFT_PRESSURE = 20;
    public static final int MODE_2_REAR_RIGHT_PRESSURE = 21;

    public static final int MODE_3_FRONT_LEFT_PRESSURE = 22;
    public static final int MODE_3_FRONT_RIGHT_PRESSURE = 23;
    public static final int MODE_3_REAR_LEFT_PRESSURE = 24;
    public static final int MODE_3_REAR_RIGHT_PRESSURE = 25;

    public ARBModuleAirSuspension() {
        // Lists every item number defined above, 0 to 8 and 10 to 25; no constant here uses 9.
        configItems = new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25 };
        // Both constants are inherited through ARBPacket.
        module = MODULE_AIR_SUSPENSION;
        packetType = TYPE_COMMAND;
    }


    /**
     * Values for the FRONT_CONFIG and REAR_CONFIG items.
     */
    public static final int CONFIG_NONE = 0;
    public static final int CONFIG_JOINED = 1;
    public static final int CONFIG_SPLIT = 2;


    public static ARBPacket getValue(int configItem) {
        return new ARBPacketCommandGetValue(MODULE_AIR_SUSPENSION, configItem);
    }
    public static ARBPacket setValue(int configItem, int value) {
        return new ARBPacketCommandSetValue(MODULE_AIR_SUSPENSION, configItem, value);
    }

    /**
     * Accepts 0, 1 or 2 and writes the matching CONFIG_ value, which equals the argument; anything
     * else throws IllegalArgumentException.
     */
    public static ARBPacket setFrontConfig(int config) {
        switch(config) {
            case 0: return setValue(FRONT_CONFIG, CONFIG_NONE);
            case 1: return setValue(FRONT_CONFIG, CONFIG_JOINED);
            case 2: return setValue(FRONT_CONFIG, CONFIG_SPLIT);
            default: throw new IllegalArgumentException("setFrontConfig: Invalid config value: " + config);
        }
    }

    /**
     * Same mapping as setFrontConfig, written to the REAR_CONFIG item.
     */
    public static ARBPacket setRearConfig(int config) {
        switch(config) {
            case 0: return setValue(REAR_CONFIG, CONFIG_NONE);
            case 1: return setValue(REAR_CONFIG, CONFIG_JOINED);
            case 2: return setValue(REAR_CONFIG, CONFIG_SPLIT);
            default: throw new IllegalArgumentException("setRearConfig: Invalid config value: " + config);
        }
    }

    /**
     * Accepts 0 to 3 and writes the equal MODE_ value; anything else throws
     * IllegalArgumentException.
     */
    public static ARBPacket setMode(int mode) {
        switch(mode) {
            case 0: return setValue(MODE, MODE_0);
            case 1: return setValue(MODE, MODE_1);
            case 2: return setValue(MODE, MODE_2);
            case 3: return setValue(MODE, MODE_3);
            default: throw new IllegalArgumentException("setMode: Invalid mode value: " + mode);
        }
    }

    /**
     * Location 0 selects the front item and 1 the rear; other locations throw
     * IllegalStateException, not the IllegalArgumentException the config setters use, and the
     * value is not checked.
     */
    public static ARBPacket setMaxPressure(int location, int value) {
        switch(location) {
            case 0: return setValue(FRONT_MAX_PRESSURE, value);
            case 1: return setValue(REAR_MAX_PRESSURE, value);
            default: throw new IllegalStateException("setMaxPressure: Invalid location: " + location);
        }
    }

    /**
     * Same location rule as setMaxPressure, applied to the minimum-pressure items.
     */
    public static ARBPacket setMinPressure(int location, int value) {
        switch(location) {
            case 0: return setValue(FRONT_MIN_PRESSURE, value);
            case 1: return setValue(REAR_MIN_PRESSURE, value);
            default: throw new IllegalStateException("setMinPressure: Invalid location: " + location);
        }
    }

    /**
     * true is sent as 1 and false as 0.
     */
    public static ARBPacket setDeflateAccOff(boolean accOff) {
        return setValue(DEFLATE_ACC_OFF, accOff ? 1 : 0);
    }
    public static ARBPacket setDeflateDisable(boolean disable) {
        return setValue(DEFLATE_DISABLE, disable ? 1 : 0);
    }

    /**
     * Walks location, then side, then mode; e.g. (0, 1, 3) reaches MODE_3_FRONT_RIGHT_PRESSURE,
     * item 23. An index with no case breaks out of its switch and reaches the throw at the end.
     */
    public static ARBPacket setPressure(int location, int side, int mode, int value) {
        switch(location) {
            case 0: /* front */
                switch(side) {
                    case 0: /* left */
                        switch(mode) {
                            case 0: return setValue(MODE_0_FRONT_LEFT_PRESSURE, value);
                            case 1: return setValue(MODE_1_FRONT_LEFT_PRESSURE, value);
                            case 2: return setValue(MODE_2_FRONT_LEFT_PRESSURE, value);
                            case 3: return setValue(MODE_3_FRONT_LEFT_PRESSURE, value);
                        }
                        // Reached when mode is outside 0 to 3.
                        break;
                    case 1: /* right */
                        switch(mode) {
                            case 0: return setValue(MODE_0_FRONT_RIGHT_PRESSURE, value);
                            case 1: return setValue(MODE_1_FRONT_RIGHT_PRESSURE, value);
                            case 2: return setValue(MODE_2_FRONT_RIGHT_PRESSURE, value);
                            case 3: return setValue(MODE_3_FRONT_RIGHT_PRESSURE, value);
                        }
                        break;
                }
                break;
            case 1: /* rear */
                switch(side) {
                    case 0: /* left */
                        switch(mode) {
                            case 0: return setValue(MODE_0_REAR_LEFT_PRESSURE, value);
                            case 1: return setValue(MODE_1_REAR_LEFT_PRESSURE, value);
                            case 2: return setValue(MODE_2_REAR_LEFT_PRESSURE, value);
                            case 3: return setValue(MODE_3_REAR_LEFT_PRESSURE, value);
                        }
                        break;
                    case 1: /* right */
                        switch(mode) {
                            case 0: return setValue(MODE_0_REAR_RIGHT_PRESSURE, value);
                            case 1: return setValue(MODE_1_REAR_RIGHT_PRESSURE, value);
                            case 2: return setValue(MODE_2_REAR_RIGHT_PRESSURE, value);
                            case 3: return setValue(MODE_3_REAR_RIGHT_PRESSURE, value);
                        }
                        break;
                }
                break;
        }

        // Thrown for every unmatched combination, and names all four arguments.
        throw new IllegalStateException("setPressure: Invalid.. location: " + location + ", side: " + side + ", mode: " + mode + ", value: " + value);
    }


}
