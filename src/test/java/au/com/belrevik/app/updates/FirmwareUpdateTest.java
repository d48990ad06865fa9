package au.com.belrevik.app.updates;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import au.com.belrevik.app.App;
import au.com.belrevik.app.ControllerRecorder;
import au.com.belrevik.app.GlobalSettingsHub;
import au.com.belrevik.app.R;
import au.com.belrevik.app.Screens;
import au.com.belrevik.app.serial.packets.ARBPacket;
import au.com.belrevik.app.stubs.ControllerStandIn;
import au.com.belrevik.app.ui.activities.GlobalSettingsActivity;
import au.com.belrevik.app.ui.activities.UpdateActivity;

import java.io.File;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The firmware update from the settings' check to the controller stand-in, and its error paths.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {

    @Rule
    public final Screens screens = new Screens();

    private ControllerStandIn controller;
    private File root;

    @Before
    public void setUp() throws Exception {
        // APP_MODE_UPDATE is static and outlives each test, so every test starts, and tearDown
        // ends it, out of update mode.
        App.APP_MODE_UPDATE = false;
        // ARBSerial outlives each test's application: drop the device and demo an earlier test left
        ControllerRecorder.resetLink();
        // A fresh hub, listening for the link as the app's own is from its start
        GlobalSettingsHub.clearInstance();
        GlobalSettingsHub.getInstance();
        // Firmware files are written to Robolectric's external storage root, where the update
        // screens look for them.
        root = Environment.getExternalStorageDirectory();
        root.mkdirs();
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            controller.close();
            // no link to the box that is gone is left for later tests
            ControllerRecorder.resetLink();
        }
        App.APP_MODE_UPDATE = false;
    }

    @Test
    public void fileOnStorageIsFoundPushedPageByPageAndCompleted() throws Exception {
        // V2.2.0 for bank 1, while the controller runs V2.1 from bank 0
        File file = FirmwareFileTest.write(new File(root, FirmwareFileTest.name("2_2_0_1")), FirmwareFileTest.firmware(3));
        controller = ControllerStandIn.attach();
        assertTrue(ControllerStandIn.runUntil(() -> App.controllerIsConnected() && GlobalSettingsHub.getInstance().getFirmwareMemoryBank() == 0, 20000));

        GlobalSettingsActivity settings = screens.open(GlobalSettingsActivity.class);
        settings.findViewById(R.id.settings_check_updates).performClick();
        // The check-updates click only records the next intent, so the test opens UpdateActivity
        // itself with that same intent.
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(UpdateActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(App.APP_MODE_UPDATE);

        UpdateActivity update = screens.open(UpdateActivity.class, intent);
        update.findViewById(R.id.StartButton).performClick();
        // the app leaves update mode once the controller has acknowledged data complete
        assertTrue(ControllerStandIn.runUntil(() -> controller.isUpdateComplete() && !App.APP_MODE_UPDATE, 20000));

        Map<Long, byte[]> pages = controller.getFirmwarePages();
        assertEquals(Arrays.asList(0x4000L, 0x4100L, 0x4200L), Arrays.asList(pages.keySet().toArray()));
        for (int p = 0; p < 3; p++)
            assertArrayEquals(FirmwareFileTest.page(p), pages.get(0x4000L + p * 0x100));
        // The progress text must reach 100% once the last page is acknowledged.
        assertTrue(((TextView) update.findViewById(R.id.textMessage)).getText().toString().contains("100%"));
        assertEquals(update.getString(R.string.update_firmware_complete_restart), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // A completed update must delete the firmware file from storage.
        assertFalse(file.exists());
    }

    @Test
    public void lostReplyResendsTheChecksumAndRestartSendsTheWholeImage() throws Exception {
        ControllerRecorder recorder = ControllerRecorder.install();
        PushFirmwareUpdate update = PushFirmwareUpdate.getInstance(FirmwareFileTest.write(new File(root, "fw"), FirmwareFileTest.firmware(2)), null);
        update.sendInitiateUpdate();
        // Acknowledging command 3, sequence start, moves the update on to sending the first page's
        // address and checksum.
        reply(update, 3, true);
        // no answer to the first page's address and checksum (the 5 s timeout runs on the wall
        // clock): it is sent again
        for (int i = 0; i < 80 && recorder.sent.size() < 4; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        }
        assertArrayEquals(new byte[] {0, 0, 0x40, 0}, lastAddress(recorder));

        // For each of the two pages, this acks command 4 (address and checksum), commands 5 to 12
        // (one for each 32-byte part) and command 13 (page complete); command 12 is sent through
        // the page's data but is not acked here.
        for (int page = 0; page < 2; page++)
            for (int command : new int[] {4, 5, 6, 7, 8, 9, 10, 11, 13})
                reply(update, command, true);
        // the unit refuses data complete: the update starts over from the first page
        reply(update, 14, false);
        // After the refusal, acking sequence start again must bring back the address of the first
        // page, 0x4000.
        reply(update, 3, true);
        assertArrayEquals(new byte[] {0, 0, 0x40, 0}, lastAddress(recorder));
        ControllerRecorder.remove();
    }

    /**
     * Each reply carries item BCHE and is passed straight to handleIncomingPacket, so no serial
     * link is involved.
     */
    private static void reply(PushFirmwareUpdate update, int command, boolean ack) {
        ARBPacket packet = new ARBPacket(ack ? ARBPacket.TYPE_ACK : ARBPacket.TYPE_NACK);
        packet.command = command;
        packet.item = ARBPacket.BCHE;
        update.handleIncomingPacket(packet);
    }

    /**
     * This asserts that the last packet sent was an address-and-checksum command and returns its
     * first four data bytes, the page address.
     */
    private static byte[] lastAddress(ControllerRecorder recorder) {
        ARBPacket last = recorder.sent.get(recorder.sent.size() - 1);
        assertEquals(ARBPacket.COMMAND_STORAGE_ADDRESS_CHECKSUM, last.command);
        return Arrays.copyOf(last.dataBytes, 4);
    }

    @Test
    public void badFileEndsInTheInvalidError() throws Exception {
        byte[] bytes = FirmwareFileTest.firmware(1);
        // Byte 10 lies inside the first page, after the three-byte "--{", so flipping its bit
        // makes that page's checksum fail.
        bytes[10] ^= 1;
        FirmwareFileTest.write(new File(root, FirmwareFileTest.name("2_2_0_1")), bytes);
        // The screen is opened directly, so update mode is set by hand just as the settings check
        // would set it.
        App.APP_MODE_UPDATE = true;
        UpdateActivity update = screens.open(UpdateActivity.class, new Intent()
                .putExtra(UpdateActivity.EXTRA_FILENAME, FirmwareFileTest.name("2_2_0_1"))
                .putExtra(UpdateActivity.EXTRA_FROM_APP, false));

        update.findViewById(R.id.StartButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A file that fails the checks must end in the invalid-update message with error code 200.
        assertEquals(update.getString(R.string.update_invalid) + " Error Code 200", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void backLeavesUpdateMode() {
        App.APP_MODE_UPDATE = true;
        UpdateActivity update = screens.open(UpdateActivity.class, new Intent()
                .putExtra(UpdateActivity.EXTRA_FILENAME, FirmwareFileTest.name("2_2_0_1")));
        // Back from the update screen must clear update mode and finish the activity.
        update.onBackPressed();
        assertFalse(App.APP_MODE_UPDATE);
        assertTrue(update.isFinishing());
    }
}
