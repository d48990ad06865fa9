/*
 * Shows one inclinometer gauge full screen: the roll gauge, or the pitch gauge when the
 * SETTINGS_FOR_ROLL extra is false. The activity observes InclinometerHub from onCreate to
 * onDestroy and redraws the whole panel each time an inclinometer key changes. A long press on the
 * root view opens the settings screen, which slides in from the side named by the "for_left_panel"
 * extra. A double tap anywhere closes the activity. Every touch goes to the gesture detector
 * before normal dispatch, so a double tap is detected even when a child view handles the touch.
 */
package au.com.belrevik.app.inclinometer;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import au.com.belrevik.app.GlobalSettingsHub;
import au.com.belrevik.app.HubBase;
import au.com.belrevik.app.R;
import au.com.belrevik.app.ui.activities.BaseActivity;

public class InclinometerFullscreenActivity extends BaseActivity implements HubBase.Observer {

    private GestureDetectorCompat gestureDetector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullscreen_inclinometer);

        GestureDetector.OnGestureListener gestureListener = new GestureListener();
        // GestureDetector also installs the listener as its double-tap listener because it
        // implements OnDoubleTapListener, which is what lets onDoubleTap below fire.
        gestureDetector = new GestureDetectorCompat(this, gestureListener);

        // When the extra is missing, the gauge defaults to roll.
        final boolean forRoll = getIntent().getBooleanExtra(InclinometerSettingsActivity.SETTINGS_FOR_ROLL, true);
        ((InclinometerView) findViewById(R.id.inclinometer_view)).setType(
                forRoll ? InclinometerModule.InclinometerType.ROLL : InclinometerModule.InclinometerType.PITCH,
                GlobalSettingsHub.getInstance().getInclinometerRollViewFront());

        // Fills the panel once at start, because onValueChanged runs only after a hub value
        // changes.
        InclinometerModule.updatePanelUi(findViewById(R.id.root));

        View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View view) {
                // The launching intent is read when the click happens, and the left side is the
                // default if the extra is missing.
                boolean isLeft = getIntent().getBooleanExtra("for_left_panel", true);

                Intent settingsView = new Intent(InclinometerFullscreenActivity.this, InclinometerSettingsActivity.class);
                settingsView.putExtra("for_left_panel", isLeft);
                // Passes along the same roll or pitch choice so the settings screen edits the
                // gauge that is shown.
                settingsView.putExtra(InclinometerSettingsActivity.SETTINGS_FOR_ROLL, forRoll);

                startActivity(settingsView);
                // The slide-in direction matches the panel side, left or right.
                overridePendingTransition((isLeft) ? R.anim.slide_in_from_left : R.anim.slide_in_from_right, R.anim.null_animation);

                // Returning true consumes the long press so no further click handling follows it.
                return true;
            }
        };
        findViewById(R.id.root).setOnLongClickListener(longClickListener);

        // Matched by removeObserver in onDestroy so the hub stops calling back into a destroyed
        // activity.
        InclinometerHub.getInstance().addObserver(this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        InclinometerHub.getInstance().removeObserver(this);
    }

    @Override
    public void onValueChanged(HubBase.IKey key, Object oldValue, Object newValue) {
        // Keys from other hubs are ignored; any InclinometerHub key, whichever one changed,
        // redraws the full panel.
        if (!(key instanceof InclinometerHub.Key)) {
            return;
        }

        InclinometerModule.updatePanelUi(findViewById(R.id.root));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The detector's result is ignored and super still dispatches every event, so views,
        // including the root's long-press listener, receive all touches as usual.
        this.gestureDetector.onTouchEvent(event);

        return super.dispatchTouchEvent(event);
    }

    /**
     * Only onDoubleTap acts and returns true; every other callback returns false, so those
     * gestures pass through untouched.
     */
    class GestureListener implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {

        @Override
        public boolean onDown(MotionEvent event) {
            return false;
        }

        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent event) {}

        @Override
        public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent event) {}

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            // Closes the activity through BaseActivity's finishWithTransition.
            finishWithTransition();

            return true;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent event) {
            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            return false;
        }
    }
}
