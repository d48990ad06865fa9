/*
 * Drives the inclinometer feature under Robolectric: controller values go through the same packet
 * handlers the serial thread uses, and the tests then check the gauge texts, the alarm sound and
 * the settings screen. Setup captures every MediaPlayer through a shadow create listener, reloads
 * the alarm so its player is captured, and switches accessory power on so the gauges are active.
 * Teardown puts accessory power back to what setup found and unloads the alarm. Each test resets
 * the hub values it exported in a finally block, so later tests start from the same hub state.
 */
package au.com.belrevik.app.inclinometer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import au.com.belrevik.app.App;
import au.com.belrevik.app.ControllerRecorder;
import au.com.belrevik.app.GlobalSettingsHub;
import au.com.belrevik.app.ModuleRegistry;
import au.com.belrevik.app.R;
import au.com.belrevik.app.Screens;
import au.com.belrevik.app.serial.packets.ARBPacketCommand;
import au.com.belrevik.app.ui.views.ARBEditText;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InclinometerTest {

    @Rule
    public final Screens screens = new Screens();

    /**
     * Every MediaPlayer created while a test runs, in creation order, filled by the create
     * listener set in loadAlarmSound.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    /**
     * The global accessory-power flag as it was before setup forced it on, so teardown can restore
     * it.
     */
    private boolean accessoryPowerWasOn;

    /** A value as the serial thread hands it to the hub of its module. */
    private static void receive(int module, int item, int data) {
        ARBPacketCommand packet = new ARBPacketCommand();
        packet.module = module;
        packet.item = item;
        packet.data = data;
        // Module 7 is routed to the inclinometer hub; any other module number, including 0 used
        // for accessory power, goes to the global settings hub.
        if (module == 7)
            InclinometerHub.handleIncomingPacket(packet);
        else
            GlobalSettingsHub.handleIncomingPacket(packet);
        // The handlers may post work to the main looper; idling it here runs that work, so the
        // views and the alarm player are up to date when the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Shorthand for inclinometer items, which are always module 7.
     */
    private static void receive(int item, int data) {
        receive(7, item, data);
    }

    /** The alarm sound the hub would play: the bundled raw resource, prepared. */
    private MediaPlayer alarmPlayer() {
        // Relies on the alarm's player being the most recently created one; with an empty list
        // this throws IndexOutOfBoundsException.
        return players.get(players.size() - 1);
    }

    @Before
    public void loadAlarmSound() {
        // The shadow player only knows sources registered here: this gives the bundled alarm
        // resource a 500 ms duration and no preparation delay, so the alarm can prepare and play.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
                + App.getInstance().getPackageName() + "/raw/inclinometer_alarm"), new ShadowMediaPlayer.MediaInfo(500, 0));
        // Must be set before reloadInstance below, or the alarm's player would be created unseen
        // and alarmPlayer would pick the wrong one or fail.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        InclinometerAlarm.reloadInstance();
        shadowOf(Looper.getMainLooper()).idle();
        // Read before the receive below overwrites the flag, otherwise teardown would always
        // restore "on".
        accessoryPowerWasOn = GlobalSettingsHub.getInstance().getBoolValue(GlobalSettingsHub.Key.InputStatusAccessoryPowerOn, false);
        receive(0, 0, 1);       // accessory power on: the gauges are active
    }

    @After
    public void restoreAccessoryPowerAndAlarm() {
        // Restores accessory power through the same packet path that setup used to turn it on.
        receive(0, 0, accessoryPowerWasOn ? 1 : 0);
        InclinometerAlarm.getInstance().Unload();
    }

    @Test
    public void angleReachesGaugeOfItsAxisAndAlarmSoundsPastSetpoint() {
        InclinometerHub hub = InclinometerHub.getInstance();
        // The module registered for type 7 is cast to the inclinometer module; its fullscreen
        // intent, built with true, must open on the pitch gauge as asserted below.
        InclinometerModule pitch = (InclinometerModule) ModuleRegistry.getInstance().getModuleForType(7);
        Activity host = screens.open(Activity.class);
        Intent intent = pitch.getFullscreenIntent(host, true);
        InclinometerFullscreenActivity activity = screens.open(InclinometerFullscreenActivity.class, intent);
        View fullscreen = activity.findViewById(R.id.root);
        assertEquals(InclinometerModule.InclinometerType.PITCH, ((InclinometerView) fullscreen.findViewById(R.id.inclinometer_view)).getType());
        FrameLayout container = new FrameLayout(activity);
        // The panel is built into a detached container; both it and the fullscreen view are
        // checked, so a value must reach every gauge view, not only the visible screen.
        View panel = pitch.createPanelView(activity, container);
        container.addView(panel);

        try {
            // Setpoint 20 is below the 25 degrees fed next, yet the sound only starts once the
            // controller reports item 7, so the app does not compare angle and setpoint itself.
            hub.exportValue(InclinometerHub.Key.PitchAlarmSetpoint, 20);
            hub.exportValue(InclinometerHub.Key.PitchAlarmIsEnabled, true);
            receive(5, 115);    // 25 degrees nose up; 90 is level
            String degrees = activity.getString(R.string.angle_degrees_symbol);
            // 115 minus 90 gives 25; the maximum also reads 25 because it is the first reading
            // since PitchMax was last reset to 0.
            for (View root : new View[] { panel, fullscreen }) {
                assertEquals("25" + degrees, ((TextView) root.findViewById(R.id.inclinometer_current_angle)).getText().toString());
                assertEquals("25" + degrees, ((TextView) root.findViewById(R.id.inclinometer_max_value)).getText().toString());
                assertEquals("20" + degrees, ((TextView) root.findViewById(R.id.inclinometer_alarm_value)).getText().toString());
            }
            // Enabled and past the setpoint, but still silent until the controller's alarm report
            // arrives.
            assertFalse(alarmPlayer().isPlaying());

            receive(7, 1);      // the controller reports the pitch past the setpoint
            assertTrue(alarmPlayer().isPlaying());
            // While the alarm is on, the panel's current-angle text sits on a plain red
            // background.
            assertEquals(activity.getResources().getColor(R.color.red),
                    ((ColorDrawable) panel.findViewById(R.id.inclinometer_current_angle).getBackground()).getColor());

            receive(7, 0);
            // The controller clearing item 7 stops the sound.
            assertFalse(alarmPlayer().isPlaying());
        } finally {
            // Disabling the alarm and zeroing the stored maximum keeps this test's 25 degrees from
            // showing up in later tests.
            hub.exportValue(InclinometerHub.Key.PitchAlarmIsEnabled, false);
            hub.exportValue(InclinometerHub.Key.PitchMax, 0);
        }
    }

    @Test
    public void liveValueLetsPollingServiceSoundAnAlarmMadeAudibleMeanwhile() {
        InclinometerHub hub = InclinometerHub.getInstance();
        // The polling service is only created, not started; creation alone is enough for the
        // behaviour checked here.
        ServiceController<InclinometerPollingService> service = Robolectric.buildService(InclinometerPollingService.class).create();
        try {
            receive(10, 1);     // roll past the setpoint, alarm not audible
            assertFalse(alarmPlayer().isPlaying());
            hub.exportValue(InclinometerHub.Key.RollAlarmIsEnabled, true);
            // Making the alarm audible while the roll alarm is already reported does not start the
            // sound at once.
            assertFalse(alarmPlayer().isPlaying());

            receive(8, 70);     // next live roll value
            // The next live roll value on item 8 is what lets the service start the sound that
            // became audible in the meantime.
            assertTrue(alarmPlayer().isPlaying());
        } finally {
            // Clears the reported roll alarm before disabling it and zeroing the roll maximum,
            // leaving the hub as it was.
            receive(10, 0);
            hub.exportValue(InclinometerHub.Key.RollAlarmIsEnabled, false);
            hub.exportValue(InclinometerHub.Key.RollMax, 0);
            service.destroy();
        }
    }

    @Test
    public void settingsCapAlarmAngleAt45AndSendIt() throws Exception {
        // Replaces the controller link with a recorder of sent values until remove is called in
        // finally.
        ControllerRecorder device = ControllerRecorder.install();
        try {
            InclinometerSettingsActivity activity = screens.open(InclinometerSettingsActivity.class);
            ARBEditText setpoint = activity.findViewById(R.id.inclinometer_alarm_setpoint);
            // The field commits on focus loss, so the edit is wrapped in gainFocus and loseFocus
            // as a user would do it.
            setpoint.gainFocus();
            setpoint.setText("60");
            setpoint.loseFocus();

            // An entry of 60 is capped to 45 in the field itself.
            assertEquals("45", setpoint.getText().toString());
            // Exactly one set goes to module 7, item 9 with the capped 45, in the recorder's
            // "item=value" form.
            assertEquals(Arrays.asList("9=45"), device.sets(7));
            // The capped value is also saved, under the roll setpoint key in the "Inclinometer"
            // settings.
            assertEquals(45, App.getSettings("Inclinometer").getInt(InclinometerHub.kRollAlarmSetpoint, 0));
        } finally {
            ControllerRecorder.remove();
            // Puts the roll setpoint back to 0 for later tests.
            InclinometerHub.getInstance().exportValue(InclinometerHub.Key.RollAlarmSetpoint, 0);
        }
    }
}
