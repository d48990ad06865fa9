/*
 * Exercises the global settings screen: the unit radio buttons, the theme colour picker, demo
 * mode, the keypad that fills a field, and the module code. Every test starts and ends with
 * GlobalSettingsHub.clearInstance, so a new hub reads stored settings again; one test relies on
 * this to check that units persist. Where a test installs ControllerRecorder or swaps hubs'
 * private managers by reflection, it puts them back in finally.
 */
package au.com.belrevik.app.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import au.com.belrevik.app.ControllerRecorder;
import au.com.belrevik.app.GlobalSettingsHub;
import au.com.belrevik.app.Module;
import au.com.belrevik.app.ModuleRegistry;
import au.com.belrevik.app.R;
import au.com.belrevik.app.Screens;
import au.com.belrevik.app.ThemeManager;
import au.com.belrevik.app.dummy.DummyHub;
import au.com.belrevik.app.fridge.FridgeHub;
import au.com.belrevik.app.serial.ARBDeviceDemo;
import au.com.belrevik.app.serial.ARBSerial;
import au.com.belrevik.app.tpms.TpmsHub;
import au.com.belrevik.app.ui.views.ARBEditText;

@RunWith(RobolectricTestRunner.class)
public class GlobalSettingsActivityTest {

    @Rule
    public final Screens screens = new Screens();

    @Before
    public void freshHub() {
        // Cleared before each test so the hub's values come from storage, not from an earlier
        // test's instance.
        GlobalSettingsHub.clearInstance();
    }

    @After
    public void freshHubAgain() {
        // Cleared after as well, so values set in memory here do not carry into the next test.
        GlobalSettingsHub.clearInstance();
    }

    private GlobalSettingsActivity open() {
        return screens.open(GlobalSettingsActivity.class);
    }

    private static void idle() {
        // Runs the main-looper tasks already due, without moving the clock on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void unitsReachTheHubAndItsReaders() {
        GlobalSettingsActivity activity = open();
        ((RadioButton) activity.findViewById(R.id.settings_fahrenheit)).performClick();
        ((RadioButton) activity.findViewById(R.id.settings_psi)).performClick();
        ((RadioButton) activity.findViewById(R.id.settings_imperial)).performClick();
        ((RadioButton) activity.findViewById(R.id.settings_gradient)).performClick();

        // Read through the hub's formatters, so each click must have changed the setting the
        // formatting uses.
        GlobalSettingsHub hub = GlobalSettingsHub.getInstance();
        assertEquals("°F", hub.getSelectedTemperatureUnitString());
        assertEquals("32", hub.formatPressure(220));
        assertEquals("mph", hub.getSelectedSpeedUnitString());
        // 45 in gradient shows as 100%, since a 45-degree slope rises as much as it runs.
        assertEquals("100%", hub.formatAngle(45, true));

        // A fresh hub, as on the next start, reads the stored units back.
        GlobalSettingsHub.clearInstance();
        hub = GlobalSettingsHub.getInstance();
        assertEquals(GlobalSettingsHub.TemperatureUnit.FAHRENHEIT, hub.getSelectedTemperatureUnit());
        assertEquals(GlobalSettingsHub.PressureUnit.PSI, hub.getSelectedPressureUnit());
        assertEquals(GlobalSettingsHub.SpeedUnit.IMPERIAL, hub.getSelectedSpeedUnit());
        assertEquals(GlobalSettingsHub.AngleUnit.GRADIENT, hub.getSelectedAngleUnit());
    }

    @Test
    public void themeColourRepaintsOpenScreens() {
        GlobalSettingsActivity activity = open();
        // Opens the colour dialog, whose content view is a GridView of colours.
        activity.findViewById(R.id.settings_theme_colour).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        GridView grid = (GridView) shadowOf(dialog).getView();
        // The grid is measured and laid out by hand so its items exist at positions that
        // performItemClick can use.
        grid.measure(0, 0);
        grid.layout(0, 0, 800, 800);
        // Checks first that index 4 of ThemeManager.colors is BLUE, so the click below picks blue.
        int blue = 4;
        assertEquals(ThemeManager.BLUE, ThemeManager.colors[blue]);
        shadowOf(grid).performItemClick(blue);
        // Lets the repaint run on the main looper before the checks.
        idle();

        assertEquals(ThemeManager.BLUE, ThemeManager.getInstance().getThemeColor());
        // The title's text colour shows that the already open screen was repainted, not only that
        // the setting was stored.
        assertEquals(ThemeManager.BLUE, ((TextView) activity.findViewById(R.id.settings_title)).getCurrentTextColor());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void demoModeBringsTheDemoDeviceFridgesAndTpms() throws Exception {
        // With a link in place the demo device is not connected here: its threads would outlive the test.
        ControllerRecorder.install();
        // The original managers are read by reflection so finally can put them back whatever demo
        // mode did to them.
        Object fridge1 = manager(FridgeHub.getInstance(1), "fridgeBleManager");
        Object fridge2 = manager(FridgeHub.getInstance(2), "fridgeBleManager");
        Object tpms = manager(TpmsHub.getInstance(), "tpmsBleManager");
        try {
            GlobalSettingsActivity activity = open();
            activity.findViewById(R.id.settings_demo_mode).performClick();

            assertTrue("the next discovery picks the demo device", new ARBDeviceDemo().discoverSerialDevice());
            assertTrue(FridgeHub.getInstance(1).getFridge().isDemoMode());
            assertTrue(FridgeHub.getInstance(2).getFridge().isDemoMode());
            assertTrue(TpmsHub.getInstance().getTpmsManager().isDemoMode());
            // The demo button disables itself once used.
            assertFalse(activity.findViewById(R.id.settings_demo_mode).isEnabled());

            // The demo device announces itself through the hub; the inputs become editable.
            assertFalse(activity.findViewById(R.id.settings_input_low_beam).isEnabled());
            GlobalSettingsHub.getInstance().exportValue(GlobalSettingsHub.Key.DemoMode, true);
            // Hub observers are called on the main looper, so the field only changes after idle.
            idle();
            assertTrue(activity.findViewById(R.id.settings_input_low_beam).isEnabled());
        } finally {
            // Clears ARBSerial's demo flag, then removes the recorder, then restores the managers,
            // so the next test starts outside demo mode.
            ARBSerial.getInstance().demoMode = false;
            ControllerRecorder.remove();
            setManager(FridgeHub.getInstance(1), "fridgeBleManager", fridge1);
            setManager(FridgeHub.getInstance(2), "fridgeBleManager", fridge2);
            setManager(TpmsHub.getInstance(), "tpmsBleManager", tpms);
        }
    }

    @Test
    public void keypadValueLandsInItsField() {
        GlobalSettingsActivity activity = open();
        ARBEditText code = activity.findViewById(R.id.settings_module_code);
        // A long press asks for the keypad with startActivityForResult. Robolectric only records
        // the request, so the test opens the keypad itself with the same intent.
        code.performLongClick();

        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CustomKeyboardActivity.REQUEST_CODE, request.requestCode);
        CustomKeyboardActivity keypad = screens.open(CustomKeyboardActivity.class, request.intent);
        keypad.findViewById(R.id.btn_num_4).performClick();
        keypad.findViewById(R.id.btn_num_2).performClick();
        // Done finishes the keypad, setting a result that carries the typed digits.
        keypad.findViewById(R.id.btn_done).performClick();

        assertTrue(keypad.isFinishing());
        // Hands the keypad's result back as the answer to the recorded request, which fills the
        // field with 42.
        shadowOf(activity).receiveResult(request.intent, shadowOf(keypad).getResultCode(), shadowOf(keypad).getResultIntent());
        assertEquals("42", code.getText().toString());
    }

    @Test
    public void wrongModuleCodeLeavesTheRestrictedModuleLocked() {
        GlobalSettingsActivity activity = open();
        ((ARBEditText) activity.findViewById(R.id.settings_module_code)).setText("1234");
        // Apply stores the code in DummyHub's Setting and, for a code it refuses, shows the
        // refusal toast.
        activity.findViewById(R.id.settings_module_code_apply).performClick();

        assertEquals("1234", DummyHub.getInstance().getStringValue(DummyHub.Key.Setting));
        assertEquals(activity.getString(R.string.settings_module_code_refused), ShadowToast.getTextOfLatestToast());
        ModuleRegistry registry = ModuleRegistry.getInstance();
        Module dummy = registry.getModuleForType(Module.ModuleType.DUMMY);
        // The dummy module stays restricted and is in none of the three module lists.
        assertEquals(Module.ModuleLockType.MODULE_RESTRICTED, dummy.getModuleLockType());
        assertFalse(registry.checklistModules.contains(dummy));
        assertFalse(registry.leftModules.contains(dummy));
        assertFalse(registry.rightModules.contains(dummy));
    }

    /**
     * Reads a private field by name, declared on the hub's own class; getDeclaredField throws
     * NoSuchFieldException if that class does not declare it.
     */
    private static Object manager(Object hub, String field) throws Exception {
        Field f = hub.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return f.get(hub);
    }

    /**
     * Writes a value back into the same private field.
     */
    private static void setManager(Object hub, String field, Object value) throws Exception {
        Field f = hub.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(hub, value);
    }
}
