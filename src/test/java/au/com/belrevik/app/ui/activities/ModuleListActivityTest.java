/*
 * Drives the module list screen with the battery and GPS modules marked installed and a
 * ControllerRecorder in place of the controller. It opens the module selector, clicks the battery
 * tile in the grid, and checks three things: only the battery is unticked, GPS stays installed,
 * and the last value set for misc item 14 is 0. The recorder is removed after each test.
 */
package au.com.belrevik.app.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.GridView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import au.com.belrevik.app.ControllerRecorder;
import au.com.belrevik.app.Module;
import au.com.belrevik.app.ModuleRegistry;
import au.com.belrevik.app.R;
import au.com.belrevik.app.Screens;
import au.com.belrevik.app.serial.packets.ARBPacket;

@RunWith(RobolectricTestRunner.class)
public class ModuleListActivityTest {

    @Rule
    public final Screens screens = new Screens();

    @After
    public void unplug() {
        // This runs even when an assertion fails, so the recorder installed by a test never
        // carries over into later tests.
        ControllerRecorder.remove();
    }

    @Test
    public void untickingAModuleTellsTheController() throws Exception {
        ModuleRegistry registry = ModuleRegistry.getInstance();
        Module battery = registry.getModuleForType(Module.ModuleType.BATTERY);
        battery.setModuleInstalled(true);
        registry.getModuleForType(Module.ModuleType.GPS).setModuleInstalled(true);
        ControllerRecorder controller = ControllerRecorder.install();

        ModuleListActivity activity = screens.open(ModuleListActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.modules_selector).performClick();
        GridView grid = activity.findViewById(R.id.gridview);
        // The grid gets no real window under Robolectric, so it is measured and laid out by hand
        // before an item click can reach a child view; the 2000 by 4000 box gives its tiles room.
        grid.measure(0, 0);
        grid.layout(0, 0, 2000, 4000);
        // The click position is the battery's index in checklistModules, the list the grid is
        // expected to show in that same order.
        shadowOf(grid).performItemClick(registry.checklistModules.indexOf(battery));
        // This advances the main looper clock by 100 ms, so work the click posts with a delay runs
        // before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        assertFalse(battery.isInstalled());
        assertEquals(0, controller.lastSet(ARBPacket.MODULE_MISC, 14));
        assertTrue(registry.getModuleForType(Module.ModuleType.GPS).isInstalled());
    }
}
