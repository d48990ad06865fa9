/*
 * Shows one TPMS module's panel full screen, builds it through TpmsModule, redraws it whenever
 * TpmsHub reports a change to one of its own keys, and repeats a comms check every minute while
 * resumed. Every touch goes to a gesture detector before normal dispatch. A panel button only
 * records itself in pendingClickedButton, and the click runs on a confirmed single tap, so a
 * double tap (close) or long press (open settings) does not also press the button. Long press and
 * double tap are ignored when a tyre is selected and the touch falls on the increment or decrement
 * button.
 */
package au.com.belrevik.app.tpms;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import au.com.belrevik.app.HubBase;
import au.com.belrevik.app.Module;
import au.com.belrevik.app.ModuleRegistry;
import au.com.belrevik.app.R;
import au.com.belrevik.app.ui.activities.BaseActivity;

public class TpmsFullscreenActivity extends BaseActivity implements HubBase.Observer
{
	private int moduleType;
	private View root;
	private GestureDetectorCompat gestureDetector;

	/**
	 * The handler is created with the activity, on the thread that builds it.
	 */
	private Handler commsCheckHandler = new Handler();
	private Runnable commsCheckRunnable = new Runnable() {
		@Override
		public void run() {
			TpmsModule.checkComms(root);
			// The runnable reposts itself every 60000 ms until its callbacks are removed.
			commsCheckHandler.postDelayed(this, 60*1000);
		}
	};


	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_fullscreen_tpms );

		GestureDetector.SimpleOnGestureListener listener = new GestureDetector.SimpleOnGestureListener() {

			@Override
			public boolean onDown(MotionEvent e) {
				// Each new touch starts without a recorded click, so one left by a double tap
				// is not acted on later.
				pendingClickedButton = null;
				return false;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if(pendingClickedButton == null) {
					return false;
				}

				ModuleRegistry.getInstance().getModuleForType(moduleType).handleOnButtonClick(pendingClickedButton, root);
				pendingClickedButton = null;

				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				TpmsDataView tpmsDataView = (TpmsDataView) root.findViewById(R.id.tpms_data_view);
				boolean decrementPressed = false;
				boolean incrementPressed = false;

				if(tpmsDataView != null && tpmsDataView.getSelectedTyres().size() > 0) {
					float touchedX = e.getX();
					float touchedY = e.getY();

					View incrementButton = findViewById(R.id.increment);
					int[] btnLocation = new int[2];
					incrementButton.getLocationOnScreen(btnLocation);
					// The hit test includes the button's edges and compares the event's x and y
					// against the button's on-screen position.
					if(touchedX >= btnLocation[0] && touchedX <= btnLocation[0] + incrementButton.getWidth() && touchedY >= btnLocation[1] && touchedY <= btnLocation[1] + incrementButton.getHeight()) {
						incrementPressed = true;
					}

					if(incrementPressed == false) {
						View decrementButton = findViewById(R.id.decrement);
						btnLocation = new int[2];
						decrementButton.getLocationOnScreen(btnLocation);
						if(touchedX >= btnLocation[0] && touchedX <= btnLocation[0] + decrementButton.getWidth() && touchedY >= btnLocation[1] && touchedY <= btnLocation[1] + decrementButton.getHeight()) {
							decrementPressed = true;
						}
					}
				}

				if(!incrementPressed && !decrementPressed ) {
					// The side defaults to the left panel and is passed on so the settings screen
					// slides in from the same side.
					boolean openLeftPanel = getIntent().getBooleanExtra("for_left_panel", true);

					Intent intent = new Intent(TpmsFullscreenActivity.this, TpmsSettingsActivity.class);
					intent.putExtra("for_left_panel", openLeftPanel);
					intent.putExtra("arg_module_type", moduleType);
					startActivity(intent);

					overridePendingTransition(
							openLeftPanel ? R.anim.slide_in_from_left : R.anim.slide_in_from_right,
							R.anim.null_animation
					);
				}
			}

			@Override
			public boolean onDoubleTap(MotionEvent e)
			{
				TpmsDataView tpmsDataView = (TpmsDataView) root.findViewById(R.id.tpms_data_view);
				boolean decrementPressed = false;
				boolean incrementPressed = false;

				if (tpmsDataView != null && tpmsDataView.getSelectedTyres().size() > 0) {
					float touchedX = e.getX();
					float touchedY = e.getY();

					View incrementButton = findViewById(R.id.increment);
					int[] btnLocation = new int[2];
					incrementButton.getLocationOnScreen(btnLocation);
					if (touchedX >= btnLocation[0] && touchedX <= btnLocation[0] + incrementButton.getWidth() && touchedY >= btnLocation[1] && touchedY <= btnLocation[1] + incrementButton.getHeight()) {
						incrementPressed = true;
					}

					if (incrementPressed == false) {
						View decrementButton = findViewById(R.id.decrement);
						btnLocation = new int[2];
						decrementButton.getLocationOnScreen(btnLocation);
						if (touchedX >= btnLocation[0] && touchedX <= btnLocation[0] + decrementButton.getWidth() && touchedY >= btnLocation[1] && touchedY <= btnLocation[1] + decrementButton.getHeight()) {
							decrementPressed = true;
						}
					}
				}

				if(!incrementPressed && !decrementPressed ) {
					finishWithTransition();
				}
				// A double tap is always consumed, even when it lands on a pressure button.
				return true;
			}

		};
		gestureDetector = new GestureDetectorCompat( this, listener );

		// Without the extra, the panel is built as the vehicle type.
		moduleType = getIntent().getIntExtra( "arg_module_type", Module.ModuleType.TPMS_VEHICLE );

		root = findViewById( R.id.root );
		TpmsModule.setupUI(root, moduleType, true);
		TpmsModule.updatePanelUi(root, moduleType);
		// One comms check runs at once; the repeating check starts from onResume.
		TpmsModule.checkComms(root);

		// The observer stays registered until onDestroy removes it.
		TpmsHub.getInstance().addObserver( this );
	}

	@Override
	public void onResume() {
		super.onResume();
		if(commsCheckHandler != null) {
			// Removing the pending runnable before reposting keeps repeated resumes from running
			// two loops; the first check comes after one second.
			commsCheckHandler.removeCallbacks(commsCheckRunnable);
		}
		commsCheckHandler = new Handler();
		commsCheckHandler.postDelayed(commsCheckRunnable, 1000);
	}

	@Override
	public void onPause() {
		if(commsCheckHandler != null) {
			commsCheckHandler.removeCallbacks(commsCheckRunnable);
		}
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		TpmsHub.getInstance().removeObserver( this );
	}

	@Override
	public void onValueChanged( HubBase.IKey key, Object previous, Object value )
	{
		if( !( key instanceof TpmsHub.Key ) )
		{
			return;
		}

		// Any TpmsHub key triggers a full panel refresh.
		TpmsModule.updatePanelUi( findViewById( R.id.root ), moduleType );
	}

	@Override
	public void onBackPressed() {
		// Back first closes the mode panel and returns to the main panel; only when it is hidden
		// does the activity go back.
		if( findViewById( R.id.modePanel ).getVisibility() == View.VISIBLE )
		{
			findViewById( R.id.modePanel ).setVisibility( View.GONE );
			findViewById( R.id.mainPanel ).setVisibility( View.VISIBLE );
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Set by a button click, used and cleared by onSingleTapConfirmed, and cleared by onDown at
	 * the start of each touch.
	 */
	private View pendingClickedButton = null;
	public void onPanelButtonClick( View v ) {
		pendingClickedButton = v;
	}

	@Override
	public boolean dispatchTouchEvent( MotionEvent event )
	{
		// The detector sees each event before the child views do, so onDown clears any old click
		// before a new one is recorded.
		gestureDetector.onTouchEvent( event );

		return super.dispatchTouchEvent( event );
	}
}
