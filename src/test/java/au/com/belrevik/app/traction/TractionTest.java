/*
 * Drives the front traction panel and the traction settings screen under Robolectric, with
 * ControllerRecorder installed so that values the app sends are recorded rather than going out.
 * Controller replies go straight into TractionHub.handleIncomingPacket as set-value packets. Each
 * test uses them to set the hub's axle type, lock state and external switch, both before and after
 * building the panel. Assertions then read the panel's views and the recorder's last value for a
 * given pair of numbers. Setup installs the recorder before any activity opens, and tearDown
 * removes it.
 */
package au.com.belrevik.app.traction;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import au.com.belrevik.app.App;
import au.com.belrevik.app.ControllerRecorder;
import au.com.belrevik.app.GlobalSettingsHub;
import au.com.belrevik.app.ModuleRegistry;
import au.com.belrevik.app.R;
import au.com.belrevik.app.Screens;
import au.com.belrevik.app.serial.packets.ARBPacket;
import au.com.belrevik.app.ui.views.CheckableSizeableRowFrameLayout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Traction panel and settings, driven as the main screen drives them, with a
 * recording controller in place of the box.
 */
@RunWith(RobolectricTestRunner.class)
public class TractionTest {

    /**
     * Opens activities for the tests: a plain Activity to host the panel, and
     * TractionSettingsActivity with its intent.
     */
    @Rule
    public final Screens screens = new Screens();

    private ControllerRecorder controller;
    /**
     * The module the registry holds for type 0, cast to TractionModule. Its panel and click
     * handler are what the tests drive.
     */
    private TractionModule front;
    /**
     * Parent for panels, set as the opened activity's content so that panels get that activity's
     * context.
     */
    private FrameLayout container;

    @Before
    public void setUp() throws Exception {
        // Installed before the activity opens and before any reply, so every value sent from here
        // on lands in the recorder.
        controller = ControllerRecorder.install();

        Activity activity = screens.open(Activity.class);
        container = new FrameLayout(activity);
        activity.setContentView(container);
        front = (TractionModule) ModuleRegistry.getInstance().getModuleForType(0);

        // Front axle unlocked, no external switch, as the controller reports them.
        reply(2, 0);
        // Both replies come before any panel is built, so each test's panel starts unlocked and
        // unhampered by a switch.
        reply(1, 0);
    }

    @After
    public void tearDown() {
        ControllerRecorder.remove();
    }

    /**
     * Feeds the hub a set-value packet tagged 1, which is the same first number the recorder's
     * lastSet is asked about. The panel reacts through the hub, not through this test.
     */
    private static void reply(int item, int data) {
        TractionHub.handleIncomingPacket(new ARBPacket(ARBPacket.COMMAND_SET_VALUE, 1, item, data));
    }

    /** The front panel after the controller reports the axle type (1 Air Locker, 2 IBD). */
    private View frontPanel(int installedType) {
        // The axle type is reported before createPanelView, so the panel is built for an axle the
        // hub already knows.
        reply(0, installedType);
        View panel = front.createPanelView(container.getContext(), container);
        container.addView(panel);
        // Clearing here drops anything sent while the panel was built, so later lastSet reads see
        // only what the test's own actions send.
        controller.sent.clear();
        return panel;
    }

    @Test
    public void lockButtonSendsSetAndPanelShowsIt() {
        View panel = frontPanel(1);
        CheckableSizeableRowFrameLayout lock = panel.findViewById(R.id.lock_button);
        assertFalse(lock.isChecked());

        // Each click toggles the lock. The first sends 1 for item 2, the same item that reply(2,
        // ...) reports lock state on, and checks the button; the second sends 0 and unchecks it.
        front.handleOnButtonClick(lock, R.id.lock_button, container);
        assertEquals(1, controller.lastSet(1, 2));
        assertTrue(lock.isChecked());

        front.handleOnButtonClick(lock, R.id.lock_button, container);
        assertEquals(0, controller.lastSet(1, 2));
        assertFalse(lock.isChecked());

        // A lock made on the controller side shows too.
        reply(2, 1);
        // The check state follows the hub rather than only the click, since a reply alone changes
        // it.
        assertTrue(lock.isChecked());
    }

    @Test
    public void lockButtonIsDisabledByControllerStateOrExternalSwitch() {
        View panel = frontPanel(1);
        View lock = panel.findViewById(R.id.lock_button);
        assertTrue(lock.isEnabled());

        reply(2, 2); // UNLOCKED_DISABLED
        // Enabled depends on two separate hub values: the lock state's disabled value and the
        // external switch flag.
        assertFalse(lock.isEnabled());
        reply(2, 0);
        assertTrue(lock.isEnabled());
        reply(1, 1); // external lock switch installed
        assertFalse(lock.isEnabled());

        // No axle: nothing to show, nothing sent.
        reply(0, 0);
        // Type 0 makes panel1 INVISIBLE, not GONE, so it keeps its place in the layout.
        assertEquals(View.INVISIBLE, panel.findViewById(R.id.panel1).getVisibility());
        // Asking the hub directly to lock, with its second argument true, still sends nothing
        // while no axle is reported.
        TractionHub.getInstance().setTractionLocked(TractionHub.LockState.LOCKED, true);
        assertEquals(-1, controller.lastSet(1, 2));
    }

    @Test
    public void ibdModeReportedByControllerSendsItsPressure() {
        // IBDActivated is never set: an IBD axle reported by the controller still offers its modes.
        assertFalse(GlobalSettingsHub.getInstance().isIBDActivated());
        View panel = frontPanel(2);
        // Stores the pressure behind mode_1 before any click, so the pick below has 300 to send.
        TractionHub.getInstance().exportValue(TractionHub.Key.FrontMode2Value, 300);
        TextView selected = panel.findViewById(R.id.selected_mode);

        // Tapping the selected mode opens panel2, the drop-down list of modes.
        front.handleOnButtonClick(selected, R.id.selected_mode, container);
        assertEquals(View.VISIBLE, panel.findViewById(R.id.panel2).getVisibility());

        TextView mode2 = panel.findViewById(R.id.mode_1);
        // Picking mode_1 sends its pressure to item 3, returns to panel1 and copies the mode's
        // label into selected_mode.
        front.handleOnButtonClick(mode2, R.id.mode_1, container);
        assertEquals(300, controller.lastSet(1, 3));
        assertEquals(View.VISIBLE, panel.findViewById(R.id.panel1).getVisibility());
        assertEquals(mode2.getText().toString(), selected.getText().toString());

        // Locked, the drop-down shows the lock bias and the mode cannot change.
        reply(2, 1);
        assertEquals(App.getInstance().getString(R.string.lock_bias), selected.getText().toString());
        // Cleared so the next check sees only what setTractionMode sends.
        controller.sent.clear();
        TractionHub.getInstance().setTractionMode(TractionHub.TractionMode.MODE1, true);
        assertEquals(-1, controller.lastSet(1, 3));
    }

    @Test
    public void settingsSendTogglesAndKeepIbdChoiceHidden() {
        reply(0, 2); // even an IBD axle: without IBDActivated the choice stays hidden
        TractionSettingsActivity settings = screens.open(TractionSettingsActivity.class,
                new Intent().putExtra(TractionSettingsActivity.FOR_FRONT, true));
        // Both optionLayout and the modes list stay GONE.
        assertEquals(View.GONE, settings.findViewById(R.id.optionLayout).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.modes).getVisibility());

        CompoundButton externalSwitch = settings.findViewById(R.id.external_lock_switch_installed);
        // performClick toggles the switch, and the assertions read its state afterwards, so they
        // hold whichever way it started.
        externalSwitch.performClick();
        // The value sent to item 1 is 1 or 0 by checked state, and the hub's stored flag matches
        // it.
        assertEquals(externalSwitch.isChecked() ? 1 : 0, controller.lastSet(1, 1));
        assertEquals(externalSwitch.isChecked(), TractionHub.getInstance().getBoolValue(TractionHub.Key.FrontExternalLockSwitchInstalled));

        CompoundButton axleSecond = settings.findViewById(R.id.front_axle_second);
        axleSecond.performClick();
        assertEquals(axleSecond.isChecked() ? 1 : 0, controller.lastSet(1, 6));

        // The rear screen has no front-axle-second row.
        TractionSettingsActivity rear = screens.open(TractionSettingsActivity.class,
                new Intent().putExtra(TractionSettingsActivity.FOR_FRONT, false));
        // The row is the switch's parent; the parent is GONE while the switch itself can still be
        // found by id.
        assertEquals(View.GONE, ((View) rear.findViewById(R.id.front_axle_second).getParent()).getVisibility());
    }
}
