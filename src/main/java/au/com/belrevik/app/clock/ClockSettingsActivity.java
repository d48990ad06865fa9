/*
 * Lets the user choose 12-hour or 24-hour clock display. Each radio button starts checked from the
 * stored ClockHub value. A click writes the new value to ClockHub at once, with no separate save
 * step.
 */
package au.com.belrevik.app.clock;

import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;

import au.com.belrevik.app.R;
import au.com.belrevik.app.ThemeManager;
import au.com.belrevik.app.ui.activities.BaseActivity;

public class ClockSettingsActivity extends BaseActivity {
    
  @Override
  protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_settings_clock);
      boolean is24hours = ClockHub.getInstance().getBoolValue(ClockHub.Key.ClockUse24Hour);
      RadioButton btn12hours = (RadioButton) findViewById(R.id.btn_12hours);
      btn12hours.setBackgroundDrawable(ThemeManager.getToggleButtonDrawable(getApplicationContext()));
      btn12hours.setChecked(!is24hours);
      btn12hours.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
              // ClockPanelWorld reads this key on its next updateUI, so a change appears on the
              // next redraw.
              ClockHub.getInstance().exportValue(ClockHub.Key.ClockUse24Hour,  false);
          }
      });
      RadioButton btn24hours = (RadioButton) findViewById(R.id.btn_24hours);
      btn24hours.setBackgroundDrawable(ThemeManager.getToggleButtonDrawable(getApplicationContext()));
      btn24hours.setChecked(is24hours);
      btn24hours.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
              ClockHub.getInstance().exportValue(ClockHub.Key.ClockUse24Hour,  true);
          }
      });
  }
    
}
