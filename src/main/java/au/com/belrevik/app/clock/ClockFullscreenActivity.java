/*
 * Shows the clock panel full screen and keeps it current through a ten-second self-reposting tick
 * while resumed, through ClockHub value changes via the observer interface, and through
 * LINX_ALARM_CHANGED local broadcasts. All drawing and button handling goes to ClockModule, with
 * root as the view it works on. Every touch passes through a gesture detector first. A double tap
 * closes the screen, and a panel button's click is held until a single tap is confirmed, so a
 * double tap never also presses a button. A long press opens settings, and a time zone chosen in
 * another screen comes back through onActivityResult.
 */
package au.com.belrevik.app.clock;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import au.com.belrevik.app.HubBase;
import au.com.belrevik.app.Module;
import au.com.belrevik.app.ModuleRegistry;
import au.com.belrevik.app.R;
import au.com.belrevik.app.ui.activities.BaseActivity;

public class ClockFullscreenActivity extends BaseActivity implements HubBase.Observer {
    private GestureDetectorCompat gestureDetector;

    // Periodic time update handler
    Handler timeHandler;

    /**
     * Redraws the panel and reposts itself every 10,000 ms, so it keeps running until onPause
     * removes the handler's callbacks.
     */
    Runnable timeUpdate = new Runnable() {
        @Override
        public void run() {
            ClockModule.updatePanelUi(root);
            timeHandler.postDelayed(this, 10000);
        }
    };

    private View root;
    private View pendingClickedButton = null;

    /**
     * Registered in onCreate and unregistered in onDestroy, so alarm changes still reach the panel
     * while the activity is paused but not yet destroyed.
     */
    private BroadcastReceiver localAlarmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(AlarmReceiver.LINX_ALARM_CHANGED)) {
                // Trigger a UI update
                ClockModule.alarmActivated(root);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullscreen_clock);

        // Listen for local events
        IntentFilter filter = new IntentFilter();
        filter.addAction(AlarmReceiver.LINX_ALARM_CHANGED);
        // Local broadcasts stay inside this app's process. AlarmReceiver sends this action
        // whenever it sets, snoozes, stops or rings the alarm.
        LocalBroadcastManager.getInstance(this).registerReceiver(localAlarmReceiver, filter);

        // Attach our gesture listener
        GestureListener gestureListener = new GestureListener();
        gestureDetector = new GestureDetectorCompat(this, gestureListener);

        root = findViewById(R.id.root);
        ClockModule.setupUI(root);
        ClockModule.updatePanelUi(root);

        // Handle long click to bring up settings
        View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Reads which side this screen was opened for, defaulting to left. It passes that
                // on to settings and slides settings in from the same side.
                boolean lft = getIntent().getBooleanExtra("for_left_panel", true);

                Intent intent = new Intent(ClockFullscreenActivity.this, ClockSettingsActivity.class);

                intent.putExtra("for_left_panel", lft);
                ClockFullscreenActivity.this.startActivity(intent);

                if (lft) {
                    overridePendingTransition(R.anim.slide_in_from_left, R.anim.null_animation);
                } else {
                    overridePendingTransition(R.anim.slide_in_from_right, R.anim.null_animation);
                }

                return true;
            }
        };

        root.setOnLongClickListener(longClickListener);

        // Paired with removeObserver in onDestroy, so the process-wide hub notifies this activity
        // only while it exists.
        ClockHub.getInstance().addObserver(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (timeHandler != null) {
            timeHandler.removeCallbacks(null);
        }
        timeHandler = new Handler();
        // The first tick runs right away on resuming, so the panel shows the current time.
        timeHandler.post(timeUpdate);
    }

    @Override
    public void onPause() {
        if (timeHandler != null) {
            // Removing every pending callback stops the ten-second tick; onResume starts a fresh
            // handler.
            timeHandler.removeCallbacksAndMessages(null);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(localAlarmReceiver);
        ClockHub.getInstance().removeObserver(this);
    }

    //region HubBase.Observer

    @Override
    public void onValueChanged(HubBase.IKey key, Object oldValue, Object newValue) {
        // The hub may report keys of other types; only clock keys cause a redraw.
        if (!(key instanceof ClockHub.Key)) {
            return;
        }

        ClockModule.updatePanelUi(root);
    }

    //endregion HubBase.Observer

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The detector sees each touch before any view does, so double taps register even over
        // child views that consume the event. Its result is ignored, and normal dispatch always
        // continues.
        this.gestureDetector.onTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onBackPressed() {
        // If the mode panel is showing, hide it. Otherwise fall back to default behaviour
        if (root.findViewById(R.id.modePanel).getVisibility() == View.VISIBLE) {
            root.findViewById(R.id.modePanel).setVisibility(View.GONE);
            root.findViewById(R.id.mainPanel).setVisibility(View.VISIBLE);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Acts only on an OK result for request code 134, which carries the chosen zone ID under
     * SELECTED_TIME_ZONE. Any other code, or a cancelled result, goes to the default handling at
     * the end.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        if (requestCode == 134) {
            // Make sure the request was successful
            if (resultCode == RESULT_OK) {
                String newTimezone = data.getStringExtra(TimezoneSelectActivity.SELECTED_TIME_ZONE);
                // setTimeZone ignores IDs that are not in TimeZone.getAvailableIDs. In that case
                // the earlier zone stays, but the nickname prompt below still appears.
                ClockHub.getInstance().setTimeZone(newTimezone);

                // Prompt user to set a nickname
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.custom_timezone_title);

                // Set up the input
                final EditText input = new EditText(this);

                String customTimeZoneName = ClockHub.getInstance().getCustomTimeZoneName(newTimezone);
                // Prefills the saved nickname, or if there is none the readable zone name, e.g.
                // "America/New_York" becomes "New York".
                input.setText(customTimeZoneName.isEmpty() ? ClockHub.getInstance().getFormattedTimeZoneName(newTimezone) : customTimeZoneName);
                input.requestFocus();

                builder.setView(input);

                // Set up the buttons
                builder.setPositiveButton(R.string.alert_button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String nickname = input.getText().toString();
                        // An empty entry leaves any stored nickname unchanged rather than clearing
                        // it.
                        if (!nickname.isEmpty()) {
                            ClockHub.getInstance().setCustomTimeZoneName(newTimezone, nickname);

                            // Trigger clock refresh
                            ClockModule clockModule = (ClockModule) ModuleRegistry.getInstance().getModuleForType(Module.ModuleType.CLOCK);
                            clockModule.update();

                            ClockModule.updatePanelUi(root);
                        }
                    }
                });

                // show returns without waiting for the user. The refresh below therefore runs at
                // once with the new zone, and the OK handler refreshes again once a nickname is
                // saved.
                builder.show();

                // Trigger clock refresh
                ClockModule clockModule = (ClockModule) ModuleRegistry.getInstance().getModuleForType(Module.ModuleType.CLOCK);
                clockModule.update();

                ClockModule.updatePanelUi(root);
                return;
            }
        }

        // Fallback to default behaviour
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only records which button was tapped. Its action runs later from onSingleTapConfirmed, after
     * the detector has ruled out a double tap.
     */
    public void onPanelButtonClick(View view) {
        // Stash view for later processing
        pendingClickedButton = view;
    }

    class GestureListener implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {
        @Override
        public boolean onSingleTapUp(MotionEvent ev) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent ev) {
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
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
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Used to handle when a small button within the panel is touched.
            // If we're tracking pressed button then trigger click and return true
            if (pendingClickedButton == null) {
                return false;
            }

            // Let the clock module handle the click
            ModuleRegistry.getInstance().getModuleForType(Module.ModuleType.CLOCK).handleOnButtonClick(pendingClickedButton, root);
            // Clearing the stored button after use means each click is handled at most once.
            pendingClickedButton = null;

            return true;
        }
    }
}
