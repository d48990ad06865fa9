/*
 * Shows one tyre's temperature, pressure and battery state, inflating one of six layouts chosen
 * from its front/left attributes and whether it sits in a TpmsFullscreenActivity. Callers set a
 * sensor id with setSensorId and then call updateData, which fetches that sensor's current packet
 * from TpmsHub and hands it to importPacket. importPacket skips a packet whose checksum matches
 * the last one imported, converts kPa and Celsius to the units selected in GlobalSettingsHub, and
 * marks readings live or not live, with red frames for alerts. isVehicle and the front position
 * select which pressure alert setting applies.
 */
package au.com.belrevik.app.tpms;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.com.belrevik.app.App;
import au.com.belrevik.app.GlobalSettingsHub;
import au.com.belrevik.app.Module;
import au.com.belrevik.app.R;
import au.com.belrevik.app.ThemeManager;
import au.com.belrevik.app.tpms.packet.TpmsPacket;

public class TpmsTyreView extends LinearLayout {
    private static final String TAG = "TpmsTyreView";

    /**
     * Picks the vehicle or trailer pressure alert setting in getAlertPressureKey; it must be set
     * before packets are imported for the right limit to be used.
     */
    public boolean isVehicle;
    public boolean isLiveData = false;
    private String sensorId;
    private TextView tempValue;
    private ImageView batteryLine;
    private TextView tempValueUnits;
    private TextView pressureValue;
    private TextView pressureValueUnits;
    private boolean isFront;
    private boolean isLeft;
    private LinearLayout tempFrame;
    private FrameLayout batteryFrame;
    private LinearLayout pressureFrame;
    /**
     * Checksum of the last imported packet; it is only meaningful while hasLastChecksum is true.
     */
    private byte lastChecksum;
    private boolean hasLastChecksum = false;
    private boolean fullScreenView = false;

    public TpmsTyreView(Context context) {
        super(context);
    }

    public TpmsTyreView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(attrs);
    }

    public TpmsTyreView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(attrs);
    }

    public TpmsTyreView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);

        init(attrs);
    }

    private void init(AttributeSet attrs) {
        if (attrs != null){
            // Attribute index 0 is read as the front flag and index 1 as the left flag, both
            // defaulting to true. A view built without attributes keeps false for both and is
            // treated as a rear, right tyre.
            TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.TpmsTyrePosition,
                    0, 0);

            try {
                isFront = a.getBoolean(0, true);
                isLeft = a.getBoolean(1, true);
            } finally {
                a.recycle();
            }
        }

        // If on a TpmsFullscreenActivity, set fullScreenView flag
        if (getContext() instanceof TpmsFullscreenActivity) {
            fullScreenView = true;
        }

        // Inflate the view according to its position and dimension class

        int layout;

        // Outside full screen only front or rear matters, because the left/right difference is
        // handled by gravity and separator visibility further down.
        if (!fullScreenView) {
            if (isFront) {
                layout = R.layout.panel_tpms_tyre_status_front;
            } else {
                layout = R.layout.panel_tpms_tyre_status_rear;
            }
        } else {
            if (isLeft && isFront) {
                layout = R.layout.panel_tpms_tyre_status_front_fullscreen_left;
            } else if (isLeft && !isFront) {
                layout = R.layout.panel_tpms_tyre_status_rear_fullscreen_left;
            } else if (isFront) {
                layout = R.layout.panel_tpms_tyre_status_front_fullscreen_right;
            } else {
                layout = R.layout.panel_tpms_tyre_status_rear_fullscreen_right;
            }
        }

        inflate(getContext(), layout, this);

        tempValue = (TextView) findViewById(R.id.temp_value);
        tempValue.setText("0");
        tempValueUnits = (TextView) findViewById(R.id.temp_unit);
        tempValueUnits.setText(GlobalSettingsHub.getInstance().getSelectedTemperatureUnitString());

        batteryLine = (ImageView) findViewById(R.id.tpms_battery_line);

        tempFrame = (LinearLayout) findViewById(R.id.tpms_temp_frame);
        pressureFrame = (LinearLayout) findViewById(R.id.tpms_pressure_frame);
        batteryFrame = (FrameLayout) findViewById(R.id.tpms_battery_frame);

        pressureValue = (TextView) pressureFrame.findViewById(R.id.pressure_value);
        pressureValue.setText("0");
        pressureValueUnits = (TextView) pressureFrame.findViewById(R.id.pressure_unit);
        pressureValueUnits.setText(GlobalSettingsHub.getInstance().getSelectedPressureUnitString());

        // setFullScreenLayout, called at the end of init, sets this gravity again with
        // CENTER_VERTICAL added.
        tempFrame.setGravity(isLeft ? Gravity.START : Gravity.END);

        findViewById(R.id.tpms_tyre_sep).setVisibility(isLeft ? GONE : VISIBLE);

        // Calling the override applies the enabled or disabled background colour at construction.
        setEnabled(isEnabled());
        // The battery icon has no tag yet, so this first call always draws it and stores the false
        // tag.
        setBatteryError(false);

        setFullScreenLayout(fullScreenView);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        setBackgroundColor(enabled ? getResources().getColor(R.color.medium_grey) : getResources().getColor(R.color.dark_grey));
    }

    public boolean isFront() {
        return isFront;
    }

    public boolean isLeft() {
        return isLeft;
    }

    public void importPacket(TpmsPacket packet, boolean forceImport) {
        boolean isDebug = App.isDebugEnabled();
        if (isDebug) {
            // show packet counter
            int counter = TpmsHub.getTpmsLearningPacketCounter().getPacketCount(packet);
            setDebugCountInPressureView(counter);
        }

        if (packet != null && packet.isValid()) {
            byte checkSum = TpmsPacket.calculateChecksum(packet.getByteData());
            // A repeated packet with the same checksum is ignored unless forceImport is set, so
            // unchanged data does not recolour or re-render the view.
            if (forceImport == false && hasLastChecksum && checkSum == lastChecksum) {
                return;
            }

            // hasLastChecksum false means "nothing imported since the sensor id changed" (see
            // setSensorId and the null branch below).
            lastChecksum = checkSum;
            hasLastChecksum = true;

            double tempPressure = packet.getPressureInkPa();

            // In debug mode the pressure field shows the packet counter, so the pressure reading
            // is not written over it.
            if (!isDebug) {
                setPressure(tempPressure);
            }

            int temperature = packet.getTemperatureInC();
            setTemp(temperature);

            // packets older than 5 minutes are stale
            boolean stalePacket = packet.getDateTime() + 300000L < System.currentTimeMillis();

            TpmsHub tpmsHub = TpmsHub.getInstance();

            // Readings count as live only when the TPMS manager reports a connection and the
            // packet is at most five minutes old; otherwise all alerts are cleared and the text is
            // greyed.
            if (tpmsHub.getTpmsManager().isTpmsConnected() && !stalePacket) {

                boolean isOverInflated = TpmsHub.isPressureOverInflated(getAlertPressure(), (float) tempPressure);
                boolean isUnderInflated = TpmsHub.isPressureUnderInflated(getAlertPressure(), (float) tempPressure);

                // setLiveData runs before the error setters because each error setter then
                // recolours its own text, replacing the live colour.
                setLiveData(true);
                setTempError(temperature > tpmsHub.getTpmsAlertTempValueInC());
                setBatteryError(packet.isBatteryLow());
                // An alert pressure of 0 or less disables the pressure alert even if the hub's
                // over/under checks report true.
                setPressureError(getAlertPressure() > 0 && (isOverInflated || isUnderInflated));
            } else {
                setTempError(false);
                setBatteryError(false);
                setPressureError(false);
                setLiveData(false);
            }
        } else {
            tempValue.setText("0");

            if (!isDebug) {
                pressureValue.setText("0");
            }

            // A null or invalid packet only greys the view if nothing has been imported since the
            // sensor id was last changed; otherwise the text colours are left as they were.
            if (!hasLastChecksum) {
                setLiveData(false);
            }
        }
    }

    /**
     * Ids are compared without regard to case, so changing only the letter case keeps the checksum
     * and the next identical packet is still skipped.
     */
    public void setSensorId(String sensorId) {
        // when the sensor id changes, reset the checksum
        if (this.sensorId == null || this.sensorId.compareToIgnoreCase(sensorId) != 0) {
            lastChecksum = 0;
            hasLastChecksum = false;
        }

        this.sensorId = sensorId;
    }

    /**
     * Pass true to redraw even when the hub returns the same packet data as before, for example
     * after a change of units.
     */
    public void updateData(boolean forceUpdate) {
        if (sensorId == null) {
            Log.e(TAG, "No transmitter Id");
            return;
        }

        TpmsHub tpmsHub = TpmsHub.getInstance();

        // import data from TpmsHub
        TpmsPacket packet = tpmsHub.getCurrentData(sensorId);
        importPacket(packet, forceUpdate);
    }

    public void setTemp(int temp) {
        // temperature value is in Celsius always, so convert to preferred
        int tempValueToShow = GlobalSettingsHub.getInstance().convertCto(temp, GlobalSettingsHub.getInstance().getSelectedTemperatureUnit());
        tempValue.setText(String.format("%d", tempValueToShow));
        tempValueUnits.setText(GlobalSettingsHub.getInstance().getSelectedTemperatureUnitString());
    }

    public void setPressure(double pressure) {
        // pressure value is in kpa always, so convert to preferred
        GlobalSettingsHub.PressureUnit pressureUnit = GlobalSettingsHub.getInstance().getSelectedPressureUnit();
        double convertedPressure = GlobalSettingsHub.getInstance().convertKpaTo(pressure, pressureUnit);

        String pressureToShow;
        // Bar is shown with one decimal and other units as whole numbers; for example 2.46 bar
        // shows "2.5" and 32.6 in another unit shows "33".
        if (GlobalSettingsHub.PressureUnit.BAR == pressureUnit) {
            pressureToShow = String.format("%.1f", convertedPressure);
        } else {
            pressureToShow = String.format("%d", Math.round(convertedPressure));
        }

        pressureValue.setText(pressureToShow);
        pressureValueUnits.setText(GlobalSettingsHub.getInstance().getSelectedPressureUnitString());
    }

    public void setDebugCountInPressureView(int count) {
        pressureValue.setText("#" + count);
        pressureValueUnits.setText("");
    }

    /**
     * Errors are cleared before the text colours are set, because clearing an error resets text to
     * the theme colour and would otherwise undo the grey used for non-live data.
     */
    public void setLiveData(boolean isLiveData) {
        this.isLiveData = isLiveData;

        if (!isLiveData) {
            setPressureError(false);
            setTempError(false);
            setBatteryError(false);
        }

        int textColor = isLiveData ? ThemeManager.getInstance().getThemeColor() : getResources().getColor(R.color.light_grey);
        tempValue.setTextColor(textColor);
        tempValueUnits.setTextColor(textColor);
        pressureValue.setTextColor(textColor);
        pressureValueUnits.setTextColor(textColor);
    }

    /**
     * With no error the text goes back to the theme colour whether or not the data is live, so
     * setLiveData(false) must be applied after this to keep grey text.
     */
    public void setPressureError(boolean isError)
    {
        pressureFrame.setBackgroundColor(isError ? getResources().getColor(R.color.red) : Color.TRANSPARENT);
        pressureValue.setTextColor(isError ? getResources().getColor(R.color.light_grey) : ThemeManager.getInstance().getThemeColor());
        pressureValueUnits.setTextColor(isError ? getResources().getColor(R.color.light_grey) : ThemeManager.getInstance().getThemeColor());
    }

    public void setTempError(boolean isError)
    {
        tempFrame.setBackgroundColor(isError ? getResources().getColor(R.color.red) : Color.TRANSPARENT);
        tempValue.setTextColor(isError ? getResources().getColor(R.color.light_grey) : ThemeManager.getInstance().getThemeColor());
        tempValueUnits.setTextColor(isError ? getResources().getColor(R.color.light_grey) : ThemeManager.getInstance().getThemeColor());
    }

    /**
     * The tag holds the Boolean error state last drawn. tag.equals(!isError) is false when the
     * stored state equals isError, so the method returns; for example stored false and isError
     * false returns, while stored false and isError true redraws.
     */
    public void setBatteryError(boolean isError) {
        Object tag = batteryLine.getTag();

        // only redraw when the error state has changed
        if (tag != null && !tag.equals(!isError)) {
            return;
        }

        Drawable wrappedDrawable = getResources().getDrawable(R.drawable.ic_tpms_battery_normal);
        // mutate() gives this view its own drawable state, so the tint does not change other users
        // of the same resource.
        Drawable mutableDrawable = wrappedDrawable.mutate();
        DrawableCompat.setTint(mutableDrawable, getResources().getColor(R.color.light_grey));
        batteryLine.setImageDrawable(mutableDrawable);
        batteryLine.setTag(isError);
        batteryFrame.setBackgroundColor(isError ? getResources().getColor(R.color.red) : Color.TRANSPARENT);
    }

    /**
     * Outside full screen temperature and pressure both use the medium text size plus 2 px; in
     * full screen they use the large and extra-large sizes.
     */
    public void setFullScreenLayout(boolean isFullScreenLayout) {
        float temperatureTextSize = getResources().getDimension(R.dimen.text_size_large);
        float pressureTextSize = getResources().getDimension(R.dimen.text_size_extra_large);
        float defaultTemperatureTextSize = getResources().getDimension(R.dimen.text_size_medium) + 2;

        defaultTemperatureTextSize = isFullScreenLayout ? temperatureTextSize : defaultTemperatureTextSize;
        pressureTextSize = isFullScreenLayout ? pressureTextSize : defaultTemperatureTextSize;

        tempValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTemperatureTextSize);
        pressureValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, pressureTextSize);

        tempFrame.setGravity(Gravity.CENTER_VERTICAL | (isLeft ? Gravity.START : Gravity.END));

        if (!isFullScreenLayout) {
            pressureFrame.setGravity(Gravity.CENTER_VERTICAL | (isLeft ? Gravity.START : Gravity.END));
            pressureFrame.setPadding(0, 0, 0, 0);
        } else {
            pressureFrame.setGravity(Gravity.CENTER);
            // The padding goes on the side facing the centre of the vehicle: on the right for a
            // left tyre and on the left for a right tyre.
            int paddingSideInPx = 70; // fixed padding in pixels on the inner side
            pressureFrame.setPadding(isLeft ? 0 : paddingSideInPx, 0, isLeft ? paddingSideInPx : 0, 0);
        }

        batteryLine.setScaleType(isLeft ? ImageView.ScaleType.FIT_START : ImageView.ScaleType.FIT_END);
    }

    private int getAlertPressure() {
        return TpmsHub.getInstance().getIntValue(getAlertPressureKey());
    }

    /**
     * The key depends on isVehicle (vehicle or trailer module type) and on isFront, so front and
     * rear tyres can have separate alert pressures.
     */
    private TpmsHub.Key getAlertPressureKey() {
        int keyId;
        if (isVehicle) {
            keyId = Module.ModuleType.TPMS_VEHICLE;
        } else {
            keyId = Module.ModuleType.TPMS_TRAILER;
        }
        return TpmsHub.getInstance().getPressureAlertKey(keyId, isFront);
    }
}
