/*
 * Shows a fullscreen panel of six accessory buttons and keeps it in step with the switchboard hub.
 * A plain tap is not toggled in onAccessoryButtonClick, which only stores the button. The gesture
 * detector, fed every touch from dispatchTouchEvent, toggles that stored button once a single tap
 * is confirmed, so a double tap can close the screen without toggling anything. Multi-touch
 * buttons toggle directly on pointer down and up. A long press opens the settings screen for the
 * button under the finger, and hub changes to any accessory name, installed flag or state redraw
 * the whole panel.
 */
package au.com.belrevik.app.switchboard;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import au.com.belrevik.app.App;
import au.com.belrevik.app.HubBase;
import au.com.belrevik.app.R;
import au.com.belrevik.app.ui.activities.BaseActivity;
import au.com.belrevik.app.ui.views.MultiTouchButton;

public class SwitchboardFullscreenActivity extends BaseActivity implements HubBase.Observer {

    /**
     * Ids in accessory order 1 to 6. Both the multi-touch wiring and the long-press hit test walk
     * this array.
     */
    private static int[] buttonIds = new int[] {
            R.id.accessory_button_1, R.id.accessory_button_2, R.id.accessory_button_3,
            R.id.accessory_button_4, R.id.accessory_button_5, R.id.accessory_button_6,
    };
    private GestureDetectorCompat gestureDetector;
    /**
     * Button waiting for a confirmed single tap. It is cleared after each toggle or ignored press
     * so a stale click cannot toggle later.
     */
    private Button pendingClickedButton = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullscreen_switchboard);

        GestureListener gestureListener = new GestureListener();
        gestureDetector = new GestureDetectorCompat(this, gestureListener);
        // Draws the panel from current values before the observer is registered.
        SwitchboardModule.updatePanelUi(findViewById(R.id.root));
        for (final int buttonId : buttonIds) {
            final Button button = (Button) findViewById(buttonId);
            // Only MultiTouchButton instances get a listener. Plain buttons go through the click
            // and single-tap path instead.
            if (button instanceof MultiTouchButton) {
                ((MultiTouchButton) button).multiTouchListener = new MultiTouchButton.OnMultiTouchListener() {
                    @Override
                    public void onMultiTouchDown() {
                        // Down and up both toggle, so a press and release acts as a momentary
                        // switch: off becomes on at down, then off again at up.
                        toggleButtonPress(button);
                    }

                    @Override
                    public void onMultiTouchUp() {
                        toggleButtonPress(button);
                    }
                };
            }
        }
        // Paired with removeObserver in onDestroy.
        SwitchboardHub.getInstance().addObserver(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SwitchboardHub.getInstance().removeObserver(this);
    }

    public void onAccessoryButtonClick(View view) {
        pendingClickedButton = (Button) view;
    }

    @Override
    public void onValueChanged(HubBase.IKey key, Object valueBefore, Object valueNow) {
        // Keys from other hubs are ignored.
        if (!(key instanceof SwitchboardHub.Key)) return;
        switch ((SwitchboardHub.Key) key) {
            case Accessory1Name:
            case Accessory2Name:
            case Accessory3Name:
            case Accessory4Name:
            case Accessory5Name:
            case Accessory6Name:
            case Accessory1Installed:
            case Accessory2Installed:
            case Accessory3Installed:
            case Accessory4Installed:
            case Accessory5Installed:
            case Accessory6Installed:
            case Accessory1State:
            case Accessory2State:
            case Accessory3State:
            case Accessory4State:
            case Accessory5State:
            case Accessory6State:
                // Any of these 18 keys redraws the entire panel rather than one button. All other
                // Key values fall through without doing anything.
                SwitchboardModule.updatePanelUi(findViewById(R.id.root));
                break;
        }
    }

    private void toggleButtonPress(Button button) {
        if (!App.isChecked(button, R.id.switchboard_accessory_installed)) {
            // Ignore presses on non-installed accessories
            pendingClickedButton = null;
            return;
        }
        App.toggleButton(button);
        SwitchboardModule.updateAccessoryButtonUi(button);
        // The button's look is updated before its new on value is exported.
        SwitchboardModule.exportAccessoryOnValue(button);
        pendingClickedButton = null;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector sees every event first. Its result is ignored, so views still receive the
        // event through the normal dispatch.
        this.gestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    class GestureListener implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {

        public boolean isPointInsideView(float x, float y, View view) {
            if (view == null) return false;
            int location[] = new int[2];
            view.getLocationOnScreen(location);
            int viewX = location[0];
            int viewY = location[1];

            // Strict comparisons leave edge pixels outside. For example, a view at screen x 100
            // that is 50 wide accepts x 120 but not x 100 or 150.
            return x > viewX && x < viewX + view.getWidth() &&
                    y > viewY && y < viewY + view.getHeight();
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // A value of -1 means no button was hit. If views overlap, the last matching id in
            // buttonIds wins.
            int buttonId = -1;
            for (final int currentButtonId : buttonIds) {
                final Button button = (Button) findViewById(currentButtonId);
                if (isPointInsideView(e.getX(), e.getY(), button)) {
                    buttonId = button.getId();
                }
            }
            if (buttonId >= 0) {
                // The side flag defaults to true and is passed on to the settings screen. It also
                // picks the slide-in direction.
                boolean forLeftPanel = getIntent().getBooleanExtra("for_left_panel", true);
                final Intent intent = new Intent(SwitchboardFullscreenActivity.this, SwitchboardSettingsActivity.class);
                intent.putExtra("ACCESSORY_ID", buttonId);
                intent.putExtra("for_left_panel", forLeftPanel);
                startActivity(intent);
                overridePendingTransition(forLeftPanel ? R.anim.slide_in_from_left : R.anim.slide_in_from_right,
                        R.anim.null_animation);
            }
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // A double tap closes the screen. pendingClickedButton is left set, but the next click
            // overwrites it.
            finishWithTransition();
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // This runs only after the double-tap window passes, so the stored button is toggled
            // once per confirmed single tap.
            if (pendingClickedButton == null) return false;
            if (!App.isChecked(pendingClickedButton, R.id.switchboard_accessory_installed)) {
                // Ignore presses on non-installed accessories
                pendingClickedButton = null;
                return false;
            }
            App.toggleButton(pendingClickedButton);
            SwitchboardModule.updateAccessoryButtonUi(pendingClickedButton);
            SwitchboardModule.exportAccessoryOnValue(pendingClickedButton);
            pendingClickedButton = null;
            return true;

        }

        /**
         * The remaining callbacks return false, so the detector claims none of these events.
         */
        @Override
        public boolean onDoubleTapEvent(MotionEvent e) { return false; }

        @Override
        public boolean onDown(MotionEvent e) { return false; }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) { }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }
    }
}
