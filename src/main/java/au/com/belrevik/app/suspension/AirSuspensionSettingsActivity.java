/*
 * Builds the air suspension settings screen by loading current values from the AirSuspensionHub
 * singleton into the views and writing user edits back. Front and rear configuration radio buttons
 * (SuspensionConfig) and min/max pressure fields (SuspensionPressure) report changes to listeners
 * created in onCreate, which validate them and export them. Pressure and mode-label exports go
 * through the private throttled exportValue, while configuration and deflate settings call the hub
 * directly. Every view is given its stored value before its listener is attached, so loading the
 * screen triggers no exports.
 */
package au.com.belrevik.app.suspension;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import au.com.belrevik.app.GlobalSettingsHub;
import au.com.belrevik.app.R;
import au.com.belrevik.app.ThemeManager;
import au.com.belrevik.app.ui.activities.BaseActivity;

public class AirSuspensionSettingsActivity extends BaseActivity {

    private static final String TAG = "AirSuspSettings";
    /**
     * Shared between the deflate-disable toggle listener and its dialog callbacks, all of which
     * run as Android UI callbacks on the same thread.
     */
    boolean ignoreCheckClick = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_air_suspension);

        // Captured as final so the anonymous listeners below can reach the hub.
        final AirSuspensionHub hub = AirSuspensionHub.getInstance();
        // One listener serves both SuspensionConfig instances; the location argument picks the
        // front or rear key.
        SuspensionConfig.OnConfigCheckedListener configListener = new SuspensionConfig.OnConfigCheckedListener() {
            @Override
            public void configChecked(int location, int config) {
                // location: 0 = front, 1 = rear; config: 0 = none, 1 = joined, 2 = split
                switch (location) {
                    case 0:
                        try {
                            // The configuration is exported before the pressure copy, so it stays
                            // exported even if the copy below throws.
                            hub.exportValue(AirSuspensionHub.Key.FrontConfig, config);
                            // Choosing joined copies the stored max pressure into the min
                            // pressure, so both ends match. For example, a stored max that parses
                            // to 35 is written as a min of 35. Text that does not parse raises
                            // NumberFormatException, which is only logged.
                            if (config == 1) {
                                hub.setPressureValue(0,
                                        SuspensionPressure.PressureMode.MIN,
                                        GlobalSettingsHub.parseFloat(hub.getPressureValue(0, SuspensionPressure.PressureMode.MAX)));
                            }
                        } catch (NumberFormatException nfe) {
                            Log.e("ARBLINX", "Unable to set joined pressure for front config");
                        }
                        break;
                    case 1:
                        try {
                            hub.exportValue(AirSuspensionHub.Key.RearConfig, config);
                            if (config == 1) {
                                hub.setPressureValue(1,
                                        SuspensionPressure.PressureMode.MIN,
                                        GlobalSettingsHub.parseFloat(hub.getPressureValue(1, SuspensionPressure.PressureMode.MAX)));
                            }
                        } catch (NumberFormatException nfe) {
                            Log.e("ARBLINX", "Unable to set joined pressure for rear config");
                        }
                        break;
                }
            }
        };

        // setChecked runs while the listener is still null, so selecting the stored configuration
        // does not export it again.
        SuspensionConfig frontConfig = new SuspensionConfig(findViewById(R.id.suspensionConfigFront), 0);
        frontConfig.setChecked(hub.getIntValue(AirSuspensionHub.Key.FrontConfig));
        frontConfig.setOnConfigCheckedListener(configListener);
        SuspensionConfig rearConfig = new SuspensionConfig(findViewById(R.id.suspensionConfigRear), 1);
        rearConfig.setChecked(hub.getIntValue(AirSuspensionHub.Key.RearConfig));
        rearConfig.setOnConfigCheckedListener(configListener);

        // Final because the pressure listener rewrites these fields after each edit.
        final SuspensionPressure frontPressure = new SuspensionPressure(findViewById(R.id.suspensionPressureFront), 0);
        final SuspensionPressure rearPressure = new SuspensionPressure(findViewById(R.id.suspensionPressureRear), 1);

        // Both error dialogs are built once and reused for every rejected front or rear entry.
        final AlertDialog minPressureError = new AlertDialog.Builder(AirSuspensionSettingsActivity.this)
                .setTitle(R.string.alert_error_title)
                .setMessage(R.string.air_susp_min_pressure_message)
                .setPositiveButton(R.string.ok, null)
                .create();

        final AlertDialog maxPressureError = new AlertDialog.Builder(AirSuspensionSettingsActivity.this)
                .setTitle(R.string.alert_error_title)
                .setMessage(R.string.air_susp_max_pressure_message)
                .setPositiveButton(R.string.ok, null)
                .create();

        SuspensionPressure.OnPressureChangedListener pressureListener = new SuspensionPressure.OnPressureChangedListener() {
            @Override
            public void onPressureChanged(int location, int mode, float newValue) {
            	// newValue is in the display unit and is converted only for export; the int cast
            	// drops any fraction, so a converted 30.9 is exported as 30. The range checks
            	// below compare the unconverted newValue with the parsed hub strings.
            	int pressure = (int) GlobalSettingsHub.getInstance().toHardwarePressureUnit(newValue);
                switch (location) {
                    case 0:
                        switch (mode) {
                            case SuspensionPressure.PressureMode.MIN:
                                // Min must be strictly below the stored max: with a max of 40,
                                // entering 40 shows the error and entering 39 is exported.
                                // parseFloat can throw here, and the try in
                                // SuspensionPressure.onFocusChange catches it.
                                if (newValue >= GlobalSettingsHub.parseFloat(hub.getMaxPressureFront())) {
                                    minPressureError.show();
                                } else {
                                    exportValue(AirSuspensionHub.Key.FrontMinPressure, pressure);
                                }
                                // The field is rewritten from the hub whether the value was
                                // rejected or exported, so a rejected entry is replaced on screen.
                                // An entry dropped by the export throttle is replaced in the same
                                // way.
                                frontPressure.setPressure(SuspensionPressure.PressureMode.MIN, hub.getMinPressureFront());
                                break;
                            case SuspensionPressure.PressureMode.MAX:
                                // Max must be strictly above the stored min; equal values are
                                // rejected.
                                if (newValue <= GlobalSettingsHub.parseFloat(hub.getMinPressureFront())) {
                                    maxPressureError.show();
                                } else {
                                    exportValue(AirSuspensionHub.Key.FrontMaxPressure, pressure);
                                }
                                frontPressure.setPressure(SuspensionPressure.PressureMode.MAX, hub.getMaxPressureFront());
                                break;
                        }
                        break;
                    case 1:
                        switch (mode) {
                            case SuspensionPressure.PressureMode.MIN:
                                if (newValue >= GlobalSettingsHub.parseFloat(hub.getMaxPressureRear())) {
                                    minPressureError.show();
                                } else {
                                    exportValue(AirSuspensionHub.Key.RearMinPressure, pressure);
                                }
                                rearPressure.setPressure(SuspensionPressure.PressureMode.MIN, hub.getMinPressureRear());
                                break;
                            case SuspensionPressure.PressureMode.MAX:
                                hub.getMinPressureRear();
                                if (newValue <= GlobalSettingsHub.parseFloat(hub.getMinPressureRear())) {
                                    maxPressureError.show();
                                } else {
                                    exportValue(AirSuspensionHub.Key.RearMaxPressure, pressure);
                                }
                                rearPressure.setPressure(SuspensionPressure.PressureMode.MAX, hub.getMaxPressureRear());
                                break;
                        }
                        break;
                }
            }
        };
        // Fields are filled before the listener is attached. Setting text does not change focus,
        // so it fires nothing in any case.
        frontPressure.setPressure(SuspensionPressure.PressureMode.MIN, hub.getMinPressureFront());
        frontPressure.setPressure(SuspensionPressure.PressureMode.MAX, hub.getMaxPressureFront());
        frontPressure.setOnPressureChangedListener(pressureListener);
        rearPressure.setPressure(SuspensionPressure.PressureMode.MIN, hub.getMinPressureRear());
        rearPressure.setPressure(SuspensionPressure.PressureMode.MAX, hub.getMaxPressureRear());
        rearPressure.setOnPressureChangedListener(pressureListener);

        // Each toggle of this button is exported straight to the hub, with no confirmation and no
        // throttle.
        ToggleButton deflateAccOffButton = (ToggleButton) findViewById(R.id.deflateAccOffButton);
        deflateAccOffButton.setBackgroundDrawable(ThemeManager.getToggleButtonDrawable(this));
        deflateAccOffButton.setChecked(hub.getBoolValue(AirSuspensionHub.Key.DeflateAccOff));
        deflateAccOffButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				hub.exportValue(AirSuspensionHub.Key.DeflateAccOff, isChecked);
			}
        });

        final ToggleButton deflateDisableButton = (ToggleButton) findViewById(R.id.deflateDisableButton);
        // Read only for the initial checked state; the listener works from the isChecked it
        // receives.
        final boolean disabledState = hub.getBoolValue(AirSuspensionHub.Key.DeflateDisable);
        deflateDisableButton.setBackgroundDrawable(ThemeManager.getToggleButtonDrawable(this));
        deflateDisableButton.setChecked(disabledState);
        deflateDisableButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                // Set while Cancel, Back or a tap outside puts the toggle back in code, so that
                // change does not open a second confirmation dialog. It must be cleared right after, or the next real tap
                // would be ignored.
                if (ignoreCheckClick) {
                    return;
                }
                // The toggle has already changed when this runs and stays in its new state while
                // the dialog is open. Checking it shows the disable prompt, and unchecking it
                // shows the enable prompt.
                final boolean isDisabled = !isChecked;
                // A new dialog is built for each real change. Only Cancel, Back or a tap outside
                // puts the toggle back; OK keeps it.
                new AlertDialog.Builder(AirSuspensionSettingsActivity.this)
                        .setTitle(getString(isDisabled ? R.string.air_susp_enable_title : R.string.air_susp_disable_title))
                        .setMessage(getString(isDisabled ? R.string.air_susp_enable_message : R.string.air_susp_disable_message))
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                ignoreCheckClick = true;
                                buttonView.setChecked(!isChecked);
                                ignoreCheckClick = false;
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ignoreCheckClick = true;
                                buttonView.setChecked(!isChecked);
                                ignoreCheckClick = false;
                            }
                        })
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The double negation equals isChecked, so DeflateDisable is
                                // stored as the toggle's new checked state: checking it and
                                // confirming stores true.
                                boolean convertedValue = !isDisabled;
                                hub.exportValue(AirSuspensionHub.Key.DeflateDisable, convertedValue);
                            }
                        }).show();
            }
        });
        // Ids of the four label fields, used by the loading loop below; the focus listener maps
        // the same ids to their keys.
        int[] modes = {R.id.mode0, R.id.mode1, R.id.mode2, R.id.mode3};
        View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Labels are exported on focus loss through the throttled exportValue. A label
                // edited again within a second of its last export stays in the field but is not
                // stored.
                if (hasFocus) {
                    return;
                }
                // The view id selects the label key; the listener is only attached to these four
                // fields.
                switch (view.getId()) {
                    case R.id.mode0:
                        exportValue(AirSuspensionHub.Key.Mode0Label, ((EditText) view).getText().toString());
                        break;
                    case R.id.mode1:
                        exportValue(AirSuspensionHub.Key.Mode1Label, ((EditText) view).getText().toString());
                        break;
                    case R.id.mode2:
                        exportValue(AirSuspensionHub.Key.Mode2Label, ((EditText) view).getText().toString());
                        break;
                    case R.id.mode3:
                        exportValue(AirSuspensionHub.Key.Mode3Label, ((EditText) view).getText().toString());
                        break;
                }
            }
        };

        // Each field receives its stored label before its focus listener is attached, so filling
        // the fields exports nothing.
        for (int mode : modes) {
            String label = null;
            switch (mode) {
                case R.id.mode0:
                    label = hub.getStringValue(AirSuspensionHub.Key.Mode0Label);
                    break;
                case R.id.mode1:
                    label = hub.getStringValue(AirSuspensionHub.Key.Mode1Label);
                    break;
                case R.id.mode2:
                    label = hub.getStringValue(AirSuspensionHub.Key.Mode2Label);
                    break;
                case R.id.mode3:
                    label = hub.getStringValue(AirSuspensionHub.Key.Mode3Label);
                    break;
            }
            EditText editText = (EditText) findViewById(mode);
            editText.setText(label);
            editText.setOnFocusChangeListener(focusListener);
        }

        ImageView topArrow = (ImageView) findViewById(R.id.arrowTop);
        // Both arrows are tinted with the theme colour, multiplied over the image.
        topArrow.setColorFilter(new PorterDuffColorFilter(ThemeManager.getInstance().getThemeColor(), PorterDuff.Mode.MULTIPLY));

        ImageView bottomArrow = (ImageView) findViewById(R.id.arrowBottom);
        bottomArrow.setColorFilter(new PorterDuffColorFilter(ThemeManager.getInstance().getThemeColor(), PorterDuff.Mode.MULTIPLY));
    }

    /**
     * Wraps the none, joined and split radio buttons of one location. It keeps exactly one checked
     * by clearing the others itself, and reports the chosen configuration as 0, 1 or 2.
     */
    static class SuspensionConfig implements CompoundButton.OnCheckedChangeListener {

        interface OnConfigCheckedListener {
            void configChecked(int location, int newConfig);
        }

        private View rootView;
        private OnConfigCheckedListener listener;
        private RadioButton none;
        private RadioButton joined;
        private RadioButton split;
        private int location;

        public SuspensionConfig(View rootView, int location) {
            this.rootView = rootView;
            this.location = location;

            // The front and rear layouts contain the same button ids, so each lookup is limited to
            // this instance's rootView.
            none = (RadioButton) rootView.findViewById(R.id.btn_none);
            none.setBackgroundDrawable(ThemeManager.getToggleButtonDrawable(rootView.getContext()));
            joined = (RadioButton) rootView.findViewById(R.id.btn_joined);
            joined.setBackgroundDrawable(ThemeManager.getToggleButtonDrawable(rootView.getContext()));
            split = (RadioButton) rootView.findViewById(R.id.btn_split);
            split.setBackgroundDrawable(ThemeManager.getToggleButtonDrawable(rootView.getContext()));

            // Give the buttons location-specific ids so front and rear can be told apart
            switch (location) {
                case 0:
                    none.setId(R.id.btnNoneFront);
                    joined.setId(R.id.btnJoinedFront);
                    split.setId(R.id.btnSplitFront);
                    break;
                case 1:
                    none.setId(R.id.btnNoneRear);
                    joined.setId(R.id.btnJoinedRear);
                    split.setId(R.id.btnSplitRear);
                    break;
            }

            // Listeners are attached after the ids are renamed, because onCheckedChanged finds the
            // sibling buttons by their new ids.
            none.setOnCheckedChangeListener(this);
            joined.setOnCheckedChangeListener(this);
            split.setOnCheckedChangeListener(this);
        }

        public void setOnConfigCheckedListener(OnConfigCheckedListener listener) {
            this.listener = listener;
        }

        /**
         * Values outside 0 to 2 leave every button unchanged. Checking a button that is not yet
         * checked fires onCheckedChanged, which clears the others and notifies the listener if one
         * is set.
         */
        public void setChecked(int config) {
            switch (config) {
                case 0:
                    none.setChecked(true);
                    break;
                case 1:
                    joined.setChecked(true);
                    break;
                case 2:
                    split.setChecked(true);
                    break;
            }
        }

        @Override
        public void onCheckedChanged(CompoundButton button, boolean checked) {
            // Unchecked events are ignored. Clearing a sibling fires this method again with
            // checked false, which returns at once, so there is no recursion.
            if (checked) {
                switch (location) {
                    case 0:
                        // With a location other than 0 or 1, no siblings are cleared, but the
                        // listener is still called.
                        for (int id : new int[]{R.id.btnNoneFront, R.id.btnJoinedFront, R.id.btnSplitFront}) {
                            if (button.getId() != id) {
                                ((CompoundButton) rootView.findViewById(id)).setChecked(false);
                            }
                        }
                        break;
                    case 1:
                        for (int id : new int[]{R.id.btnNoneRear, R.id.btnJoinedRear, R.id.btnSplitRear}) {
                            if (button.getId() != id) {
                                ((CompoundButton) rootView.findViewById(id)).setChecked(false);
                            }
                        }
                        break;
                }

                // Any id that is not joined or split maps to 0; for example btnSplitRear gives 2
                // and btnNoneFront gives 0.
                int config = 0;
                switch (button.getId()) {
                    case R.id.btnJoinedFront:
                    case R.id.btnJoinedRear:
                        config = 1;
                        break;
                    case R.id.btnSplitFront:
                    case R.id.btnSplitRear:
                        config = 2;
                        break;
                }

                // The listener is null during the initial setChecked from onCreate, which is what
                // stops that call from exporting.
                if (listener != null) {
                    listener.configChecked(location, config);
                }
            }
        }
    }

    /**
     * Owns the min and max pressure fields of one location and reports an edit to its listener
     * when a field loses focus, tagged with the location and mode.
     */
    static class SuspensionPressure implements View.OnFocusChangeListener {

        interface OnPressureChangedListener {
            void onPressureChanged(int location, int mode, float newValue);
        }

        interface PressureMode {
            int MIN = 0;
            int MAX = 1;
        }

        private int location;
        private TextView maxPressureUnit;
        private TextView minPressureUnit;
        private EditText minPressureEditText;
        private EditText maxPressureEditText;
        private OnPressureChangedListener listener;

        public SuspensionPressure(View rootView, int location) {
            this.location = location;
            minPressureUnit = (TextView) rootView.findViewById(R.id.minPressureUnit);
            maxPressureUnit = (TextView) rootView.findViewById(R.id.maxPressureUnit);
            // The unit label is read once here and is not refreshed while the screen is open.
            String unitString = GlobalSettingsHub.getInstance().getSelectedPressureUnitString();
            minPressureUnit.setText(unitString);
            maxPressureUnit.setText(unitString);
            minPressureEditText = (EditText) rootView.findViewById(R.id.editTextMinPressure);
            maxPressureEditText = (EditText) rootView.findViewById(R.id.editTextMaxPressure);
            // The ids are renamed so onFocusChange can tell the min field from the max field, and
            // the front fields from the rear ones.
            switch (location) {
                case 0:
                    minPressureEditText.setId(R.id.editTextMinPressureFront);
                    maxPressureEditText.setId(R.id.editTextMaxPressureFront);
                    break;
                case 1:
                    minPressureEditText.setId(R.id.editTextMinPressureRear);
                    maxPressureEditText.setId(R.id.editTextMaxPressureRear);
                    break;
            }

            minPressureEditText.setOnFocusChangeListener(this);
            maxPressureEditText.setOnFocusChangeListener(this);
        }

        /**
         * Unknown modes are ignored. Setting text does not trigger the focus listener, so this
         * never reports a change.
         */
        public void setPressure(int mode, String pressure) {
            switch (mode) {
                case PressureMode.MIN:
                    minPressureEditText.setText(pressure);
                    break;
                case PressureMode.MAX:
                    maxPressureEditText.setText(pressure);
                    break;
            }
        }

        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            if (hasFocus) {
                return;
            }

            // Ids that match no case fall back to MIN.
            int mode = PressureMode.MIN;
            switch (view.getId()) {
                case R.id.editTextMinPressureFront:
                case R.id.editTextMinPressureRear:
                    mode = PressureMode.MIN;
                    break;
                case R.id.editTextMaxPressureFront:
                case R.id.editTextMaxPressureRear:
                    mode = PressureMode.MAX;
                    break;
            }
            if (listener != null) {
                // The try covers both the parse of the field text and the listener body, so
                // non-numeric text, and any NumberFormatException raised inside the listener, are
                // only logged. The field then keeps whatever was typed.
                try {
                    listener.onPressureChanged(location, mode, GlobalSettingsHub.parseFloat(((EditText) view).getText().toString()));
                } catch (NumberFormatException e) {
                    Log.e(TAG, "Unable to parse new pressure value");
                }
            }
        }

        public void setOnPressureChangedListener(OnPressureChangedListener listener) {
            this.listener = listener;
        }
    }

    /**
     * Shared by every throttled export, pressures and labels alike. Only the most recent key is
     * remembered, so alternating between two keys never throttles.
     */
    private long lastExportTime = 0;

    private AirSuspensionHub.Key lastExportKey = null;

    /**
     * Throttles repeated exports of the same key routed through this method to one per 1000 ms,
     * measured from the last export that went through. A repeat inside the window is dropped, not
     * queued; an export of a different key always passes. Config and deflate settings call the
     * hub directly and bypass this throttle.
     */
    private void exportValue(AirSuspensionHub.Key key, Object value) {
        long currTime = System.currentTimeMillis();
        // lastExportKey starts as null, so the first export always passes. For example, exporting
        // FrontMinPressure at 0 ms, again at 600 ms and again at 1000 ms: the 600 ms call is
        // dropped because 600 is below 1000, and the 1000 ms call passes. Dropped calls do not
        // update the timestamp.
        if (key == lastExportKey && currTime - lastExportTime < 1000) //Only export 1 per second
        {
            return;
        } else {
            lastExportTime = currTime;
            lastExportKey = key;
        }
        AirSuspensionHub.getInstance().exportValue(key, value);
    }
}
