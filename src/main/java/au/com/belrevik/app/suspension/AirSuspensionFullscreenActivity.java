/*
 * Shows the air suspension panel full screen and routes every touch through a gesture detector, so
 * one surface supports three actions. A panel button's click is only stored by onPanelButtonClick.
 * The gesture listener forwards it to the module once the tap is confirmed as single, so a double
 * tap can close the screen without also pressing a button. A long press outside the increment and
 * decrement buttons opens the settings screen for the same panel side, and a double tap outside
 * them finishes the activity. While the activity is alive it observes the hub and redraws the
 * panel when a configuration or mode value changes.
 */
package au.com.belrevik.app.suspension;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.GestureDetectorCompat;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import au.com.belrevik.app.HubBase;
import au.com.belrevik.app.Module;
import au.com.belrevik.app.ModuleRegistry;
import au.com.belrevik.app.R;
import au.com.belrevik.app.ui.activities.BaseActivity;
import au.com.belrevik.app.ui.views.CheckableFrameLayout;

public class AirSuspensionFullscreenActivity extends BaseActivity implements HubBase.Observer {
    /**
     * Looked up once in the constructor and shared by every callback. Its checkedViews list
     * decides whether long press and double tap must first test the panel buttons.
     */
    private AirSuspensionModule airSuspensionModule;
    private GestureDetectorCompat gestureDetector;
    private View root;
    /**
     * Button whose click is waiting for the detector to rule out a double tap, or null when
     * nothing is pending. It is set by onPanelButtonClick, consumed by onSingleTapConfirmed and
     * discarded by onDown.
     */
    private View pendingClickedButton;

    public AirSuspensionFullscreenActivity()
    {
        // The registry is read during construction, before onCreate, so the module must already be
        // registered by then. The cast requires the registry to return an AirSuspensionModule for
        // this type.
        airSuspensionModule = (AirSuspensionModule)ModuleRegistry.getInstance().getModuleForType(Module.ModuleType.AIR_SUSPENSION);
        pendingClickedButton = null;
    }

    class GestureListener implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // A click stored by an earlier gesture is never forwarded by a later one.
            pendingClickedButton = null;
            // This runs on ACTION_DOWN before super.dispatchTouchEvent delivers the same event to
            // the views. The clear therefore precedes any click stored for the new gesture.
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
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // The button hit test runs only when some views are checked. With none checked, a long
            // press anywhere opens settings.
            if(airSuspensionModule.checkedViews.size()>0) {
                // If a panel button was pressed don't switch to the settings page
                float x = e.getX();
                float y = e.getY();

                View btn_increment = findViewById(R.id.increment);

                int[] location = new int[2];
                btn_increment.getLocationOnScreen(location);

                // The bounds are inclusive: a button at screen position (100, 200) sized 80 by 60
                // catches x from 100 to 180 and y from 200 to 260. The same location array is
                // reused for the decrement button.
                if (x >= location[0] && x <= location[0] + btn_increment.getWidth() &&
                        y >= location[1] && y <= location[1] + btn_increment.getHeight())
                    return;

                View btn_decrement = findViewById(R.id.decrement);
                btn_decrement.getLocationOnScreen(location);

                if (x >= location[0] && x <= location[0] + btn_decrement.getWidth() &&
                        y >= location[1] && y <= location[1] + btn_decrement.getHeight())
                    return;
            }

            // User long pressed outside of panel buttons - switch to the settings page
            airSuspensionModule.clearCheckedViews();

            // Defaults to the left panel when the extra is absent. The value is passed on
            // unchanged so settings opens for the same side, and it also picks the edge the
            // settings screen slides in from.
            boolean isLeftPanel = getIntent().getBooleanExtra("for_left_panel", true);

            Intent settingsActivity = new Intent(AirSuspensionFullscreenActivity.this, AirSuspensionSettingsActivity.class);
            settingsActivity.putExtra("for_left_panel", isLeftPanel);
            startActivity(settingsActivity);

            // Called right after startActivity so it replaces the default transition; the outgoing
            // screen uses null_animation.
            overridePendingTransition(isLeftPanel ? R.anim.slide_in_from_left : R.anim.slide_in_from_right, R.anim.null_animation);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {

            // With no stored click, the tap did not hit a panel button, so it is left unconsumed.
            if(pendingClickedButton == null) {
                return false;
            }

            View rootView = root;

            // Hands the stored button and the fullscreen root to the module, so the module acts on
            // this panel's views.
            ModuleRegistry.getInstance().getModuleForType(Module.ModuleType.AIR_SUSPENSION).handleOnButtonClick(pendingClickedButton, rootView);

            // Cleared after forwarding so the same click is delivered only once.
            pendingClickedButton = null;

            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {

            // Uses the same hit test as onLongPress, but a hit still returns true. The double tap
            // is then treated as handled without closing the screen.
            if(airSuspensionModule.checkedViews.size()>0) {
                // If a panel button was pressed don't finish this activity
                float x = e.getX();
                float y = e.getY();

                View btn_increment = findViewById(R.id.increment);

                int[] location = new int[2];
                btn_increment.getLocationOnScreen(location);

                if (x >= location[0] && x <= location[0] + btn_increment.getWidth() &&
                        y >= location[1] && y <= location[1] + btn_increment.getHeight())
                    return true;

                View btn_decrement = findViewById(R.id.decrement);
                btn_decrement.getLocationOnScreen(location);

                if (x >= location[0] && x <= location[0] + btn_decrement.getWidth() &&
                        y >= location[1] && y <= location[1] + btn_decrement.getHeight())
                    return true;
            }

            // User double tapped outside of panel buttons - finish activity
            finishWithTransition();
            return true;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullscreen_air_suspension);

        GestureListener gestureListener;
        gestureListener = new GestureListener();
        gestureDetector = new GestureDetectorCompat(this, gestureListener);
        root = findViewById(R.id.air_suspension_fullscreen_root);
        // The module first wires its UI into root, then registers root as the fullscreen panel,
        // then fills it with current values.
        airSuspensionModule.setupUI(root);
        airSuspensionModule.setFullscreenPanel(root);
        airSuspensionModule.updatePanelUi(root);

        // Front and rear each have a joined layout and a split layout with left and right frames.
        // The split frames share the ids checkableFrameLeft and checkableFrameRight, so each is
        // looked up inside its own parent. All six pressure values and units are then enlarged.
        // getDimension already returns pixels, so COMPLEX_UNIT_PX keeps the size from being scaled
        // a second time.
        final CheckableFrameLayout pressureFrontJoinedLayout = (CheckableFrameLayout)findViewById(R.id.config_front_joined);
        final View pressureFrontSplitLayout = findViewById(R.id.config_front_split);

        final CheckableFrameLayout pressureRearJoinedLayout = (CheckableFrameLayout)findViewById(R.id.config_rear_joined);
        final View pressureRearSplitLayout = findViewById(R.id.config_rear_split);

        final CheckableFrameLayout pressureFrontSplitLeftLayout = (CheckableFrameLayout)pressureFrontSplitLayout.findViewById(R.id.checkableFrameLeft);
        final CheckableFrameLayout pressureFrontSplitRightLayout = (CheckableFrameLayout)pressureFrontSplitLayout.findViewById(R.id.checkableFrameRight);
        final CheckableFrameLayout pressureRearSplitLeftLayout = (CheckableFrameLayout)pressureRearSplitLayout.findViewById(R.id.checkableFrameLeft);
        final CheckableFrameLayout pressureRearSplitRightLayout = (CheckableFrameLayout)pressureRearSplitLayout.findViewById(R.id.checkableFrameRight);

        ((TextView)pressureFrontSplitLeftLayout.findViewById(R.id.pressure_value)).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_extra_extra_large));
        ((TextView)pressureFrontSplitRightLayout.findViewById(R.id.pressure_value)).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_extra_extra_large));
        ((TextView)pressureRearSplitLeftLayout.findViewById(R.id.pressure_value)).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_extra_extra_large));
        ((TextView)pressureRearSplitRightLayout.findViewById(R.id.pressure_value)).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_extra_extra_large));

        ((TextView)pressureFrontJoinedLayout.findViewById(R.id.pressure_value)).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_extra_extra_large));
        ((TextView)pressureRearJoinedLayout.findViewById(R.id.pressure_value)).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_extra_extra_large));

        ((TextView)pressureFrontSplitLeftLayout.findViewById(R.id.pressure_unit)).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_large));
        ((TextView)pressureFrontSplitRightLayout.findViewById(R.id.pressure_unit)).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_large));
        ((TextView)pressureRearSplitLeftLayout.findViewById(R.id.pressure_unit)).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_large));
        ((TextView)pressureRearSplitRightLayout.findViewById(R.id.pressure_unit)).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_large));

        ((TextView)pressureFrontJoinedLayout.findViewById(R.id.pressure_unit)).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_large));
        ((TextView)pressureRearJoinedLayout.findViewById(R.id.pressure_unit)).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_large));

        AirSuspensionHub hub = AirSuspensionHub.getInstance();
        // Registered only after the panel has been set up; onDestroy removes this registration.
        hub.addObserver(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        AirSuspensionHub hub = AirSuspensionHub.getInstance();
        hub.removeObserver(this);
        // The module is held by the registry rather than by this activity. Its checked views are
        // cleared here, as they are before opening settings.
        airSuspensionModule.clearCheckedViews();
    }

    @Override
    public void onValueChanged(HubBase.IKey key, Object oldValue, Object newValue) {
        if(!(key instanceof AirSuspensionHub.Key)) {
            return;
        }

        AirSuspensionHub.Key airKey = (AirSuspensionHub.Key)key;
        // Only front and rear configuration, the labels and four corner values of modes 0 to 3,
        // the last used mode and DeflateDisable trigger a redraw. Any other key leaves the panel
        // unchanged.
        if(airKey == AirSuspensionHub.Key.FrontConfig ||
                airKey == AirSuspensionHub.Key.RearConfig ||
                airKey == AirSuspensionHub.Key.Mode0Label ||
                airKey == AirSuspensionHub.Key.Mode0FrontLeftValue ||
                airKey == AirSuspensionHub.Key.Mode0FrontRightValue ||
                airKey == AirSuspensionHub.Key.Mode0RearLeftValue ||
                airKey == AirSuspensionHub.Key.Mode0RearRightValue ||
                airKey == AirSuspensionHub.Key.Mode1Label ||
                airKey == AirSuspensionHub.Key.Mode1FrontLeftValue ||
                airKey == AirSuspensionHub.Key.Mode1FrontRightValue ||
                airKey == AirSuspensionHub.Key.Mode1RearLeftValue ||
                airKey == AirSuspensionHub.Key.Mode1RearRightValue ||
                airKey == AirSuspensionHub.Key.Mode2Label ||
                airKey == AirSuspensionHub.Key.Mode2FrontLeftValue ||
                airKey == AirSuspensionHub.Key.Mode2FrontRightValue ||
                airKey == AirSuspensionHub.Key.Mode2RearLeftValue ||
                airKey == AirSuspensionHub.Key.Mode2RearRightValue ||
                airKey == AirSuspensionHub.Key.Mode3Label ||
                airKey == AirSuspensionHub.Key.Mode3FrontLeftValue ||
                airKey == AirSuspensionHub.Key.Mode3FrontRightValue ||
                airKey == AirSuspensionHub.Key.Mode3RearLeftValue ||
                airKey == AirSuspensionHub.Key.Mode3RearRightValue ||
                airKey == AirSuspensionHub.Key.LastUsedMode ||
                airKey == AirSuspensionHub.Key.DeflateDisable
                ) {
            View rootView = findViewById(R.id.air_suspension_fullscreen_root);
            // The whole panel is redrawn, not only the part tied to the changed key.
            airSuspensionModule.updatePanelUi(rootView);
        }
    }

    /**
     * Only records the button; the click reaches the module later through onSingleTapConfirmed.
     * Its public void method taking one View matches the signature Android requires for a layout's
     * onClick attribute.
     */
    public void onPanelButtonClick(View v) {
        pendingClickedButton = v;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event){
        // The detector sees each event first and its result is ignored. Normal view dispatch,
        // including button clicks, therefore always runs afterwards.
        this.gestureDetector.onTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }
}
