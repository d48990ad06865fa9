/*
 * Shows a tyre panel of four tyre views and four warning icons for one layout type, taken from the
 * view's R.id.tagTpmsType tag. updateData reads that tag and calls setTpmsType, which gives each
 * tyre a sensor id (demo ids or the ids TpmsHub stores per position), sets the overview icon and
 * hides the front pair for two-wheel types. Each shown tyre is then refreshed, and a tyre with
 * live data has its warning cleared. verifySensorComms and the static SensorCommsError both judge
 * a communication fault from the time TpmsManager connected, the age of the sensor's last packet
 * and the GPS speed, using a five-minute window and a 15 km/h threshold.
 */
package au.com.belrevik.app.tpms;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v4.widget.ImageViewCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import au.com.belrevik.app.GlobalSettingsHub;
import au.com.belrevik.app.R;
import au.com.belrevik.app.gps.GpsHub;
import au.com.belrevik.app.tpms.packet.TpmsPacket;

import java.util.ArrayList;
import java.util.List;

public class TpmsDataView extends LinearLayout
{
	/**
	 * At or above this speed a stale packet counts as a comms fault; below it the packet time is
	 * refreshed instead, unless the packet already carries a comms error.
	 */
	public static final float SPEED_IN_KM_COMMS_THRESHOLD = 15.0f;
	/**
	 * 5 × 60 × 1000 = 300000 ms, used both as the grace period after connecting and as the maximum
	 * packet age.
	 */
	public static final long TIME_MILLIS_WITHOUT_COMMS_BEFORE_ERROR = 5 * 60 * 1000;
	private static final String TAG = "TpmsDataView";

	private int tpmsType = -1;

	private ImageView overviewIcon;

	private TpmsTyreView tyreFrontLeft;
	private TpmsTyreView tyreFrontRight;
	private TpmsTyreView tyreRearLeft;
	private TpmsTyreView tyreRearRight;
	private TpmsTyreView[] tyreArray;
	private ImageView warningFrontLeft;
	private ImageView warningFrontRight;
	private ImageView warningRearLeft;
	private ImageView warningRearRight;
	private ImageView[] warningsArray;

	private View pressureButton;

	/**
	 * This constructor calls init, so the child view fields are set as in the other constructors.
	 */
	public TpmsDataView( Context context )
	{
		super( context );
		init();
	}

	public TpmsDataView( Context context, AttributeSet attrs )
	{
		super( context, attrs );
		init();
	}

	public TpmsDataView( Context context, AttributeSet attrs, int defStyleAttr )
	{
		super( context, attrs, defStyleAttr );
		init();
	}

	public TpmsDataView( Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes )
	{
		super( context, attrs, defStyleAttr, defStyleRes );
		init();
	}

	/**
	 * Checks are due only when a connect time above zero is known and five minutes have passed
	 * since it, e.g. connected at 1,000,000 ms and now 1,200,000 ms gives 1,300,000 < 1,200,000,
	 * false, so no error yet. With a stale packet, an error needs the speed at or above 15 km/h or
	 * the packet's comms error flag, plus checks being due. A slow, unflagged stale packet has its
	 * time refreshed even before checks are due, which starts a new five-minute window. With no
	 * packet at all, an error needs checks due and the speed threshold met.
	 */
	public static boolean SensorCommsError(String sensorId) {
		boolean hasError = false;

		long timeSetupFinished = TpmsHub.getInstance().getTpmsManager().getTimeConnected();
		boolean commsChecksDue = timeSetupFinished > 0 && (timeSetupFinished + TIME_MILLIS_WITHOUT_COMMS_BEFORE_ERROR) < System.currentTimeMillis();

		TpmsPacket pressureData = TpmsHub.getInstance().getCurrentData(sensorId);
		if(pressureData != null) {
			boolean noCommsInGivenTime = (pressureData.getDateTime() + TIME_MILLIS_WITHOUT_COMMS_BEFORE_ERROR) < System.currentTimeMillis();
			if(noCommsInGivenTime) {
				float currentSpeedInKm = GpsHub.getInstance().getVehicleSpeed(GlobalSettingsHub.SpeedUnit.METRIC);
				if(currentSpeedInKm >= SPEED_IN_KM_COMMS_THRESHOLD || pressureData.getCommsError()) {
					if(commsChecksDue) {
						Log.d(TAG, "SensorCommsError: No Comms in given timeframe");
						hasError = true;
					}
				} else {
					TpmsHub.getInstance().updateCurrentDataTime(sensorId);
				}
			}
		} else {
			float currentSpeedInKm = GpsHub.getInstance().getVehicleSpeed(GlobalSettingsHub.SpeedUnit.METRIC);
			if(commsChecksDue && currentSpeedInKm >= SPEED_IN_KM_COMMS_THRESHOLD) {
				hasError = true;
			}
		}

		return hasError;
	}

	private void init()
	{
		// Inflating into this view adds the layout's children, which every findViewById below
		// depends on.
		inflate( getContext(), R.layout.panel_tpms_data, this );

		overviewIcon = findViewById( R.id.tpms_overview_icon );

		pressureButton = findViewById(R.id.tpms_pressure_change_button);

		tyreFrontLeft = findViewById( R.id.tyre_front_left );
		tyreFrontRight = findViewById( R.id.tyre_front_right );
		tyreRearLeft = findViewById( R.id.tyre_rear_left );
		tyreRearRight = findViewById( R.id.tyre_rear_right );
		// The order front-left, front-right, rear-left, rear-right matches warningsArray.
		tyreArray = new TpmsTyreView[] { tyreFrontLeft, tyreFrontRight, tyreRearLeft, tyreRearRight };

		warningFrontLeft = findViewById( R.id.tpms_warning_front_left );
		warningFrontRight = findViewById( R.id.tpms_warning_front_right );
		warningRearLeft = findViewById( R.id.tpms_warning_rear_left );
		warningRearRight = findViewById( R.id.tpms_warning_rear_right );
		warningsArray = new ImageView[] { warningFrontLeft, warningFrontRight, warningRearLeft, warningRearRight };

		for( ImageView warning : warningsArray )
		{
			// Warnings start hidden and are shown only by setWarning.
			warning.setVisibility( View.INVISIBLE );
		}
	}

	public void updateData() {
		updateData(false);
	}
	public void updateData(boolean forceIni)
	{
		// The tag must already hold an Integer; the cast unboxes it, so a missing tag throws
		// NullPointerException.
		int newTpmsType = (int) getTag( R.id.tagTpmsType );
		setTpmsType(newTpmsType, forceIni);

		for( TpmsTyreView tyreView : tyreArray )
		{
			// Front tyres of two-wheel types are neither refreshed nor have their warnings touched
			// here.
			if( displayOnlyTwoWheels() && tyreView.isFront() )
			{
				continue;
			}

			tyreView.updateData(true);
			if(tyreView.isLiveData) {
				setWarning(tyreView.isFront(), tyreView.isLeft(), false);
			}
		}

		// Comms are verified only on a forced update, not on every refresh.
		if(forceIni) {
			verifySensorComms();
		}
	}

	public boolean isVehicle()
	{
		return tpmsType == 0;
	}

	public void setTpmsType(int newType) {
		setTpmsType(newType, false);
	}
	public void setTpmsType(int newType, boolean forceIni)
	{
		// An unchanged type without force returns early, so sensor ids, icon and visibility are
		// not reapplied.
		if(newType == tpmsType && !forceIni) {
			return;
		}
		tpmsType = newType;

		if(GlobalSettingsHub.getInstance().getIsInDemoMode()) {
			int tempSensorIndex = isVehicle() ? 1 : 5;
			for(TpmsTyreView tyreView : tyreArray) {
				tyreView.setSensorId(String.format("0.0.0.%d", tempSensorIndex));
				tempSensorIndex++;
			}
		} else {
			for(TpmsTyreView tyreView : tyreArray) {
				tyreView.setSensorId(
						TpmsHub.getSensorId(
								TpmsHub.getInstance().getParameterSensorIdPosition(
										tyreView.isFront(),
										tyreView.isLeft(),
										0,
										tpmsType
								)
						).formattedString()
				);
			}
		}

		for( TpmsTyreView tyreView : tyreArray ) {
			tyreView.isVehicle = tpmsType == 0;
		}

		loadIcon();

		updateConnectionStatus(TpmsHub.getInstance().getTpmsManager().isTpmsConnected());

		// INVISIBLE rather than GONE keeps the front pair's layout space for two-wheel types.
		tyreFrontLeft.setVisibility( displayOnlyTwoWheels() ? View.INVISIBLE : View.VISIBLE );
		tyreFrontRight.setVisibility( displayOnlyTwoWheels() ? View.INVISIBLE : View.VISIBLE );
	}

	public void setWarning( boolean isFront, boolean isLeft, boolean warningVisible ) {
		// While any tyre is selected, a request to show a warning is turned into hiding it.
		if(warningVisible && getSelectedTyres().size() > 0) {
			warningVisible = false;
		}

		ImageView warning = getWarningView(isFront, isLeft);

		warning.setVisibility( warningVisible ? View.VISIBLE : View.INVISIBLE );
	}

	private ImageView getWarningView(boolean isFront, boolean isLeft) {
		ImageView warning;
		if( isFront && isLeft ) {
			warning = warningFrontLeft;
		} else if( isFront ) {
			warning = warningFrontRight;
		} else if( isLeft ) {
			warning = warningRearLeft;
		} else {
			warning = warningRearRight;
		}

		return warning;
	}

	public void clearSelectedTyres() {
		for( TpmsTyreView tyreView: tyreArray ) {
			if (tyreView.isSelected()) {
				tyreView.setSelected(false);
			}
		}

		pressureButton.setVisibility(View.GONE);
	}

	public List<TpmsTyreView> getSelectedTyres() {
		ArrayList<TpmsTyreView> list = new ArrayList<>();

		for( TpmsTyreView tyreView: tyreArray ) {
			if( tyreView.isSelected() ) {
				list.add(tyreView);
			}
		}

		return list;
	}

	// Single-axle trailer, boat trailer and caravan types show only the rear pair
	private boolean displayOnlyTwoWheels()
	{
		return tpmsType == 1 || tpmsType == 3 || tpmsType == 5;
	}

	public void loadIcon()
	{
		int drawableId;
		// Any type outside 0 to 6, including the initial -1, falls back to the generic module
		// icon.
		switch( tpmsType )
		{
			case 0:
				drawableId = R.drawable.ic_tpms_overview_vehicle;
				break;
			case 1:
				drawableId = R.drawable.ic_tpms_overview_trailer_single;
				break;
			case 2:
				drawableId = R.drawable.ic_tpms_overview_trailer_tandem;
				break;
			case 3:
				drawableId = R.drawable.ic_tpms_overview_trailer_boat_single;
				break;
			case 4:
				drawableId = R.drawable.ic_tpms_overview_trailer_boat_tandem;
				break;
			case 5:
				drawableId = R.drawable.ic_tpms_overview_caravan_single;
				break;
			case 6:
				drawableId = R.drawable.ic_tpms_overview_caravan_tandem;
				break;
			default:
				drawableId = R.drawable.ic_module_tpms_vehicle;
				break;
		}

		overviewIcon.setImageResource( drawableId );

		float density = getResources().getDisplayMetrics().density;

		// Padding is given in dp times screen density, e.g. at density 2.0 the 52 dp bottom
		// padding is 104 px; types 2, 4, 6 and any unknown value take this branch.
		if( tpmsType != 0 && !displayOnlyTwoWheels() )
		{
			overviewIcon.setPadding( 0, 0, 0, (int) ( density * 52 ) );
		}
		else
		{
			overviewIcon.setPadding( 0, (int) ( density * 16 ), 0, (int) ( density * 16 ) );
		}
	}

	public void updateConnectionStatus( boolean isConnected )
	{
		ImageViewCompat.setImageTintList( overviewIcon,
				ColorStateList.valueOf(
						getResources().getColor(
								isConnected
										? R.color.text_light
										: R.color.light_grey
						)
				)
		);

		// Losing the connection hides every warning and marks every tyre as not live.
		if (!isConnected) {
			for (ImageView warning : warningsArray) {
				warning.setVisibility(View.INVISIBLE);
			}
			for (TpmsTyreView tire : tyreArray) {
				tire.setLiveData(false);
			}
		}
	}

	public void verifySensorComms() {
		for(TpmsTyreView tyreView : tyreArray) {
			TpmsSensorId sensorId = TpmsHub.getSensorId(
					TpmsHub.getInstance()
							.getParameterSensorIdPosition(
									tyreView.isFront(),
									tyreView.isLeft(),
									0,
									tpmsType
							)
			);
			boolean isValidId = sensorId.isValid();

			if(isValidId) {
				boolean displayWarning = true;
				// Front tyres of two-wheel types never show a comms warning.
				if (displayOnlyTwoWheels() && tyreView.isFront()) {
					displayWarning = false;
				}

				TpmsPacket pressureData = TpmsHub.getInstance().getCurrentData(sensorId.formattedString());
				// With no stored data a dummy packet is created and read back; if it is still
				// missing, this tyre's warning is left unchanged.
				if(pressureData == null) {
					TpmsHub.getInstance().createDummyPacketData(sensorId);
					pressureData = TpmsHub.getInstance().getCurrentData(sensorId.formattedString());
				}
				if(pressureData != null) {
					if (displayWarning) {
						long timeSetupFinished =
								TpmsHub.getInstance().getTpmsManager().getTimeConnected();
						boolean commsChecksDue = timeSetupFinished > 0 && (timeSetupFinished + TIME_MILLIS_WITHOUT_COMMS_BEFORE_ERROR) < System.currentTimeMillis();
						long timePacketDetected = pressureData.getDateTime();
						boolean noCommsInGivenTime = (timePacketDetected + TIME_MILLIS_WITHOUT_COMMS_BEFORE_ERROR) < System.currentTimeMillis();
						// Unlike SensorCommsError, nothing is refreshed or flagged here until
						// checks are due.
						if (commsChecksDue && noCommsInGivenTime) {
							float currentSpeedInKm =
									GpsHub.getInstance().getVehicleSpeed(GlobalSettingsHub.SpeedUnit.METRIC);
							if (currentSpeedInKm < SPEED_IN_KM_COMMS_THRESHOLD && !pressureData.getCommsError()) {
								TpmsHub.getInstance().updateCurrentDataTime(sensorId.formattedString());
							} else {
								Log.d(TAG, "VerifySensorComms: Error: No Comms in given timeframe");
								setWarning(tyreView.isFront(), tyreView.isLeft(), true);
								// Flagging the packet makes later checks, including
								// SensorCommsError, count it as a fault even below the speed
								// threshold.
								TpmsHub.getInstance().updatePacketCommsError(sensorId.formattedString(), true);
								tyreView.setLiveData(false);
							}
						} else {
							Log.d(TAG, "VerifySensorComms: All good.");
							setWarning(tyreView.isFront(), tyreView.isLeft(), false);
						}
					} else {
						setWarning(tyreView.isFront(), tyreView.isLeft(), false);
					}
				}
			} else {
				// A position with an invalid sensor id always has its warning hidden.
				setWarning(tyreView.isFront(), tyreView.isLeft(), false);
			}
		}
	}
}
