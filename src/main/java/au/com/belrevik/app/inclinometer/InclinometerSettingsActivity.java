/*
 * Settings screen for one inclinometer axis, chosen by the FOR_ROLL extra. It shows and edits the
 * alarm setpoint, the audible flag and a reset for the recorded maximum, and for roll only, the
 * front/rear viewing choice. Hub-backed values are written with InclinometerHub.exportValue, the
 * setpoint through a one-second throttle. The viewing choice goes through GlobalSettingsHub.
 */
package au.com.belrevik.app.inclinometer;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import au.com.belrevik.app.GlobalSettingsHub;
import au.com.belrevik.app.R;
import au.com.belrevik.app.ui.activities.BaseActivity;
import au.com.belrevik.app.ui.views.ARBEditText;
import au.com.belrevik.app.ui.views.AccessoryImageButton;
import au.com.belrevik.app.ui.views.CheckableFrameLayout;

import java.util.Locale;

public class InclinometerSettingsActivity extends BaseActivity {

    static final String SETTINGS_FOR_ROLL = "FOR_ROLL";
    /**
     * Time of the last throttled export in milliseconds; starting at 0 lets the first edit
     * through.
     */
    private long lastExportTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings_inclinometer);

        Intent intent = this.getIntent();
        // A missing extra means roll; InclinometerModule always sets it, true for a roll panel.
        boolean forRol = intent.getBooleanExtra(SETTINGS_FOR_ROLL, true);

        ((TextView) this.findViewById(R.id.inclinometer_settings_alarm_type)).setText(
                this.getString(forRol ?
                                    R.string.inclinometer_settings_roll :
                                    R.string.inclinometer_settings_pitch)
                      );

        ((TextView) this.findViewById(R.id.inclinometer_settings_angle_units)).setText(
                GlobalSettingsHub.getInstance().getSelectedAngleUnit() == GlobalSettingsHub.AngleUnit.DEGREES ?
                R.string.angle_degrees_symbol : R.string.angle_gradient_symbol
                                                                                        );

        final InclinometerHub.Key key = forRol ? InclinometerHub.Key.RollAlarmSetpoint :
                                        InclinometerHub.Key.PitchAlarmSetpoint;
        final InclinometerHub hub = InclinometerHub.getInstance();

        // angle set point
        final ARBEditText alarmSetpoint = (ARBEditText) this.findViewById(R.id.inclinometer_alarm_setpoint);
        // Shown in the user's selected angle unit without the symbol, which sits in its own label.
        alarmSetpoint.setText(String.format(Locale.US, "%s", GlobalSettingsHub.getInstance()
                                                                              .formatAngle(hub.getIntValue(key), false)));
        alarmSetpoint.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @SuppressWarnings("unused")
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // The value is committed only when the field loses focus, not on each keystroke.
                if (hasFocus) {
                    return;
                }
                try {
                    int value = Integer.parseInt(alarmSetpoint.getText().toString());
                    // Input is read in the selected unit, converted to degrees and capped only
                    // from above, so an entry of 60 degrees is stored as 45.
                    value = GlobalSettingsHub.getInstance().getAngleInDegrees(value);
                    if (value > 45) {
                        value = 45;
                    }
                    // Goes through the throttle, so an edit within one second of the previous
                    // export is dropped.
                    InclinometerSettingsActivity.this.exportValue(key, value);
                } catch (NumberFormatException ex) {
                    // Nothing is exported for non-numeric input; the field is then rewritten from
                    // the hub, so rejected or throttled text is replaced by the stored setpoint.
                    Log.e("ARBLINX", "Unable to format entered angle");
                }

                // set lbl text
                alarmSetpoint.setText(String.format(Locale.US, "%s", GlobalSettingsHub.getInstance()
                                                                                      .formatAngle(hub.getIntValue(key), false)));
            }
        });

        //Audible
        CheckBox audible = (CheckBox) findViewById(R.id.inclinometer_alarm_audible);
        // The audible checkbox maps to the AlarmIsEnabled key, which the polling service requires
        // before sounding the alarm; it exports directly, without the throttle.
        final InclinometerHub.Key audibleKey = forRol ?
                InclinometerHub.Key.RollAlarmIsEnabled : InclinometerHub.Key.PitchAlarmIsEnabled;
        audible.setChecked(hub.getBoolValue(audibleKey));
        audible.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                InclinometerHub.getInstance().exportValue(audibleKey, isChecked);
            }
        });


        //Reset max value button
        Button resetMaxValueButton = (Button) this.findViewById(R.id.clear_max_value);
        resetMaxValueButton.setText(forRol ?
                R.string.inclinometer_settings_reset_roll : R.string.inclinometer_settings_reset_pitch);
        resetMaxValueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InclinometerHub.Key modelKey = forRol ? InclinometerHub.Key.RollMax : InclinometerHub.Key.PitchMax;
                // Exporting 0 clears the recorded maximum for this axis, and the toast confirms at
                // once, without waiting for any reply.
                InclinometerHub.getInstance().exportValue(modelKey, 0);
                Toast.makeText(InclinometerSettingsActivity.this, R.string.inclinometer_settings_reset_complete,
                        Toast.LENGTH_LONG)
                     .show();
            }
        });

        //Images
        if (forRol == false) {
            // The front/rear choice only affects the roll drawing, so the pitch screen hides it.
            LinearLayout pitchVehicleDisplay = (LinearLayout) findViewById(R.id.pitch_vehicle_display);
            pitchVehicleDisplay.setVisibility(View.GONE);
        } else {
            final AccessoryImageButton front = (AccessoryImageButton) findViewById(R.id.pitch_front);
            final AccessoryImageButton rear = (AccessoryImageButton) findViewById(R.id.pitch_rear);

            final GlobalSettingsHub settingsHub = GlobalSettingsHub.getInstance();

            // Front and rear act as opposite halves of one flag. Checking front exports true and
            // unchecks rear. Rear's listener then exports !false, the same true, and stops because
            // front is already checked, so the pair settles after one bounce.
            front.setChecked(settingsHub.getInclinometerRollViewFront());
            front.setOnCheckedChangeListener(new CheckableFrameLayout.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(View checkableView, boolean isChecked) {
                    settingsHub.exportValue(GlobalSettingsHub.Key.InclinometerViewFront, isChecked);

                    if (rear.isChecked() == isChecked) {
                        rear.setChecked(!isChecked);
                    }
                }
            });
            rear.setChecked(!settingsHub.getInclinometerRollViewFront());
            rear.setOnCheckedChangeListener(new CheckableFrameLayout.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(View checkableView, boolean checked) {
                    settingsHub.exportValue(GlobalSettingsHub.Key.InclinometerViewFront, !checked);

                    if (front.isChecked() == checked) {
                        front.setChecked(!checked);
                    }
                }
            });
        }
    }

    private void exportValue(InclinometerHub.Key key, Object value) {
        long now = System.currentTimeMillis();
        // At most one export per 1000 ms: with exports attempted at 0, 600 and 1200 ms, the first
        // and last pass and the middle one is dropped.
        if ((now - lastExportTime) < 1000) {
            return;
        }
        lastExportTime = now;
        InclinometerHub.getInstance().exportValue(key, value);
    }
}
