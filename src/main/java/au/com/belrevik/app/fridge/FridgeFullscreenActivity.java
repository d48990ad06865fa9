/*
 * Shows one fridge full-screen, picked by the "arg_fridge_number" extra (default 1). FridgeModule
 * sets up the panel, and a DataMonitorView chart is filled from that fridge's FridgeHub. From
 * onCreate to onDestroy the activity observes the hub: every fridge key refreshes the panel,
 * FridgeHistoryDataTime reloads the whole chart, and other keys only sync the chart's connected
 * flag. Touches reach a gesture detector first: a double tap closes the activity, and a confirmed
 * single tap forwards a recorded panel button to the FRIDGE1 or FRIDGE2 module. Back hides the
 * duration or mode panel before leaving.
 */
package au.com.belrevik.app.fridge;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import au.com.belrevik.app.GlobalSettingsHub;
import au.com.belrevik.app.HubBase;
import au.com.belrevik.app.Module;
import au.com.belrevik.app.ModuleRegistry;
import au.com.belrevik.app.R;
import au.com.belrevik.app.charting.DataMonitorView;
import au.com.belrevik.app.ui.activities.BaseActivity;

public class FridgeFullscreenActivity extends BaseActivity implements HubBase.Observer {

    /**
     * Selects the FridgeHub instance and, on tap, the module type; any value other than 1 is
     * treated as FRIDGE2.
     */
    private int fridgeNumber;
    private View root;
    private DataMonitorView monitorView;
    /**
     * Set by onPanelButtonClick and consumed by the next confirmed single tap.
     */
    private View pendingClickedButton = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fullscreen_fridge);
        // Read before anything else, because the chart, panel setup and observer all look up the
        // hub by this number.
        this.fridgeNumber = getIntent().getIntExtra("arg_fridge_number", 1);

        GestureListener listener = new GestureListener();
        gestureDetector = new GestureDetectorCompat(this, listener);

        // Runs before root is assigned, so it looks up the root view itself.
        loadMonitorViewWithData();

        root = findViewById(R.id.root);
        FridgeModule.setupUI(root, fridgeNumber);
        FridgeModule.updatePanelUi(root, fridgeNumber);

        View.OnLongClickListener longClickListener = v -> {
            boolean isLeft = getIntent().getBooleanExtra("for_left_panel", true);

            // long press shows settings
            Intent openSettings = new Intent(this, FridgeSettingsActivity.class);
            openSettings.putExtra("for_left_panel", isLeft);
            openSettings.putExtra("arg_fridge_number", fridgeNumber);
            startActivity(openSettings);
            overridePendingTransition(isLeft ? R.anim.slide_in_from_left : R.anim.slide_in_from_right, R.anim.null_animation);
            return true;
        };
        // Long press on the root opens this fridge's settings, sliding in from the side the panel
        // came from.
        root.setOnLongClickListener(longClickListener);

        FridgeHub.getInstance(fridgeNumber).addObserver(this);
    }

    private void loadMonitorViewWithData() {
        View containingView = findViewById(R.id.root);
        if (containingView != null) {
            // Initialize the monitor view.
            monitorView = (DataMonitorView) containingView.findViewById(R.id.fridge_monitor_view);

            FridgeHub hub = FridgeHub.getInstance(this.fridgeNumber);
            // The target is rounded to the nearest whole Celsius degree with halves rounded up.
            // For example, 3.5 becomes 4 and -2.5 becomes -2.
            int temperature = (int)Math.round(hub.getCurrentData().getTargetTemp(GlobalSettingsHub.TemperatureUnit.CELSIUS));
            monitorView.setData(DataMonitorView.ChartType.CHART_FRIDGE, hub.getHistoryData(), temperature, hub.getChartDuration(), hub.getFridge().isFridgeConnected());
        }
    }

    private void updateMonitorViewIfRequired() {
        View containingView = findViewById(R.id.root);
        if (containingView != null) {
            // Initialize the monitor view.
            monitorView = (DataMonitorView) containingView.findViewById(R.id.fridge_monitor_view);

            FridgeHub hub = FridgeHub.getInstance(this.fridgeNumber);

            // Redraws only when the connected state differs, so frequent hub updates don't repaint
            // the chart for nothing.
            if (monitorView.isConnected() != hub.getFridge().isFridgeConnected()) {
                monitorView.isConnected(hub.getFridge().isFridgeConnected());
                monitorView.invalidate();
            }
        }
    }

    /**
     * Only records the view. The detector confirms a single tap only after the double-tap timeout,
     * and by then super.dispatchTouchEvent has already delivered the click that stored it.
     */
    public void onPanelButtonClick(View viewResource) {
        this.pendingClickedButton = viewResource;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the panel on return, for example from the settings screen opened by long
        // press.
        FridgeModule.updatePanelUi(findViewById(R.id.root), fridgeNumber);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        FridgeHub.getInstance(this.fridgeNumber).removeObserver(this);
    }

    @Override
    public void onValueChanged(HubBase.IKey key, Object oldValue, Object newValue) {
        if (!(key instanceof FridgeHub.Key)) {
            return;
        }

        FridgeModule.updatePanelUi(findViewById(R.id.root), fridgeNumber);
        // A new history timestamp needs the full data reload. Other keys only need the cheaper
        // check of the connected flag.
        if (FridgeHub.Key.FridgeHistoryDataTime == key) {
            loadMonitorViewWithData();
        } else {
            updateMonitorViewIfRequired();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        this.gestureDetector.onTouchEvent(e);
        return super.dispatchTouchEvent(e);
    }

    @Override
    public void onBackPressed() {
        // Back checks the duration options first, then the mode panel. It closes whichever is
        // visible and restores mainPanel, and leaves the activity only when neither is shown.
        if (findViewById(R.id.duration_option_panel) != null && findViewById(R.id.duration_option_panel).getVisibility() == View.VISIBLE) {
            findViewById(R.id.duration_option_panel).setVisibility(View.GONE);
            findViewById(R.id.mainPanel).setVisibility(View.VISIBLE);
        } else if (findViewById(R.id.modePanel).getVisibility() == View.VISIBLE) {
            findViewById(R.id.modePanel).setVisibility(View.GONE);
            findViewById(R.id.mainPanel).setVisibility(View.VISIBLE);
        } else {
            super.onBackPressed();
        }
    }

    private GestureDetectorCompat gestureDetector;
    class GestureListener implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {
        @Override
        public boolean onDown(MotionEvent motionEvent) {
            return false;
        }

        @Override
        public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent motionEvent) {

        }

        @Override
        public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent motionEvent) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent motionEvent) {
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent motionEvent) {
            finishWithTransition();
            return true;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent motionEvent) {
            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
            // With no recorded button the tap is ordinary and left unconsumed.
            if (pendingClickedButton == null) return false;

            // fridgeNumber 1 maps to FRIDGE1 and any other value to FRIDGE2. The module receives
            // the clicked view and this activity's root.
            ModuleRegistry.getInstance()
                    .getModuleForType(fridgeNumber == 1 ? Module.ModuleType.FRIDGE1 : Module.ModuleType.FRIDGE2)
                    .handleOnButtonClick(pendingClickedButton, root);

            // Cleared so each recorded click is handled once.
            pendingClickedButton = null;
            return true;
        }


    }


}
