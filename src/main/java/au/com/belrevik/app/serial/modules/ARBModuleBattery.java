/*
 * Builds get and set command packets for the battery module, covering up to three batteries.
 * Static getValue and setValue wrap an item number, and a value for setValue. The named helpers
 * only pick the item constant, mapping booleans to 1 or 0 and passing ints through unchecked. An
 * instance lists all 26 item numbers in configItems and sets the battery module and command type.
 */
package au.com.belrevik.app.serial.modules;

import au.com.belrevik.app.serial.packets.ARBPacket;
import au.com.belrevik.app.serial.packets.ARBPacketCommandGetValue;
import au.com.belrevik.app.serial.packets.ARBPacketCommandSetValue;

public class ARBModuleBattery extends ARBPacket {

    /**
     * Items 0 to 10 form the first block: battery 1 has three items (voltage, LVP, below-LVP),
     * while batteries 2 and 3 have four each, starting with INSTALLED at 3 and 7.
     */
    public static final int BATTERY_1_LIVE_VOLTAGE = 0;
    public static final int BATTERY_1_LVP_VALUE = 1;
    public static final int BATTERY_1_BELOW_LVP = 2;
    public static final int BATTERY_2_INSTALLED = 3;
    public static final int BATTERY_2_LIVE_VOLTAGE = 4;
    public static final int BATTERY_2_LVP_VALUE = 5;
    public static final int BATTERY_2_BELOW_LVP = 6;
    public static final int BATTERY_3_INSTALLED = 7;
    public static final int BATTERY_3_LIVE_VOLTAGE = 8;
    public static final int BATTERY_3_LVP_VALUE = 9;
    public static final int BATTERY_3_BELOW_LVP = 10;
    /**
     * Items 11 to 25 give five per battery in the same order, so item = 11 + 5*(battery - 1) +
     * offset; e.g. battery 3 SOC is 11 + 10 + 1 = 22.
     */
    public static final int BATTERY_1_TYPE = 11;
    public static final int BATTERY_1_SOC = 12;
    public static final int BATTERY_1_SOC_VOLTAGE = 13;
    public static final int BATTERY_1_TIME_TO_CORNER = 14;
    public static final int BATTERY_1_TIME_TO_EMPTY = 15;
    public static final int BATTERY_2_TYPE = 16;
    public static final int BATTERY_2_SOC = 17;
    public static final int BATTERY_2_SOC_VOLTAGE = 18;
    public static final int BATTERY_2_TIME_TO_CORNER = 19;
    public static final int BATTERY_2_TIME_TO_EMPTY = 20;
    public static final int BATTERY_3_TYPE = 21;
    public static final int BATTERY_3_SOC = 22;
    public static final int BATTERY_3_SOC_VOLTAGE = 23;
    public static final int BATTERY_3_TIME_TO_CORNER = 24;
    public static final int BATTERY_3_TIME_TO_EMPTY = 25;

    /**
     * Values for the TYPE items; setBatteryType1 to 3 take a raw int and do not restrict it to
     * these.
     */
    public static final int BATTERY_TYPE_FLA = 0;
    public static final int BATTERY_TYPE_AGM = 1;

    public ARBModuleBattery() {
        // Every item from 0 to 25, in order.
        configItems = new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25 };
        module = MODULE_BATTERY;
        packetType = TYPE_COMMAND;
    }

    /**
     * Every helper below goes through setValue or getValue, which fix the module to
     * MODULE_BATTERY.
     */
    public static ARBPacket setValue(int configItem, int value) {
        return new ARBPacketCommandSetValue(MODULE_BATTERY, configItem, value);
    }
    public static ARBPacket getValue(int configItem) {
        return new ARBPacketCommandGetValue(MODULE_BATTERY, configItem);
    }


    /**
     * Live voltage, below-LVP, SOC and time items have only getters here; LVP, INSTALLED and TYPE
     * items also have setters.
     */
    public static ARBPacket getBatteryLiveVoltage1() {
        return getValue(BATTERY_1_LIVE_VOLTAGE);
    }
    public static ARBPacket getBatteryLvp1() {
        return getValue(BATTERY_1_LVP_VALUE);
    }
    public static ARBPacket setBatteryLvp1(int value) {
        return setValue(BATTERY_1_LVP_VALUE, value);
    }
    public static ARBPacket getBatteryIsBelowLvp1() {
        return getValue(BATTERY_1_BELOW_LVP);
    }
    /**
     * true is written as 1 and false as 0; battery 1 has no INSTALLED item.
     */
    public static ARBPacket setBatteryInstalled2(boolean value) {
        return setValue(BATTERY_2_INSTALLED, value?1:0);
    }
    public static ARBPacket getBatteryInstalled2() {
        return getValue(BATTERY_2_INSTALLED);
    }
    public static ARBPacket getBatteryLiveVoltage2() {
        return getValue(BATTERY_2_LIVE_VOLTAGE);
    }
    public static ARBPacket getBatteryLvp2() {
        return getValue(BATTERY_2_LVP_VALUE);
    }
    public static ARBPacket setBatteryLvp2(int value) {
        return setValue(BATTERY_2_LVP_VALUE, value);
    }
    public static ARBPacket getBatteryIsBelowLvp2() {
        return getValue(BATTERY_2_BELOW_LVP);
    }
    public static ARBPacket setBatteryInstalled3(boolean value) {
        return setValue(BATTERY_3_INSTALLED, value?1:0);
    }
    public static ARBPacket getBatteryInstalled3() {
        return getValue(BATTERY_3_INSTALLED);
    }
    public static ARBPacket getBatteryLiveVoltage3() {
        return getValue(BATTERY_3_LIVE_VOLTAGE);
    }
    public static ARBPacket getBatteryLvp3() {
        return getValue(BATTERY_3_LVP_VALUE);
    }
    public static ARBPacket setBatteryLvp3(int value) {
        return setValue(BATTERY_3_LVP_VALUE, value);
    }
    public static ARBPacket getBatteryIsBelowLvp3() {
        return getValue(BATTERY_3_BELOW_LVP);
    }

    /**
     * Battery 1's second block, items 11 to 15.
     */
    public static ARBPacket getBatteryType1() {
        return getValue(BATTERY_1_TYPE);
    }
    public static ARBPacket setBatteryType1(int value) {
        return setValue(BATTERY_1_TYPE, value);
    }
    public static ARBPacket getBatterySoc1() {
        return getValue(BATTERY_1_SOC);
    }
    public static ARBPacket getBatterySocVoltage1() {
        return getValue(BATTERY_1_SOC_VOLTAGE);
    }
    public static ARBPacket getBatteryTimeToCorner1() {
        return getValue(BATTERY_1_TIME_TO_CORNER);
    }
    public static ARBPacket getBatteryTimeToEmpty1() {
        return getValue(BATTERY_1_TIME_TO_EMPTY);
    }

    /**
     * Battery 2's second block, items 16 to 20.
     */
    public static ARBPacket getBatteryType2() {
        return getValue(BATTERY_2_TYPE);
    }
    public static ARBPacket setBatteryType2(int value) {
        return setValue(BATTERY_2_TYPE, value);
    }
    public static ARBPacket getBatterySoc2() {
        return getValue(BATTERY_2_SOC);
    }
    public static ARBPacket getBatterySocVoltage2() {
        return getValue(BATTERY_2_SOC_VOLTAGE);
    }
    public static ARBPacket getBatteryTimeToCorner2() {
        return getValue(BATTERY_2_TIME_TO_CORNER);
    }
    public static ARBPacket getBatteryTimeToEmpty2() {
        return getValue(BATTERY_2_TIME_TO_EMPTY);
    }

    /**
     * Battery 3's second block, items 21 to 25.
     */
    public static ARBPacket getBatteryType3() {
        return getValue(BATTERY_3_TYPE);
    }
    public static ARBPacket setBatteryType3(int value) {
        return setValue(BATTERY_3_TYPE, value);
    }
    public static ARBPacket getBatterySoc3() {
        return getValue(BATTERY_3_SOC);
    }
    public static ARBPacket getBatterySocVoltage3() {
        return getValue(BATTERY_3_SOC_VOLTAGE);
    }
    public static ARBPacket getBatteryTimeToCorner3() {
        return getValue(BATTERY_3_TIME_TO_CORNER);
    }
    public static ARBPacket getBatteryTimeToEmpty3() {
        return getValue(BATTERY_3_TIME_TO_EMPTY);
    }



}
