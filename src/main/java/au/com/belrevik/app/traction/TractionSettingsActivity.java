/*
 * Lets the user edit traction settings for one axle, chosen by the FOR_FRONT intent extra (front
 * when it is absent), and reads and writes everything through the TractionHub singleton. onCreate
 * sets up the layout and calls updateUi once to fill the screen from the hub. It then attaches
 * focus-loss listeners that send each edited text field through the private exportValue gate and
 * write the hub's value back into the field. The installed-state, external lock switch and second
 * front axle toggles export straight to the hub from their click handlers. The installed-state
 * handler re-runs updateUi, because that state decides which fields are enabled and what they
 * show, and GlobalSettingsHub's IBD activation flag further hides options and changes the
 * displayed state.
 */
package au.com.belrevik.app.traction;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import au.com.belrevik.app.GlobalSettingsHub;
import au.com.belrevik.app.R;
import au.com.belrevik.app.ThemeManager;
import au.com.belrevik.app.traction.TractionHub.InstalledState;
import au.com.belrevik.app.ui.activities.BaseActivity;

public class TractionSettingsActivity extends BaseActivity {

    /**
     * Intent extra key. A missing extra is read as true everywhere in this class, so the screen
     * defaults to the front axle.
     */
    static final String FOR_FRONT = "FOR_FRONT";

    /**
     * Time in ms of the last export that exportValue let through. Starting at 0 means the first
     * export is never held back by the time window.
     */
    private long lastExportTime = 0;

    /**
     * Key of the last export that passed. It is null until the first one, so no key the listeners
     * send can match it at first.
     */
    private TractionHub.Key lastExportKey = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings_traction);

        // Read once here and captured by every listener below; the click handlers and updateUi
        // read the extra again themselves.
        boolean forFront = getIntent().getBooleanExtra(FOR_FRONT, true);

        // The second-axle toggle's parent row and its spacer apply only to the front axle, so on
        // the rear screen both are removed from the layout (GONE, not INVISIBLE).
        View v = (View) ((CompoundButton) findViewById(R.id.front_axle_second)).getParent();
        v.setVisibility(forFront ? View.VISIBLE : View.GONE);
        View v2 = findViewById(R.id.front_axle_space);
        v2.setVisibility(forFront ? View.VISIBLE : View.GONE);

        // Runs before the listeners are attached. It only reads the hub, so filling the fields
        // here exports nothing.
        updateUi();

        final TractionHub hub = TractionHub.getInstance();

        // update values from UI
        final EditText lockBiasValue = (EditText) findViewById(R.id.lock_bias_value);
        // Every field listener follows the same pattern. It does nothing on gaining focus and
        // exports on losing it. It then overwrites the field with what the hub now holds for the
        // key, so a dropped or failed export leaves the stored value showing instead of the typed
        // text.
        lockBiasValue.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    return;
                }

                TractionHub.Key key = forFront ? TractionHub.Key.FrontLockBiasValue
                        : TractionHub.Key.RearLockBiasValue;
                try {
                    // Integer.parseInt throws NumberFormatException for empty or non-numeric text
                    // such as "" or "12a". The catch logs it, nothing is exported, and the setText
                    // below puts the stored number back.
                    exportValue(key, Integer.parseInt(lockBiasValue.getText().toString()));
                } catch (Exception e) {
                    Log.e("TractionSettings", e.getLocalizedMessage());
                }

                lockBiasValue.setText(String.valueOf(hub.getIntValue(key)));
            }
        });
        final EditText offLabel = (EditText) findViewById(R.id.off_mode_label);
        offLabel.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    return;
                }

                TractionHub.Key key = forFront ? TractionHub.Key.FrontOffLabel
                        : TractionHub.Key.RearOffLabel;
                // Label text is exported exactly as typed, with no parsing, so an empty label is
                // exported as an empty string unless the time gate drops it.
                exportValue(key, offLabel.getText().toString());
                offLabel.setText(hub.getStringValue(key));
            }
        });
        final EditText mode1Label = (EditText) findViewById(R.id.mode1_label);
        mode1Label.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    return;
                }

                TractionHub.Key key = forFront ? TractionHub.Key.FrontMode1Label
                        : TractionHub.Key.RearMode1Label;
                exportValue(key, mode1Label.getText().toString());
                mode1Label.setText(hub.getStringValue(key));
            }

        });
        final EditText mode1Value = (EditText) findViewById(R.id.mode1_value);
        mode1Value.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    return;
                }

                TractionHub.Key key = forFront ? TractionHub.Key.FrontMode1Value
                        : TractionHub.Key.RearMode1Value;
                try {
                    // Same parse, catch and restore handling as the lock bias field, here for the
                    // first mode's number; modes 2 and 3 repeat it with their own keys.
                    exportValue(key, Integer.parseInt(mode1Value.getText().toString()));
                } catch (Exception e) {
                    Log.e("TractionSettings", e.getLocalizedMessage());
                }

                mode1Value.setText(String.valueOf(hub.getIntValue(key)));
            }
        });
        final EditText mode2Label = (EditText) findViewById(R.id.mode2_label);
        mode2Label.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    return;
                }

                TractionHub.Key key = forFront ? TractionHub.Key.FrontMode2Label
                        : TractionHub.Key.RearMode2Label;
                exportValue(key, mode2Label.getText().toString());
                mode2Label.setText(hub.getStringValue(key));
            }
        });
        final EditText mode2Value = (EditText) findViewById(R.id.mode2_value);
        mode2Value.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    return;
                }

                TractionHub.Key key = forFront ? TractionHub.Key.FrontMode2Value
                        : TractionHub.Key.RearMode2Value;
                try {
                    exportValue(key, Integer.parseInt(mode2Value.getText().toString()));
                } catch (Exception e) {
                    Log.e("TractionSettings", e.getLocalizedMessage());
                }
                mode2Value.setText(String.valueOf(hub.getIntValue(key)));
            }
        });
        final EditText mode3Label = (EditText) findViewById(R.id.mode3_label);
        mode3Label.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    return;
                }

                TractionHub.Key key = forFront ? TractionHub.Key.FrontMode3Label
                        : TractionHub.Key.RearMode3Label;
                exportValue(key, mode3Label.getText().toString());
                mode3Label.setText(hub.getStringValue(key));
            }
        });
        final EditText mode3Value = (EditText) findViewById(R.id.mode3_value);
        mode3Value.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    return;
                }

                TractionHub.Key key = forFront ? TractionHub.Key.FrontMode3Value
                        : TractionHub.Key.RearMode3Value;
                try {
                    exportValue(key, Integer.parseInt(mode3Value.getText().toString()));
                } catch (Exception e) {
                    Log.e("TractionSettings", e.getLocalizedMessage());
                }
                mode3Value.setText(String.valueOf(hub.getIntValue(key)));
            }
        });
    }

    /**
     * Click handler for both installed-state toggles, air locker and IBD, which behave as a radio
     * pair: after each click, one of the two is checked.
     */
    public void onInstalledStateClick(View v) {
        CompoundButton thisBtn = (CompoundButton) v;
        // The button has already toggled by the time this runs, so unchecked here means the user
        // tapped the option that was already selected. For example, tapping air locker while it is
        // selected re-checks it, exports nothing and leaves the screen as it was.
        if (!thisBtn.isChecked()) {
            // toggle it back on so we can't turn this entire setting off
            thisBtn.setChecked(true);
            return;
        }

        int idToggle = -1;
        if (thisBtn.isChecked()) {
            idToggle = thisBtn.getId();
        }

        // Trace of a tap on IBD while air locker is checked: idToggle is the IBD id, the loop
        // unchecks air locker and keeps IBD checked, and the switch below yields IBD.
        int[] ids = {
                R.id.airlocker, R.id.ibd
        };

        // turn off all other options
        for (int id : ids) {
            CompoundButton cb = (CompoundButton) findViewById(id);
            cb.setChecked((id == idToggle));
        }

        // Stays NONE only if the clicked view is neither of the two ids in the switch.
        InstalledState state = InstalledState.NONE;
        switch (idToggle) {
        case R.id.airlocker:
            state = InstalledState.AIR_LOCKER;
            break;
        case R.id.ibd:
            state = InstalledState.IBD;
            break;
        }

        boolean forFront = getIntent().getBooleanExtra(FOR_FRONT, true);
        TractionHub.getInstance().exportValue(
                forFront ? TractionHub.Key.FrontInstalledState
                        : TractionHub.Key.RearInstalledState, state);

        // The refresh is needed because the installed state decides whether the mode fields are
        // enabled and whether they show hub values or placeholders.
        updateUi();
    }

    /**
     * Exports the toggle's new checked state directly to the hub without the exportValue time
     * gate, so rapid toggling sends every change.
     */
    public void onExternalLockSwitchInstalledClick(View v) {
        CompoundButton cButton = (CompoundButton) v;
        boolean forFront = getIntent().getBooleanExtra(FOR_FRONT, true);
        TractionHub.getInstance().exportValue(
                forFront ? TractionHub.Key.FrontExternalLockSwitchInstalled
                        : TractionHub.Key.RearExternalLockSwitchInstalled, cButton.isChecked());
    }

    /**
     * Always writes the front key regardless of FOR_FRONT, since this toggle's row is only visible
     * on the front screen.
     */
    public void onFrontAxleSecondClick(View v) {
        CompoundButton cButton = (CompoundButton) v;
        TractionHub.getInstance().exportValue(TractionHub.Key.FrontAxleSecond, cButton.isChecked());
    }

    /**
     * Every export from the text fields goes through this gate. A repeated export of the same key
     * within 1000 ms of the last accepted export is silently dropped, and its listener then puts
     * the stored value back. Exports of a different key always pass.
     */
    private void exportValue(TractionHub.Key key, Object value) {
        // Worked example: FrontMode1Value passes at t=5000. The same key at t=5600 gives 600 <
        // 1000 and is dropped. At t=6100 it passes and becomes the new reference. Exporting any
        // other key in between replaces lastExportKey, so the next FrontMode1Value passes at once.
        long now = System.currentTimeMillis();
        if (key == lastExportKey && now - lastExportTime < 1000) {
            return;
        }

        // Both fields are updated only on an accepted export, so the window is measured from the
        // last export that passed, not from the last attempt.
        lastExportTime = now;
        lastExportKey = key;

        TractionHub.getInstance().exportValue(key, value);
    }

    /**
     * Rebuilds every control from hub state for the current axle. It only reads the hub and never
     * exports, so it can run whenever the stored state changes.
     */
    private void updateUi() {

        boolean activated = GlobalSettingsHub.getInstance().isIBDActivated();

        boolean forFront = getIntent().getBooleanExtra(FOR_FRONT, true);

        TractionHub hub = TractionHub.getInstance();

        // getValue returns an untyped value. onInstalledStateClick writes an InstalledState under
        // these same keys, and this cast relies on that.
        InstalledState state = (InstalledState) hub.getValue(forFront ? TractionHub.Key.FrontInstalledState
                : TractionHub.Key.RearInstalledState);
        // The coercion affects only what is displayed here; the stored IBD value is not rewritten
        // by this method.
        if (!activated && state == InstalledState.IBD) {
            state = InstalledState.AIR_LOCKER; // if IBD selected but IBD
                                               // not activated, treat as
                                               // air locker
        }

        CompoundButton lbutton = (CompoundButton) findViewById(R.id.airlocker);
        // Each toggle gets its background from ThemeManager again on every refresh, not only on
        // the first one.
        lbutton.setBackgroundDrawable(ThemeManager.getToggleButtonDrawable(this));
        CompoundButton rbutton = (CompoundButton) findViewById(R.id.ibd);
        rbutton.setBackgroundDrawable(ThemeManager.getToggleButtonDrawable(this));

        // Without IBD activation the installed-state option row is hidden. Nothing in this class
        // sets it visible again.
        if (!activated) {
            View optionLayout = findViewById(R.id.optionLayout);
            optionLayout.setVisibility(View.GONE);
        }

        // With state NONE both toggles end up unchecked.
        lbutton.setChecked((state == InstalledState.AIR_LOCKER));
        rbutton.setChecked((state == InstalledState.IBD));

        CompoundButton externalLockSwitchInstalled = (CompoundButton) findViewById(R.id.external_lock_switch_installed);
        externalLockSwitchInstalled.setBackgroundDrawable(ThemeManager
                .getToggleButtonDrawable(this));
        CompoundButton axleSecond = (CompoundButton) findViewById(R.id.front_axle_second);
        axleSecond.setBackgroundDrawable(ThemeManager.getToggleButtonDrawable(this));

        externalLockSwitchInstalled.setChecked(hub.getBoolValue(forFront ? TractionHub.Key.FrontExternalLockSwitchInstalled
                : TractionHub.Key.RearExternalLockSwitchInstalled));
        // The second-axle toggle is filled from the front key even on the rear screen, where its
        // row is hidden.
        axleSecond.setChecked(hub.getBoolValue(TractionHub.Key.FrontAxleSecond));

        final TextView lockBiasLabel = (TextView) findViewById(R.id.lock_bias_label);
        final TextView lockBiasValueView = (TextView) findViewById(R.id.lock_bias_value);
        final TextView offLabel = (TextView) findViewById(R.id.off_mode_label);
        final TextView offValue = (TextView) findViewById(R.id.off_mode_value);
        final TextView mode1Label = (TextView) findViewById(R.id.mode1_label);
        final TextView mode1Value = (TextView) findViewById(R.id.mode1_value);
        final TextView mode2Label = (TextView) findViewById(R.id.mode2_label);
        final TextView mode2Value = (TextView) findViewById(R.id.mode2_value);
        final TextView mode3Label = (TextView) findViewById(R.id.mode3_label);
        final TextView mode3Value = (TextView) findViewById(R.id.mode3_value);
        // NONE and AIR_LOCKER share one look: fields disabled, dimmed to 25% alpha on dark grey
        // rows, and filled with 0 and the default mode label strings instead of hub values.
        if (state == InstalledState.NONE || state == InstalledState.AIR_LOCKER) {
            // The modes block is hidden here only without IBD activation. The other branch sets it
            // visible, which undoes an earlier hide if the state changes.
            if (!GlobalSettingsHub.getInstance().isIBDActivated()) {
                View modesLayout = findViewById(R.id.modes);
                modesLayout.setVisibility(View.GONE);
            }
            lockBiasLabel.setEnabled(false);
            lockBiasLabel.setAlpha(0.25f);
            View p = (View) lockBiasLabel.getParent();
            p.setBackgroundColor(getResources().getColor(R.color.dark_grey));

            lockBiasValueView.setEnabled(false);
            lockBiasValueView.setAlpha(0.25f);
            p = (View) lockBiasValueView.getParent();
            p.setBackgroundColor(getResources().getColor(R.color.dark_grey));

            offLabel.setEnabled(false);
            offLabel.setAlpha(0.25f);
            p = (View) offLabel.getParent();
            p.setBackgroundColor(getResources().getColor(R.color.dark_grey));

            mode1Label.setEnabled(false);
            mode1Label.setAlpha(0.25f);
            p = (View) offValue.getParent();
            p.setBackgroundColor(getResources().getColor(R.color.dark_grey));

            offValue.setEnabled(false);
            offValue.setAlpha(0.25f);
            p = (View) mode1Label.getParent();
            p.setBackgroundColor(getResources().getColor(R.color.dark_grey));

            mode1Value.setEnabled(false);
            mode1Value.setAlpha(0.25f);
            p = (View) mode1Value.getParent();
            p.setBackgroundColor(getResources().getColor(R.color.dark_grey));

            mode2Label.setEnabled(false);
            mode2Label.setAlpha(0.25f);
            p = (View) mode2Label.getParent();
            p.setBackgroundColor(getResources().getColor(R.color.dark_grey));

            mode2Value.setEnabled(false);
            mode2Value.setAlpha(0.25f);
            p = (View) mode2Value.getParent();
            p.setBackgroundColor(getResources().getColor(R.color.dark_grey));

            mode3Label.setEnabled(false);
            mode3Label.setAlpha(0.25f);
            p = (View) mode3Label.getParent();
            p.setBackgroundColor(getResources().getColor(R.color.dark_grey));

            mode3Value.setEnabled(false);
            mode3Value.setAlpha(0.25f);
            p = (View) mode3Value.getParent();
            p.setBackgroundColor(getResources().getColor(R.color.dark_grey));

            // These zeros and default labels are placeholders; this method never exports them.
            lockBiasValueView.setText(String.format("%d", 0));
            offLabel.setText(R.string.traction_mode_off);
            mode1Label.setText(R.string.traction_mode_1);
            mode1Value.setText(String.format("%d", 0));
            mode2Label.setText(R.string.traction_mode_2);
            mode2Value.setText(String.format("%d", 0));
            mode3Label.setText(R.string.traction_mode_3);
            mode3Value.setText(String.format("%d", 0));
        } else {
            // Reached for any state other than NONE and AIR_LOCKER. IBD gets here only when it is
            // activated, because of the coercion above.
            findViewById(R.id.modes).setVisibility(View.VISIBLE);
            lockBiasLabel.setEnabled(true);
            lockBiasLabel.setAlpha(1.0f);
            View p = (View) lockBiasLabel.getParent();
            p.setBackgroundColor(getResources().getColor(R.color.medium_grey));

            lockBiasValueView.setEnabled(true);
            lockBiasValueView.setAlpha(1.0f);
            p = (View) lockBiasValueView.getParent();
            p.setBackgroundColor(getResources().getColor(R.color.medium_grey));

            offLabel.setEnabled(true);
            offLabel.setAlpha(1.0f);
            p = (View) offLabel.getParent();
            p.setBackgroundColor(getResources().getColor(R.color.medium_grey));

            mode1Label.setEnabled(true);
            mode1Label.setAlpha(1.0f);
            p = (View) offValue.getParent();
            p.setBackgroundColor(getResources().getColor(R.color.medium_grey));

            offValue.setEnabled(true);
            offValue.setAlpha(1.0f);
            p = (View) mode1Label.getParent();
            p.setBackgroundColor(getResources().getColor(R.color.medium_grey));

            mode1Value.setEnabled(true);
            mode1Value.setAlpha(1.0f);
            p = (View) mode1Value.getParent();
            p.setBackgroundColor(getResources().getColor(R.color.medium_grey));

            mode2Label.setEnabled(true);
            mode2Label.setAlpha(1.0f);
            p = (View) mode2Label.getParent();
            p.setBackgroundColor(getResources().getColor(R.color.medium_grey));

            mode2Value.setEnabled(true);
            mode2Value.setAlpha(1.0f);
            p = (View) mode2Value.getParent();
            p.setBackgroundColor(getResources().getColor(R.color.medium_grey));

            mode3Label.setEnabled(true);
            mode3Label.setAlpha(1.0f);
            p = (View) mode3Label.getParent();
            p.setBackgroundColor(getResources().getColor(R.color.medium_grey));

            mode3Value.setEnabled(true);
            mode3Value.setAlpha(1.0f);
            p = (View) mode3Value.getParent();
            p.setBackgroundColor(getResources().getColor(R.color.medium_grey));

            // Shows the hub's stored values for the selected axle. These are the same keys the
            // focus listeners export to, so a field shows the same value after an edit and after a
            // refresh.
            lockBiasValueView
                    .setText(String.valueOf(hub.getIntValue(forFront ? TractionHub.Key.FrontLockBiasValue
                            : TractionHub.Key.RearLockBiasValue)));
            offLabel.setText(hub.getStringValue(forFront ? TractionHub.Key.FrontOffLabel
                    : TractionHub.Key.RearOffLabel));
            mode1Label.setText(hub.getStringValue(forFront ? TractionHub.Key.FrontMode1Label
                    : TractionHub.Key.RearMode1Label));
            mode1Value
                    .setText(String.valueOf(hub.getIntValue(forFront ? TractionHub.Key.FrontMode1Value
                            : TractionHub.Key.RearMode1Value)));
            mode2Label.setText(hub.getStringValue(forFront ? TractionHub.Key.FrontMode2Label
                    : TractionHub.Key.RearMode2Label));
            mode2Value
                    .setText(String.valueOf(hub.getIntValue(forFront ? TractionHub.Key.FrontMode2Value
                            : TractionHub.Key.RearMode2Value)));
            mode3Label.setText(hub.getStringValue(forFront ? TractionHub.Key.FrontMode3Label
                    : TractionHub.Key.RearMode3Label));
            mode3Value
                    .setText(String.valueOf(hub.getIntValue(forFront ? TractionHub.Key.FrontMode3Value
                            : TractionHub.Key.RearMode3Value)));
        }
    }
}
