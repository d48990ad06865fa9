/*
 * Checks the firmware file format and version naming that updates rely on. firmware() builds a
 * file in memory. Each 256-byte page is framed as "--{", the page, ",", a four-byte address and
 * "}--", and is followed by a big-endian CRC-32 over the page and then the address. A footer of
 * parenthesised fields holds 1, the page count, a time in seconds and 0. The tests read such files
 * with DataFileReader, corrupt them by one bit or one byte, and parse and sort FirmwareVersion
 * names. FirmwareUpdateTest reuses name, page, firmware and write to put files on storage.
 */
package au.com.belrevik.app.updates;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import au.com.belrevik.app.CRC;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.CRC32;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The firmware file rules: block checks, reading, names and order.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareFileTest {

    /**
     * The footer stores this time in seconds, while the reader's date is in milliseconds, hence
     * EPOCH * 1000 below.
     */
    static final long EPOCH = 1500000000L;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void blocksAreCheckedAndRead() throws IOException {
        // 0xCBF43926 is the standard CRC-32 check value for the nine ASCII digits "123456789". The
        // check therefore passes only if CRC.sign hashes just the first nine bytes when given
        // length 9.
        assertEquals(0xCBF43926L, CRC.sign("123456789 and more".getBytes(), 9));

        File file = write(folder.newFile(), firmware(2));
        DataFileReader reader = new DataFileReader(file);
        assertTrue(reader.isValid());
        DataBlock block = reader.readDataBlock();
        assertArrayEquals(new byte[] {0, 0, 0x40, 0}, block.getMemoryOffset());
        // Command index 7 yields bytes 224 to 255 of the page, so a page is split into eight
        // 32-byte slices at indexes 0 to 7.
        assertArrayEquals(Arrays.copyOfRange(page(0), 224, 256), block.getDataForCommandIndex(7));
        assertTrue(reader.hasMoreData());
        // readDataBlock does not advance on its own; only incrementDataBlock moves the reader to
        // the next block.
        reader.incrementDataBlock();
        assertArrayEquals(new byte[] {0, 0, 0x41, 0}, reader.readDataBlock().getMemoryOffset());
        assertFalse(reader.hasMoreData());
        assertEquals(EPOCH * 1000, reader.getDataFooter().getEpochDateObject().getTime());

        byte[] bytes = firmware(2);
        // Flipping the lowest bit 100 bytes into the second block breaks that block's checksum,
        // and the whole file must then be rejected.
        bytes[DataBlock.TOTAL_BLOCK_SIZE + 100] ^= 1;
        assertFalse(new DataFileReader(write(folder.newFile(), bytes)).isValid());
        // A file one byte short, which cuts the footer's last byte, must also fail.
        assertFalse(new DataFileReader(write(folder.newFile(), Arrays.copyOf(firmware(2), bytes.length - 1))).isValid());
    }

    @Test
    public void versionsParseAndSortNewestFirst() {
        // Of the fields 2_10_3_1, the first three form the shown version V2.10.3 and the fourth is
        // the controller data bank, 1.
        FirmwareVersion version = new FirmwareVersion(name("2_10_3_1"));
        assertTrue(version.isValid());
        assertEquals("V2.10.3", version.toString());
        assertEquals(1, version.getControllerDataBank());
        assertTrue(new FirmwareVersion(name("2_10_3_1").toLowerCase()).isValid());
        // The rejected names have a zero major and minor, a bank of 2, only three fields, and a
        // non-numeric minor.
        for (String invalid : new String[] {"0_0_5_0", "2_1_0_2", "2_1_0", "2_x_0_0"})
            assertFalse(invalid, new FirmwareVersion(name(invalid)).isValid());
        // This name is not built from UPDATE_FILE_NAME_PRE and UPDATE_FILE_NAME_EXT, so it fails
        // even though its numbers are valid.
        assertFalse(new FirmwareVersion("firmware_2_1_0_0.bin").isValid());

        FirmwareVersion[] versions = {new FirmwareVersion(name("2_1_5_0")), new FirmwareVersion(name("2_10_0_1")),
                new FirmwareVersion(name("3_0_0_0")), new FirmwareVersion(name("2_1_12_1"))};
        // The sort compares each field as a number and puts the newest first, so 2.10.0 ranks
        // above 2.1.12 although "2.1" would come first as text.
        Arrays.sort(versions);
        assertEquals("[V3.0.0, V2.10.0, V2.1.12, V2.1.5]", Arrays.toString(versions));
        // the bank does not make a version newer
        assertFalse(new FirmwareVersion(2, 1, 12, 1).isNewerThan(new FirmwareVersion(2, 1, 12, 0)));
        // A version built from numbers rather than from a file name has no file name.
        assertNull(new FirmwareVersion(2, 1, 12, 1).getFirmwareFileName());
    }

    static String name(String fields) {
        return FirmwareVersion.UPDATE_FILE_NAME_PRE + fields + FirmwareVersion.UPDATE_FILE_NAME_EXT;
    }

    /**
     * Byte i of page index is i * 7 + index, truncated to a byte, so pages differ from one
     * another; for example page 1, byte 2 is 15.
     */
    static byte[] page(int index) {
        byte[] data = new byte[256];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) (i * 7 + index);
        return data;
    }

    /** A file of the given number of pages at 0x4000, 0x4100, ... with its footer. */
    static byte[] firmware(int pages) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int p = 0; p < pages; p++) {
            // The address is big-endian, with page p at 0x4000 + p * 0x100; page 2, for example,
            // sits at 0x4200.
            byte[] offset = {0, 0, (byte) (0x40 + p), 0};
            CRC32 crc = new CRC32();
            crc.update(page(p));
            // The checksum covers the page first and then its address, the same order
            // ControllerStandIn checks before it stores a page.
            crc.update(offset);
            out.write("--{".getBytes());
            out.write(page(p));
            out.write(',');
            out.write(offset);
            out.write("}--".getBytes());
            out.write(int32(crc.getValue()));
        }
        // The footer is four parenthesised fields: 1, the page count, the time and 0.
        out.write(new byte[] {'(', 1, ')', '('});
        out.write(int32(pages));
        out.write(new byte[] {')', '('});
        out.write(int32(EPOCH));
        out.write(new byte[] {')', '(', 0, ')'});
        return out.toByteArray();
    }

    static File write(File file, byte[] bytes) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    /**
     * Only the low 32 bits are written, most significant byte first, so a CRC value up to
     * 0xFFFFFFFF fits exactly.
     */
    private static byte[] int32(long value) {
        return new byte[] {(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }
}
