package au.com.belrevik.app.dummy;

import android.app.Activity;
import android.widget.FrameLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import au.com.belrevik.app.Module;
import au.com.belrevik.app.ModuleRegistry;
import au.com.belrevik.app.Screens;
import au.com.belrevik.app.ui.adapters.SplitPanelPagerAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

/**
 * The restricted module stays out of the module list and the pagers without a valid unlock code;
 * its screens still build.
 */
@RunWith(RobolectricTestRunner.class)
public class DummyTest {

    @Rule
    public final Screens screens = new Screens();

    @Test
    public void restrictedModuleStaysHiddenWithoutValidCode() {
        DummyModule dummy = new DummyModule();
        assertEquals(Module.ModuleLockType.MODULE_RESTRICTED, dummy.getModuleLockType());

        ModuleRegistry registry = ModuleRegistry.getInstance();
        new SplitPanelPagerAdapter(SplitPanelPagerAdapter.Side.LEFT);
        for (Module m : registry.checklistModules) assertNotDummy(m);
        for (Module m : registry.leftModules) assertNotDummy(m);

        Activity activity = screens.open(Activity.class);
        assertNotNull(dummy.createPanelView(activity, new FrameLayout(activity)));
        screens.open(DummyFullscreenActivity.class);
        screens.open(DummySettingsActivity.class);
    }

    private static void assertNotDummy(Module m) {
        assertFalse(m.getModuleType() == Module.ModuleType.DUMMY);
    }
}
