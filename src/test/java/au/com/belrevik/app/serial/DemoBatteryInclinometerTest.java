/*
 * Runs the demo device against a real battery fullscreen screen and checks that it shows a
 * plausible voltage and charge and that it leaves the saved inclinometer alarm setpoints alone.
 * The test seeds saved setpoints and a zero charge, starts the demo, then polls the main looper
 * until a charge arrives. Everything the demo changes is put back in finally: its two threads,
 * demo mode and any module's installed flag.
 */
package au.com.belrevik.app.serial;

import android.os.Looper;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import au.com.belrevik.app.App;
import au.com.belrevik.app.GlobalSettingsHub;
import au.com.belrevik.app.Module;
import au.com.belrevik.app.ModuleRegistry;
import au.com.belrevik.app.R;
import au.com.belrevik.app.Screens;
import au.com.belrevik.app.battery.BatteryFullscreenActivity;
import au.com.belrevik.app.battery.BatteryHub;
import au.com.belrevik.app.inclinometer.InclinometerHub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DemoBatteryInclinometerTest {

    @Rule
    public final Screens screens = new Screens();

    @Test
    @SuppressWarnings("deprecation")
    public void demoShowsVoltsAndChargeAndKeepsSavedAlarmAngles() throws Exception {
        // Saved with commit so the values are on disk before anything reads them; the demo must
        // not overwrite them.
        App.getSettings("Inclinometer").edit()
                .putInt(InclinometerHub.kRollAlarmSetpoint, 30)
                .putInt(InclinometerHub.kPitchAlarmSetpoint, 15).commit();
        BatteryFullscreenActivity activity = screens.open(BatteryFullscreenActivity.class);
        BatteryHub battery = BatteryHub.getInstance();
        // A zero charge lets the polling loop below tell when the first demo value has arrived.
        battery.importValue(BatteryHub.Key.Battery1Soc, 0);

        // Installed flags are recorded before the demo runs so finally can restore only those it
        // changed.
        List<Module> modules = ModuleRegistry.getInstance().allModules;
        List<Boolean> installed = new ArrayList<>();
        for (Module module : modules)
            installed.add(module.isInstalled());

        ARBDeviceDemo demo = new ARBDeviceDemo();
        try {
            demo.connect();
            // Waits at most 60 × 50 ms = 3 s, idling the main looper each turn so the screen picks
            // up hub values; it stops as soon as the charge is non-zero.
            for (int i = 0; i < 60 && battery.getIntValue(BatteryHub.Key.Battery1Soc) == 0; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }

            float volts = Float.parseFloat(((TextView) activity.findViewById(R.id.battery_voltage_level)).getText().toString());
            // The voltage must lie between 12.5 and 13.9; the message carries the value shown if
            // it does not.
            assertTrue(volts + " V", volts >= 12.5f && volts <= 13.9f);
            String charge = ((TextView) activity.findViewById(R.id.battery_soc_level_value)).getText().toString();
            // Only 75% to 79% matches.
            assertTrue(charge, charge.matches("7[5-9]%"));

            // The roll setpoint is read from the hub and the pitch setpoint from saved settings;
            // both must still hold what was seeded.
            assertEquals(30, InclinometerHub.getInstance().getIntValue(InclinometerHub.Key.RollAlarmSetpoint));
            assertEquals(15, App.getSettings("Inclinometer").getInt(InclinometerHub.kPitchAlarmSetpoint, 0));
        } finally {
            // The demo threads never end by themselves; stop them so they feed no later test.
            for (String name : new String[] { "thread", "inclinometerThread" }) {
                // Reads the demo's private thread fields by reflection; stop is deprecated, hence
                // the SuppressWarnings, and join waits at most 2 s per thread.
                Field field = ARBDeviceDemo.class.getDeclaredField(name);
                field.setAccessible(true);
                Thread thread = (Thread) field.get(demo);
                if (thread != null) {
                    thread.stop();
                    thread.join(2000);
                }
            }
            // Turns demo mode off in the global settings.
            GlobalSettingsHub.getInstance().exportValue(GlobalSettingsHub.Key.DemoMode, false);
            // Restores only modules whose flag differs, through setModuleInstalledNotified.
            for (int i = 0; i < modules.size(); i++)
                if (modules.get(i).isInstalled() != installed.get(i))
                    modules.get(i).setModuleInstalledNotified(installed.get(i));
        }
    }
}
