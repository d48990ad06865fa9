/*
 * Tests the switchboard accessory buttons on the panel and the fullscreen, and the accessory
 * settings screen, with ControllerRecorder capturing the sets bound for module 3. Setup feeds
 * controller reports straight into SwitchboardHub.handleIncomingPacket, so accessory 1 starts
 * installed and off and accessory 2 not installed. Taps go through the module's click handler, and
 * one- and two-finger gestures are built with MotionEvent.obtain. As the asserts use it, lastSet
 * returns the last value set for an item, or -1 when none was sent.
 */
package au.com.belrevik.app.switchboard;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import au.com.belrevik.app.App;
import au.com.belrevik.app.ControllerRecorder;
import au.com.belrevik.app.ModuleRegistry;
import au.com.belrevik.app.R;
import au.com.belrevik.app.Screens;
import au.com.belrevik.app.battery.BatteryHub;
import au.com.belrevik.app.serial.packets.ARBPacket;
import au.com.belrevik.app.ui.views.ARBEditText;
import au.com.belrevik.app.ui.views.AccessoryButton;
import au.com.belrevik.app.ui.views.CheckableFrameLayout;
import au.com.belrevik.app.ui.views.MultiTouchButton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * Switchboard panel, fullscreen and accessory settings, driven as the screens drive them, with a
 * recording controller in place of the box.
 */
@RunWith(RobolectricTestRunner.class)
public class SwitchboardTest {

    @Rule
    public final Screens screens = new Screens();

    private ControllerRecorder controller;
    private SwitchboardModule module;

    @Before
    public void setUp() throws Exception {
        controller = ControllerRecorder.install();
        module = (SwitchboardModule) ModuleRegistry.getInstance().getModuleForType(3);
        // As the controller reports them: accessory 1 installed and off, accessory 2 not installed.
        reply(0, 1);
        reply(1, 0);
        reply(4, 0);
    }

    @After
    public void tearDown() {
        ControllerRecorder.remove();
    }

    private static void reply(int item, int data) {
        // Replies are SET packets for module 3 handed to the hub directly, with no looper idling,
        // as if they had come from the controller.
        SwitchboardHub.handleIncomingPacket(new ARBPacket(ARBPacket.COMMAND_SET_VALUE, 3, item, data));
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Builds an event with the given number of finger pointers, ids 0 upward, each 10 px to the
     * right of the one before, stamped with the current uptime as both down and event time.
     */
    private static MotionEvent touch(int action, int pointers, float x, float y) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = x + i * 10;
            coords[i].y = y;
        }
        long now = SystemClock.uptimeMillis();
        // Meta state, button state, precision, device, edge flags, source and flags are left at 0
        // and both precisions at 1.
        return MotionEvent.obtain(now, now, action, pointers, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * Clearing after the panel is added means only packets caused by the test itself are counted.
     */
    private View panel(FrameLayout container) {
        View panel = module.createPanelView(container.getContext(), container);
        container.addView(panel);
        controller.sent.clear();
        return panel;
    }

    private FrameLayout container() {
        Activity activity = screens.open(Activity.class);
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        return container;
    }

    @Test
    public void tapTogglesAnInstalledAccessoryOnly() {
        FrameLayout container = container();
        View panel = panel(container);
        Button first = panel.findViewById(R.id.accessory_button_1);

        // The first tap sets item 1 to 1 and turns the text dark; the second sets it back to 0.
        module.handleOnButtonClick(first, R.id.accessory_button_1, container);
        assertEquals(1, controller.lastSet(3, 1));
        assertEquals(App.getInstance().getColor(R.color.text_dark), first.getCurrentTextColor());

        module.handleOnButtonClick(first, R.id.accessory_button_1, container);
        assertEquals(0, controller.lastSet(3, 1));

        // Accessory 2 is not installed: greyed out, and a tap sends nothing.
        Button second = panel.findViewById(R.id.accessory_button_2);
        // A not-installed accessory is drawn in the disabled colour, and item 5 stays unsent after
        // the tap.
        assertEquals(App.getInstance().getColor(R.color.text_disabled), second.getCurrentTextColor());
        module.handleOnButtonClick(second, R.id.accessory_button_2, container);
        assertEquals(-1, controller.lastSet(3, 5));
    }

    @Test
    public void twoFingerHoldIsMomentary() {
        View panel = panel(container());
        MultiTouchButton first = panel.findViewById(R.id.accessory_button_1);

        first.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1, 5, 5));
        // The second finger's pointer index 1 is packed into the action's pointer-index bits.
        first.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 5, 5));
        // The accessory is switched on while two fingers are still down.
        assertEquals("on while held", 1, controller.lastSet(3, 1));

        first.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 5, 5));
        first.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 1, 5, 5));
        // The release is followed by a 300 ms idle before the off is checked.
        idle(300);
        assertEquals("off when released", 0, controller.lastSet(3, 1));
        // The release is no extra tap.
        assertEquals(2, controller.count(ARBPacket.COMMAND_SET_VALUE, 3, 1));
    }

    @Test
    public void cancelledTwoFingerHoldLeavesTheButtonWorking() {
        MultiTouchButton first = panel(container()).findViewById(R.id.accessory_button_1);
        first.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1, 5, 5));
        first.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 5, 5));
        // A cancel during the hold must switch the accessory off just as a release does.
        first.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL, 2, 5, 5));
        idle(300);
        assertEquals("off when cancelled", 0, controller.lastSet(3, 1));

        // A fresh hold after the cancel must work again, so the cancel leaves no stuck state on
        // the button.
        first.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1, 5, 5));
        first.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 5, 5));
        assertEquals("on again while held", 1, controller.lastSet(3, 1));
    }

    @Test
    public void fullscreenTapTogglesAccessory() {
        SwitchboardFullscreenActivity fullscreen = screens.open(SwitchboardFullscreenActivity.class);
        idle(100);
        controller.sent.clear();
        View first = fullscreen.findViewById(R.id.accessory_button_1);
        int[] at = new int[2];
        // The event is dispatched to the whole activity at the button's centre in window
        // coordinates, so it goes through the fullscreen's own touch routing.
        first.getLocationInWindow(at);
        float x = at[0] + first.getWidth() / 2f, y = at[1] + first.getHeight() / 2f;

        fullscreen.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1, x, y));
        fullscreen.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 1, x, y));
        idle(400); // a single tap is confirmed once no second tap follows
        assertEquals(1, controller.lastSet(3, 1));
    }

    @Test
    public void fullscreenTwoFingerHoldLeavesANotInstalledAccessoryOff() {
        SwitchboardFullscreenActivity fullscreen = screens.open(SwitchboardFullscreenActivity.class);
        controller.sent.clear();
        MultiTouchButton second = fullscreen.findViewById(R.id.accessory_button_2);

        second.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1, 5, 5));
        second.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 5, 5));
        // A two-finger hold on a not-installed accessory sends nothing for item 5.
        assertEquals(-1, controller.lastSet(3, 5));
    }

    @Test
    public void nameBeingEditedIsKeptWhenLeavingTheSettings() {
        // Built through an ActivityController so the test can pause, stop and destroy the screen
        // itself; the name is typed without losing focus.
        ActivityController<SwitchboardSettingsActivity> screen = Robolectric.buildActivity(SwitchboardSettingsActivity.class,
                new Intent().putExtra(SwitchboardSettingsActivity.ACCESSORY_ID, R.id.accessory_button_2)).setup();
        ARBEditText name = screen.get().findViewById(R.id.accessory_name);
        name.gainFocus();
        name.setText("Air pump");

        // Leaving the screen must still store the name being edited.
        screen.pause().stop().destroy();
        assertEquals("Air pump", SwitchboardHub.getInstance().getStringValue(SwitchboardHub.Key.Accessory2Name));
    }

    @Test
    public void settingsValuesReachTheHub() {
        reply(5, 0); // accessory 2 off, triggered by accessory power, no battery protection
        reply(6, 1);
        reply(7, 0);
        SwitchboardSettingsActivity settings = screens.open(SwitchboardSettingsActivity.class,
                new Intent().putExtra(SwitchboardSettingsActivity.ACCESSORY_ID, R.id.accessory_button_2));
        controller.sent.clear();

        AccessoryButton battery1 = settings.findViewById(R.id.switchboard_battery_1);
        // The battery label is the first child of the button's first child.
        TextView battery1Label = (TextView) ((ViewGroup) battery1.getChildAt(0)).getChildAt(0);
        assertEquals(BatteryHub.getInstance().getStringValue(BatteryHub.Key.Battery1Name), battery1Label.getText().toString());

        CompoundButton installed = settings.findViewById(R.id.accessory_installed);
        installed.performClick();
        // The installed item 4 follows the checkbox, whichever way the click turned it.
        assertEquals(installed.isChecked() ? 1 : 0, controller.lastSet(3, 4));

        settings.findViewById(R.id.low_beam).performClick();
        // Low beam sends item 6 = 2 and high beam item 6 = 3; picking high beam unchecks low beam.
        assertEquals(2, controller.lastSet(3, 6));
        settings.findViewById(R.id.high_beam).performClick(); // only one trigger at a time
        assertEquals(3, controller.lastSet(3, 6));
        assertFalse(((CheckableFrameLayout) settings.findViewById(R.id.low_beam)).isChecked());

        battery1.performClick();
        // Battery 1 protection sends item 7 = 1.
        assertEquals(1, controller.lastSet(3, 7));

        ARBEditText name = settings.findViewById(R.id.accessory_name);
        name.gainFocus();
        name.setText("Winch");
        // Losing focus commits the name to the hub and to the "Switchboard" settings under
        // "Accessory2Name".
        name.loseFocus();
        assertEquals("Winch", SwitchboardHub.getInstance().getStringValue(SwitchboardHub.Key.Accessory2Name));
        assertEquals("Winch", App.getSettings("Switchboard").getString("Accessory2Name", ""));
    }
}
