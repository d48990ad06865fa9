/*
 * Checks the serial packet classes against fixed byte frames in both directions. The building half
 * compares each builder's output with the exact bytes expected on the wire. The parsing half feeds
 * bytes into a queue one at a time, calling ARBPacket.fromInputQueue after each, so the tests see
 * both the byte at which a frame completes and the fields it yields. Every frame used starts with
 * 0xFF.
 */
package au.com.belrevik.app.serial;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import au.com.belrevik.app.serial.packets.ARBPacket;
import au.com.belrevik.app.serial.packets.ARBPacketCommandGetValue;
import au.com.belrevik.app.serial.packets.ARBPacketCommandSetValue;
import au.com.belrevik.app.serial.packets.ARBPacketCommandUpdate;
import au.com.belrevik.app.serial.packets.ARBPacketHelo;

import java.util.LinkedList;
import java.util.Queue;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class ARBPacketTest {

    @Test
    public void framesAreBuiltAsTheControllerExpects() {
        assertArrayEquals(bytes(0xFF, 0x02, 0x00, 0x05, 0x00, 0x00, 0xF9), new ARBPacketCommandGetValue(0, 5).buildCommand());
        // The value 12600 appears as 0x31, 0x38, high byte first: 0x31 × 256 + 0x38 = 12544 + 56 =
        // 12600.
        assertArrayEquals(bytes(0xFF, 0x01, 0x04, 0x01, 0x31, 0x38, 0x91), new ARBPacketCommandSetValue(4, 1, 12600).buildCommand());
        assertArrayEquals(bytes(0xFF, 0xF1), new ARBPacketHelo().buildCommand());
        assertArrayEquals(bytes(0xFF, 0x01, 0x00, 0x06, 0x00, 0x01, 0xF8), ARBPacketCommandUpdate.ARBPacketCommandInitiateUpdate().buildCommand());
        assertArrayEquals(bytes(0xFF, 0x0E), ARBPacketCommandUpdate.ARBPacketCommandDataComplete().buildCommand());
        // Address and checksum bytes are copied into the frame in the order given, straight after
        // the two header bytes.
        byte[] address = bytes(0, 0, 0x40, 0), crc = bytes(0x7F, 0x5D, 0x11, 0xA6);
        assertArrayEquals(bytes(0xFF, 0x04, 0, 0, 0x40, 0, 0x7F, 0x5D, 0x11, 0xA6),
                ARBPacketCommandUpdate.ARBPacketCommandStorageAddressChecksum(address, crc).buildCommand());
        byte[] data = new byte[32];
        data[31] = 9;
        byte[] frame = ARBPacketCommandUpdate.ARBPacketCommandDataPacket(7, data).buildCommand();
        // A 32-byte data packet gives a 34-byte frame: two header bytes, then the data, so the
        // last data byte (9) lands at index 33.
        assertEquals(34, frame.length);
        assertEquals(0x0C, frame[1]);
        assertEquals(9, frame[33]);
    }

    @Test
    public void framesAreParsedFromTheStream() throws Exception {
        Queue<Byte> queue = new LinkedList<>();
        // junk before the start byte is dropped; a value frame is whole at its seventh byte
        ARBPacket packet = feed(queue, 0x12, 0xFF, 0x01, 0x04, 0x01, 0xFF, 0xFE);
        // The leading 0x12 is dropped, leaving six bytes from the start byte: one short of a value
        // frame. The 0xFF inside the data is not taken as a new start.
        assertNull(packet);
        packet = feed(queue, 0x00);
        assertEquals(ARBPacket.TYPE_COMMAND, packet.packetType);
        assertEquals(4, packet.module);
        assertEquals(1, packet.item);
        // The data is the two bytes high first: 0xFF × 256 + 0xFE = 65534.
        assertEquals(65534, packet.data);

        // The same queue is reused; nothing from the previous frame may be left in it, or this
        // HELO would not decode.
        assertEquals(ARBPacket.TYPE_HELO, feed(queue, 0xFF, 0xF1).packetType);

        // update replies are padded to seven bytes and go to the updater (misc item 6)
        packet = feed(queue, 0xFF, 0x03, 0xF2, 0, 0, 0, 0);
        // Reply byte 0xF2 gives ACK, and the byte before it is kept as the command the reply
        // answers.
        assertEquals(ARBPacket.TYPE_ACK, packet.packetType);
        assertEquals(3, packet.command);
        assertEquals(0, packet.module);
        // The reply is addressed to module 0, item 6 whatever command it answers.
        assertEquals(6, packet.item);
        packet = feed(queue, 0xFF, 0x0D, 0xF3, 0, 0, 0, 0);
        // Reply byte 0xF3 gives NACK.
        assertEquals(ARBPacket.TYPE_NACK, packet.packetType);
        assertEquals(0x0D, packet.command);

        // a whole frame with a longer payload carries its checksum in the last byte
        packet = new ARBPacket(bytes(0xFF, 0x01, 0x04, 0x01, 0x31, 0x38, 0x07, 0x91));
        // Built from a whole frame, dataBytes is everything between the item byte and the final
        // checksum byte, here three bytes rather than two.
        assertArrayEquals(bytes(0x31, 0x38, 0x07), packet.dataBytes);
    }

    @Test
    public void aLoneUpdateReplyIsParsedAtItsThirdByte() {
        // the controller answers an update command with three bytes and then waits for the next one
        ARBPacket packet = feed(new LinkedList<>(), 0xFF, 0x04, 0xF2);
        // Three bytes are enough here, unlike the padded seven above, so the parser must not wait
        // for the rest of a value frame.
        assertEquals(ARBPacket.TYPE_ACK, packet.packetType);
        assertEquals(4, packet.command);
        assertEquals(6, packet.item);
    }

    /**
     * Keeps only the last packet decoded: if several complete during one call, the earlier ones
     * are not returned. Returns null when none completes.
     */
    private static ARBPacket feed(Queue<Byte> queue, int... values) {
        ARBPacket packet = null;
        for (int value : values) {
            queue.add((byte) value);
            ARBPacket decoded = ARBPacket.fromInputQueue(queue);
            if (decoded != null)
                packet = decoded;
        }
        return packet;
    }

    /**
     * Lets frames be written as unsigned hex; the cast keeps the low eight bits, so 0xFF becomes
     * byte -1. Package-private for use by other serial tests.
     */
    static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++)
            result[i] = (byte) values[i];
        return result;
    }
}
