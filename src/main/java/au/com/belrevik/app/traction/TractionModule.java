/*
 * Drives the traction panel for one axle, front or rear, fixed at construction, and keeps it in
 * step with TractionHub. The module observes TractionHub and GlobalSettingsHub; onValueChanged and
 * update redraw every view in panels from hub values through updatePanelUi, or refresh only the
 * live pressure text. Taps reach handleOnButtonClick, which writes a traction mode or lock state
 * to the hub and swaps between the two sub-panels panel1 and panel2. A hidden gesture toggles a
 * debug live-pressure readout, and while that is on, a Handler-posted runnable asks the device for
 * the axle's live pressure every 500 ms. The static helpers learn the axle of a view from the
 * R.id.traction_for_front tag, so that tag must be set on the view or an ancestor first.
 */
package au.com.belrevik.app.traction;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.belrevik.app.App;
import au.com.belrevik.app.GlobalSettingsHub;
import au.com.belrevik.app.HubBase;
import au.com.belrevik.app.HubBase.IKey;
import au.com.belrevik.app.R;
import au.com.belrevik.app.ThemeManager;
import au.com.belrevik.app.serial.ARBSerial;
import au.com.belrevik.app.serial.modules.ARBModuleMisc;
import au.com.belrevik.app.serial.modules.ARBModuleTraction;
import au.com.belrevik.app.serial.packets.ARBPacket;
import au.com.belrevik.app.traction.TractionHub.InstalledState;
import au.com.belrevik.app.traction.TractionHub.Key;
import au.com.belrevik.app.traction.TractionHub.LockState;
import au.com.belrevik.app.traction.TractionHub.TractionMode;
import au.com.belrevik.app.ui.views.CheckableSizeableRowFrameLayout;

public class TractionModule extends au.com.belrevik.app.Module implements HubBase.Observer
{

	/**
	 * Selects which axle's hub keys, strings, drawables and serial requests this instance uses; it
	 * is assigned only in the constructor.
	 */
	private boolean isForFront = true;

	public boolean isForFront()
	{
		return isForFront;
	}

	public TractionModule(boolean isForFront)
	{
		this.isForFront = isForFront;

		// Observers are registered before liveUpdatesEnabled runs, so polling starts at once if
		// the hub already has debug on for this axle.
		TractionHub.getInstance().addObserver(this);
		GlobalSettingsHub.getInstance().addObserver(this);

		liveUpdatesEnabled();
	}

	@Override
	public String getName()
	{
		return App.getInstance().getResources().getString(isForFront ? R.string.module_tractionfront : R.string.module_tractionrear);
	}

	@Override
	public int getIconResourceId()
	{
		return isForFront ? R.drawable.ic_module_tractionfront : R.drawable.ic_module_tractionrear;
	}

	@Override
	public int getModuleType()
	{
		return isForFront ? ModuleType.TRACTION_FRONT : ModuleType.TRACTION_REAR;
	}

	@Override
	public boolean isInstalled()
	{
		return TractionHub.getInstance().getBoolValue(isForFront ? TractionHub.Key.FrontInstalled : TractionHub.Key.RearInstalled);
	}

	@Override
	public void setModuleInstalled(boolean installed)
	{
		// ARBModuleMisc may return no packet, in which case nothing is sent but the hub and base
		// class are still updated.
		ARBPacket packet = ARBModuleMisc.setValue(isForFront ? ARBModuleMisc.CHECKBOX_TRACTION_FRONT : ARBModuleMisc.CHECKBOX_TRACTION_REAR, installed ? 1 : 0);
		if (packet != null)
		{
			ARBSerial.getInstance().sendMessage(packet);
		}

		TractionHub.getInstance().exportValue(isForFront ? TractionHub.Key.FrontInstalled : TractionHub.Key.RearInstalled, installed);
		super.setModuleInstalled(installed);
	}

	@Override
	public void setModuleInstalledNotified(boolean installed)
	{
		// Unlike setModuleInstalled, no packet is sent and the hub is written with setValue rather
		// than exportValue.
		TractionHub.getInstance().setValue(isForFront ? TractionHub.Key.FrontInstalled : TractionHub.Key.RearInstalled, installed);
		super.setModuleInstalledNotified(installed);
	}

	@Override
	protected Class<?> getSettingsActivityClass()
	{
		return TractionSettingsActivity.class;
	}

	@Override
	public Intent getSettingsIntent(Activity sourceActivity, boolean animate, MotionEvent motionEvent, View moduleView)
	{
		Intent i = super.getSettingsIntent(sourceActivity, animate, motionEvent, moduleView);
		// Tells the settings activity which axle it is configuring.
		i.putExtra("FOR_FRONT", isForFront);
		return i;
	}

	@Override
	public View createPanelView(Context context, ViewGroup container)
	{
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

		final View view = inflater.inflate(R.layout.panel_traction, container, false);

		FrameLayout lockButton = (FrameLayout) view.findViewById(R.id.lock_button);
		lockButton.setBackgroundDrawable(ThemeManager.getToggleButtonDrawable(context));
		ImageView lockImage = (ImageView) lockButton.findViewById(R.id.lockImage);
		lockImage.setImageDrawable(ThemeManager.getTractionButtonDrawable(context, isForFront));

		Button off = (Button) view.findViewById(R.id.off);
		off.setBackgroundDrawable(ThemeManager.getToggleButtonDrawable(context));

		Button mode1 = (Button) view.findViewById(R.id.mode_0);
		mode1.setBackgroundDrawable(ThemeManager.getToggleButtonDrawable(context));

		Button mode2 = (Button) view.findViewById(R.id.mode_1);
		mode2.setBackgroundDrawable(ThemeManager.getToggleButtonDrawable(context));

		Button mode3 = (Button) view.findViewById(R.id.mode_2);
		mode3.setBackgroundDrawable(ThemeManager.getToggleButtonDrawable(context));

		// The panel is sized to the full display height in pixels, through both its layout params
		// and its minimum height.
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		view.getLayoutParams().height = display.getHeight();
		view.setMinimumHeight(display.getHeight());

		addPanelView(view, container);

		// Sets the axle tag before the first redraw; updatePanelUi reads that tag to choose its
		// keys.
		initializePanelView(view, isForFront);

		// A press counts as a click only if the release lands within 75 px of the press on both
		// axes, in raw screen coordinates. For example, a press at (100,200) released at (160,260)
		// gives diffs of 60 and 60, so it clicks, while a release at (180,200) gives an x diff of
		// 80 and does not. Down and up are consumed so the up event arrives; other actions return
		// false.
		view.findViewById(R.id.lock_button).setOnTouchListener(new View.OnTouchListener()
		{

			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN)
				{
					lastPressXVal = event.getRawX();
					lastPressYVal = event.getRawY();
					return true;
				}
				else if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP)
				{
					float xdiff = lastPressXVal - event.getRawX();
					float ydiff = lastPressYVal - event.getRawY();

					xdiff = Math.abs(xdiff);
					ydiff = Math.abs(ydiff);

					if (xdiff < 75 && ydiff < 75)
					{
						v.performClick();
					}

					lastPressYVal = lastPressXVal = 0;

					return true;
				}
				else
				{
					return false;
				}
			}
		});

		return view;
	}

	static void initializePanelView(View view, boolean isForFront)
	{
		// Stored as a Boolean, which isForFront(View) casts back.
		view.setTag(R.id.traction_for_front, isForFront);
		updatePanelUi(view);
	}

	/**
	 * Checks the view itself first, then its ancestors; the view or one of its ancestors must
	 * carry the axle tag.
	 */
	static boolean isForFront(View view)
	{
		Object obj = view.getTag(R.id.traction_for_front);
		if (obj != null)
		{
			return (Boolean) view.getTag(R.id.traction_for_front);
		}
		else
		{
			View panelView = getPanelViewFromChild(view);
			return (Boolean) panelView.getTag(R.id.traction_for_front);
		}
	}

	/**
	 * Climbs the parent chain until a view carries the axle tag, returning null when it reaches a
	 * parent that is not a View, such as the window root.
	 */
	static View getPanelViewFromChild(View view)
	{
		ViewParent parent = view.getParent();
		while (parent != null && parent instanceof View)
		{
			View parentView = (View) parent;
			if (parentView.getTag(R.id.traction_for_front) != null)
			{
				return parentView;
			}
			parent = parentView.getParent();
		}
		return null;
	}

	/**
	 * Cheaper than a full redraw; used when only a live pressure key changes.
	 */
	static void updateLivePressure(View view)
	{
		boolean isForFront = isForFront(view);
		TextView tv = (TextView) view.findViewById(R.id.live_pressure);
		tv.setText(TractionHub.getInstance().getLivePressure(isForFront));
	}

	/**
	 * Redraws one panel from hub state: labels and lock button first, then a branch on the
	 * installed state, then the lock button's enabled state and the debug readout.
	 */
	public static void updatePanelUi(View view)
	{
		TractionHub hub = TractionHub.getInstance();

		boolean isForFront = isForFront(view);

		InstalledState installedState = (InstalledState) hub.getValue(isForFront ? TractionHub.Key.FrontInstalledState : TractionHub.Key.RearInstalledState);
		LockState lockState = (LockState) hub.getValue(isForFront ? TractionHub.Key.FrontLockState : TractionHub.Key.RearLockState);
		// Only LOCKED counts as locked; every unlocked variant, auto or disabled, shows the
		// unlocked image and text colour.
		boolean isLocked = lockState == LockState.LOCKED ? true : false;

		View panel1 = view.findViewById(R.id.panel1);
		View panel2 = view.findViewById(R.id.panel2);

		TextView selectedModeText = (TextView) view.findViewById(R.id.selected_mode);
		// Default background, replaced below in the AIR_LOCKER and IBD cases.
		selectedModeText.setBackgroundDrawable(ThemeManager.getToggleButtonNoPressDrawable(view.getContext()));

		Button offButton = (Button) view.findViewById(R.id.off);
		offButton.setText(hub.getStringValue(isForFront ? TractionHub.Key.FrontOffLabel : TractionHub.Key.RearOffLabel));

		Button mode1Button = (Button) view.findViewById(R.id.mode_0);
		mode1Button.setText(hub.getStringValue(isForFront ? TractionHub.Key.FrontMode1Label : TractionHub.Key.RearMode1Label));

		Button mode2Button = (Button) view.findViewById(R.id.mode_1);
		mode2Button.setText(hub.getStringValue(isForFront ? TractionHub.Key.FrontMode2Label : TractionHub.Key.RearMode2Label));

		Button mode3Button = (Button) view.findViewById(R.id.mode_2);
		mode3Button.setText(hub.getStringValue(isForFront ? TractionHub.Key.FrontMode3Label : TractionHub.Key.RearMode3Label));

		TextView modeLabel = (TextView) view.findViewById(R.id.modeLabel);
		modeLabel.setText(isForFront ? R.string.mode_label_front : R.string.mode_label_rear);

		CheckableSizeableRowFrameLayout lockButton = (CheckableSizeableRowFrameLayout) view.findViewById(R.id.lock_button);
		TextView lockText = (TextView) lockButton.findViewById(R.id.lockText);
		ImageView lockImage = (ImageView) lockButton.findViewById(R.id.lockImage);

		String text = view.getResources().getString(isForFront ? R.string.front : R.string.rear);
		lockText.setText(text);
		lockText.setTextColor(view.getResources().getColor(isLocked ? R.color.text_dark : R.color.text_light));
		// A two-line front or rear label is drawn at 24 dip; single-line labels keep the size they
		// already have.
		if (text.contains("\n"))
		{
			lockText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
		}

		lockButton.setChecked(isLocked);

		if (isLocked)
		{
			lockImage.setImageDrawable(ThemeManager.getTractionLockedDrawable(view.getContext(), isForFront));
		}
		else
		{
			lockImage.setImageDrawable(ThemeManager.getTractionUnlockedDrawable(view.getContext(), isForFront));
		}

		// NONE hides both sub-panels and returns early, skipping the lock-button enabling and
		// debug readout below.
		switch (installedState)
		{
		case AIR_LOCKER:
		{
			panel1.setVisibility(View.VISIBLE);
			panel2.setVisibility(View.INVISIBLE);

			selectedModeText.setBackgroundDrawable(ThemeManager.getToggleButtonDrawable(view.getContext()));
			selectedModeText.setEnabled(false);
			selectedModeText.setActivated(false);
			selectedModeText.setText("");
		}
			break;
		case IBD:
		{
			panel1.setVisibility(View.VISIBLE);
			panel2.setVisibility(View.INVISIBLE);

			// The last-used mode is read whether or not the axle is locked, so the mode buttons
			// below still reflect it while locked.
			TractionMode tractionMode = (TractionMode) hub.getValue(isForFront ? TractionHub.Key.FrontLastUsedMode : TractionHub.Key.RearLastUsedMode);
			if (isLocked)
			{
				selectedModeText.setText(R.string.lock_bias);
				selectedModeText.setEnabled(false);
				selectedModeText.setBackgroundDrawable(ThemeManager.getTractionLockedToggleButtonDrawable(view.getContext()));
				selectedModeText.setActivated(false);
				selectedModeText.setTextColor(selectedModeText.getResources().getColor(R.color.text_disabled));
			}
			else
			{
				selectedModeText.setText(getLastUsedModeText(tractionMode, isForFront));
				selectedModeText.setEnabled(true);
				selectedModeText.setTextColor(selectedModeText.getResources().getColorStateList(R.color.text_color_selector));
				// OFF shows a light dropdown and is not activated; any other mode shows a dark
				// dropdown and is activated.
				if (tractionMode == TractionMode.OFF)
				{
					selectedModeText.setBackgroundDrawable(ThemeManager.getLightDropdownButton(view.getContext()));
					selectedModeText.setActivated(false);
				}
				else
				{
					selectedModeText.setBackgroundDrawable(ThemeManager.getDarkDropdownButton(view.getContext()));
					selectedModeText.setActivated(true);
				}
			}

			// Each button is checked only when it matches the last-used mode, so at most one of
			// the four is checked.
			App.checkButton(offButton, tractionMode == TractionMode.OFF, true);
			App.checkButton(mode1Button, tractionMode == TractionMode.MODE1, true);
			App.checkButton(mode2Button, tractionMode == TractionMode.MODE2, true);
			App.checkButton(mode3Button, tractionMode == TractionMode.MODE3, true);
		}
			break;
		case NONE:
		{
			panel1.setVisibility(View.INVISIBLE);
			panel2.setVisibility(View.INVISIBLE);

			return;
		}
		default:
			break;
		}

		boolean isDisabled = false;

		// The two DISABLED states disable the button, and the two AUTO states pick the auto
		// styling. For example, UNLOCKED_AUTO is enabled with auto styling, while
		// UNLOCKED_DISABLED_AUTO is disabled and shows the auto indicator background.
		isDisabled = lockState == LockState.UNLOCKED_DISABLED || lockState == LockState.UNLOCKED_DISABLED_AUTO;

		boolean auto = lockState == LockState.UNLOCKED_DISABLED_AUTO || lockState == LockState.UNLOCKED_AUTO;

		if (isDisabled)
		{
			lockText.setTextColor(view.getResources().getColor(R.color.text_disabled));

			if (isForFront)
			{
				TractionHub thub = TractionHub.getInstance();

				lockImage.setImageDrawable(view.getResources().getDrawable(R.drawable.ic_traction_front_unlocked_disabled));

				if (auto)
				{
					lockButton.setBackgroundDrawable(view.getResources().getDrawable(R.drawable.accessory_auto_indicator));
				}
				else
				{
					lockButton.setBackgroundDrawable(ThemeManager.getToggleButtonDrawable(view.getContext()));
				}

				if (thub.getBoolValue(TractionHub.Key.FrontAxleSecond))
				{
					LockState s = (LockState) thub.getValue(TractionHub.Key.RearLockState);
					if (s != LockState.LOCKED)
					{
						isDisabled = true;
					}
				}
			}
			else
			{
				lockImage.setImageDrawable(view.getResources().getDrawable(R.drawable.ic_traction_rear_unlocked_disabled));

				if (auto)
				{
					lockButton.setBackgroundDrawable(view.getResources().getDrawable(R.drawable.accessory_auto_indicator));
				}
				else
				{
					lockButton.setBackgroundDrawable(ThemeManager.getToggleButtonDrawable(view.getContext()));
				}
			}

		}
		else
		{
			if (isLocked)
			{
				lockButton.setBackgroundDrawable(ThemeManager.getTractionLockedToggleButtonSelectedDrawable(view.getContext(), auto));
			}
			else
			{
				lockButton.setBackgroundDrawable(ThemeManager.getToggleButtonSelectedDrawable(view.getContext(), auto));
			}

			// An external lock switch on this axle disables the on-screen lock button even when
			// the lock state itself is enabled.
			if (hub.getBoolValue(isForFront ? TractionHub.Key.FrontExternalLockSwitchInstalled : TractionHub.Key.RearExternalLockSwitchInstalled))
			{
				isDisabled = true;
			}
		}

		// The button stays enabled only if no rule above disabled it.
		lockButton.setEnabled(!isDisabled);

		updateDebugPanelVisibility(view, false, isForFront);
	}

	/**
	 * With editable true (panel2 shown) the readout is always hidden; otherwise it shows, with
	 * fresh text, only while debug is enabled for the axle.
	 */
	static void updateDebugPanelVisibility(View view, boolean editable, boolean isForFront)
	{
		TextView livePressure = (TextView) view.findViewById(R.id.live_pressure);

		if (!editable && TractionHub.getInstance().isDebugEnabled(isForFront))
		{
			livePressure.setVisibility(View.VISIBLE);
			livePressure.setText(TractionHub.getInstance().getLivePressure(isForFront));
		}
		else
		{
			livePressure.setVisibility(View.GONE);
		}
	}

	/**
	 * MODE1 to MODE3 map to their own labels, while OFF and any other value fall back to the Off
	 * label.
	 */
	static String getLastUsedModeText(TractionMode tractionMode, boolean isForFront)
	{
		TractionHub hub = TractionHub.getInstance();
		switch (tractionMode)
		{
		case MODE1:
			return hub.getStringValue(isForFront ? TractionHub.Key.FrontMode1Label : TractionHub.Key.RearMode1Label);
		case MODE2:
			return hub.getStringValue(isForFront ? TractionHub.Key.FrontMode2Label : TractionHub.Key.RearMode2Label);
		case MODE3:
			return hub.getStringValue(isForFront ? TractionHub.Key.FrontMode3Label : TractionHub.Key.RearMode3Label);
		case OFF:
		default:
			return hub.getStringValue(isForFront ? TractionHub.Key.FrontOffLabel : TractionHub.Key.RearOffLabel);
		}
	}

	/**
	 * Press coordinates, shared by every panel view this module creates; they are reset to 0 after
	 * each release.
	 */
	private float	lastPressXVal	= 0;
	private float	lastPressYVal	= 0;

	/**
	 * Visibility requests are ignored by this module.
	 */
	@Override
	public void setVisibility(boolean visible)
	{
	}

	/**
	 * The panel is found from viewId, so one module can serve several panel views. Picking a mode
	 * writes it to the hub and returns to panel1, and tapping the selected mode text opens panel2.
	 */
	@Override
	public void handleOnButtonClick(View panelHeaderView, int id, View viewId)
	{
		View panelView = getPanelView(viewId);
		switch (id)
		{
		case R.id.selected_mode:
		{
			switchToPanel2(panelView);
			break;
		}
		case R.id.off:
		{
			TractionHub.getInstance().setTractionMode(TractionMode.OFF, isForFront);
			switchToPanel1(panelView);
			break;
		}
		case R.id.mode_0:
		{
			TractionHub.getInstance().setTractionMode(TractionMode.MODE1, isForFront);
			switchToPanel1(panelView);
			break;
		}
		case R.id.mode_1:
		{
			TractionHub.getInstance().setTractionMode(TractionMode.MODE2, isForFront);
			switchToPanel1(panelView);
			break;
		}
		case R.id.mode_2:
		{
			TractionHub.getInstance().setTractionMode(TractionMode.MODE3, isForFront);
			switchToPanel1(panelView);
			break;
		}
		case R.id.back_to_panel1:
		{
			switchToPanel1(panelView);
			break;
		}
		case R.id.lock_button:
		{
			CheckableSizeableRowFrameLayout cb = (CheckableSizeableRowFrameLayout) panelView.findViewById(R.id.lock_button);
			LockState current = (LockState) TractionHub.getInstance().getValue(isForFront ? TractionHub.Key.FrontLockState : TractionHub.Key.RearLockState);
			// From UNLOCKED_AUTO a tap always requests LOCKED, whatever the button's checked
			// state.
			if (current == LockState.UNLOCKED_AUTO)
			{
				TractionHub.getInstance().exportValue(isForFront ? TractionHub.Key.FrontLockState : TractionHub.Key.RearLockState, LockState.LOCKED);
			}
			else
			{
				// Otherwise the request follows the button's checked state as it stands when this
				// runs: checked requests UNLOCKED and unchecked requests LOCKED.
				LockState newState = cb.isChecked() ? LockState.UNLOCKED : LockState.LOCKED;
				TractionHub.getInstance().exportValue(isForFront ? TractionHub.Key.FrontLockState : TractionHub.Key.RearLockState, newState);
			}
		}
		}
	}

	private void switchToPanel1(View view)
	{
		view.findViewById(R.id.panel1).setVisibility(View.VISIBLE);
		view.findViewById(R.id.panel2).setVisibility(View.INVISIBLE);
		// Passing editable false lets the debug readout reappear if debug is on.
		updateDebugPanelVisibility(view, false, isForFront());
	}

	private void switchToPanel2(View view)
	{
		view.findViewById(R.id.panel1).setVisibility(View.INVISIBLE);
		view.findViewById(R.id.panel2).setVisibility(View.VISIBLE);
		// Passing editable true hides the debug readout while panel2 is shown.
		updateDebugPanelVisibility(view, true, isForFront());
	}

	private boolean panel2IsVisible(View view)
	{
		return view.findViewById(R.id.panel2).getVisibility() == View.VISIBLE;
	}

	/**
	 * Back is consumed only when panel2 is showing, and it returns to panel1; otherwise false lets
	 * the caller handle it.
	 */
	@Override
	public boolean handleBackPress(View view)
	{
		View panelView = getPanelView(view);
		if (panel2IsVisible(panelView))
		{
			switchToPanel1(panelView);
			return true;
		}
		else
		{
			return false;
		}
	}

	@Override
	public boolean handleLongPress(MotionEvent event, View view)
	{
		// Long presses are not handled here.
		return false;
	}

	/**
	 * new Handler() binds to the Looper of the thread that constructs the module, so the runnable
	 * runs on that thread.
	 */
	private Handler		mLivePressureHandler	= new Handler();
	/**
	 * Sends a low-priority live pressure request, then reschedules itself every 500 ms while debug
	 * stays enabled. In update mode it returns without rescheduling, so polling stops until
	 * liveUpdatesEnabled runs again.
	 */
	private Runnable	mLivePressureRunnable	= new Runnable()
												{
													@Override
													public void run()
													{
														if (App.APP_MODE_UPDATE)
															return;

														ARBPacket p = isForFront ? ARBModuleTraction.getFrontAxleLivePressure() : ARBModuleTraction.getRearAxleLivePressure();
														ARBSerial.getInstance().sendMessageLowPriority(p);

														if (TractionHub.getInstance().isDebugEnabled(isForFront))
														{
															mLivePressureHandler.postDelayed(this, 500);
														}
													}
												};

	/**
	 * Toggles the debug readout. From GONE it shows the readout, enables debug in the hub and
	 * starts polling; from VISIBLE it hides the readout and disables debug, which stops polling.
	 * Any other visibility leaves everything unchanged, and the event is always consumed.
	 */
	@Override
	public boolean handleHiddenFeature(MotionEvent event, View view)
	{
		View panelView = getPanelView(view);
		TextView livePressure = (TextView) panelView.findViewById(R.id.live_pressure);

		if (livePressure.getVisibility() == View.GONE)
		{
			InstalledState state = (InstalledState) TractionHub.getInstance().getValue(
					isForFront ? TractionHub.Key.FrontInstalledState : TractionHub.Key.RearInstalledState);
			// With no traction installed on this axle, the gesture is consumed but debug is not
			// enabled.
			if (state == InstalledState.NONE)
			{
				return true;
			}

			livePressure.setVisibility(View.VISIBLE);

			TractionHub.getInstance().setDebugEnabled(isForFront, true);
			livePressure.setText(TractionHub.getInstance().getLivePressure(isForFront));
			liveUpdatesEnabled();
		}
		else if (livePressure.getVisibility() == View.VISIBLE)
		{
			livePressure.setVisibility(View.GONE);

			TractionHub.getInstance().setDebugEnabled(isForFront, false);
			liveUpdatesEnabled();
		}

		return true;
	}

	@Override
	public void onValueChanged(IKey key, Object oldValue, Object newValue)
	{
		// Only TractionHub keys are acted on; all other keys are ignored.
		if (!(key instanceof Key))
		{
			return;
		}

		Key k = (Key) key;

		if (k == Key.FrontLivePressure || k == Key.RearLivePressure)
		{
			// Live pressure keys refresh only this module's own axle. Any other key redraws every
			// panel, including keys for the other axle, since the front panel also reads
			// RearLockState.
			if (k == Key.FrontLivePressure && isForFront || k == Key.RearLivePressure && !isForFront)
			{

				for (View view : panels.values())
				{
					updateLivePressure(view);
				}
			}
		}
		else
		{
			for (View view : panels.values())
			{
				updatePanelUi(view);
			}
		}
	}

	@Override
	public void update()
	{
		// Redraws every panel, then re-checks whether polling should run.
		for (View view : panels.values())
		{
			updatePanelUi(view);
		}

		liveUpdatesEnabled();
	}

	@Override
	protected Class<?> getFullscreenActivityClass()
	{
		// This module has no fullscreen view, so both the class and the intent are null.
		return null;
	}

	@Override
	public Intent getFullscreenIntent(Activity sourceActivity, boolean animate)
	{
		return null;
	}

	/**
	 * Removing pending callbacks first means repeated calls never leave two polling chains
	 * running. The runnable is posted only when debug is on and the app is not in update mode.
	 */
	private void liveUpdatesEnabled()
	{
		mLivePressureHandler.removeCallbacks(mLivePressureRunnable);
		if (TractionHub.getInstance().isDebugEnabled(isForFront) && !App.APP_MODE_UPDATE)
		{
			mLivePressureHandler.post(mLivePressureRunnable);
		}
	}
}
