/*
 * Shows the dummy module's full-screen panel, refreshes it through DummyModule.updatePanelUi when
 * created and on every DummyHub change, and closes on a double tap. Every touch goes to a gesture
 * detector in dispatchTouchEvent before normal dispatch, so the detector sees events that child
 * views consume. The activity registers as a hub observer in onCreate and removes itself in
 * onDestroy. The hub is a process-wide singleton, so without that removal it would keep a
 * reference to this finished activity.
 */
package au.com.belrevik.app.dummy;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import au.com.belrevik.app.HubBase;
import au.com.belrevik.app.R;
import au.com.belrevik.app.ui.activities.BaseActivity;

public class DummyFullscreenActivity extends BaseActivity implements HubBase.Observer {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fullscreen_dummy);

        GestureListener listener = new GestureListener();
        // Must be set before any touch arrives, because dispatchTouchEvent uses it with no null
        // check.
        gestureDetector = new GestureDetectorCompat(this, listener);

        DummyModule.updatePanelUi(findViewById(R.id.root));

        // Settings listener is built but not attached to any view
        View.OnLongClickListener longClickListener = v -> {
            // Defaults to the left side (true) when the launching intent has no extra; the value
            // is passed on to settings and also picks the slide-in direction.
            boolean isLeft = getIntent().getBooleanExtra("for_left_panel", true);

            Intent openSettings = new Intent(this, DummySettingsActivity.class);
            openSettings.putExtra("for_left_panel", isLeft);
            startActivity(openSettings);
            overridePendingTransition(isLeft ? R.anim.slide_in_from_left : R.anim.slide_in_from_right,
                    R.anim.null_animation);
            return true;
        };


        // Paired with removeObserver in onDestroy; from here until then, hub changes call
        // onValueChanged on this activity.
        DummyHub.getInstance().addObserver(this);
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
        DummyHub.getInstance().removeObserver(this);
    }

    @Override
    public void onValueChanged(HubBase.IKey key, Object oldValue, Object newValue) {
        // Only DummyHub keys trigger a refresh; keys of any other IKey type return without
        // touching the UI.
        if (!(key instanceof DummyHub.Key)) {
            return;
        }

        DummyModule.updatePanelUi(findViewById(R.id.root));
    }



    // Touches
    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        // The detector only observes the event and its result is ignored; the event always
        // continues to super, so views still get normal touches.
        this.gestureDetector.onTouchEvent(e);
        return super.dispatchTouchEvent(e);
    }

    private GestureDetectorCompat gestureDetector;

    /**
     * Only onDoubleTap acts: it finishes the activity with a transition and consumes the event.
     * Every other callback returns false or does nothing, leaving those gestures to the views.
     */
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

            return false;
        }


    }

}
