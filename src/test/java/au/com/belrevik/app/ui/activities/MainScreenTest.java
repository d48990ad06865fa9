/*
 * Runs MainActivity through Robolectric's ActivityController and checks its two ViewPagers, each
 * backed by a SplitPanelPagerAdapter whose item 1 is the centre module. Tests page the pagers, tap
 * by dispatching touch events at a view's centre, and feed activity results and broadcasts. Each
 * step is followed by idling the main looper for a set time so posted work runs. Other tests use
 * hubs, the registry and App directly: which thread observers are called on, the adapter's page
 * lifecycle across a rotation, and the rule against quick double presses. Shared state a test
 * changes is put back in finally or in tearDown.
 */
package au.com.belrevik.app.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import au.com.belrevik.app.App;
import au.com.belrevik.app.GlobalSettingsHub;
import au.com.belrevik.app.HubBase;
import au.com.belrevik.app.Module;
import au.com.belrevik.app.ModuleRegistry;
import au.com.belrevik.app.R;
import au.com.belrevik.app.Screens;
import au.com.belrevik.app.battery.BatteryHub;
import au.com.belrevik.app.clock.ClockHub;
import au.com.belrevik.app.compressor.CompressorHub;
import au.com.belrevik.app.dummy.DummyHub;
import au.com.belrevik.app.fridge.FridgeHub;
import au.com.belrevik.app.gps.GpsHub;
import au.com.belrevik.app.inclinometer.InclinometerHub;
import au.com.belrevik.app.suspension.AirSuspensionHub;
import au.com.belrevik.app.switchboard.SwitchboardHub;
import au.com.belrevik.app.tpms.TpmsHub;
import au.com.belrevik.app.traction.TractionHub;
import au.com.belrevik.app.ui.adapters.SplitPanelPagerAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen: paging, taps handed to the centre module, the module list's result, the
 * notification's way back, and the rules beneath them.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Rule
    public final Screens screens = new Screens();

    /**
     * Kept so tearDown can take the activity through pause, stop and destroy; it stays null when a
     * test never started it.
     */
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        if (controller != null)
            controller.pause().stop().destroy();
        // Resets the switchboard's installed flag that aTapReachesTheCentreModule sets, so later
        // tests see the switchboard absent.
        SwitchboardHub.getInstance().importValue(SwitchboardHub.Key.Installed, false);
    }

    private MainActivity start() {
        // setup() creates, starts, resumes and shows the activity; idle(0) then runs the work it
        // posted.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle(0);
        return controller.get();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }

    private static Module centre(ViewPager pager) {
        // Each adapter keeps its centre module at position 1, with the neighbours at 0 and 2.
        return ((SplitPanelPagerAdapter) pager.getAdapter()).getItem(1);
    }

    /**
     * A down and up pair at the view's centre in window coordinates, dispatched through the
     * activity so the touch passes through the pager to the button as a finger's would.
     */
    private static void tap(Activity activity, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // 50 ms between down and up keeps this a short tap; the 400 ms afterwards lets the click
        // and any posted work run.
        idle(50);
        activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle(400);
    }

    @Test
    public void pagingMovesTheCentreAndKeepsTheSidesApart() {
        MainActivity main = start();
        ViewPager left = main.findViewById(R.id.left_pager);
        ViewPager right = main.findViewById(R.id.right_pager);
        assertEquals(1, left.getCurrentItem());
        Module next = ((SplitPanelPagerAdapter) left.getAdapter()).getItem(2);

        // Moves to page 2 without animation; after idle, the adapter has rotated its list so the
        // pager is back on 1 with the next module in the centre.
        left.setCurrentItem(2, false);
        idle(100);

        assertEquals(1, left.getCurrentItem());
        assertEquals(next, centre(left));
        // The two sides never show the same centre module, and the left side excludes whatever the
        // right centre shows.
        assertNotEquals(centre(left).getModuleType(), centre(right).getModuleType());
        assertEquals(centre(right), ModuleRegistry.getInstance().leftExcludedModule.get());
        // The new centre's type is stored as LastUsedModuleLeft.
        assertEquals(next.getModuleType(), GlobalSettingsHub.getInstance().getIntValue(GlobalSettingsHub.Key.LastUsedModuleLeft, -1));
    }

    @Test
    public void aTapReachesTheCentreModule() {
        SwitchboardHub hub = SwitchboardHub.getInstance();
        // Installed with accessory 1 before start, so the panel has that button to tap.
        hub.importValue(SwitchboardHub.Key.Installed, true);
        hub.importValue(SwitchboardHub.Key.Accessory1Installed, true);
        // A stored LastUsedModuleLeft makes the left pager open on the switchboard.
        GlobalSettingsHub.getInstance().exportValue(GlobalSettingsHub.Key.LastUsedModuleLeft, Integer.valueOf(Module.ModuleType.SWITCHBOARD));
        MainActivity main = start();
        ViewPager left = main.findViewById(R.id.left_pager);
        assertEquals(Module.ModuleType.SWITCHBOARD, centre(left).getModuleType());
        // Compared as strings, so any change of value counts, whatever type getValue returns.
        String before = String.valueOf(hub.getValue(SwitchboardHub.Key.Accessory1State));

        // The pager keeps neighbour pages as children too; the one whose left edge equals the
        // scroll offset is the page on screen.
        View page = left.getChildAt(0);
        for (int i = 0; i < left.getChildCount(); i++) {
            if (left.getChildAt(i).getLeft() == left.getScrollX())
                page = left.getChildAt(i);
        }
        tap(main, page.findViewById(R.id.accessory_button_1));

        assertNotEquals(before, String.valueOf(hub.getValue(SwitchboardHub.Key.Accessory1State)));
    }

    @Test
    public void theModuleListResultScrollsToTheModule() {
        MainActivity main = start();
        ViewPager left = main.findViewById(R.id.left_pager);
        ViewPager right = main.findViewById(R.id.right_pager);
        Module wanted = ((SplitPanelPagerAdapter) left.getAdapter()).getItem(0);

        main.findViewById(R.id.left_module_list).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ModuleListActivity.class.getName(), request.intent.getComponent().getClassName());
        assertTrue(request.intent.getBooleanExtra(Module.ARG_FOR_LEFT_PANEL, false));
        assertEquals(centre(right).getModuleType(), request.intent.getIntExtra(ModuleListActivity.EXCLUDE_MODULE_FROM_CLICK, -1));

        Intent result = new Intent();
        result.putExtra(Module.ARG_FOR_LEFT_PANEL, true);
        result.putExtra(ModuleListActivity.MODULE_TYPE, wanted.getModuleType());
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, result);
        idle(1000);

        assertEquals(wanted, ((SplitPanelPagerAdapter) left.getAdapter()).getItem(left.getCurrentItem()));
    }

    @Test
    public void aTyreAlertShowBringsTheTyrePanel() {
        // The vehicle's tyre sensors fitted, as the controller reports them (an earlier test's box may have said not)
        TpmsHub tpms = TpmsHub.getInstance();
        // Saved and restored in finally, since the hub is a singleton that later tests also read.
        boolean fitted = tpms.getBoolValue(TpmsHub.Key.InstalledVehicle);
        tpms.importValue(TpmsHub.Key.InstalledVehicle, true);
        try {
            showsTheTyrePanel();
        } finally {
            tpms.importValue(TpmsHub.Key.InstalledVehicle, fitted);
        }
    }

    private void showsTheTyrePanel() {
        MainActivity main = start();
        for (int id : new int[]{R.id.left_pager, R.id.right_pager}) {
            ViewPager pager = main.findViewById(id);
            // If either side already shows the tyre panel in the centre, it is paged away first so
            // the broadcast has something to change.
            if (centre(pager).getModuleType() == Module.ModuleType.TPMS_VEHICLE) {
                pager.setCurrentItem(2, false);
                idle(100);
            }
        }

        // Sent through LocalBroadcastManager, and a second of idle lets the pagers scroll.
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent(TpmsHub.TPMS_SCROLL_TO_MODULE));
        idle(1000);

        boolean shown = false;
        for (int id : new int[]{R.id.left_pager, R.id.right_pager}) {
            ViewPager pager = main.findViewById(id);
            // Either side showing the tyre panel as its current page passes.
            shown |= ((SplitPanelPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getModuleType() == Module.ModuleType.TPMS_VEHICLE;
        }
        assertTrue(shown);
    }

    @Test
    public void theNotificationBringsBackTheMainScreen() {
        // NotificationActivity finishes at once and starts MainActivity with
        // FLAG_ACTIVITY_REORDER_TO_FRONT, which brings a running main screen forward instead of
        // creating another.
        Activity trampoline = screens.open(NotificationActivity.class);

        assertTrue(trampoline.isFinishing());
        Intent next = shadowOf(trampoline).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
    }

    /**
     * A module switched on by the serial thread reaches the panels on the main thread.
     */
    @Test
    public void valuesFromOtherThreadsReachObserversOnTheMainThread() throws InterruptedException {
        final List<Thread> threads = new ArrayList<>();
        // Records the thread each observer call runs on.
        HubBase.Observer observer = (key, value, oldValue) -> threads.add(Thread.currentThread());
        SwitchboardHub hub = SwitchboardHub.getInstance();
        hub.addObserver(observer);
        try {
            // importValue runs on a thread other than the main one; after join the value is set,
            // but the observer has not been called yet.
            Thread serial = new Thread(() -> hub.importValue(SwitchboardHub.Key.Installed, true));
            serial.start();
            serial.join();
            assertTrue(hub.getBoolValue(SwitchboardHub.Key.Installed));

            // The observer runs only once the main looper does, exactly once, on the main thread.
            idle(0);
            assertEquals(1, threads.size());
            assertEquals(Looper.getMainLooper().getThread(), threads.get(0));
        } finally {
            hub.removeObserver(observer);
        }
    }

    /**
     * After a rotation the page that goes stops the module it showed, not the one now at its
     * position.
     */
    @Test
    public void aPageLeavingStopsItsOwnModule() {
        ModuleRegistry registry = ModuleRegistry.getInstance();
        // Copies of the registry's lists, so finally can restore them after the test empties them.
        List<Module> all = new ArrayList<>(registry.allModules);
        List<Module> leftModules = new ArrayList<>(registry.leftModules);
        Context context = RuntimeEnvironment.getApplication();
        SplitPanelPagerAdapter adapter = null;
        try {
            registry.allModules.clear();
            registry.leftModules.clear();
            // Four RecordingModules with types 20 to 23 become the registry's only modules.
            for (int type = 20; type < 24; type++)
                registry.allModules.add(new RecordingModule(type));
            // No excluded module, so all four can appear on the left side.
            registry.leftExcludedModule = new WeakReference<>(null);
            adapter = new SplitPanelPagerAdapter(SplitPanelPagerAdapter.Side.LEFT);
            // The first and fourth items, taken before the rotation.
            RecordingModule first = (RecordingModule) adapter.getItem(0);
            RecordingModule fourth = (RecordingModule) adapter.getItem(3);

            // as ViewPager does: pages built, the list rotated, the old pages destroyed, new built
            ViewGroup container = new FrameLayout(context);
            Object[] pages = new Object[3];
            for (int i = 0; i < 3; i++)
                pages[i] = adapter.instantiateItem(container, i);
            // shiftDown rotates the adapter's list, so page positions now hold other modules than
            // the pages built before.
            adapter.shiftDown();
            for (int i = 0; i < 3; i++)
                adapter.destroyItem(container, i, pages[i]);
            for (int i = 0; i < 3; i++)
                adapter.instantiateItem(container, i);

            // The first module, whose page was destroyed, is hidden; the fourth, shown by a
            // rebuilt page, is visible.
            assertFalse(first.visible);
            assertTrue(fourth.visible);
        } finally {
            // The adapter is removed as an observer from every hub, so none keeps calling it after
            // the test.
            for (HubBase hub : new HubBase[]{BatteryHub.getInstance(), CompressorHub.getInstance(), SwitchboardHub.getInstance(),
                    TractionHub.getInstance(), GpsHub.getInstance(), AirSuspensionHub.getInstance(), InclinometerHub.getInstance(),
                    FridgeHub.getInstance(1), FridgeHub.getInstance(2), TpmsHub.getInstance(), ClockHub.getInstance(), DummyHub.getInstance()})
                hub.removeObserver(adapter);
            registry.allModules.clear();
            registry.allModules.addAll(all);
            registry.leftModules.clear();
            registry.leftModules.addAll(leftModules);
        }
    }

    @Test
    public void aSecondPressTooSoonIsIgnored() {
        // A second of idle first, so no press made earlier still falls within the window.
        idle(1000);
        assertFalse(App.ignoreButtonPress());
        // An immediate second press is ignored, and presses are accepted again 500 ms later.
        assertTrue(App.ignoreButtonPress());
        idle(500);
        assertFalse(App.ignoreButtonPress());
    }

    /**
     * A module with a fixed type that records only its last setVisibility call, the one thing the
     * rotation test reads.
     */
    static class RecordingModule extends Module {
        final int type;
        boolean visible;

        RecordingModule(int type) {
            this.type = type;
        }

        @Override public int getModuleType() { return type; }
        @Override public String getName() { return "Module " + type; }
        @Override public int getIconResourceId() { return 0; }
        @Override public View createPanelView(Context context, ViewGroup parent) { return new View(context); }
        @Override public void update() { }
        @Override public void handleOnButtonClick(View v, int id, View mainView) { }
        @Override public void setVisibility(boolean visible) { this.visible = visible; }
        @Override public boolean isInstalled() { return true; }
        @Override protected Class<?> getFullscreenActivityClass() { return null; }
        @Override protected Class<?> getSettingsActivityClass() { return null; }
    }
}
