/*
 * Drives one inclinometer panel, for either the roll or the pitch axis chosen at construction, on
 * top of the shared Module base. The constructor subscribes to InclinometerHub and
 * GlobalSettingsHub. onValueChanged then redraws every attached panel through the static
 * updatePanelUi, which reads the live angle, maximum, alarm setpoint and alarm state from the hub.
 * Installing or removing the module sends a serial setting packet and exports the flag to the hub;
 * on removal it also feeds the hub a zeroed alarm command. Settings and fullscreen intents carry
 * the axis as a boolean extra.
 */
package au.com.belrevik.app.inclinometer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import au.com.belrevik.app.App;
import au.com.belrevik.app.GlobalSettingsHub;
import au.com.belrevik.app.HubBase;
import au.com.belrevik.app.R;
import au.com.belrevik.app.ThemeManager;
import au.com.belrevik.app.serial.ARBSerial;
import au.com.belrevik.app.serial.modules.ARBModuleInclinometer;
import au.com.belrevik.app.serial.modules.ARBModuleMisc;
import au.com.belrevik.app.serial.packets.ARBPacket;
import au.com.belrevik.app.serial.packets.ARBPacketCommand;

@SuppressWarnings("unused")
public class InclinometerModule extends au.com.belrevik.app.Module implements HubBase.Observer {

	/**
	 * Axis selector stored in type; the icon, name, hub keys, serial checkbox and module type in
	 * this class all branch on these two constants.
	 */
	public @interface InclinometerType {
		int ROLL = 0;
		int PITCH = 1;
	}

	private @InclinometerType int type;

	private InclinometerView inclinometerView;

	public InclinometerModule(@InclinometerType int type) {
		this.type = type;

		// Subscribing to both hubs is what routes alarm, live-angle and accessory-power changes
		// into onValueChanged.
		InclinometerHub.getInstance().addObserver(this);
		GlobalSettingsHub.getInstance().addObserver(this);
	}

	@Override
	protected Class<?> getSettingsActivityClass() {
		return InclinometerSettingsActivity.class;
	}

	@Override
	protected Class<?> getFullscreenActivityClass() {
		return InclinometerFullscreenActivity.class;
	}

	@Override
	public Intent getFullscreenIntent(Activity activity, boolean forLeftPanel) {
		Intent intent = super.getFullscreenIntent(activity, forLeftPanel);

		// The fullscreen shows the same axis as this panel.
		intent.putExtra(InclinometerSettingsActivity.SETTINGS_FOR_ROLL, this.type == InclinometerType.ROLL);

		return intent;
	}

	@Override
	public Intent getSettingsIntent(Activity activity, boolean showSubmenu, MotionEvent event, View panel) {
		Intent intent = super.getSettingsIntent(activity, showSubmenu, event, panel);

		intent.putExtra(InclinometerSettingsActivity.SETTINGS_FOR_ROLL, this.type == InclinometerType.ROLL);

		return intent;
	}

	@Override
	public boolean handleLongPress(MotionEvent event, View panel) {
		return false;
	}

	@Override
	public int getIconResourceId() {
		return this.type == InclinometerType.ROLL ?
		       R.drawable.ic_module_inclinometer_roll : R.drawable.ic_module_inclinometer_pitch;
	}

	@Override
	public String getName() {
		return App.getInstance().getResources()
		          .getString(this.isForRoll() ? R.string.inclinometer_module_roll :
		                     R.string.inclinometer_module_pitch);
	}

	public int getType() {
		return this.type;
	}

	@Override
	public boolean isInstalled() {
		if (this.isForPitch()) {
			return InclinometerHub.getInstance().isPitchInstalled();
		} else {
			return InclinometerHub.getInstance().isRollInstalled();
		}
	}

	@Override
	public void setModuleInstalled(boolean isInstalled) {
		// Tells the controller the new install state; a null packet is not sent, but the hub
		// export and the rest of the method still run.
		ARBPacket packet = ARBModuleMisc.setValue(this.isForPitch() ? ARBModuleMisc.CHECKBOX_INCLINOMETER_PITCH : ARBModuleMisc.CHECKBOX_INCLINOMETER_ROLL,
		                                          isInstalled ? 1 : 0);
		if (packet != null) {
			ARBSerial.getInstance().sendMessage(packet);
		}

		InclinometerHub.getInstance().exportValue(
				this.isForPitch() ?
				InclinometerHub.Key.InstalledPitch :
				InclinometerHub.Key.InstalledRoll,
				isInstalled);
		// On removal, a command for this axis's alarm item with data 0 is passed to the hub's
		// handleIncomingPacket, so the alarm state is reset the same way a received command would
		// set it and does not stay on for a removed module.
		if (isInstalled == false) {
			//Reset packet
			ARBPacketCommand command = new ARBPacketCommand();
			command.module = ARBPacket.MODULE_INCLINOMETER;
			command.item = this.isForRoll() ? (byte) ARBModuleInclinometer.INCLINOMETER_ROLL_ALARM : (byte) ARBModuleInclinometer.INCLINOMETER_PITCH_ALARM;
			command.data = 0;
			InclinometerHub.handleIncomingPacket(command);
		}

		super.setModuleInstalled(isInstalled);
	}

	@Override
	public void setModuleInstalledNotified(boolean isInstalled) {
		// Used when the install change is reported rather than made here: the hub is updated with
		// setValue, and unlike setModuleInstalled no serial packet is sent and no alarm reset is
		// made.
		InclinometerHub.getInstance().setValue(
				this.isForPitch() ?
				InclinometerHub.Key.InstalledPitch :
				InclinometerHub.Key.InstalledRoll,
				isInstalled);
		super.setModuleInstalledNotified(isInstalled);
	}

	@Override
	public void setVisibility(boolean visible) {
		// The visible flag itself is not used; the hub re-evaluates whether live updates should
		// run.
		InclinometerHub.getInstance().updateLiveUpdates();
	}

	public boolean isForRoll() {
		return this.type == InclinometerModule.InclinometerType.ROLL;
	}

	public boolean isForPitch() {
		return this.type == InclinometerModule.InclinometerType.PITCH;
	}

	@SuppressWarnings("unused")
	public static void setupUI(View rootView) {

	}

	@Override
	public View createPanelView(Context context, ViewGroup container) {
		final View root = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.panel_inclinometer,
				container,
				false);

		//Title
		((TextView) root.findViewById(R.id.inclinometer_title)).setText(this.getName());

		//Inclinometer view
		this.inclinometerView = (InclinometerView) root.findViewById(R.id.inclinometer_view);
		// The roll drawing depends on the global front/rear viewing setting, which this class
		// reads only here, at panel creation.
		this.inclinometerView.setType(this.getType(), GlobalSettingsHub.getInstance().getInclinometerRollViewFront());
		final int value = InclinometerHub.getInstance().getIntValue((this.isForRoll() ?
		                                                             InclinometerHub.Key.RollLive :
		                                                             InclinometerHub.Key.PitchLive));
		// The hub's live value carries an offset of 90: a stored 95 shows as 5 and 60 as -30,
		// while 0 shows as 0 instead of -90.
		this.inclinometerView.setAngleCurrent(value > 0 ? value - 90 : 0, false);

		this.addPanelView(root, container);

		// updatePanelUi then fills in the labels and the alarm marker from current hub values.
		updatePanelUi(root);

		return root;
	}

	/**
	 * Static and driven only by the panel's own views, so it can refresh any panel; the axis comes
	 * from the view's type, and a panel without an inclinometer view is left untouched.
	 */
	static void updatePanelUi(View panel) {
		//Inclinometer view
		final InclinometerView inclinometerView = (InclinometerView) panel.findViewById(R.id.inclinometer_view);
		if (inclinometerView == null) {
			return;
		}

		final boolean isForRol = inclinometerView.getType() == InclinometerModule.InclinometerType.ROLL;

		final TextView maxValueTextView = (TextView) panel.findViewById(R.id.inclinometer_max_value);
		final TextView alarmValueTextView = (TextView) panel.findViewById(R.id.inclinometer_alarm_value);
		final TextView currentAngleTextView = (TextView) panel.findViewById(R.id.inclinometer_current_angle);

		final InclinometerHub hub = InclinometerHub.getInstance();

		final boolean alarmActive = hub.getBoolValue(isForRol ?
		                                         InclinometerHub.Key.RollAlarmIsActive :
		                                         InclinometerHub.Key.PitchAlarmIsActive);
		// Here the offset is applied with no zero check, so a live value of 100 gives 10 and 0
		// gives -90.
		final int angleCurrent = hub.getIntValue(isForRol ?
		                                         InclinometerHub.Key.RollLive :
		                                         InclinometerHub.Key.PitchLive) - 90;
		final int angleSetPoint = hub.getIntValue(isForRol ?
										          InclinometerHub.Key.RollAlarmSetpoint :
										          InclinometerHub.Key.PitchAlarmSetpoint);

		final GlobalSettingsHub settings = GlobalSettingsHub.getInstance();

		// An active alarm turns the current-angle label red with dark text; otherwise it gets a
		// grey background with the theme colour.
		currentAngleTextView.setBackgroundColor(panel.getResources().getColor(alarmActive ? R.color.red : R.color.medium_grey));
		currentAngleTextView.setTextColor(
				alarmActive ? panel.getResources().getColor(R.color.text_dark) : ThemeManager.getInstance()
																							 .getThemeColor());
		// While the view is inactive, which onValueChanged sets from accessory power, the label
		// shows 0 whatever the stored live angle is.
		currentAngleTextView.setText(settings.formatAngle(inclinometerView.isActive() ? angleCurrent : 0, true));

		maxValueTextView.setTextColor(ThemeManager.getInstance().getThemeColor());
		maxValueTextView.setText(settings.formatAngle(
				isForRol ?
				InclinometerHub.getInstance().getRollMax() :
				InclinometerHub.getInstance().getPitchMax(),
				true));

		alarmValueTextView.setText(settings.formatAngle(angleSetPoint, true));

		// The dial gets the setpoint and current angle on every refresh, and invalidate forces it
		// to redraw.
		inclinometerView.setAngleAlarm(angleSetPoint);
		inclinometerView.setAngleCurrent(angleCurrent, true);
		inclinometerView.invalidate();
	}

	@Override
	@SuppressWarnings("unused")
	public void onValueChanged(HubBase.IKey key, Object oldValue, Object newValue) {
		// When accessory power switches on, the hub's live polling starts and the view is enabled;
		// when it switches off, polling stops and the view shows inactive. After the switch, every
		// GlobalSettingsHub key, not just this one, falls through to the panel refresh below,
		// while keys from any other hub are ignored.
		if (key instanceof GlobalSettingsHub.Key) {
			switch ((GlobalSettingsHub.Key) key) {
				case InputStatusAccessoryPowerOn:
					final boolean active = GlobalSettingsHub.getInstance()
					                                        .getBoolValue(GlobalSettingsHub.Key.InputStatusAccessoryPowerOn,
					                                                      false);
					if (active) {
						InclinometerHub.getInstance().startLiveValueUpdates();
					} else {
						InclinometerHub.getInstance().stopLiveValueUpdates();
					}
					if (this.inclinometerView != null) {
						this.inclinometerView.setActive(active);
					}
					break;
			}
		} else if (!(key instanceof InclinometerHub.Key)) {
			return;
		}

		//If not ui thread return! 
		if (Looper.myLooper() != Looper.getMainLooper()) {
			return;
		}

		// Off the main thread the refresh is dropped rather than posted, so such a change appears
		// only at the next main-thread change or update call.
		for (final View panel : this.panels.values()) {
			updatePanelUi(panel);
		}
	}

	/**
	 * Same refresh as onValueChanged, applied to every panel in the base class's panels map but
	 * without the thread check.
	 */
	@Override
	public void update() {
		for (View panel : this.panels.values()) {
			updatePanelUi(panel);
		}
	}

	@Override
	public int getModuleType() {
		return this.type == InclinometerType.PITCH ? ModuleType.INCLINOMETER_PITCH : ModuleType.INCLINOMETER_ROLL;
	}

	@Override
	public void handleOnButtonClick(View panel, int buttonId, View clickedButton) {

	}
}
