/*
 * Hosts two ViewPagers that each page endlessly through the installed modules. Position 1 is the
 * visible centre, and each side leaves out the module in the other side's centre. onCreate builds
 * the adapters, restores the last used module on each side, wires up paging and broadcasts, and
 * starts the background services and the serial link. When a pager stops scrolling, settle rotates
 * a three-page adapter back to its centre, refreshes the exclusions and saves both centre modules.
 * Every touch first goes to a gesture detector, which routes taps, double taps and long presses to
 * the module under them, and a two-finger hold arms a delayed hidden feature.
 */
package au.com.belrevik.app.ui.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.EditText;

import au.com.belrevik.app.GlobalSettingsHub;
import au.com.belrevik.app.HubBase;
import au.com.belrevik.app.Module;
import au.com.belrevik.app.ModuleRegistry;
import au.com.belrevik.app.R;
import au.com.belrevik.app.ScreenService;
import au.com.belrevik.app.battery.BatteryHub;
import au.com.belrevik.app.battery.BatteryModule;
import au.com.belrevik.app.charting.HistoryPollingService;
import au.com.belrevik.app.clock.AlarmReceiver;
import au.com.belrevik.app.clock.ClockHub;
import au.com.belrevik.app.clock.ClockModule;
import au.com.belrevik.app.clock.TimezoneSelectActivity;
import au.com.belrevik.app.compressor.CompressorHub;
import au.com.belrevik.app.dummy.DummyHub;
import au.com.belrevik.app.fridge.FridgeHub;
import au.com.belrevik.app.gps.GpsHub;
import au.com.belrevik.app.inclinometer.InclinometerHub;
import au.com.belrevik.app.inclinometer.InclinometerPollingService;
import au.com.belrevik.app.serial.ARBSerial;
import au.com.belrevik.app.suspension.AirSuspensionHub;
import au.com.belrevik.app.switchboard.SwitchboardHub;
import au.com.belrevik.app.tpms.TpmsHub;
import au.com.belrevik.app.traction.TractionHub;
import au.com.belrevik.app.ui.adapters.SplitPanelPagerAdapter;

import java.lang.ref.WeakReference;

/**
 * The main screen: two side panels, each a pager of the installed modules. Touches on the panels
 * are handed to the module in the centre of the side they land on.
 */
public class MainActivity extends BaseActivity {

    /**
     * Request codes that onActivityResult uses to tell a module pick from a time-zone pick.
     */
    private static final int REQUEST_MODULE_LIST = 200;
    private static final int REQUEST_TIME_ZONE = 134;

    /**
     * How long two fingers are held on a panel to reach its hidden feature.
     */
    private static final int HIDDEN_FEATURE_HOLD = 2000;

    /**
     * Pagers and adapters are paired by side, and adapterFor finds a pager's adapter by its
     * identity.
     */
    private ViewPager leftPager;
    private ViewPager rightPager;
    private SplitPanelPagerAdapter leftAdapter;
    private SplitPanelPagerAdapter rightAdapter;

    /**
     * Gets every touch through dispatchTouchEvent, before the child views do.
     */
    private GestureDetectorCompat gestureDetector;
    /**
     * A button whose click fired during the current touch. It is acted on only once the detector
     * confirms a single tap, and is dropped on the next down, on a double tap or in
     * removePressHandler.
     */
    private View pendingClickedButton = null;
    /**
     * Holds the delayed hidden-feature runnable, so that lifting a finger can cancel it.
     */
    private final Handler pressHandler = new Handler();
    /**
     * Stops re-entry, because the adapters' data observer calls updateExcludedModules, so a data
     * change raised while it runs would otherwise recurse.
     */
    private boolean updatingExclusions = false;
    /**
     * The panels were just built in onCreate, so the first onResume does not rebuild them.
     */
    private boolean firstResume = true;

    private final BroadcastReceiver localReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TpmsHub.TPMS_SCROLL_TO_MODULE.equals(intent.getAction())) {
                // The alert does not say which one, so the installed TPMS module is shown
                int type = ModuleRegistry.getInstance().getModuleForType(Module.ModuleType.TPMS_VEHICLE).isInstalled()
                        ? Module.ModuleType.TPMS_VEHICLE : Module.ModuleType.TPMS_TRAILER;
                showModule(type, true);
            } else if (AlarmReceiver.LINX_ALARM_CHANGED.equals(intent.getAction())) {
                Module clock = ModuleRegistry.getInstance().getModuleForType(Module.ModuleType.CLOCK);
                if (clock.isInstalled()) {
                    showModule(Module.ModuleType.CLOCK, false);
                    // The clock acts on its panel, once one is built
                    ViewPager pager = getPagerShowing(Module.ModuleType.CLOCK);
                    if (pager != null && pager.findViewById(R.id.clock_function_button) != null)
                        ((ClockModule) clock).alarmActivated();
                }
            }
        }
    };

    /**
     * Any change to the firmware version reruns the update check, which returns early until the
     * version and memory bank are known.
     */
    private final BroadcastReceiver firmwareReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            GlobalSettingsActivity.checkForFirmwareUpdate(MainActivity.this);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        leftPager = findViewById(R.id.left_pager);
        rightPager = findViewById(R.id.right_pager);

        // The adapters build the pages from the other side's centre module, which InclinometerHub
        // reads, so the references exist before the adapters.
        ModuleRegistry registry = ModuleRegistry.getInstance();
        registry.leftExcludedModule = new WeakReference<>(null);
        registry.rightExcludedModule = new WeakReference<>(null);

        leftAdapter = new SplitPanelPagerAdapter(SplitPanelPagerAdapter.Side.LEFT);
        rightAdapter = new SplitPanelPagerAdapter(SplitPanelPagerAdapter.Side.RIGHT);

        // Sides open on the modules last used
        int lastLeft = GlobalSettingsHub.getInstance().getIntValue(GlobalSettingsHub.Key.LastUsedModuleLeft, -1);
        int lastRight = GlobalSettingsHub.getInstance().getIntValue(GlobalSettingsHub.Key.LastUsedModuleRight, -1);
        if (lastLeft != -1)
            leftAdapter.scrollToModule(lastLeft, false);
        // The right side does not restore the same module as the left. If both saved the clock,
        // only the left opens on it, since a module shows in one centre at a time.
        if (lastRight != -1 && lastRight != lastLeft)
            rightAdapter.scrollToModule(lastRight, false);
        // The pagers have no adapters yet, so this only sets the exclusions, and the null check
        // inside skips recentring.
        updateExcludedModules();

        // Any data change in either adapter recomputes both exclusions.
        DataSetObserver dataObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                updateExcludedModules();
            }
        };
        leftAdapter.registerDataSetObserver(dataObserver);
        rightAdapter.registerDataSetObserver(dataObserver);

        setupPager(leftPager, leftAdapter);
        setupPager(rightPager, rightAdapter);

        gestureDetector = new GestureDetectorCompat(this, new GestureListener());

        IntentFilter localFilter = new IntentFilter();
        localFilter.addAction(TpmsHub.TPMS_SCROLL_TO_MODULE);
        localFilter.addAction(AlarmReceiver.LINX_ALARM_CHANGED);
        // The alert and alarm actions arrive as local broadcasts, while the firmware change is a
        // system-wide broadcast. onDestroy unregisters both.
        LocalBroadcastManager.getInstance(this).registerReceiver(localReceiver, localFilter);
        registerReceiver(firmwareReceiver, new IntentFilter(GlobalSettingsHub.FIRMWARE_VERSION_CHANGED));

        promptForPermissions();

        // ScreenService is started as a foreground service, and the two polling services as plain
        // services.
        ContextCompat.startForegroundService(this, new Intent(this, ScreenService.class));
        startService(new Intent(this, HistoryPollingService.class));
        startService(new Intent(this, InclinometerPollingService.class));

        // The result is not used. The call only makes sure the serial singleton exists.
        ARBSerial.getInstance();
        // GPS starts here only if location permission is already granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            GpsHub.getInstance().startGps();
    }

    private void setupPager(final ViewPager pager, final SplitPanelPagerAdapter adapter) {
        pager.setAdapter(adapter);
        recenter(pager, adapter);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            // Each pager keeps its own last scroll state, so the two sides do not interfere.
            private int state = ViewPager.SCROLL_STATE_IDLE;

            @Override
            public void onPageSelected(int position) {
                // A jump without scrolling reports no idle state of its own
                if (state == ViewPager.SCROLL_STATE_IDLE)
                    pager.post(() -> settle(pager, adapter));
            }

            @Override
            public void onPageScrollStateChanged(int newState) {
                state = newState;
                if (newState == ViewPager.SCROLL_STATE_IDLE)
                    settle(pager, adapter);
            }
        });
    }

    /**
     * Endless paging: the side pages are moved to the centre by rotating the module list.
     */
    private void settle(ViewPager pager, SplitPanelPagerAdapter adapter) {
        // Rotation needs exactly three pages. Landing on page 0 calls shiftUp and landing on page
        // 2 calls shiftDown, and then the pager jumps back to 1 without animation, so the next
        // swipe in either direction still has a neighbour.
        if (adapter.getCount() == 3) {
            if (pager.getCurrentItem() == 0) {
                adapter.shiftUp();
                pager.setCurrentItem(1, false);
            } else if (pager.getCurrentItem() == 2) {
                adapter.shiftDown();
                pager.setCurrentItem(1, false);
            }
        }
        // The centre may have changed, so each side's exclusion is recomputed before the centres
        // are saved.
        updateExcludedModules();

        // These are the values onCreate reads to reopen each side on its last module.
        Module left = leftAdapter.getItem(1);
        Module right = rightAdapter.getItem(1);
        if (left != null)
            GlobalSettingsHub.getInstance().exportValue(GlobalSettingsHub.Key.LastUsedModuleLeft, Integer.valueOf(left.getModuleType()));
        if (right != null)
            GlobalSettingsHub.getInstance().exportValue(GlobalSettingsHub.Key.LastUsedModuleRight, Integer.valueOf(right.getModuleType()));
    }

    private static void recenter(ViewPager pager, SplitPanelPagerAdapter adapter) {
        // With one page the centre is 0. With two or three it is 1.
        int item = adapter.getCount() > 1 ? 1 : 0;
        if (pager.getCurrentItem() != item)
            pager.setCurrentItem(item, false);
    }

    /**
     * Each side leaves out the module shown in the centre of the other side.
     */
    private void updateExcludedModules() {
        if (updatingExclusions)
            return;
        updatingExclusions = true;

        ModuleRegistry registry = ModuleRegistry.getInstance();
        // The order matters: the right side is rebuilt without the left centre first, and then the
        // left side excludes the right's updated centre.
        registry.rightExcludedModule = new WeakReference<>(leftAdapter.getItem(1));
        rightAdapter.updateData();
        registry.leftExcludedModule = new WeakReference<>(rightAdapter.getItem(1));
        leftAdapter.updateData();

        // During onCreate the pagers have no adapter yet, so recentring waits until setupPager.
        if (leftPager != null && leftPager.getAdapter() != null) {
            recenter(leftPager, leftAdapter);
            recenter(rightPager, rightAdapter);
        }
        updatingExclusions = false;
    }

    /**
     * Scrolls a side to a module, unless a side shows it already.
     */
    private void showModule(int type, boolean animate) {
        // Only the centre pages count. A module sitting on a side page is still scrolled to.
        if (getPagerShowing(type) != null)
            return;

        // The left side, unless it shows the other TPMS module
        Module leftModule = leftAdapter.getItem(1);
        // For example, if the left centre shows the trailer TPMS and the vehicle TPMS is wanted,
        // the right side is used, so the TPMS module already on screen stays visible.
        boolean useLeft = leftModule == null
                || !(leftModule.getModuleType() == Module.ModuleType.TPMS_VEHICLE || leftModule.getModuleType() == Module.ModuleType.TPMS_TRAILER);
        scrollToModule(useLeft, type, animate);
    }

    private void scrollToModule(boolean left, int type, boolean animate) {
        ViewPager pager = left ? leftPager : rightPager;
        SplitPanelPagerAdapter adapter = left ? leftAdapter : rightAdapter;

        // When the adapter returns true, the pager animates to page 2 and the idle callback's
        // settle rotates it back to the centre. Otherwise the pager is recentred and settled at
        // once.
        if (adapter.scrollToModule(type, animate)) {
            pager.setCurrentItem(2, true);
        } else {
            recenter(pager, adapter);
            settle(pager, adapter);
        }
    }

    /**
     * Returns null when neither centre page shows the type.
     */
    private ViewPager getPagerShowing(int type) {
        Module left = leftAdapter.getItem(1);
        Module right = rightAdapter.getItem(1);
        if (left != null && left.getModuleType() == type)
            return leftPager;
        if (right != null && right.getModuleType() == type)
            return rightPager;
        return null;
    }

    /**
     * Any pager that is not the left one maps to the right adapter.
     */
    private SplitPanelPagerAdapter adapterFor(ViewPager pager) {
        return pager == leftPager ? leftAdapter : rightAdapter;
    }

    /**
     * The side under a touch, or null.
     */
    private ViewPager getPagerAt(MotionEvent event) {
        // Raw event coordinates and getLocationOnScreen are both screen coordinates, so they can
        // be compared directly. The left pager is checked first.
        int[] location = new int[2];
        for (ViewPager pager : new ViewPager[]{leftPager, rightPager}) {
            pager.getLocationOnScreen(location);
            if (event.getRawX() >= location[0] && event.getRawX() < location[0] + pager.getWidth()
                    && event.getRawY() >= location[1] && event.getRawY() < location[1] + pager.getHeight())
                return pager;
        }
        return null;
    }

    /**
     * The side a view sits in, or null.
     */
    private ViewPager getPagerOf(View view) {
        // Walks up the view parents until it reaches a pager. If the view is in neither pager, the
        // loop ends at null, and the cast returns null.
        ViewParent parent = view.getParent();
        while (parent != null && parent != leftPager && parent != rightPager)
            parent = parent.getParent();
        return (ViewPager) parent;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Fullscreen screens set up the shared module state on their own views, so the panels are
        // built again on return.
        if (!firstResume) {
            leftAdapter.notifyDataSetChanged();
            rightAdapter.notifyDataSetChanged();
        }
        firstResume = false;
    }

    @Override
    protected void onDestroy() {
        GlobalSettingsHub.getInstance().activityBeingDestroyed();
        BatteryHub.getInstance().activityBeingDestroyed();

        // Undoes both registrations made in onCreate, and then cancels any pending hold so it
        // cannot fire on a destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(localReceiver);
        unregisterReceiver(firmwareReceiver);
        removePressHandler();

        // The adapters observe these singleton hubs, so they are removed from each one, and no hub
        // keeps this activity's adapters after it goes.
        for (HubBase hub : new HubBase[]{BatteryHub.getInstance(), CompressorHub.getInstance(), SwitchboardHub.getInstance(),
                TractionHub.getInstance(), GpsHub.getInstance(), AirSuspensionHub.getInstance(), InclinometerHub.getInstance(),
                FridgeHub.getInstance(1), FridgeHub.getInstance(2), TpmsHub.getInstance(), ClockHub.getInstance(), DummyHub.getInstance()}) {
            hub.removeObserver(leftAdapter);
            hub.removeObserver(rightAdapter);
        }

        super.onDestroy();
    }

    public void onPanelButtonClick(View view) {
        // Stash view for later processing
        pendingClickedButton = view;
    }

    public void onAccessoryButtonClick(View view) {
        pendingClickedButton = view;
    }

    /**
     * Cancels a pending two-finger hold and a stashed button press.
     */
    public void removePressHandler() {
        // A null token removes every pending callback and message on this handler.
        pressHandler.removeCallbacksAndMessages(null);
        pendingClickedButton = null;
    }

    public void onModuleListClick(View view) {
        // Any id other than the left list button means the right side.
        boolean left = view.getId() == R.id.left_module_list;
        // The module in the other side's centre is passed to the list as the one to exclude, or -1
        // when that side is empty.
        Module other = (left ? rightAdapter : leftAdapter).getItem(1);

        Intent intent = new Intent(this, ModuleListActivity.class);
        intent.putExtra(Module.ARG_FOR_LEFT_PANEL, left);
        intent.putExtra(ModuleListActivity.EXCLUDE_MODULE_FROM_CLICK, other == null ? -1 : other.getModuleType());
        startActivityForResult(intent, REQUEST_MODULE_LIST);
        overridePendingTransition(left ? R.anim.slide_in_from_left : R.anim.slide_in_from_right, R.anim.null_animation);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The detector's result is ignored, so the child views still get every event through the
        // super call below.
        gestureDetector.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                // Each new finger restarts the hold. A third finger therefore cancels it, because
                // a count of three posts nothing.
                pressHandler.removeCallbacksAndMessages(null);
                final ViewPager pager = getPagerAt(event);
                if (event.getPointerCount() == 2 && pager != null) {
                    // The incoming event is reused after dispatch, so the runnable keeps its own
                    // copy.
                    final MotionEvent hold = MotionEvent.obtain(event);
                    pressHandler.postDelayed(() -> {
                        // The module is looked up when the hold fires, so it is whatever the pager
                        // shows after two seconds.
                        Module module = adapterFor(pager).getItem(pager.getCurrentItem());
                        if (module != null)
                            module.handleHiddenFeature(hold, pager);
                    }, HIDDEN_FEATURE_HOLD);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Lifting any finger, or a cancelled gesture, ends the hold.
                pressHandler.removeCallbacksAndMessages(null);
                break;
        }

        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onBackPressed() {
        Module left = leftAdapter.getItem(leftPager.getCurrentItem());
        Module right = rightAdapter.getItem(rightPager.getCurrentItem());
        boolean handled = left != null && left.handleBackPress(leftPager);
        // The right module is asked even when the left one handled the press, because |= evaluates
        // both sides.
        handled |= right != null && right.handleBackPress(rightPager);

        // The main screen stays; back only leaves it
        if (!handled)
            moveTaskToBack(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_MODULE_LIST) {
            if (resultCode == RESULT_OK && data != null) {
                // A result without extras scrolls the left side to type -1.
                scrollToModule(data.getBooleanExtra(Module.ARG_FOR_LEFT_PANEL, true),
                        data.getIntExtra(ModuleListActivity.MODULE_TYPE, -1), true);
            }
            return;
        }

        if (requestCode == REQUEST_TIME_ZONE) {
            if (resultCode == RESULT_OK && data != null) {
                final String newTimezone = data.getStringExtra(TimezoneSelectActivity.SELECTED_TIME_ZONE);
                ClockHub.getInstance().setTimeZone(newTimezone);
                final ClockModule clockModule = (ClockModule) ModuleRegistry.getInstance().getModuleForType(Module.ModuleType.CLOCK);

                // Prompt user to set a nickname
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.custom_timezone_title);
                final EditText input = new EditText(this);
                String customTimeZoneName = ClockHub.getInstance().getCustomTimeZoneName(newTimezone);
                // Pre-fills the stored nickname, or the formatted zone name when no nickname is
                // stored.
                input.setText(customTimeZoneName.isEmpty() ? ClockHub.getInstance().getFormattedTimeZoneName(newTimezone) : customTimeZoneName);
                input.requestFocus();
                builder.setView(input);
                builder.setPositiveButton(R.string.alert_button_ok, (dialog, which) -> {
                    String nickname = input.getText().toString();
                    // An empty nickname leaves the stored name unchanged.
                    if (!nickname.isEmpty()) {
                        ClockHub.getInstance().setCustomTimeZoneName(newTimezone, nickname);
                        clockModule.update();
                    }
                });
                builder.show();

                // The dialog does not block, so the clock updates now for the new zone and again
                // if a nickname is set.
                clockModule.update();
            }
            return;
        }

        // keypad values
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void startWithTransition(Intent intent, boolean left) {
        // A null intent means the module offers no such screen, so nothing opens.
        if (intent == null)
            return;
        startActivity(intent);
        overridePendingTransition(left ? R.anim.slide_in_from_left : R.anim.slide_in_from_right, R.anim.null_animation);
    }

    class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // A press stashed by an earlier touch that was no tap is dropped
            pendingClickedButton = null;
            // Returning false leaves the down event unconsumed.
            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Used to handle when a small button within the panel is touched.
            if (pendingClickedButton == null)
                return false;

            View view = pendingClickedButton;
            // Cleared before use, so one tap is handled only once.
            pendingClickedButton = null;
            // A stashed button outside both pagers is ignored.
            ViewPager pager = getPagerOf(view);
            if (pager == null)
                return false;

            Module module = adapterFor(pager).getItem(pager.getCurrentItem());
            if (module != null)
                module.handleOnButtonClick(view, view.getId(), pager);
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // A double tap drops any stashed button, so the button does not also act as a single
            // tap.
            pendingClickedButton = null;
            ViewPager pager = getPagerAt(e);
            if (pager == null)
                return false;

            boolean left = pager == leftPager;
            Module module = adapterFor(pager).getItem(pager.getCurrentItem());
            // The module may consume the double tap itself. Otherwise its fullscreen screen opens,
            // and the battery module also gets the event and the pager to choose it.
            if (module == null || module.handleDoubleTap(e, pager))
                return true;

            if (module instanceof BatteryModule)
                startWithTransition(((BatteryModule) module).getFullscreenIntent(MainActivity.this, left, e, pager), left);
            else
                startWithTransition(module.getFullscreenIntent(MainActivity.this, left), left);
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            ViewPager pager = getPagerAt(e);
            if (pager == null)
                return;

            boolean left = pager == leftPager;
            Module module = adapterFor(pager).getItem(pager.getCurrentItem());
            // The module may consume the long press. Otherwise its settings screen opens, sliding
            // in from the side it was pressed on.
            if (module == null || module.handleLongPress(e, pager))
                return;

            startWithTransition(module.getSettingsIntent(MainActivity.this, left, e, pager), left);
        }
    }
}
