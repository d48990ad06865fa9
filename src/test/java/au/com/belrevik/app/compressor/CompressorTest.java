/*
 * Robolectric tests of the compressor module's panel, fullscreen and settings screens, with
 * ControllerRecorder installed in place of the controller so each packet the screens send is
 * recorded and checked through lastSet and count. reply feeds a COMMAND_SET_VALUE packet for
 * module 2 into CompressorHub as if the controller had answered; from the tests, item 0 is the
 * installed type, 1 the on/off state, 2 the current pressure, 3 the target, 4 the engine-off
 * setting and 6 pressure control. setUp stops polling, selects kPa and reports compressor and
 * pressure control off; tearDown restores kPa and removes the recorder.
 */
package au.com.belrevik.app.compressor;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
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

import java.time.Duration;

import au.com.belrevik.app.App;
import au.com.belrevik.app.ControllerRecorder;
import au.com.belrevik.app.GlobalSettingsHub;
import au.com.belrevik.app.ModuleRegistry;
import au.com.belrevik.app.R;
import au.com.belrevik.app.Screens;
import au.com.belrevik.app.serial.packets.ARBPacket;
import au.com.belrevik.app.ui.activities.BaseActivity;
import au.com.belrevik.app.ui.views.ARBEditText;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Compressor panel, fullscreen and settings, driven as the main screen drives them, with a
 * recording controller in place of the box.
 */
@RunWith(RobolectricTestRunner.class)
public class CompressorTest {

    @Rule
    public final Screens screens = new Screens();

    /**
     * Its sent list is cleared before each step whose packets are checked, so earlier traffic does
     * not count.
     */
    private ControllerRecorder controller;
    private CompressorHub hub;
    /**
     * The registry's module for type 2, the same number reply and lastSet use.
     */
    private CompressorModule module;

    @Before
    public void setUp() throws Exception {
        controller = ControllerRecorder.install();
        hub = CompressorHub.getInstance();
        // A previous test may have left polling running on the singleton hub.
        hub.stopLiveValueUpdates();
        module = (CompressorModule) ModuleRegistry.getInstance().getModuleForType(2);
        GlobalSettingsHub.getInstance().exportValue(GlobalSettingsHub.Key.PressureUnit, GlobalSettingsHub.PressureUnit.KPA);
        reply(1, 0); // compressor off
        reply(6, 0); // pressure control off
    }

    @After
    public void tearDown() {
        hub.stopLiveValueUpdates();
        GlobalSettingsHub.getInstance().exportValue(GlobalSettingsHub.Key.PressureUnit, GlobalSettingsHub.PressureUnit.KPA);
        ControllerRecorder.remove();
    }

    private static void reply(int item, int data) {
        // Goes through the same entry point as a packet received from the controller.
        CompressorHub.handleIncomingPacket(new ARBPacket(ARBPacket.COMMAND_SET_VALUE, 2, item, data));
    }

    /** A compressor panel in the container of a started activity, as the main screen's pager holds it. */
    private View panelIn(FrameLayout container) {
        View panel = module.createPanelView(container.getContext(), container);
        container.addView(panel);
        // Requests sent while the panel was built are dropped so only the test's own actions are
        // counted.
        controller.sent.clear();
        return panel;
    }

    private static FrameLayout container(Activity activity) {
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        return container;
    }

    /** Types a value on the custom keypad, as its result comes back to the activity. */
    private static void keypad(BaseActivity activity, ARBEditText field, String value) {
        // showKeyboard starts the keypad for a result; the reply carries the field's id so the
        // activity routes the value back to it.
        field.showKeyboard();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
                new Intent().putExtra("value", value).putExtra("view_id", field.getId()));
    }

    @Test
    public void panelTurnsCompressorOnAndOff() {
        reply(0, 1); // standard compressor
        FrameLayout container = container(screens.open(Activity.class));
        View panel = panelIn(container);
        View onOff = panel.findViewById(R.id.compressor_state_button);
        // A standard compressor has no pressure section.
        assertEquals(View.GONE, panel.findViewById(R.id.compressor_pressure_section).getVisibility());
        assertFalse(onOff.isActivated());

        module.handleOnButtonClick(onOff, R.id.compressor_state_button, container);
        assertEquals(1, controller.lastSet(2, 1));
        assertTrue(onOff.isActivated());

        module.handleOnButtonClick(onOff, R.id.compressor_state_button, container);
        assertEquals(0, controller.lastSet(2, 1));
        assertFalse(onOff.isActivated());

        // Turned on automatically by the controller, a tap turns it off.
        reply(1, 3);
        assertTrue(onOff.isActivated());
        module.handleOnButtonClick(onOff, R.id.compressor_state_button, container);
        assertEquals(0, controller.lastSet(2, 1));

        // Type unknown: only the hint is shown.
        reply(0, 0);
        assertEquals(View.GONE, onOff.getVisibility());
        assertEquals(View.VISIBLE, panel.findViewById(R.id.compressor_not_configured).getVisibility());
    }

    @Test
    public void targetPressureTypedOnPanelKeypadIsSentInKpa() {
        reply(0, 2); // pressure control
        GlobalSettingsHub.getInstance().exportValue(GlobalSettingsHub.Key.PressureUnit, GlobalSettingsHub.PressureUnit.PSI);
        BaseActivity activity = screens.open(BaseActivity.class);
        View panel = panelIn(container(activity));
        ARBEditText target = panel.findViewById(R.id.target_pressure_value);
        assertEquals("psi", ((TextView) panel.findViewById(R.id.target_pressure_unit)).getText().toString().toLowerCase());

        keypad(activity, target, "30");
        // 30 psi is 206.84 kPa and 206 is sent, so the fraction is dropped rather than rounded.
        assertEquals(206, controller.lastSet(2, 3)); // 30 psi = 206.8 kPa
        assertEquals("30", target.getText().toString());

        // The stored maximum (450 kPa) caps the target.
        keypad(activity, target, "100");
        assertEquals(450, controller.lastSet(2, 3));
        // 100 psi (689.5 kPa) is cut to 450 kPa, which shown in psi is 65.27, so the field reads
        // "65".
        assertEquals("65", target.getText().toString());
    }

    @Test
    public void fullscreenSetsTargetAndPressureControlState() {
        reply(0, 2);
        CompressorFullscreenActivity fullscreen = screens.open(CompressorFullscreenActivity.class);
        View root = fullscreen.findViewById(R.id.compressor_fullscreen_root);
        // Cleared after opening so the fullscreen's own start-up requests are not counted.
        controller.sent.clear();

        keypad(fullscreen, (ARBEditText) root.findViewById(R.id.target_pressure_value), "200");
        assertEquals(200, controller.lastSet(2, 3));

        // As the fullscreen forwards a confirmed tap on its own root.
        TextView selected = root.findViewById(R.id.pressure_control_selected);
        module.handleOnButtonClick(selected, root);
        assertEquals(View.VISIBLE, root.findViewById(R.id.pressure_control_options).getVisibility());
        module.handleOnButtonClick(root.findViewById(R.id.pressure_control_max), root);
        // Choosing maximum sends 2 for item 6 and closes the options list.
        assertEquals(2, controller.lastSet(2, 6));
        assertEquals(View.GONE, root.findViewById(R.id.pressure_control_options).getVisibility());
        assertEquals(App.getInstance().getString(R.string.pressure_control_max), selected.getText().toString());
    }

    @Test
    public void livePressureIsPolledOnlyWhileShown() {
        reply(0, 2);
        View panel = panelIn(container(screens.open(Activity.class)));

        module.setVisibility(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // Within 1.1 s of looper time, at least two polls of item 2 go out while the panel is
        // visible.
        assertTrue(controller.count(ARBPacket.COMMAND_GET_VALUE, 2, 2) >= 2);
        reply(2, 250);
        assertEquals("250", ((TextView) panel.findViewById(R.id.current_pressure_value)).getText().toString());

        module.setVisibility(false);
        controller.sent.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // Hidden, the module sends no polls at all.
        assertEquals(0, controller.count(ARBPacket.COMMAND_GET_VALUE, 2, 2));
    }

    @Test
    public void settingsReachTheHubAndTypeIsKept() {
        reply(0, 1);
        reply(3, 400); // target 400 kPa
        reply(4, 0);
        CompressorSettingsActivity settings = screens.open(CompressorSettingsActivity.class);
        controller.sent.clear();

        CompoundButton pressureControl = settings.findViewById(R.id.compressor_installed_pressure_control);
        pressureControl.performClick();
        assertEquals(2, controller.lastSet(2, 0));
        assertEquals(CompressorHub.InstalledState.INSTALLED_PRESSURE_CONTROL, hub.getValue(CompressorHub.Key.InstalledState));
        // The type is also kept in the "Compressor" settings under InstalledState.
        assertEquals(2, App.getSettings("Compressor").getInt("InstalledState", 0));
        assertFalse(((CompoundButton) settings.findViewById(R.id.compressor_installed_standard)).isChecked());
        pressureControl.performClick(); // the chosen type cannot be switched off
        assertTrue(pressureControl.isChecked());

        settings.findViewById(R.id.compressor_disable_engine_off).performClick();
        // The engine-off switch sends 1 for item 4.
        assertEquals(1, controller.lastSet(2, 4));

        // A lower maximum also lowers the target.
        ARBEditText max = settings.findViewById(R.id.compressor_max_pressure_value);
        keypad(settings, max, "300");
        assertEquals(300f, hub.getFloatValue(CompressorHub.Key.MaxSetPressure), 0.01f);
        assertEquals("300", max.getText().toString());
        // The new 300 kPa maximum is below the 400 kPa target, so the target is lowered and sent
        // as 300.
        assertEquals(300, controller.lastSet(2, 3));
        // Drops the stored maximum and puts 450 kPa back, the cap the panel test relies on.
        App.getSettings("Compressor").edit().remove("MaxSetPressure").commit();
        hub.exportMaxSetPressure(450f);
    }
}
