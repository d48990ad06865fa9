/*
 * Checks the fridge byte frames in both directions and the hub's history rules without any screen.
 * Incoming frames are decoded into readings, flags and error checks. Outgoing commands are built
 * from a decoded state and must carry a valid checksum. History points are filtered by age and by
 * spacing. Frames come from FridgeTest.frame, which fills in the checksum, so any byte changed
 * afterwards needs calculateChecksum run again.
 */
package au.com.belrevik.app.fridge;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import au.com.belrevik.app.GlobalSettingsHub.TemperatureUnit;
import au.com.belrevik.app.charting.DataHistoryPoint;
import au.com.belrevik.app.fridge.packet.AppToFridgePacket;
import au.com.belrevik.app.fridge.packet.FridgePacket;
import au.com.belrevik.app.fridge.packet.FridgeToAppPacket;

import static au.com.belrevik.app.fridge.FridgeTest.frame;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The fridge frames both ways and the hub's history rules.
 */
@RunWith(RobolectricTestRunner.class)
public class FridgePacketTest {

    @Test
    public void fridgeFramesDecode() {
        // -5 °C in half degrees, 24.6 V, ABS high and dim, standby on, lid open, set -8 °C
        FridgeToAppPacket c = new FridgeToAppPacket(frame(-10, 246, 0x06, 0xE0, 0, -16));
        assertTrue(c.isValid());
        // -10 half degrees is -5 °C, and -5 × 9/5 + 32 gives 23 °F.
        assertEquals(-5, c.getTemp(TemperatureUnit.CELSIUS));
        assertEquals(23, c.getTemp(TemperatureUnit.FAHRENHEIT));
        // Volts 246 goes out as high byte 0 and low byte 246 and is read back in tenths, so 24.6.
        assertEquals(24.6f, c.getVoltage(), 0.001f);
        assertEquals(2, c.getAbsValue());
        assertEquals(1, c.getDimValue());
        assertTrue(c.isInStandbyMode());
        assertTrue(c.isLidOpen());
        // Target byte -16 is also in half degrees, which is -8 °C.
        assertEquals(-8.0, c.getTargetTemp(TemperatureUnit.CELSIUS), 0.001);

        // A Fahrenheit fridge reports whole degrees; a 12-byte payload drops its first byte
        byte[] f = frame(41, 120, 0, 0x07, 0, 39);
        byte[] twelve = new byte[12];
        // Copying the 11 bytes up by one leaves byte 0 as an extra leading byte, and the decode
        // must skip it to find the same fields.
        System.arraycopy(f, 0, twelve, 1, 11);
        FridgeToAppPacket fahrenheit = new FridgeToAppPacket(twelve);
        // 41 °F is exactly 5 °C. The target of 39 °F is about 3.9 °C, so it is rounded before
        // comparing.
        assertEquals(5, fahrenheit.getTemp(TemperatureUnit.CELSIUS));
        assertEquals(4, Math.round(fahrenheit.getTargetTemp(TemperatureUnit.CELSIUS)));
        // On a fridge reporting in Fahrenheit, setTemp(5) leaves the Celsius reading at 5.
        fahrenheit.setTemp(5);
        assertEquals(5, fahrenheit.getTemp(TemperatureUnit.CELSIUS));

        // The checksum and the stored form
        f[3]++;
        // Byte 3 is the low voltage byte, and byte 10's checksum is not recomputed, so the frame
        // must fail isValid. The twelve array was copied earlier and is not affected.
        assertFalse(new FridgeToAppPacket(f).isValid());
        // Encoding to Base64 and back through CreateFromBase64 must give the same bytes, so a
        // stored reading restores unchanged.
        assertArrayEquals(c.getByteData(), FridgeToAppPacket.CreateFromBase64(Base64.encodeToString(c.getByteData(), Base64.DEFAULT)).getByteData());
    }

    @Test
    public void fridgeErrorsMapToChecks() {
        byte[] b = frame(8, 120, 0, 0x03, 0, 8);
        // Each row is {byte index, value written, expected error code}. Byte 7 values 0x21, 0x41,
        // 0x02 and 0x04 map to checks 6, 7, 1 and 1. Byte 6, the compressor error, passes 4
        // through and turns 1 into no error.
        int[][] cases = {{7, 0x21, 6}, {7, 0x41, 7}, {7, 0x02, 1}, {7, 0x04, 1}, {6, 4, 4}, {6, 1, 0}};
        for (int[] c : cases) {
            // Each case starts from a clean copy so edits don't carry over, and byte 10 is
            // refilled so that only the error field differs from the base frame.
            byte[] frame = b.clone();
            frame[c[0]] = (byte) c[1];
            frame[10] = FridgePacket.calculateChecksum(frame);
            FridgeToAppPacket packet = new FridgeToAppPacket(frame);
            assertEquals(c[2], packet.getErrorCode());
            // Code 0 must give a null status text, and any other code must read "Check n".
            assertEquals(c[2] == 0 ? null : "Check " + c[2], packet.getStatusError());
        }
    }

    @Test
    public void commandsAreBuiltAsTheFridgeExpects() {
        // Celsius fridge in standby, lock neither enabled nor engaged, ABS medium
        FridgeToAppPacket state = new FridgeToAppPacket(frame(8, 120, 0x01, 0x60, 0, 8));

        byte[] setTemp = AppToFridgePacket.CreatePacketSetTemp(state, 3.6).getDataToSend();
        // Only the first ten bytes are pinned here; the whole packet is checked by isValid on the
        // next line.
        assertArrayEquals(new byte[]{2, 6, 8, 0, 1, 0, 0, 0, 0, (byte) 0xDD}, java.util.Arrays.copyOf(setTemp, 10));
        assertTrue(FridgePacket.isValid(setTemp));

        state.setStandby(false);
        // Built after standby is cleared on the state, the command is expected to begin 1, 7 and
        // still pass the checksum.
        byte[] standbyOff = AppToFridgePacket.CreatePacket(AppToFridgePacket.CMD_STANDBY, state).getDataToSend();
        assertEquals(1, standbyOff[0]);
        assertEquals(7, standbyOff[1]);
        assertTrue(FridgePacket.isValid(standbyOff));

        AppToFridgePacket abs = AppToFridgePacket.CreatePacket(AppToFridgePacket.CMD_ABS, state);
        // setAbsHigh edits the packet after it is built, and the isValid check afterwards shows
        // the checksum is kept in step with that change.
        abs.setAbsHigh();
        assertEquals(2, abs.getDataToSend()[4]);
        assertTrue(FridgePacket.isValid(abs.getDataToSend()));

        // A Fahrenheit fridge takes its target in whole °F
        FridgeToAppPacket fahrenheit = new FridgeToAppPacket(frame(41, 120, 0, 0x07, 0, 39));
        // -18 °C is -0.4 °F, which is 0 in whole degrees, so byte 2 is expected to be 0.
        byte[] setF = AppToFridgePacket.CreatePacketSetTemp(fahrenheit, -18).getDataToSend();
        assertEquals(0, setF[2]);
        assertEquals(1, setF[3]);
    }

    @Test
    public void historyKeepsOnePointPerSixMinutesForADay() {
        // getInstance(1) returns a shared hub, so its history is cleared first.
        FridgeHub hub = FridgeHub.getInstance(1);
        hub.getHistoryData().clear();
        long now = System.currentTimeMillis();
        long minute = 60 * 1000;
        // A point 25 hours old falls outside the one-day window and is not stored.
        hub.addHistoryPoint(new DataHistoryPoint(1, new Date(now - 25 * 60 * minute)));
        assertTrue(hub.getHistoryData().isEmpty());

        // Points at -12, -7 and -6 minutes: -7 is only 5 minutes after the kept -12 point and is
        // dropped, while -6 is 6 minutes after it and is kept, leaving two points.
        hub.addHistoryPoint(new DataHistoryPoint(2, new Date(now - 12 * minute)));
        hub.addHistoryPoint(new DataHistoryPoint(3, new Date(now - 7 * minute)));
        hub.addHistoryPoint(new DataHistoryPoint(4, new Date(now - 6 * minute)));
        assertEquals(2, hub.getHistoryData().size());
        assertEquals(now - 6 * minute, hub.getHistoryData().get(1).getTime());

        // Readings are kept in Celsius whatever the fridge reports
        hub.getHistoryData().clear();
        // A reading of 41 °F is stored as 5 °C.
        hub.updateHistoryData(new FridgeToAppPacket(frame(41, 120, 0, 0x07, 0, 39)));
        assertEquals(5f, hub.getHistoryData().get(0).getValue(), 0f);
    }
}
