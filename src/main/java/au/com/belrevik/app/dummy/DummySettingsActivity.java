/*
 * Shows the dummy settings layout and provides an export helper that forwards at most one value
 * per second to DummyHub.
 */
package au.com.belrevik.app.dummy;

import android.os.Bundle;

import au.com.belrevik.app.R;
import au.com.belrevik.app.inclinometer.InclinometerHub;
import au.com.belrevik.app.ui.activities.BaseActivity;

public class DummySettingsActivity extends BaseActivity {

    private long lastExportTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings_dummy);


    }

    /**
     * Calls within 1000 ms of the last accepted one are dropped, not queued. For example, calls at
     * t, t+400 and t+1200 export only at t and t+1200. The first call always passes because
     * lastExportTime starts at 0.
     */
    private void exportValue(InclinometerHub.Key key, Object value) {
        long timeout = 1000;
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastExportTime < timeout)
            return;

        lastExportTime = currentTime;

        DummyHub hub = DummyHub.getInstance();
        hub.exportValue(key, value);
    }

}
