/*
 * Shows a scrolling hours-minutes-seconds picker seeded from the launching intent. On OK, it
 * returns the picked time in milliseconds as a RESULT_OK extra named duration and closes.
 */
package au.com.belrevik.app.clock;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import au.com.belrevik.app.R;

import io.github.deweyreed.scrollhmspicker.ScrollHmsPicker;

public class DurationSelectionActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_duration_select);

        // The intent must carry extras; a missing key reads as 0.
        final int hours = getIntent().getExtras().getInt("hours");
        final int minutes = getIntent().getExtras().getInt("minutes");
        final int seconds = getIntent().getExtras().getInt("seconds");

        final ScrollHmsPicker picker = (ScrollHmsPicker) findViewById(R.id.scrollHmsPicker);
        picker.setHours(hours);
        picker.setMinutes(minutes);
        picker.setSeconds(seconds);
        View buttonOk = findViewById(R.id.button_ok);
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishSet(picker.getHours(), picker.getMinutes(), picker.getSeconds());
            }
        });
    }

    public void finishSet(int hours, int minutes, int seconds) {
        Intent returnIntent = new Intent();
        // Example: 1 h 2 min 3 s gives (3600 + 120 + 3) × 1000 = 3723000, stored as an int extra.
        returnIntent.putExtra("duration", (hours * 60 * 60 + minutes * 60 + seconds) * 1000);
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

}
