/*
 * Shows the about screen: title, app version, a firmware version built from the settings hub, and
 * terms text rendered from HTML. A hidden gesture on the logo toggles debug mode. Seven taps, each
 * within two seconds of the one before, flip the current traction debug state. The new value is
 * then written to both traction debug flags and to the TPMS hub. The tap counter is shared between
 * the click listener and a delayed reset runnable on the UI-thread handler.
 */
package au.com.belrevik.app.ui.activities;

import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import au.com.belrevik.app.App;
import au.com.belrevik.app.GlobalSettingsHub;
import au.com.belrevik.app.R;
import au.com.belrevik.app.tpms.TpmsHub;
import au.com.belrevik.app.traction.TractionHub;

public class AboutActivity extends BaseActivity {

    /**
     * Consecutive logo taps so far. The runnable sets it back to zero after two seconds with no
     * tap, and the seventh tap also resets it.
     */
    private int easterEggCount = 0;
    /**
     * Created while the activity is built, so the reset runnable runs on the UI thread, the same
     * thread as the click listener.
     */
    final Handler handler = new Handler();
    final Runnable runnable = new Runnable() {

        @Override
        public void run() {
            easterEggCount = 0;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);

        findViewById(R.id.logo_about).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                easterEggCount++;
                // Cancelling the pending reset restarts the two-second window on every tap. For
                // example, taps 1.5 s apart keep counting, while a 2.5 s gap lets the runnable
                // zero the count.
                handler.removeCallbacks(runnable);
                if (easterEggCount == 7) {
                    easterEggCount = 0;
                    boolean debugEnabled;
                    // Only the traction flag for the true argument decides the toggle. The
                    // resulting value is written to both traction flags and to TPMS, so they match
                    // afterwards even if they differed before.
                    if (TractionHub.getInstance().isDebugEnabled(true)) {
                        Toast.makeText(App.getInstance().getApplicationContext(), getString(R.string.developer_mode_disabled), Toast.LENGTH_SHORT).show();
                        debugEnabled = false;
                    } else {
                        Toast.makeText(App.getInstance().getApplicationContext(), getString(R.string.developer_mode_enabled), Toast.LENGTH_SHORT).show();
                        debugEnabled = true;
                    }

                    TractionHub.getInstance().setDebugEnabled(true, debugEnabled);
                    TractionHub.getInstance().setDebugEnabled(false, debugEnabled);
                    TpmsHub.getInstance().setDebugEnabled(debugEnabled);
                } else {
                    // Not reached on the seventh tap, so no reset is posted once the count has
                    // already been cleared.
                    handler.postDelayed(runnable, 2000);

                }
            }
        });

        final String aboutTitle = getString(R.string.about_title);
        TextView title = findViewById(R.id.title);
        title.setText(aboutTitle);

        final String versionInfo = getString(R.string.version_info, App.getVersionName());
        TextView version = findViewById(R.id.version_info);
        version.setText(versionInfo);

        // Joins the numbers with dots, for example major 2, minor 1, build 15 gives "2.1.15". The
        // memory bank is appended in parentheses on the next line.
        String firmwareVersion = GlobalSettingsHub.getInstance().getFirmwareMajorVersionNumber() + "." + GlobalSettingsHub.getInstance().getFirmwareMinorVersionNumber() + "." + GlobalSettingsHub.getInstance().getFirmwareBuildNumber();
        final String firmwareVersionInfo = getString(R.string.firmware_version_info, firmwareVersion) + " (" + GlobalSettingsHub.getInstance().getFirmwareMemoryBank() + ")";
        TextView firmwareVersionTextView = findViewById(R.id.firmware_version_info);
        firmwareVersionTextView.setText(firmwareVersionInfo);

        TextView termsAndConditionsTextView = findViewById(R.id.terms_and_conditions);
        // Renders the markup in the string resource as styled text instead of showing the tags.
        termsAndConditionsTextView.setText(Html.fromHtml(getString(R.string.terms_and_conditions)));
    }
}
