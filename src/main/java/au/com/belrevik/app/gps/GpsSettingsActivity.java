/*
 * Edits the speed-limit alarm: a checkbox toggles SpeedLimitAlarmEnabled and a text field sets
 * SpeedLimit, both written through GpsHub.exportValue. The limit is shown and entered in the unit
 * the user selected, whose label sits beside the field. The checkbox saves on every change, while
 * the field saves only when it loses focus.
 */
package au.com.belrevik.app.gps;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import au.com.belrevik.app.GlobalSettingsHub;
import au.com.belrevik.app.R;
import au.com.belrevik.app.ui.activities.BaseActivity;
import au.com.belrevik.app.ui.views.ARBEditText;

public class GpsSettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_gps);

        ((TextView) findViewById(R.id.max_speed_unit)).setText(
                GlobalSettingsHub.getInstance().getSelectedSpeedUnitString());

        final ARBEditText speed_limit = (ARBEditText) findViewById(R.id.speed_limit_alarm_value);
        // Shows the stored limit rounded to a whole number, e.g. 80.6 as "81".
        speed_limit.setText(formatSpeedValue(GpsHub.Key.SpeedLimit));

        final GpsHub hub = GpsHub.getInstance();

        final CompoundButton enabled = (CompoundButton) findViewById(R.id.speed_limit_alarm_enabled);
        enabled.setChecked(hub.getBoolValue(GpsHub.Key.SpeedLimitAlarmEnabled));
        enabled.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        // Writes on each toggle, with no confirm step.
                        hub.exportValue(GpsHub.Key.SpeedLimitAlarmEnabled, isChecked);
                    }
                });

        speed_limit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The limit is saved only when the field loses focus with text other than the shown
                // value.
                if (hasFocus || speed_limit.getText().toString().equals(
                        formatSpeedValue(GpsHub.Key.SpeedLimit)))
                    return;
                // Any exception from parsing or exporting is logged and swallowed, which leaves
                // the stored limit as it was.
                try {
                    GpsHub.getInstance().exportValue(GpsHub.Key.SpeedLimit,
                            GlobalSettingsHub.parseFloat(speed_limit.getText().toString()));
                } catch (Exception e) {
                    Log.e("GpsSettingsActivity:", "Error exporting value");
                }
                // Redisplays the stored limit, so an entry that failed reverts to the previous
                // value and an accepted one is shown rounded, e.g. a stored 90.4 as "90".
                speed_limit.setText(formatSpeedValue(GpsHub.Key.SpeedLimit));
            }
        });
    }

    /**
     * The "%.0f" pattern rounds to a whole number and formats with the default locale.
     */
    private String formatSpeedValue(GpsHub.Key key) {
        float speed = GpsHub.getInstance().getFloatValue(key);
        return String.format("%.0f", speed);
    }
}
