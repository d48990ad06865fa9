/*
 * Shows the GPS speed, altitude and bearing readout full screen and keeps it current. On creation
 * it paints the root view once through GpsModule.updatePanelUi and subscribes to GpsHub and
 * GlobalSettingsHub; their change callbacks repaint the same root, and onDestroy unsubscribes.
 * Every touch is first offered to a gesture detector, so a double tap anywhere closes the screen.
 * A long press on the speed section opens GpsSettingsActivity for the same panel side this
 * activity was started with.
 */
package au.com.belrevik.app.gps;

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

public class GpsFullscreenActivity extends BaseActivity implements HubBase.Observer {

    /**
     * Created in onCreate and fed every touch from dispatchTouchEvent; only its double-tap
     * callback acts.
     */
    private GestureDetectorCompat gestureDetector;

    class GestureListener implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {

        @Override
        public boolean onDown(MotionEvent motionEvent) {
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
        public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent motionEvent) {

        }

        @Override
        public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
            return false;
        }

        /**
         * The only gesture that acts: a double tap closes the screen through finishWithTransition,
         * while every other callback returns false and leaves the event alone.
         */
        @Override
        public boolean onDoubleTap(MotionEvent motionEvent) {
            finishWithTransition();
            return true;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent motionEvent) {
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullscreen_gps);

        final GestureListener gesture_listener = new GestureListener();
        gestureDetector = new GestureDetectorCompat(this, gesture_listener);

        // Paints the values held now; after this, repaints come only from onValueChanged.
        GpsModule.updatePanelUi(findViewById(R.id.gps_fullscreen_root));

        GpsHub.getInstance().addObserver(this);
        GlobalSettingsHub.getInstance().addObserver(this);

        View.OnLongClickListener long_click_listener = new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View view) {

                // The panel side comes from this activity's own launch intent and defaults to the
                // left panel when the extra is absent; it is passed on so the settings screen gets
                // the same value.
                boolean for_left_panel = getIntent().getBooleanExtra("for_left_panel", true);

                Intent intent = new Intent(GpsFullscreenActivity.this, GpsSettingsActivity.class);
                intent.putExtra("for_left_panel", for_left_panel);
                startActivity(intent);
                // Left-panel screens slide in from the left and right-panel screens from the
                // right, while the outgoing screen uses null_animation.
                overridePendingTransition(for_left_panel ? R.anim.slide_in_from_left : R.anim.slide_in_from_right, R.anim.null_animation);
                return true;
            }
        };

        findViewById(R.id.speed_section).setOnLongClickListener(long_click_listener);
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
        // Unsubscribing stops the singleton hubs from holding and calling back into a destroyed
        // activity.
        GpsHub.getInstance().removeObserver(this);
        GlobalSettingsHub.getInstance().removeObserver(this);
    }

    /**
     * Each of the six GPS reading keys, and the SpeedUnit setting, leads to one full repaint of
     * the root through updatePanelUi. A key matches at most one branch, so one change gives one
     * repaint. Other keys, such as SpeedLimit, cause no repaint here.
     */
    @Override
    public void onValueChanged(HubBase.IKey key, Object oldValue, Object newValue) {

        View v = findViewById(R.id.gps_fullscreen_root);
        if (key instanceof GpsHub.Key) {
            final GpsHub.Key the_key = (GpsHub.Key) key;
            if (the_key == GpsHub.Key.CurrentSpeed || the_key == GpsHub.Key.HasSpeed)
                GpsModule.updatePanelUi(v);

            if (the_key == GpsHub.Key.CurrentAltitude || the_key == GpsHub.Key.HasAltitude)
                GpsModule.updatePanelUi(v);

            if (the_key == GpsHub.Key.CurrentBearing || the_key == GpsHub.Key.HasBearing)
                GpsModule.updatePanelUi(v);

        } else if (key instanceof GlobalSettingsHub.Key) {
            final GlobalSettingsHub.Key the_key = (GlobalSettingsHub.Key) key;
            if (the_key == GlobalSettingsHub.Key.SpeedUnit)
                GpsModule.updatePanelUi(v);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        // The detector sees each event before normal dispatch and its result is ignored. A double
        // tap is therefore caught wherever it lands, and child views, including the long-clickable
        // speed section, still receive the event.
        this.gestureDetector.onTouchEvent(e);
        return super.dispatchTouchEvent(e);
    }
}
