package au.com.belrevik.app.serial;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import au.com.belrevik.app.App;
import au.com.belrevik.app.ControllerRecorder;
import au.com.belrevik.app.GlobalSettingsHub;
import au.com.belrevik.app.battery.BatteryHub;
import au.com.belrevik.app.stubs.ControllerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The Bluetooth link to the controller stand-in, through ARBSerial's own detection loop.
 */
@RunWith(RobolectricTestRunner.class)
public class ControllerLinkTest {

    private ControllerStandIn controller;

    @Before
    public void setUp() throws Exception {
        App.APP_MODE_UPDATE = false;
        // ARBSerial outlives each test's application: drop the device and demo an earlier test left
        ControllerRecorder.resetLink();
        // A fresh hub, listening for the link as the app's own is from its start
        GlobalSettingsHub.clearInstance();
        GlobalSettingsHub.getInstance();
        controller = ControllerStandIn.attach();
    }

    @After
    public void tearDown() throws Exception {
        controller.close();
        // no link to the box that is gone, nor what it reported, is left for later tests
        ControllerRecorder.resetLink();
        GlobalSettingsHub.clearInstance();
    }

    @Test
    public void linkComesUpAnswersGetsAndTakesSets() throws Exception {
        final GlobalSettingsHub settings = GlobalSettingsHub.getInstance();
        assertTrue(ControllerStandIn.runUntil(() -> App.controllerIsConnected() && settings.getFirmwareMemoryBank() == 0
                && ControllerStandIn.ADDRESS.equals(settings.getBluetoothAddressController()), 20000));
        assertTrue(ARBSerial.getInstance().serialDevice instanceof ARBDeviceBluetooth);
        assertEquals(2, settings.getFirmwareMajorVersionNumber());
        assertEquals(1, settings.getFirmwareMinorVersionNumber());
        assertEquals(12, settings.getFirmwareBuildNumber());

        // a hub's SET, in the controller's millivolts as the firmware version calls for
        BatteryHub.getInstance().exportValue(BatteryHub.Key.Battery1LowVoltageAlarm, 11.5f);
        assertTrue(ControllerStandIn.runUntil(() -> Integer.valueOf(11500).equals(controller.getValue(4, 1)), 15000));

        // the link stays up past the app's 3.5 s silence limit
        Thread.sleep(4500);
        assertTrue(App.controllerIsConnected());
    }
}
