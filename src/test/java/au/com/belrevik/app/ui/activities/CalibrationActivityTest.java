/*
 * Walks the calibration wizard from the intro to the finish page with its yes and no buttons.
 * ControllerRecorder keeps each send recorded under 7, in order. The test checks the title at each
 * step and that no and back do not leave mid-wizard. It also checks that the closing countdown
 * shows 10 down to 1 across about ten seconds of main-looper time.
 */
package au.com.belrevik.app.ui.activities;

import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import au.com.belrevik.app.ControllerRecorder;
import au.com.belrevik.app.R;
import au.com.belrevik.app.Screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CalibrationActivityTest {

    @Rule
    public final Screens screens = new Screens();

    @Test
    public void wizardSendsItsStepsAndCountsDownToFinish() throws Exception {
        // Installed before the activity opens and removed in finally, so a failed assertion does
        // not leave it in place.
        ControllerRecorder device = ControllerRecorder.install();
        try {
            CalibrationActivity activity = screens.open(CalibrationActivity.class);
            Button yes = activity.findViewById(R.id.calibration_yes);
            Button no = activity.findViewById(R.id.calibration_no);
            TextView title = activity.findViewById(R.id.calibrate_title);
            TextView countdown = activity.findViewById(R.id.calibration_countdown);
            assertEquals(activity.getString(R.string.calibrate_intro_title), title.getText().toString());

            yes.performClick();
            assertEquals(activity.getString(R.string.calibrate_step1_title), title.getText().toString());
            // Leaving the intro sends nothing; sends start only with the measuring steps.
            assertEquals(Collections.emptyList(), device.sets(7));

            yes.performClick();     // reset the calibration, take the first measurement
            assertEquals(Arrays.asList("1=0", "2=1"), device.sets(7));
            // Neither no nor back during step 2 closes the activity or changes the step.
            no.performClick();
            activity.onBackPressed();
            assertFalse(activity.isFinishing());
            assertEquals(activity.getString(R.string.calibrate_step2_title), title.getText().toString());

            // The second measurement adds a third send and swaps the yes button for the countdown.
            yes.performClick();     // the second measurement, during the countdown
            assertEquals(Arrays.asList("1=0", "2=1", "3=1"), device.sets(7));
            assertEquals(View.VISIBLE, countdown.getVisibility());
            assertEquals(View.GONE, yes.getVisibility());
            ShadowLooper main = shadowOf(Looper.getMainLooper());
            long start = SystemClock.uptimeMillis();
            List<String> shown = new ArrayList<>();
            // Runs main-looper tasks one at a time, each moving the clock to its due time. The
            // loop notes each countdown number on the way, and the 100000 cap ends it if the
            // countdown never hides.
            for (int i = 0; i < 100000 && countdown.getVisibility() == View.VISIBLE; i++) {
                String number = countdown.getText().toString();
                // Only changes are kept, so several tasks showing the same number add one entry.
                if (shown.isEmpty() || !shown.get(shown.size() - 1).equals(number))
                    shown.add(number);
                main.runOneTask();
            }
            assertEquals(Arrays.asList("10", "9", "8", "7", "6", "5", "4", "3", "2", "1"), shown);
            long elapsed = SystemClock.uptimeMillis() - start;
            // Ten numbers a second apart need at least 10000 ms; the upper bound allows 500 ms
            // beyond that.
            assertTrue(elapsed + " ms", elapsed >= 10000 && elapsed < 10500);
            assertEquals(activity.getString(R.string.calibrate_finish_title), title.getText().toString());
            assertEquals(View.GONE, countdown.getVisibility());

            // No on the finish page restarts at step 1 rather than closing.
            no.performClick();      // redo starts again at step 1
            assertEquals(activity.getString(R.string.calibrate_step1_title), title.getText().toString());
        } finally {
            ControllerRecorder.remove();
        }
    }
}
