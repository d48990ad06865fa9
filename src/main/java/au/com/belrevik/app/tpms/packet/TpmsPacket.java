package au.com.belrevik.app.tpms.packet;

import android.util.Base64;
import android.util.Log;

import au.com.belrevik.app.Conversion;
import au.com.belrevik.app.tpms.TpmsSensorId;

import java.util.Date;

/**
 * The model representation of the TPMS sensor data packet (TPMS Packet Stream)
 */
public class TpmsPacket {

    protected static final String TAG = "TpmsPacket";

    /**
     * 10 sensor bytes, 8 datetime bytes and 1 no-comms byte.
     */
    private static final int BYTES_IN_PACKET = 19;

    private byte[] data = new byte[BYTES_IN_PACKET];

    /* Packet byte layout */
    private static final int TPMSHEAD = 0; //     |76|77| Header: 76 Learn Packet, 77 Normal Packet
    private static final int TPMSFUNC = 1; //     |  | Function(*)
    private static final int TPMSADVF = 2; //     |  | Advance Function(*)
    private static final int TPMSTID1 = 3; //     |  | Transmitter ID Byte 1
    private static final int TPMSTID2 = 4; //     |  | Transmitter ID Byte 2
    private static final int TPMSTID3 = 5; //     |  | Transmitter ID Byte 3
    private static final int TPMSTID4 = 6; //     |  | Transmitter ID Byte 4
    private static final int TPMSPRES = 7; //     |  | Pressure
    private static final int TPMSTEMP = 8; //     |  | Temperature
    private static final int TPMSCHKS = 9; //     |  | Checksum
    private static final int TPMSTIME1 = 10; //   |  | DateTime 1
    private static final int TPMSTIME8 = 17; //   |  | DateTime 8

    private static final int TPMSNOCOMM = 18; // No comms error bit. Added to byte array.

    private static final int TPMSHEAD_LEARN = 76;
    private static final int TPMSHEAD_NORMAL = 77;

    // LK Function Bits
    private static final int TPMSFUNC_SPARE = 0;
    private static final int TPMSFUNC_FAULT = 1;
    private static final int TPMSFUNC_FAULT_INTERNAL = 1;
    private static final int TPMSFUNC_BATT = 2;
    private static final int TPMSFUNC_BATT_OK = 0;
    private static final int TPMSFUNC_BATT_LOW = 1;
    private static final int TPMSFUNC_POS = 3;
    private static final int TPMSFUNC_MODE1 = 4;
    private static final int TPMSFUNC_MODE2 = 5;
    private static final int TPMSFUNC_MODE3 = 6;
    private static final int TPMSFUNC_MODE4 = 7;

    /* Value calculations including Gauge pressure */
    private final int startRange = 100;
    private final double scaleFactor = 2.75;
    private final double pressureAtSeaLevel = 101.33;

    /**
     * Parameterless constructor used to build demo packets
     */
    private TpmsPacket() {
    }

    /**
     * Constructs a new TpmsPacket object by decoding data supplied
     * @param tpmsData - must be a minimum of 10 bytes in length.
     * */
    public TpmsPacket(byte[] tpmsData) {
        // On rejection the field keeps its zeroed 19-byte array, so the packet exists but
        // isValid() is false and every getter reads zeros.
        if (tpmsData == null || tpmsData.length <= TPMSCHKS) {
            Log.e(TAG, "TPMS packet constructed with incomplete data");
            return;
        }

        data = new byte[BYTES_IN_PACKET];
        // Copies into a fresh array, so the caller's array is not shared; bytes past index 18 are
        // dropped.
        System.arraycopy(tpmsData, 0, data, 0, Math.min(tpmsData.length, BYTES_IN_PACKET));

        // Short (10 byte) packets carry no datetime or comms flag, so fill them in
        if (tpmsData.length == 10) {
            // Only exactly 10 bytes get a timestamp; lengths 11..18 keep whatever partial datetime
            // bytes were supplied, the rest zero.
            setDateTime(System.currentTimeMillis());
            data[TPMSNOCOMM] = 0;
        }

        if (!isValid(data))
            Log.e(TAG, "Tpms packet constructed with invalid data");
    }

    /**
     * Return the calculated checksum for supplied data
     */
    public static byte calculateChecksum(byte[] data) {
        byte chksm = 0x00;
        for (int i = 0; i < TPMSCHKS; i++){
            // Byte addition wraps modulo 256, so the checksum is the low 8 bits of the sum of
            // bytes 0..8; the datetime and no-comms bytes are never covered.
            chksm += data[i];
        }

        return chksm;
    }

    /**
     * Checks that a given data array represents a valid TPMS packet
     *
     */
    public static boolean isValid(byte[] tpmsData) {
        // Everything should be present, else invalid
        if (tpmsData == null || tpmsData.length <= TPMSCHKS)
            return false;

        // Learn and Normal headers accepted
        if (tpmsData[TPMSHEAD] == TPMSHEAD_LEARN || tpmsData[TPMSHEAD] == TPMSHEAD_NORMAL) {

            byte checksum = calculateChecksum(tpmsData);

            // Checksum matches the value stored in the checksum byte
            return tpmsData[TPMSCHKS] == checksum;
        }

        // Reached only for a header other than 76 or 77; the checksum is not examined then.
        Log.e(TAG, "Header byte is invalid");
        return false;
    }

    /**
     * Creates a TPMS packet object from a Base64 encoded string
     * */
    public static TpmsPacket CreateFromBase64(String base64) {
        // Null yields null rather than an invalid packet; malformed Base64 makes Base64.decode
        // throw IllegalArgumentException.
        if (base64 == null)
            return null;

        // Data is encoded using Base64, so decode to byte array(s)
        byte[] data = Base64.decode(base64, Base64.DEFAULT);

        return new TpmsPacket(data);
    }

    /**
     * Creates an empty, invalid TPMS packet
     */
    public static TpmsPacket CreateEmptyInvalidPacket(TpmsSensorId id) {
        // Header 0 makes this fail isValid even though the checksum matches; the 10-byte length
        // also makes the constructor stamp the current time.
        byte[] data = new byte[10]; // 10 bytes represent an incomplete packet
        data[TPMSHEAD] = 0;
        data[TPMSFUNC] = 0;
        data[TPMSADVF] = 0;
        data[TPMSTID1] = id.getValue1();
        data[TPMSTID2] = id.getValue2();
        data[TPMSTID3] = id.getValue3();
        data[TPMSTID4] = id.getValue4();
        data[TPMSPRES] = 0;
        data[TPMSTEMP] = 0;
        data[TPMSCHKS] = calculateChecksum(data);

        return new TpmsPacket(data);
    }

    /**
     * Creates a new demo packet as an easy way to supply sample data. Shows readings for all fields
     */
    public static TpmsPacket CreateDemoPacket(int sensorIdLowByte) {
        TpmsPacket demo = new TpmsPacket();

        demo.data[TPMSHEAD] = TPMSHEAD_NORMAL;
        // -109 is 0x93; bit 2 from the top is 0, so the demo reports battery OK.
        demo.data[TPMSFUNC] = -109;
        demo.data[TPMSADVF] = 0;
        demo.data[TPMSTID1] = 0;
        demo.data[TPMSTID2] = 0;
        demo.data[TPMSTID3] = 0;
        demo.data[TPMSTID4] = (byte) sensorIdLowByte;
        // 43 * 2.75 + 100 - 101.33 gives 116.92 kPa.
        demo.data[TPMSPRES] = 43;
        // 84 - 60 gives 24 C.
        demo.data[TPMSTEMP] = 84;
        demo.data[TPMSCHKS] = -57;
        // Overwrites the literal checksum above from bytes 0..8; with sensorIdLowByte 0 the sum is
        // 77-109+43+84 = 95.
        demo.recalculateChecksum();
        demo.setDateTime(System.currentTimeMillis());
        demo.data[TPMSNOCOMM] = 0;

        Log.d(TAG, "Demo packet:\n\n" + demo.toString());

        return demo;
    }

    // PROPERTIES

    /**
     * Return the valid state of this object
     */
    public boolean isValid() {
        return isValid(data);
    }

    private void recalculateChecksum() {
        // Calculate the checksum again since the value has been set externally
        data[TPMSCHKS] = calculateChecksum(data);
    }

    /**
     * Return the raw TPMS packet byte data
     */
    public byte[] getByteData() {
        // Returns the live array; writes through it change this packet and can break its checksum.
        return data;
    }

    /**
     * Gets the mode of packet header (learning or normal)
     * 76 - Learning
     * 77 - Normal
     */
    public int getHeaderMode() {
        return data == null ? -1 : data[TPMSHEAD];
    }

    /**
     * Gets Temperature in degrees Celsius
     */
    public int getTemperatureInC() {
        return (data[TPMSTEMP] & 0xFF) - 60;
    }

    /**
     * Sets the temperature for the packet in degrees Celsius
     */
    public void setTemperatureInC(int temp) {
        if (temp >= -60 && temp <= 195) {
            // Stored with a +60 offset, so -60..195 fills the unsigned byte range 0..255.
            temp = temp - (-60);
            data[TPMSTEMP] = (byte)temp;
            Log.e(TAG, "NEW TEMP SET: " + temp + " : " + data[TPMSTEMP]);
            recalculateChecksum();
        } else {
            Log.e(TAG, "Invalid temp set, must be in range -60..195 >> " + temp);
        }
    }

    /**
     * Gets the pressure in kPA
     */
    public double getPressureInkPa() {
        int pressureValue = (data[TPMSPRES] & 0xFF);

        Log.d(TAG, "Pressure value: " + pressureValue);

        // Byte 0 maps to -1.33 kPa and byte 255 to 699.92 kPa.
        return pressureValue * scaleFactor + startRange - pressureAtSeaLevel;
    }

    /**
     * Sets the pressure for the packet in kPA
     */
    public void setPressureInkPa(double kPa) {
        // Inverse of the getter, e.g. 116.92 kPa gives 43; results outside 0..255 keep only their
        // low 8 bits after the byte cast.
        double value = (kPa + pressureAtSeaLevel - startRange)/scaleFactor;

        data[TPMSPRES] = (byte)Math.round(value);

        Log.d(TAG, "PressureValue = " + kPa + " > " + value);
        recalculateChecksum();
    }

    /**
    * Gets the four-part transmitter Id
    */
    public String getSensorID() {
        // Masking prints each byte as 0..255, so -1 appears as 255.
        return (data[TPMSTID1] & 0xFF) + "." + (data[TPMSTID2] & 0xFF) + "." + (data[TPMSTID3] & 0xFF) + "." + (data[TPMSTID4] & 0xFF);
    }

    /**
     * Gets the battery status, low or OK (not low)
     * @return True/False for Battery is low status
     */
    public boolean isBatteryLow() {
        // Battery is considered low if the third most significant bit is a value of 1
        int bitValue = getBitFromByte(data[TPMSFUNC], TPMSFUNC_BATT);

        return bitValue == TPMSFUNC_BATT_LOW;
    }

    /**
     * Sets the battery status on the packet (low or not low, normal)
     */
    public void setBatteryLow(boolean lowBatt) {
        data[TPMSFUNC] = setBitInByte(data[TPMSFUNC], TPMSFUNC_BATT, lowBatt?TPMSFUNC_BATT_LOW:TPMSFUNC_BATT_OK);
        recalculateChecksum();
    }

    /**
     * Gets the Datetime of when the data was created
     */
    public long getDateTime() {

        byte[] datetime = new byte[8];
        for (int i = 0; i < 8; i++){
            datetime[i] = data[i + TPMSTIME1];
        }

        return Conversion.bytesToLong(datetime);
    }

    /**
     * Sets the DateTime of this object to the value supplied
     */
    public void setDateTime(long dateTime) {
        byte[] timedata = Conversion.longToBytes(dateTime);

        // Bytes 10..17 use the order of Conversion.longToBytes, which getDateTime reverses with
        // bytesToLong; any other length leaves the datetime unchanged.
        if (timedata.length == 8) {
            int i = TPMSTIME1;
            for (byte x : timedata) {
                data[i] = x;
                i++;
            }
        }
    }

    /**
     * Gets the No comms flag from the packet
     *
     * @return True or false depending on state of flag on packet
     */
    public boolean getCommsError() {
        return data[TPMSNOCOMM] != 0;
    }

    /**
     * Sets the No comms flag on the packet
     */
    public void setCommsError(boolean error) {
        // Byte 18 lies outside the checksummed bytes, so no recalculation is needed here.
        data[TPMSNOCOMM] = (byte)(error?1:0);
    }

    /**
     * Returns friendly string representation of object fields
     */
    @Override
    public String toString() {
        if (data == null)
            return "Invalid Packet: Incorrect packet detected";

        // Any header other than 76, including 0, is printed as Normal.
        return "\n ** Header Byte: " + data[TPMSHEAD] + (getHeaderMode() == TPMSHEAD_LEARN ? "= Learn": "= Normal") +
                "\n ** Function Code Byte: " + data[TPMSFUNC] +
                "\n ** Advance Function Byte: " + data[TPMSADVF] + "(Unused)" +
                "\n ** Transmitter ID: " + getSensorID() +
                "\n ** Pressure Byte: " + data[TPMSPRES] + " : " + getPressureInkPa() + " kPa" +
                "\n ** Temperature Byte: " + data[TPMSTEMP] + " : " + getTemperatureInC() + " C" +
                "\n ** Battery Low: " + isBatteryLow() +
                "\n ** Checksum: " + calculateChecksum(data) +
                "\n ** DateTime: " + new Date(getDateTime()).toString() +
                "\n ** NO Comms flag: " + data[TPMSNOCOMM] +
                "\n ** Valid: " + isValid(data);
    }

    // UTIL

    /**
     * Gets bit value (0 or 1) from a byte.
     *
     * @param b A single byte containing bit flags.
     * @param bitPos The zero-based index of the bit to be retrieved from the byte, counted from the most significant bit.
     * */
    private static int getBitFromByte(byte b, int bitPos) {
        int value = (b & 0xFF);
        // Bits are counted from the most significant end, so bitPos 2 shifts right by 5.
        return (value >>> (7 - bitPos)) & 1;
    }

    /**
     * Sets bit value in a byte
     *
     * @param data A single byte to perform the operation against.
     * @param bitPos The zero-based index of the bit, counted from the most significant bit.
     * @param value The value to set. 1 will set the bit and 0 will remove it.
     * */
    private static byte setBitInByte(byte data, int bitPos, int value) {

        byte mask = 0;

        if (value != 0) {
            // Shift binds looser than subtraction, so this is 1 << (7 - bitPos); for TPMSFUNC_BATT
            // (2) the mask is 0x20.
            mask = (byte)(1 << 7 - bitPos);
            data |= mask; //switch the bit on
        } else {
            mask = (byte)~(1 << 7 - bitPos);
            data &= mask; //switch the bit off
        }

        return data;
    }
}
