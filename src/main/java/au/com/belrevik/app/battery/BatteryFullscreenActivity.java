/*
 * Shows one battery's live state of charge, voltage and history chart full screen, with pop-up
 * panels for choosing which of three batteries to show and a chart span of 6, 12 or 24 hours. The
 * shown battery is kept in batteryId as a layout container id, and every lookup goes through
 * getBatteryNumberFromId, which turns it into 1, 2 or 3. onCreate resolves that id from the
 * intent, wires the panels, registers with BatteryHub as an observer and loads the chart. onResume
 * and onPause start and stop live hub updates, and onDestroy unregisters. Hub changes arrive in
 * onValueChanged, which moves to the UI thread, refreshes the text fields and reloads the chart
 * only for keys of the battery on screen.
 */
package au.com.belrevik.app.battery;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.GestureDetectorCompat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import au.com.belrevik.app.HubBase;
import au.com.belrevik.app.R;
import au.com.belrevik.app.ThemeManager;
import au.com.belrevik.app.charting.BatteryDataMonitorView;
import au.com.belrevik.app.fridge.FridgeHub;
import au.com.belrevik.app.ui.activities.BaseActivity;

public class BatteryFullscreenActivity extends BaseActivity implements HubBase.Observer {

    /**
     * Holds a layout container id such as R.id.battery_2_container, not a battery number. It stays
     * -1 only until onCreate replaces it.
     */
    private int batteryId = -1;
    private GestureDetectorCompat gestureDetector;
    private BatteryDataMonitorView dataMonitorView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Create the view
        setContentView(R.layout.activity_fullscreen_battery);

        // Process parameters
        Intent intent = getIntent();
        // The extra carries a container id. A missing extra gives -1, which falls back to battery
        // 1.
        batteryId = intent.getIntExtra("BATTERY_ID", -1);
        // Any negative id falls back to battery 1.
        if (batteryId < 0) {
            batteryId = R.id.battery_1_container;
        }
        // Confirm battery id is installed
        if (batteryId == R.id.battery_2_container) {
            // Batteries 2 and 3 are shown only if the hub reports them installed. For example, an
            // intent naming battery_3_container while Battery3Installed is false ends up on
            // battery_1_container, number 1.
            BatteryHub hub = BatteryHub.getInstance();
            if (!hub.getBoolValue(BatteryHub.Key.Battery2Installed)) batteryId = R.id.battery_1_container;
        } else if (batteryId == R.id.battery_3_container) {
            BatteryHub hub = BatteryHub.getInstance();
            if (!hub.getBoolValue(BatteryHub.Key.Battery3Installed)) batteryId = R.id.battery_1_container;
        }

        // Battery Number
        int batteryNumber = getBatteryNumberFromId(batteryId);

        // Set title
        Button battery_select = findViewById(R.id.battery_chart_battery_button);
        // updatePanelUiFullScreen sets this label again below, so this only fills it early.
        battery_select.setText(getBatteryName());

        // Close by double tap
        GestureListener gestureListener = new GestureListener();
        // The detector is fed from dispatchTouchEvent, so it sees every touch before child views
        // can consume it.
        gestureDetector = new GestureDetectorCompat(this, gestureListener);

        // Set up the battery and duration selectors.
        setupUI(findViewById(R.id.root));

        // Update data
        updatePanelUiFullScreen(findViewById(R.id.root));

        // Long click to open the battery settings screen
        View.OnLongClickListener showSplash = v -> {
            // Reads the intent that launched this screen, defaulting to the left panel. The same
            // flag is passed on and also picks the slide direction.
            boolean forLeftPanel = getIntent().getBooleanExtra("for_left_panel", true);
            Intent intent1 = new Intent(BatteryFullscreenActivity.this, BatterySettingsActivity.class);
            intent1.putExtra("BATTERY_ID", batteryId);
            intent1.putExtra("for_left_panel", forLeftPanel);
            startActivity(intent1);
            // Android applies overridePendingTransition to the transition just started, so it must
            // follow startActivity.
            BatteryFullscreenActivity.this.overridePendingTransition(forLeftPanel ? R.anim.slide_in_from_left : R.anim.slide_in_from_right, R.anim.null_animation);
            return true;
        };
        findViewById(R.id.root).setOnLongClickListener(showSplash);

        // Observing values
        BatteryHub hub = BatteryHub.getInstance();
        // Registered here and removed only in onDestroy, so notifications keep arriving while
        // paused; onPause only stops live updates.
        hub.addObserver(this);

        // Initialize battery chart
        dataMonitorView = findViewById(R.id.battery_monitor_view);
        if (batteryNumber > 0) {
            // Loads the chart with this battery's history, the hub's chart span, its low-voltage
            // alarm, time to corner and time to empty. updateData and the battery picker repeat
            // the same call.
            dataMonitorView.setData(hub.getHistoryData(batteryNumber),
                    hub.getChartDuration(),
                    getLowVoltageValue(batteryNumber),
                    true,
                    getTimeToCorner(batteryNumber),
                    getTimeToEmpty(batteryNumber));
        } else {
            Log.e("BatteryFullScreen", "Battery number is not valid");
        }
    }

    /**
     * Battery numbers other than 2 and 3 read battery 1's key. getTimeToCorner and getTimeToEmpty
     * below use the same fallback.
     */
    private float getLowVoltageValue(int batteryNumber) {
        BatteryHub hub = BatteryHub.getInstance();
        if (batteryNumber == 2) return hub.getFloatValue(BatteryHub.Key.Battery2LowVoltageAlarm);
        if (batteryNumber == 3) return hub.getFloatValue(BatteryHub.Key.Battery3LowVoltageAlarm);
        return hub.getFloatValue(BatteryHub.Key.Battery1LowVoltageAlarm);
    }



    private int getTimeToCorner(int batteryNumber) {
        BatteryHub hub = BatteryHub.getInstance();
        if (batteryNumber == 2) return hub.getIntValue(BatteryHub.Key.Battery2TimeToCorner);
        if (batteryNumber == 3) return hub.getIntValue(BatteryHub.Key.Battery3TimeToCorner);
        return hub.getIntValue(BatteryHub.Key.Battery1TimeToCorner);
    }

    private int getTimeToEmpty(int batteryNumber) {
        BatteryHub hub = BatteryHub.getInstance();
        if (batteryNumber == 2) return hub.getIntValue(BatteryHub.Key.Battery2TimeToEmpty);
        if (batteryNumber == 3) return hub.getIntValue(BatteryHub.Key.Battery3TimeToEmpty);
        return hub.getIntValue(BatteryHub.Key.Battery1TimeToEmpty);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Enable live data
        BatteryHub hub = BatteryHub.getInstance();
        hub.startLiveValueUpdates();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Disable live data
        BatteryHub hub = BatteryHub.getInstance();
        // Live updates run only while the screen is in the foreground.
        hub.stopLiveValueUpdates();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Remove observer
        BatteryHub hub = BatteryHub.getInstance();
        hub.removeObserver(this);
    }

    @Override
    public void onValueChanged(HubBase.IKey key, Object oldValue, Object newValue) {
        // Keys belonging to any other hub's key type are ignored.
        if (!(key instanceof BatteryHub.Key)) return;

        // The handler touches views, so the work is posted to the main thread.
        runOnUiThread(() -> {
            // Update values
            updatePanelUiFullScreen(findViewById(R.id.root));

            // batteryId is read when the posted block runs, so a battery chosen after the
            // notification is the one used.
            int batteryNumber = getBatteryNumberFromId(batteryId);
            switch (batteryNumber) {
                case 1:
                    if (key == BatteryHub.Key.Battery1Soc ||
                            key == BatteryHub.Key.Battery1SocVoltage ||
                            key == BatteryHub.Key.Battery1TimeToEmpty ||
                            key == BatteryHub.Key.Battery1TimeToCorner ||
                            key == BatteryHub.Key.Battery1LowVoltageAlarm ||
                            key == BatteryHub.Key.BatteryData1DateTime) {
                        // The BatteryDataNDateTime keys are exported by BatteryHistoryManager when
                        // it stores a new point, so new history redraws the chart.
                        updateData(batteryNumber);
                    }
                    break;
                case 2:
                    if (key == BatteryHub.Key.Battery2Soc ||
                            key == BatteryHub.Key.Battery2SocVoltage ||
                            key == BatteryHub.Key.Battery2TimeToEmpty ||
                            key == BatteryHub.Key.Battery2TimeToCorner ||
                            key == BatteryHub.Key.Battery2LowVoltageAlarm ||
                            key == BatteryHub.Key.BatteryData2DateTime) {
                        updateData(batteryNumber);
                    }
                    break;
                case 3:
                    if (key == BatteryHub.Key.Battery3Soc ||
                            key == BatteryHub.Key.Battery3SocVoltage ||
                            key == BatteryHub.Key.Battery3TimeToEmpty ||
                            key == BatteryHub.Key.Battery3TimeToCorner ||
                            key == BatteryHub.Key.Battery3LowVoltageAlarm ||
                            key == BatteryHub.Key.BatteryData3DateTime) {
                        updateData(batteryNumber);
                    }
                    break;
            }
        });
    }

    /**
     * Only onDoubleTap does anything. The other callbacks' return values have no effect, because
     * dispatchTouchEvent ignores the detector's result.
     */
    class GestureListener implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // A double tap closes this screen, even when the taps land on a button.
            finishWithTransition();
            return true;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return false;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The detector's result is discarded and the event always continues to normal dispatch, so
        // views still receive every touch.
        gestureDetector.onTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }

    /**
     * Back first closes whichever option panel is open, checking the duration panel before the
     * battery panel. Only when neither is visible does the default back action run.
     */
    @Override
    public void onBackPressed() {

        // If duration options is showing, hide it.
        if (findViewById(R.id.duration_option_panel) != null &&
                findViewById(R.id.duration_option_panel).getVisibility() == View.VISIBLE) {

            findViewById(R.id.duration_option_panel).setVisibility(View.GONE);
            findViewById(R.id.mainPanel).setVisibility(View.VISIBLE);

        }  else if(findViewById(R.id.batterySelectPanel).getVisibility() == View.VISIBLE) {

            findViewById(R.id.batterySelectPanel).setVisibility(View.GONE);
            findViewById(R.id.mainPanel).setVisibility(View.VISIBLE);

        } else {
            // No options panels were showing.  Now process normal behaviour.
            super.onBackPressed();
        }
    }


    /**
     * Wires the battery picker, the duration picker and the cancel buttons. Each picker swaps
     * places with mainPanel, so exactly one of the three panels is visible at a time.
     */
    private void setupUI(View view) {

        BatteryHub batteryHub = BatteryHub.getInstance();

        // Handles for panel views
        View mainPanel = view.findViewById(R.id.mainPanel);

        // Battery select
        Button battery_select = view.findViewById(R.id.battery_chart_battery_button);
        battery_select.setEnabled(true);
        battery_select.setBackground(ThemeManager.getBatteryDropdownButton(view.getContext()));

        View batterySelectPanel = view.findViewById(R.id.batterySelectPanel);

        // A pick stores the new container id, reloads the chart, hides the picker and refreshes
        // the text fields. Cancel keeps the old batteryId but still reloads the chart.
        View.OnClickListener onBatteryOptionClicked = v -> {

            // Clear the current selection unless cancelled
            if (v.getId() != R.id.battery_option_cancel) {
                // Clearing all three options before activating the tapped one leaves exactly one
                // option activated after a pick.
                view.findViewById(R.id.battery_option1).setActivated(false);
                view.findViewById(R.id.battery_option2).setActivated(false);
                view.findViewById(R.id.battery_option3).setActivated(false);
            }

            switch (v.getId()) {
                case R.id.battery_option1:
                    batteryId = R.id.battery_1_container;
                    v.setActivated(true);
                    break;
                case R.id.battery_option2:
                    batteryId = R.id.battery_2_container;
                    v.setActivated(true);
                    break;
                case R.id.battery_option3:
                    batteryId = R.id.battery_3_container;
                    v.setActivated(true);
                    break;
                case R.id.battery_option_cancel:
                    // Do nothing
                    break;
            }

            int batteryNumber = getBatteryNumberFromId(batteryId);

            BatteryHub hub = BatteryHub.getInstance();
            // Same chart load as in onCreate, now for the newly picked battery.
            dataMonitorView.setData(hub.getHistoryData(batteryNumber),
                    hub.getChartDuration(),
                    getLowVoltageValue(batteryNumber),
                    true,
                    getTimeToCorner(batteryNumber),
                    getTimeToEmpty(batteryNumber));

            // Hide options
            batterySelectPanel.setVisibility(View.GONE);
            mainPanel.setVisibility(View.VISIBLE);

            // Update data
            updatePanelUiFullScreen(findViewById(R.id.root));
        };

        // Labels, activation and installed state are applied again each time the picker opens, so
        // they follow the current hub values.
        battery_select.setOnClickListener(v -> {
            // Init buttons
            addBatterySelectClickListener(batterySelectPanel, R.id.battery_option_cancel, null, onBatteryOptionClicked, false, null, 0);
            addBatterySelectClickListener(batterySelectPanel, R.id.battery_option1, getBatteryName(R.id.battery_1_container), onBatteryOptionClicked, getBatteryNumberFromId(batteryId) == 1, BatteryHub.Key.Battery1Installed, R.id.battery_option1_frame);
            addBatterySelectClickListener(batterySelectPanel, R.id.battery_option2, getBatteryName(R.id.battery_2_container), onBatteryOptionClicked, getBatteryNumberFromId(batteryId) == 2, BatteryHub.Key.Battery2Installed, R.id.battery_option2_frame);
            addBatterySelectClickListener(batterySelectPanel, R.id.battery_option3, getBatteryName(R.id.battery_3_container), onBatteryOptionClicked, getBatteryNumberFromId(batteryId) == 3, BatteryHub.Key.Battery3Installed, R.id.battery_option3_frame);

            // Show options
            batterySelectPanel.setVisibility(View.VISIBLE);
            mainPanel.setVisibility(View.GONE);
        });

        //
        // Duration Options
        //

        // Handles for panel views
        Button duration_select = view.findViewById(R.id.battery_chart_duration_button);
        View durationOptionPanel = view.findViewById(R.id.duration_option_panel);

        // Set Title
        TextView options_title = durationOptionPanel.findViewById(R.id.duration_option_title);
        options_title.setText(getResources().getString(R.string.battery_duration_options_title));

        // Style duration button
        duration_select.setBackground(ThemeManager.getBatteryDropdownButton(view.getContext()));

        // Duration button click
        duration_select.setOnClickListener(v -> {
            //Show options
            durationOptionPanel.setVisibility(View.VISIBLE);
            mainPanel.setVisibility(View.GONE);
        });

        // Cancel
        View durationCancel = view.findViewById(R.id.option_duration_cancel);
        if (durationCancel != null)
            durationCancel.setOnClickListener(v -> {
                mainPanel.setVisibility(View.VISIBLE);
                durationOptionPanel.setVisibility(View.GONE);
            });

        // Monitor for updating
        BatteryDataMonitorView monitorView = view.findViewById(R.id.battery_monitor_view);

        // Duration buttons
        addDurationClickListener(view, R.id.option_duration6, 6, mainPanel, durationOptionPanel, monitorView);
        addDurationClickListener(view, R.id.option_duration12, 12, mainPanel, durationOptionPanel, monitorView);
        addDurationClickListener(view, R.id.option_duration24, 24, mainPanel, durationOptionPanel, monitorView);
    }

    /**
     * A null key counts as installed. Installed state shows or hides only the frame view named by
     * divierId, not the option itself. A divierId of 0 skips that step, and a null name leaves the
     * button text unchanged.
     */
    private static void addBatterySelectClickListener(View parent, final int id, String name, View.OnClickListener onClickListener, boolean isActive, BatteryHub.Key key, int divierId) {
        boolean show = key == null || BatteryHub.getInstance().getBoolValue(key);
        View v = parent.findViewById(id);
        v.setOnClickListener(onClickListener);
        v.setActivated(isActive);
        v.setBackground(ThemeManager.getToggleButtonDrawable(parent.getContext()));
        if (name != null) {
            Button button = parent.findViewById(id);
            button.setText(name);
        }
        if (divierId > 0) {
            View divider = parent.findViewById(divierId);
            divider.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Silently skips option ids that are not in the layout. A tap stores the span in both
     * BatteryHub and FridgeHub, so both history charts share it. It then reloads the chart for the
     * battery selected at tap time and marks this option as the only one activated.
     */
    private void addDurationClickListener(View view, final int id, final int duration, View mainPanel, View durationOptionPanel, BatteryDataMonitorView monitorView) {
        View v = view.findViewById(id);
        BatteryHub batteryHub = BatteryHub.getInstance();
        if (v != null) {
            v.setOnClickListener(v1 -> {
                mainPanel.setVisibility(View.VISIBLE);
                durationOptionPanel.setVisibility(View.GONE);
                batteryHub.exportValue(BatteryHub.Key.HistoryChartDuration, duration);
                batteryHub.exportValue(FridgeHub.Key.HistoryChartDuration, duration);

                if (monitorView != null) {
                    monitorView.setData(batteryHub.getHistoryData(getBatteryNumberFromId(batteryId)), duration, true);
                }

                // Reset selections.
                view.findViewById(R.id.option_duration6).setActivated(false);
                view.findViewById(R.id.option_duration12).setActivated(false);
                view.findViewById(R.id.option_duration24).setActivated(false);
                v.setActivated(true);
                v.setBackground(ThemeManager.getToggleButtonDrawable(view.getContext()));

                Button duration_button = view.findViewById(R.id.battery_chart_duration_button);
                if (duration_button != null) {
                    // Labels the button as, for example, "12 h". The next updatePanelUiFullScreen
                    // call replaces this with the clock_hours_character resource text.
                    duration_button.setText(String.format("%d h", duration));
                }
            });

            // Set activated if this is the current setting
            if (duration == batteryHub.getChartDuration()) {
                v.setActivated(true);
                v.setBackground(ThemeManager.getToggleButtonDrawable(view.getContext()));
            }
        }
    }

    /**
     * Apart from the duration button, views are looked up on the activity rather than on the view
     * passed in.
     */
    private void updatePanelUiFullScreen(View view) {
        int batteryNumber = getBatteryNumberFromId(batteryId);

        TextView socView = findViewById(R.id.battery_soc_level_value);
        BatteryHub hub = BatteryHub.getInstance();

        // Update the duration button
        Button batteryDurationButton = view.findViewById(R.id.battery_chart_duration_button);
        // For example, a chart span of 24 shows "24" followed by the clock_hours_character string.
        batteryDurationButton.setText(String.format("%d %s", hub.getChartDuration(), getResources().getString(R.string.clock_hours_character)));

        // Update battery name button
        Button batteryNameButton = findViewById(R.id.battery_chart_battery_button);
        batteryNameButton.setText(getBatteryName());

        TextView voltageView = findViewById(R.id.battery_voltage_level);
        if (batteryNumber == 1) {
            int soc1 = hub.getIntValue(BatteryHub.Key.Battery1Soc);
            // Only values from 1 to 100 are shown as a percentage. For example, 57 shows "57%",
            // while 0 or 130 shows "-".
            if (soc1 > 0 && soc1 <= 100) {
                socView.setText(String.format("%d%%", soc1));
            } else {
                socView.setText("-");
            }
            float voltage = hub.getFloatValue(BatteryHub.Key.Battery1Voltage);
            // Only the DISABLED case changes the output. LOW and NORMAL both display the hub
            // voltage.
            BatteryModule.BatteryStatus status = hub.getBoolValue(BatteryHub.Key.Battery1Installed) ? (
                    hub.getBoolValue(BatteryHub.Key.Battery1BelowLvp) ? BatteryModule.BatteryStatus.LOW : BatteryModule.BatteryStatus.NORMAL)
                    : BatteryModule.BatteryStatus.DISABLED;
            // A battery that is not installed shows "0.0". An installed one reading 12.64 shows
            // "12.6".
            voltage = status == BatteryModule.BatteryStatus.DISABLED ? 0 : voltage;
            voltageView.setText(String.format("%.1f", voltage));

        } else if (batteryNumber == 2) {
            int soc2 = hub.getIntValue(BatteryHub.Key.Battery2Soc);
            if (soc2 > 0 && soc2 <= 100) {
                socView.setText(String.format("%d%%", soc2));
            } else {
                socView.setText("-");
            }
            float voltage = hub.getFloatValue(BatteryHub.Key.Battery2Voltage);
            BatteryModule.BatteryStatus status = hub.getBoolValue(BatteryHub.Key.Battery2Installed) ? (
                    hub.getBoolValue(BatteryHub.Key.Battery2BelowLvp) ? BatteryModule.BatteryStatus.LOW : BatteryModule.BatteryStatus.NORMAL)
                    : BatteryModule.BatteryStatus.DISABLED;
            voltage = status == BatteryModule.BatteryStatus.DISABLED ? 0 : voltage;
            voltageView.setText(String.format("%.1f", voltage));

        } else if (batteryNumber == 3) {
            int soc3 = hub.getIntValue(BatteryHub.Key.Battery3Soc);
            if (soc3 > 0 && soc3 <= 100) {
                socView.setText(String.format("%d%%", soc3));
            } else {
                socView.setText("-");
            }
            float voltage = hub.getFloatValue(BatteryHub.Key.Battery3Voltage);
            BatteryModule.BatteryStatus status = hub.getBoolValue(BatteryHub.Key.Battery3Installed) ? (
                    hub.getBoolValue(BatteryHub.Key.Battery3BelowLvp) ? BatteryModule.BatteryStatus.LOW : BatteryModule.BatteryStatus.NORMAL)
                    : BatteryModule.BatteryStatus.DISABLED;
            voltage = status == BatteryModule.BatteryStatus.DISABLED ? 0 : voltage;
            voltageView.setText(String.format("%.1f", voltage));
        }


    }


    /**
     * Called from onValueChanged with the number of the battery shown, which is 1, 2 or 3 there.
     */
    public void updateData(int batteryNumber) {
        if (batteryNumber > 0) {
            BatteryDataMonitorView monitorView = dataMonitorView;
            monitorView.setData(BatteryHub.getInstance().getHistoryData(batteryNumber),
                    BatteryHub.getInstance().getChartDuration(),
                    getLowVoltageValue(batteryNumber),
                    true,
                    getTimeToCorner(batteryNumber),
                    getTimeToEmpty(batteryNumber));
        } else {
            Log.e("BatteryFullScreen", "Battery number is not valid");
        }
    }

    /**
     * Any id other than the battery 2 or 3 container reads Battery1Name, matching
     * getBatteryNumberFromId's default.
     */
    private String getBatteryName(int battery_id) {
        BatteryHub.Key key = BatteryHub.Key.Battery1Name;
        if (battery_id == R.id.battery_2_container)
            key = BatteryHub.Key.Battery2Name;
        else if (battery_id == R.id.battery_3_container)
            key = BatteryHub.Key.Battery3Name;

        BatteryHub hub = BatteryHub.getInstance();
        return hub.getStringValue(key);
    }

    private String getBatteryName() {
        return getBatteryName(this.batteryId);
    }

    /**
     * Every id other than the battery 2 and 3 containers, including -1, maps to 1, so the result
     * is always 1, 2 or 3.
     */
    private int getBatteryNumberFromId(int battery_id) {
        int batteryNumber = 1;
        if (battery_id == R.id.battery_2_container) batteryNumber = 2;
        else if (battery_id == R.id.battery_3_container) batteryNumber = 3;
        return batteryNumber;
    }
}
