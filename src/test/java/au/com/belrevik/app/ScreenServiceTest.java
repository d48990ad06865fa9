/*
 * Drives ScreenService through Robolectric. Each test gets a fresh started service and a cleared
 * GlobalSettingsHub, and teardown destroys the service, resets the controller link and clears the
 * hub again. The tests cover night brightness taken from the beam input in demo mode, and the wake
 * lock and front screen that follow accessory power. They also check that destroying the service
 * releases the lock. The main looper is drained after each step, so work posted by the service
 * runs before the asserts.
 */
package au.com.belrevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

import au.com.belrevik.app.serial.packets.ARBPacketCommand;
import au.com.belrevik.app.ui.activities.GlobalSettingsActivity;
import au.com.belrevik.app.ui.activities.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class ScreenServiceTest {

    @Rule
    public final Screens screens = new Screens();
    private Application app;
    private ServiceController<ScreenService> service;

    @Before
    public void start() {
        // Runs before the service is created, so values left by earlier tests never reach it.
        GlobalSettingsHub.clearInstance();
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(ScreenService.class).create().startCommand(0, 1);
        idle();
    }

    @After
    public void stop() throws Exception {
        service.destroy();
        // Leaves no link and a fresh detection loop, as at app start, for the next test.
        ControllerRecorder.resetLink();
        GlobalSettingsHub.clearInstance();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int brightness() {
        // -1 means the setting has never been written.
        return Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1);
    }

    @Test
    public void beamInputInDemoSetsTheNightBrightness() {
        // Demo mode is set first, since no controller link is installed in this test.
        GlobalSettingsHub.getInstance().exportValue(GlobalSettingsHub.Key.DemoMode, true);
        GlobalSettingsActivity settings = screens.open(GlobalSettingsActivity.class);
        SeekBar night = settings.findViewById(R.id.settings_night_brightness);
        // Progress 40 is 40 %, and the input later turns it into 255 × 0.4 = 102.
        night.setProgress(40);
        shadowOf(night).getOnSeekBarChangeListener().onStopTrackingTouch(night);
        idle();
        // Changing the night brightness alone leaves the screen at full 255.
        assertEquals(255, brightness());

        // The first click turns the low-beam input on, and the night value is applied.
        settings.findViewById(R.id.settings_input_low_beam).performClick();
        idle();
        assertEquals(102, brightness());
        Intent apply = shadowOf(app).getNextStartedActivity();
        assertEquals(DummyBrightnessActivity.class.getName(), apply.getComponent().getClassName());
        // The brightness activity gets the same level as a fraction, 0.4.
        assertEquals(0.4f, apply.getFloatExtra("brightness", 0), 0.001f);

        // A second click turns the input off, and full brightness returns.
        settings.findViewById(R.id.settings_input_low_beam).performClick();
        idle();
        assertEquals(255, brightness());
    }

    @Test
    public void accessoryPowerFromTheControllerHoldsTheScreenAwake() throws Exception {
        // the link comes up before the service starts, as App starts it first
        service.destroy();
        // Stops the detection loop and puts a recorder in as the connected link, before the new
        // service is created.
        ControllerRecorder.install();
        service = Robolectric.buildService(ScreenService.class).create().startCommand(0, 1);
        // A battery-changed broadcast is sent before the wake lock is read, and the lock under
        // test is ShadowPowerManager's latest one.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
        idle();
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertFalse(lock.isHeld());
        // Cleared so that the next started activity is the one caused by the accessory packet.
        shadowOf(app).clearNextStartedActivities();

        // No screen is open, so the hub applies the value at once on this thread.
        GlobalSettingsHub.handleIncomingPacket(accessory(1));
        idle();
        assertTrue(lock.isHeld());
        // Accessory power on also brings MainActivity forward.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        GlobalSettingsHub.handleIncomingPacket(accessory(0));
        idle();
        assertFalse(lock.isHeld());
    }

    @Test
    public void endingTheServiceLetsTheScreenSleep() {
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
        idle();
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        // The hub value is set directly instead of through a packet.
        GlobalSettingsHub.getInstance().importValue(GlobalSettingsHub.Key.InputStatusAccessoryPowerOn, 1);
        idle();
        assertTrue(lock.isHeld());

        service.destroy();
        // Only created, not started, so stop() has a live controller to destroy.
        service = Robolectric.buildService(ScreenService.class).create();   // for stop()
        // The lock is checked after destroy, so releasing it must happen as the service ends.
        assertFalse(lock.isHeld());
    }

    /**
     * Module 0, item 0 carries the accessory power state, with data 1 for on and 0 for off.
     */
    private static ARBPacketCommand accessory(int on) {
        ARBPacketCommand packet = new ARBPacketCommand();
        packet.module = 0;
        packet.item = 0;
        packet.data = on;
        return packet;
    }
}
