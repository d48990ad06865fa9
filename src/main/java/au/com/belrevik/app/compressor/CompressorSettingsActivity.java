/*
 * Lets the user choose the compressor's installed type, whether it is disabled while the engine is
 * off, and its maximum set pressure, and writes each choice to the CompressorHub singleton.
 * onCreate themes the three toggles, loads the stored values into the views and adds a focus
 * listener that commits the pressure when the field is left. The two click handlers export the
 * toggles, and updateUi reads the installed state back from the hub, so the hub's value decides
 * what the type toggles and the pressure field show.
 */
package au.com.belrevik.app.compressor;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import au.com.belrevik.app.GlobalSettingsHub;
import au.com.belrevik.app.R;
import au.com.belrevik.app.ThemeManager;
import au.com.belrevik.app.compressor.CompressorHub.InstalledState;
import au.com.belrevik.app.ui.activities.BaseActivity;

/**
 * Compressor settings: installed type (standard or pressure control), disable when the engine is
 * off, and the maximum set pressure in the user's unit. Every change goes to CompressorHub at once.
 */
public class CompressorSettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings_compressor);

        int[] toggleIds = {
                R.id.compressor_installed_standard, R.id.compressor_installed_pressure_control,
                R.id.compressor_disable_engine_off
        };
        // The toggles are themed before their checked states are set.
        for (int id : toggleIds) {
            findViewById(id).setBackgroundDrawable(ThemeManager.getToggleButtonDrawable(this));
        }

        final CompressorHub hub = CompressorHub.getInstance();

        ((CompoundButton) findViewById(R.id.compressor_disable_engine_off))
                .setChecked(hub.getBoolValue(CompressorHub.Key.DisableWhenEngineOff));
        ((TextView) findViewById(R.id.compressor_max_pressure_unit))
                .setText(GlobalSettingsHub.getInstance().getSelectedPressureUnitString());

        final EditText maxPressure = (EditText) findViewById(R.id.compressor_max_pressure_value);
        maxPressure.setText(hub.getMaxSetPressure());
        // The pressure is committed only when the field loses focus, not on each keystroke, so
        // passing through "1" on the way to "150" never reaches the hub.
        maxPressure.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    return;
                }

                // If the text fails to parse, the hub keeps its old value and the field is reset
                // below to it.
                try {
                    hub.exportMaxSetPressure(GlobalSettingsHub.parseFloat(maxPressure.getText().toString()));
                } catch (Exception e) {
                    Log.e("CompressorSettings", "Failed to parse maximum pressure");
                }

                // Shows what the hub kept, after clamping.
                maxPressure.setText(hub.getMaxSetPressure());
            }
        });

        // Runs after the listeners are set, so the type toggles and the field's enabled state
        // match the hub from the start.
        updateUi();
    }

    public void onInstalledStateClick(View v) {
        CompoundButton thisBtn = (CompoundButton) v;
        // One type always stays selected: clicking the selected one turns it back on.
        if (!thisBtn.isChecked()) {
            thisBtn.setChecked(true);
            return;
        }

        // Any toggle other than pressure control counts as the standard type.
        InstalledState state = v.getId() == R.id.compressor_installed_pressure_control
                ? InstalledState.INSTALLED_PRESSURE_CONTROL : InstalledState.INSTALLED;
        CompressorHub.getInstance().exportValue(CompressorHub.Key.InstalledState, state);

        // updateUi unchecks the other type toggle, so the pair behaves as one choice, and enables
        // or disables the pressure field.
        updateUi();
    }

    public void onDisableWhenEngineOffClick(View v) {
        // A CompoundButton has already flipped when its click arrives, so the stored value is the
        // state the user just chose.
        CompressorHub.getInstance().exportValue(CompressorHub.Key.DisableWhenEngineOff, ((CompoundButton) v).isChecked());
    }

    /**
     * The type toggles follow the hub; the maximum pressure only matters with pressure control.
     */
    private void updateUi() {
        // A state that is neither of the two compared values leaves both type toggles off and the
        // pressure field disabled.
        InstalledState state = (InstalledState) CompressorHub.getInstance().getValue(CompressorHub.Key.InstalledState);

        ((CompoundButton) findViewById(R.id.compressor_installed_standard)).setChecked(state == InstalledState.INSTALLED);
        ((CompoundButton) findViewById(R.id.compressor_installed_pressure_control)).setChecked(state == InstalledState.INSTALLED_PRESSURE_CONTROL);
        findViewById(R.id.compressor_max_pressure_value).setEnabled(state == InstalledState.INSTALLED_PRESSURE_CONTROL);
    }
}
