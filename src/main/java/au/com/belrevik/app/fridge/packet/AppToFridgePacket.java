/*
 * Builds the 11-byte command packets the app sends to a fridge. Factory methods copy the fridge's
 * reported state from a FridgeToAppPacket into a fresh buffer, set the command byte and finish
 * with a checksum over the first ten bytes. The setters change one field and the command byte in
 * place and then recompute the checksum, so the packet stays valid after each change.
 * getDataToSend hands out the buffer for transmission.
 */
package au.com.belrevik.app.fridge.packet;

import android.util.Log;

import au.com.belrevik.app.Conversion;

public class AppToFridgePacket extends FridgePacket {

    /**
     * Command codes written to byte BCMD.
     */
    public static final int CMD_STATUS = 0;
    public static final int CMD_STANDBY = 1;
    public static final int CMD_SET_TEMP = 2;
    public static final int CMD_SET_UNITS = 3;
    public static final int CMD_ABS = 4;

    public static final int CMD_LOCK_ENABLED = 5;
    public static final int CMD_LOCK_ENGAGED = 6;

    public static final int CMD_DIM = 7;
    private static final int CMD_RESERVE = 8;

    /**
     * Fixed value in byte BDID of every packet; the byte cast stores it as 0xDD, which Java reads
     * as -35.
     */
    private static final int DEVICE_ID = 221;

    /**
     * Byte offsets within the 11-byte buffer. BCHE must stay last, because calculateChecksum
     * treats the final byte as the checksum.
     */
    private static final int BCMD = 0; // Command
    private static final int BSBL = 1; // Setting byte low
    private static final int BTMP = 2; // Target temperature
    private static final int BUNIT = 3; // Units 0 = degrees C, 1=degrees F
    private static final int BSET = 4; // Setting for ABS 0=LOW, 1=MED, 2=HIGH.
    private static final int BRES1 = 5; // Reserved
    private static final int BRES2 = 6; // Reserved
    private static final int BRES3 = 7; // Reserved
    private static final int BRES4 = 8; // Reserved
    private static final int BDID = 9; // Device id
    private static final int BCHE = 10; // Checksum

    /**
     * Bit positions inside BSBL; setDim applies BSBL_DIM to BSET instead.
     */
    private static final int BSBL_STANDBY = 0;
    private static final int BSBL_LOCK_ENABLED = 1;
    private static final int BSBL_LOCK_ENGAGED = 2;
    private static final int BSBL_DIM = 2;

    /**
     * Always 11 bytes, allocated by the only constructor.
     */
    private byte[] data;

    /**
     * Private, so packets come only from the factory methods.
     */
    private AppToFridgePacket() {
        super();
        this.data = new byte[11];
    }

    /*
     * Builds a status packet from the fridge's current state; the setting byte low
     * packs lock engaged, lock enabled and standby into its lowest three bits.
     */
    public static AppToFridgePacket CreateFromTransmitPacket(FridgeToAppPacket fridgePacket){
        AppToFridgePacket newPacket = new AppToFridgePacket();
        newPacket.data[BCMD] = CMD_STATUS;

        // Each flag fills one digit. Lock engaged 1, lock enabled 0 and standby 1 give "00000101",
        // which parses as binary to 5: standby goes in bit 0, lock enabled in bit 1 and lock
        // engaged in bit 2.
        String byteString = String.format("00000%d%d%d",
                fridgePacket.getLockEngaged(),
                fridgePacket.getLockEnabled(),
                fridgePacket.getStandby()
                );
        newPacket.data[BSBL] = (byte) Integer.parseInt(byteString, 2);
        newPacket.data[BTMP] = (byte)fridgePacket.getTargetTempRaw();
        newPacket.data[BUNIT] = (byte)fridgePacket.getTempUnits();
        newPacket.data[BSET] = fridgePacket.getSetting1Byte();
        newPacket.data[BRES1] = (byte)0;
        newPacket.data[BRES2] = (byte)0;
        newPacket.data[BRES3] = (byte)0x0;
        newPacket.data[BRES4] = (byte)0x0;
        newPacket.data[BDID] = (byte)DEVICE_ID;

        // Must run after all bytes are set, since any later byte change makes the stored sum
        // stale.
        newPacket.recalculateChecksum();

        return newPacket;
    }

    public static AppToFridgePacket CreatePacketStatus(FridgeToAppPacket fridgePacket){
        return CreatePacket(CMD_STATUS, fridgePacket);
    }

    public static AppToFridgePacket CreatePacket(int command, FridgeToAppPacket fridgePacket){
        AppToFridgePacket newPacket = CreateFromTransmitPacket(fridgePacket);
        // Replacing the command byte changes the sum, so the checksum is computed again.
        newPacket.data[BCMD] = (byte)command;

        newPacket.data[BCHE] = newPacket.calculateChecksum(newPacket.data);
        return newPacket;
    }

    public static AppToFridgePacket CreatePacketSetTemp(FridgeToAppPacket fridgePacket, double temp){
        long value;
        if ( (fridgePacket.getTempUnits() == SETTING_UNITS_CELSIUS) ) {
            // Celsius targets are rounded to a whole degree and then sent in half-degree units, so
            // 3.6 becomes 4 and then 8.
            value = Math.round(temp) * 2;
        } else {
            // Convert C to F
            value = Math.round(Conversion.CtoF(temp));
        }

        AppToFridgePacket newPacket = CreateFromTransmitPacket(fridgePacket);
        newPacket.data[BCMD] = CMD_SET_TEMP;
        // The byte cast keeps only the low eight bits of value.
        newPacket.data[BTMP] = (byte)(value);

        newPacket.data[BCHE] = newPacket.calculateChecksum(newPacket.data);
        return newPacket;
    }



    @Override
    protected void recalculateChecksum() {
        this.data[BCHE] = calculateChecksum(this.data);
    }

    /*
     * ABS Options
     */
    public void setAbsLow() {
        this.data[BCMD] = CMD_ABS;
        // The ABS level lives in the two lowest bits of BSET: low is 00, medium sets bit 0 and
        // high sets bit 1.
        this.data[BSET] = setBitInByte(this.data[BSET], 0, 0);
        this.data[BSET] = setBitInByte(this.data[BSET], 1, 0);
        recalculateChecksum();
    }
    public void setAbsMed() {
        this.data[BCMD] = CMD_ABS;
        this.data[BSET] = setBitInByte(this.data[BSET], 0, 1);
        this.data[BSET] = setBitInByte(this.data[BSET], 1, 0);
        recalculateChecksum();
    }
    public void setAbsHigh() {
        this.data[BCMD] = CMD_ABS;
        this.data[BSET] = setBitInByte(this.data[BSET], 0, 0);
        this.data[BSET] = setBitInByte(this.data[BSET], 1, 1);
        recalculateChecksum();
    }

    /*
     * Set Dim
     */
    public void setDim(boolean newValue) {
        this.data[BCMD] = CMD_DIM;
        // Changes bit 2 of BSET, the same byte that holds the ABS level, and leaves its two lowest
        // bits alone.
        this.data[BSET] = setBitInByte(this.data[BSET], BSBL_DIM, newValue?1:0);
        recalculateChecksum();
    }

    /*
     * Standby
     */
    public void setStandby(boolean on) {
        this.data[BCMD] = CMD_STANDBY;
        // Writes 0 for on, matching SETTING_STANDBY_ON; the lock setters below follow the same
        // rule that 0 means yes.
        this.data[BSBL] = setBitInByte(this.data[BSBL], BSBL_STANDBY, on?0:1);
        recalculateChecksum();
    }


    /*
     * Lock enabled
     */
    public void setLockEnabled(boolean on) {
        this.data[BCMD] = CMD_LOCK_ENABLED;
        this.data[BSBL] = setBitInByte(this.data[BSBL], BSBL_LOCK_ENABLED, on?0:1);
        recalculateChecksum();
    }

    /*
     * Lock engaged
     */
    public void setLockEngaged(boolean open) {
        this.data[BCMD] = CMD_LOCK_ENGAGED;
        this.data[BSBL] = setBitInByte(this.data[BSBL], BSBL_LOCK_ENGAGED, open?0:1);
        recalculateChecksum();
    }

    @Override
    public void logPacketToConsole() {
        // Dumps the raw bytes before the size check, so a wrongly sized buffer is still printed.
        outputByteData(this.data);
        if (this.data == null || this.data.length != 11) {
            Log.e(TAG, "Invalid Packet: Incorrect packet size detected");
            return;
        }
        Log.e(TAG, "Command set bit: " + String.format("%02X", this.data[BCMD]));
        Log.e(TAG, "Settings 1: " + String.format("%02X", this.data[BSBL]));
        // Only the standby and lock-enabled bits are decoded. isValid recomputes the checksum and
        // compares it with byte BCHE.
        Log.e(TAG, "Settings 1 Standby: " + ((getBitFromByte(this.data[BSBL], BSBL_STANDBY) == SETTING_STANDBY_ON) ? "ON" : "OFF"));
        Log.e(TAG, "Settings 1 Lock: " + ((getBitFromByte(this.data[BSBL], BSBL_LOCK_ENABLED) == SETTING_LOCK_ENABLED_YES) ? "ENABLED" : "DISABLED"));
        Log.e(TAG, "Command set bit: " + String.format("%02X", this.data[BCMD]));
        Log.e(TAG, "Valid: " + isValid(this.data));
    }

    public byte[] getDataToSend() {
        // Returns the buffer itself, so later setter calls change what a caller already holds.
        return this.data;
    }

    @Override
    public String toString() {
        String result = "";
        result = "Command set bit: " + String.format("%02X", this.data[BCMD]);
        // Fields are appended with no separator between them.
        result += "Settings 1: " + String.format("%02X", this.data[BSBL]);
        result += "Settings 1 Standby: " + ((getBitFromByte(this.data[BSBL], BSBL_STANDBY) == SETTING_STANDBY_ON) ? "ON" : "OFF");
        result += "Settings 1 Lock: " + ((getBitFromByte(this.data[BSBL], BSBL_LOCK_ENABLED) == SETTING_LOCK_ENABLED_YES) ? "ENABLED" : "DISABLED");
        result += "Valid: " + isValid(this.data);

        return result;
    }
}
