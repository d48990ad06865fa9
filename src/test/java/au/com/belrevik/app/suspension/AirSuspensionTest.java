/*
 * Drives the air-suspension panel and settings screen in a Robolectric activity, calling the
 * module's click handler as the main screen forwards taps, while ControllerRecorder collects the
 * packets bound for the controller. Setup puts the hubs in a known state (kPa, split front and
 * rear, maxima 240 and 500, mode 0, front left at 200), builds the panel, lets pending work run
 * and then clears the recorder, so each test sees only its own packets. Every packet checked is
 * for module 5. Time moves with the main looper's idleFor; the debounce tests also sleep on the
 * real clock before idling, since idling alone is not enough.
 */
package au.com.belrevik.app.suspension;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import au.com.belrevik.app.App;
import au.com.belrevik.app.ControllerRecorder;
import au.com.belrevik.app.GlobalSettingsHub;
import au.com.belrevik.app.ModuleRegistry;
import au.com.belrevik.app.R;
import au.com.belrevik.app.Screens;
import au.com.belrevik.app.serial.packets.ARBPacket;
import au.com.belrevik.app.ui.views.ARBEditText;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Air-suspension panel and settings, driven as the main screen drives them, with a recorder in
 * place of the controller link.
 */
@RunWith(RobolectricTestRunner.class)
public class AirSuspensionTest {

    @Rule
    public final Screens screens = new Screens();

    /**
     * The recorder standing in for the link; its sent list is cleared once setup has finished.
     */
    private ControllerRecorder controller;
    private AirSuspensionHub hub;
    private AirSuspensionModule module;
    /**
     * Parent passed to createPanelView and to handleOnButtonClick, as the main screen does.
     */
    private FrameLayout container;
    private View panel;

    @Before
    public void setUp() throws Exception {
        controller = ControllerRecorder.install();

        // The press guard's last press may come from an earlier test's (reset) clock.
        java.lang.reflect.Field lastPress = App.class.getDeclaredField("lastButtonPress");
        lastPress.setAccessible(true);
        lastPress.setLong(null, 0);

        // Pressures are set in kPa so the values shown and sent below are the same numbers that
        // are exported.
        GlobalSettingsHub.getInstance().exportValue(GlobalSettingsHub.Key.PressureUnit, GlobalSettingsHub.PressureUnit.KPA);
        hub = AirSuspensionHub.getInstance();
        hub.exportValue(AirSuspensionHub.Key.DeflateDisable, false);
        hub.exportValue(AirSuspensionHub.Key.FrontConfig, AirSuspensionHub.Configuration.SPLIT);
        hub.exportValue(AirSuspensionHub.Key.RearConfig, AirSuspensionHub.Configuration.SPLIT);
        hub.exportValue(AirSuspensionHub.Key.FrontMaxPressure, 240);
        hub.exportValue(AirSuspensionHub.Key.RearMaxPressure, 500);
        // Mode 0 is selected before its front-left value is set, so the panel opens on 200 kPa.
        hub.setMode(0);
        hub.exportValue(AirSuspensionHub.Key.Mode0FrontLeftValue, 200);

        Activity activity = screens.open(Activity.class);
        container = new FrameLayout(activity);
        activity.setContentView(container);
        module = (AirSuspensionModule) ModuleRegistry.getInstance().getModuleForType(6);
        panel = module.createPanelView(activity, container);
        container.addView(panel);
        // Idling a second lets the panel's posted work finish; the clear below then drops whatever
        // building the panel sent.
        idle(Duration.ofSeconds(1));
        controller.sent.clear();
    }

    @After
    public void tearDown() {
        ControllerRecorder.remove();
    }

    private static void idle(Duration d) {
        shadowOf(Looper.getMainLooper()).idleFor(d);
    }

    /** As MainActivity forwards a tap on a panel view. */
    private void tap(View v) {
        // Waiting 600 ms before every tap gets past the press guard, so tests that tap twice in a
        // row are not swallowed.
        idle(Duration.ofMillis(600));
        module.handleOnButtonClick(v, v.getId(), container);
    }

    /**
     * Checks only command, item and data; the module must always be 5.
     */
    private static void assertPacket(ARBPacket p, int command, int item, int data) {
        assertEquals(command, p.command);
        assertEquals(5, p.module);
        assertEquals(item, p.item);
        assertEquals(data, p.data);
    }

    /**
     * The left tile inside the split front-axle layout.
     */
    private View frontLeftTile() {
        return panel.findViewById(R.id.config_front_split).findViewById(R.id.checkableFrameLeft);
    }

    @Test
    public void pressureChangeReachesTheControllerAfterTheDebounce() throws Exception {
        View tile = frontLeftTile();
        // Selecting a tile shows the pressure step buttons.
        tap(tile);
        assertEquals(View.VISIBLE, panel.findViewById(R.id.pressureChangeButtonHolder).getVisibility());

        panel.findViewById(R.id.increment).performClick();
        // One increment adds 10 kPa, so 200 becomes 210 on the tile at once.
        assertEquals("210", ((TextView) tile.findViewById(R.id.pressure_value)).getText().toString());
        assertTrue("nothing is sent before the debounce", controller.sent.isEmpty());

        // After 1.3 s of real time and a short idle the debounce has passed: exactly one set on
        // item 10 with 210 goes out and the hub holds 210.
        Thread.sleep(1300);
        idle(Duration.ofMillis(100));
        assertEquals(1, controller.sent.size());
        assertPacket(controller.sent.get(0), ARBPacket.COMMAND_SET_VALUE, 10, 210);
        assertEquals(210, hub.getIntValue(AirSuspensionHub.Key.Mode0FrontLeftValue));
    }

    @Test
    public void steppingStopsAtTheAxleMaximum() throws Exception {
        tap(frontLeftTile());
        View increment = panel.findViewById(R.id.increment);
        // Six steps from 200 would reach 260, but the value stops at the front maximum of 240,
        // which is also what is sent.
        for (int i = 0; i < 6; i++) increment.performClick();
        assertEquals("240", ((TextView) frontLeftTile().findViewById(R.id.pressure_value)).getText().toString());

        Thread.sleep(1300);
        idle(Duration.ofMillis(100));
        assertPacket(controller.sent.get(0), ARBPacket.COMMAND_SET_VALUE, 10, 240);
    }

    @Test
    public void pressureChangeIsKeptWhenTheTileIsDeselectedBeforeTheDebounce() throws Exception {
        tap(frontLeftTile());
        panel.findViewById(R.id.increment).performClick();
        // The second tap deselects the tile within the debounce, yet the pending 210 is still
        // stored.
        tap(frontLeftTile());

        Thread.sleep(1300);
        idle(Duration.ofMillis(100));
        assertEquals(210, hub.getIntValue(AirSuspensionHub.Key.Mode0FrontLeftValue));
    }

    @Test
    public void steppingToAMaximumOffTheTenKpaStepsSendsThatMaximum() throws Exception {
        // Front maximum 245 with the value at 240: one 10 kPa step would give 250, so it stops at
        // 245 instead.
        hub.exportValue(AirSuspensionHub.Key.FrontMaxPressure, 245);
        hub.exportValue(AirSuspensionHub.Key.Mode0FrontLeftValue, 240);
        tap(frontLeftTile());
        panel.findViewById(R.id.increment).performClick();
        assertEquals("245", ((TextView) frontLeftTile().findViewById(R.id.pressure_value)).getText().toString());

        Thread.sleep(1300);
        idle(Duration.ofMillis(100));
        assertEquals(245, hub.getIntValue(AirSuspensionHub.Key.Mode0FrontLeftValue));
    }

    @Test
    public void modeListStillOpensOnThePanelAfterTheFullscreenWasShown() {
        // Opening the fullscreen first must not leave the panel's mode list unable to open.
        screens.open(AirSuspensionFullscreenActivity.class);

        tap(panel.findViewById(R.id.dropdownButton));
        assertEquals(View.VISIBLE, panel.findViewById(R.id.modePanel).getVisibility());
    }

    @Test
    public void modeChangeSendsTheModeThenReadsEveryItem() {
        tap(panel.findViewById(R.id.dropdownButton));
        assertEquals(View.VISIBLE, panel.findViewById(R.id.modePanel).getVisibility());

        // mode_2 is zero-based: it sends item 8 = 2, hides the list and labels the button "Mode
        // 3".
        tap(panel.findViewById(R.id.mode_2));
        assertEquals(View.GONE, panel.findViewById(R.id.modePanel).getVisibility());
        assertEquals("Mode 3", ((TextView) panel.findViewById(R.id.dropdownButton)).getText().toString());
        // The mode set comes first, then 25 gets, starting with item 0 and ending with item 25.
        assertEquals(1 + 25, controller.sent.size());
        assertPacket(controller.sent.get(0), ARBPacket.COMMAND_SET_VALUE, 8, 2);
        assertPacket(controller.sent.get(1), ARBPacket.COMMAND_GET_VALUE, 0, 0);
        assertPacket(controller.sent.get(25), ARBPacket.COMMAND_GET_VALUE, 25, 0);
    }

    @Test
    public void joinedAxleTakesTheRightWheelOnModeChangeAndDisabledDeflateLocksTheList() {
        // On a joined rear axle mode 1's right-wheel pressure (300), not the left one (100), is
        // the one that counts.
        hub.exportValue(AirSuspensionHub.Key.RearConfig, AirSuspensionHub.Configuration.JOINED);
        hub.exportValue(AirSuspensionHub.Key.Mode1RearLeftValue, 100);
        hub.exportValue(AirSuspensionHub.Key.Mode1RearRightValue, 300);
        // Drops packets caused by these exports so the indexes below start at the mode change.
        controller.sent.clear();

        tap(panel.findViewById(R.id.dropdownButton));
        tap(panel.findViewById(R.id.mode_1));
        // The second packet after the mode change sets item 16 to the right wheel's 300.
        assertPacket(controller.sent.get(1), ARBPacket.COMMAND_SET_VALUE, 16, 300);
        assertEquals("300", ((TextView) panel.findViewById(R.id.config_rear_joined).findViewById(R.id.pressure_value)).getText().toString());

        // With deflate disabled the mode list stays shut when tapped and the wheel tiles are
        // disabled.
        hub.exportValue(AirSuspensionHub.Key.DeflateDisable, true);
        tap(panel.findViewById(R.id.dropdownButton));
        assertEquals(View.GONE, panel.findViewById(R.id.modePanel).getVisibility());
        assertFalse(frontLeftTile().isEnabled());
    }

    @Test
    public void settingsSendLayoutRangeAndDeflateChoices() {
        AirSuspensionSettingsActivity settings = screens.open(AirSuspensionSettingsActivity.class);
        controller.sent.clear();

        settings.findViewById(R.id.btnJoinedRear).performClick();
        // The joined-rear button sends item 3 with the joined value as soon as it is clicked.
        assertPacket(controller.sent.get(0), ARBPacket.COMMAND_SET_VALUE, 3, AirSuspensionHub.Configuration.JOINED);

        // A maximum below the minimum is refused with an error; a valid one is sent.
        enterPressure(settings, R.id.editTextMaxPressureFront, "0");
        // A maximum of 0 brings up an error dialog and the field keeps its previous 240.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("240", ((TextView) settings.findViewById(R.id.editTextMaxPressureFront)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();
        enterPressure(settings, R.id.editTextMaxPressureFront, "400");
        // A valid maximum goes out as item 2; it is checked on the last packet, as other packets
        // may precede it.
        assertPacket(controller.sent.get(controller.sent.size() - 1), ARBPacket.COMMAND_SET_VALUE, 2, 400);

        // Disabling deflate asks first: Cancel keeps it, OK sends it.
        ToggleButton disable = settings.findViewById(R.id.deflateDisableButton);
        // Count before the toggle, so the cancel path can be shown to send nothing.
        int before = controller.sent.size();
        disable.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(Duration.ofMillis(100));
        // Cancel leaves the toggle unchecked and sends nothing.
        assertFalse(disable.isChecked());
        assertEquals(before, controller.sent.size());
        disable.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(Duration.ofMillis(100));
        // OK sends item 7 = 1.
        assertPacket(controller.sent.get(controller.sent.size() - 1), ARBPacket.COMMAND_SET_VALUE, 7, 1);
    }

    @Test
    public void deflateDisableDismissedWithBackIsNotKeptOnTheToggle() {
        AirSuspensionSettingsActivity settings = screens.open(AirSuspensionSettingsActivity.class);
        ToggleButton disable = settings.findViewById(R.id.deflateDisableButton);
        disable.performClick();
        // Dismissing with Back must act like Cancel: the toggle stays unchecked and the hub keeps
        // deflate enabled.
        ShadowDialog.getLatestDialog().onBackPressed();
        idle(Duration.ofMillis(100));
        assertFalse(disable.isChecked());
        assertFalse(hub.getBoolValue(AirSuspensionHub.Key.DeflateDisable));
    }

    /** Long press opens the keypad; its result comes back as the keypad returns it. */
    private void enterPressure(AirSuspensionSettingsActivity settings, int id, String value) {
        // A two-second idle before each entry so the long press is not lost to earlier posted
        // work.
        idle(Duration.ofSeconds(2));
        ARBEditText field = settings.findViewById(id);
        field.performLongClick();
        // Takes the keypad intent started for a result and answers it with the "value" and
        // "view_id" extras the settings screen reads.
        Intent keypad = shadowOf(settings).getNextStartedActivityForResult().intent;
        shadowOf(settings).receiveResult(keypad, Activity.RESULT_OK,
                new Intent().putExtra("value", value).putExtra("view_id", id));
        idle(Duration.ofMillis(100));
    }
}
