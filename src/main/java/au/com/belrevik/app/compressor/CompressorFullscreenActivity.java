/*
 * Shows the compressor panel fullscreen and keeps it in step with the shared CompressorHub. The
 * panel views are built once by CompressorModule, then redrawn whenever the hub reports a change
 * to one of the pressure or state keys. Live pressure polling runs only between onResume and
 * onPause. Every touch goes through a gesture detector before normal dispatch, so a panel button
 * press is held until a single tap is confirmed and a double tap closes the screen instead. A long
 * press opens the settings screen, and the target pressure field sends its value when it loses
 * focus.
 */
package au.com.belrevik.app.compressor;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.GestureDetectorCompat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import au.com.belrevik.app.GlobalSettingsHub;
import au.com.belrevik.app.HubBase;
import au.com.belrevik.app.Module;
import au.com.belrevik.app.ModuleRegistry;
import au.com.belrevik.app.R;
import au.com.belrevik.app.ui.activities.BaseActivity;

public class CompressorFullscreenActivity extends BaseActivity implements HubBase.Observer {
    private View root;
    private GestureDetectorCompat gestureDetector;
    /**
     * Set by onPanelButtonClick, then used and cleared by onSingleTapConfirmed; null means there
     * is no click waiting.
     */
    private View pendingClickedButton = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullscreen_compressor);

        GestureListener gestureListener = new GestureListener();
        gestureDetector = new GestureDetectorCompat(this, gestureListener);

        root = findViewById(R.id.compressor_fullscreen_root);

        CompressorModule.setupUI(root);
        CompressorModule.updatePanelUi(root);

        final CompressorHub hub = CompressorHub.getInstance();

        final EditText targetPressureText = (EditText) findViewById(R.id.target_pressure_value);

        targetPressureText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The value is sent only when the field loses focus, not on each keystroke.
                if (!hasFocus) {
                    try {
                        // Export the entered value once the field loses focus
                        hub.exportTargetPressure(
                                GlobalSettingsHub.parseFloat(targetPressureText.getText().toString()));
                    } catch (Exception e) {
                        Log.e("ARBLINX", "Failed to parse target pressure");
                    }

                    // This runs even when parsing threw, so bad input is replaced by the hub's
                    // current target, already corrected and formatted.
                    targetPressureText.setText(hub.getTargetPressure());
                }
            }
        });

        View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The side comes from whoever launched this screen, defaulting to left, and is
                // passed on so the settings slide in from the same side.
                boolean forLeft = getIntent().getBooleanExtra("for_left_panel", true);

                Intent intent = new Intent(CompressorFullscreenActivity.this, CompressorSettingsActivity.class);
                intent.putExtra("for_left_panel", forLeft);
                startActivity(intent);
                overridePendingTransition(forLeft ? R.anim.slide_in_from_left : R.anim.slide_in_from_right, R.anim.null_animation);

                return true;
            }
        };

        root.setOnLongClickListener(longClickListener);

        // Paired with removeObserver in onDestroy, since the hub singleton outlives this activity.
        hub.addObserver(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The hub ignores a repeated start, so resuming twice never starts two polling loops.
        CompressorHub.getInstance().startLiveValueUpdates();
    }

    @Override
    public void onPause() {
        super.onPause();

        CompressorHub.getInstance().stopLiveValueUpdates();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        CompressorHub.getInstance().removeObserver(this);
    }

    @Override
    public void onValueChanged(HubBase.IKey key, Object oldValue, Object newValue) {
        // Keys belonging to other hubs are ignored.
        if (!(key instanceof CompressorHub.Key)) {
            return;
        }

        CompressorHub.Key fkey = (CompressorHub.Key) key;
        if (fkey == CompressorHub.Key.CurrentPressure || fkey == CompressorHub.Key.TargetPressure
                || fkey == CompressorHub.Key.State || fkey == CompressorHub.Key.InstalledState
                || fkey == CompressorHub.Key.PressureControlAdjusting
                || fkey == CompressorHub.Key.PressureControlState) {
            // The whole panel is redrawn from the hub's values, not only the key that changed.
            CompressorModule.updatePanelUi(findViewById(R.id.compressor_fullscreen_root));
        }
    }

    /**
     * The click is only recorded here; its action waits until the detector confirms no second tap
     * follows, so a double tap never also presses a button.
     */
    public void onPanelButtonClick(View v) {
        pendingClickedButton = v;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The detector's return value is ignored, so views still receive every event as usual.
        gestureDetector.onTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }

    class GestureListener implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // A tap that did not land on a panel button is left unhandled.
            if (pendingClickedButton == null) return false;

            ModuleRegistry.getInstance().getModuleForType(Module.ModuleType.COMPRESSOR).handleOnButtonClick(pendingClickedButton, root);
            pendingClickedButton = null;

            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            finishWithTransition();
            return true;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onDown(MotionEvent e) {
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

        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }
    }
}
