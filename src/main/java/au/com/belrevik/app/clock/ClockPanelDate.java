/*
 * Shows the date as separate fields read from ClockHub: day of month with its suffix, weekday,
 * month and year. setupUI binds the views, fills them and applies the theme colour once. updateUI
 * only resets the text, so a later theme change does not recolour them.
 */
package au.com.belrevik.app.clock;

import android.view.View;
import android.widget.TextView;

import au.com.belrevik.app.R;
import au.com.belrevik.app.ThemeManager;

public class ClockPanelDate extends ClockPanelFeature {
    private TextView dayOfMonth;
    private TextView dayOfMonthSuffix;
    private TextView dayOfWeek;
    private TextView month;
    private TextView year;

    @Override
    protected void setupUI(View panelView) {
        ClockHub hub = ClockHub.getInstance();

        dayOfMonth = (TextView) panelView.findViewById(R.id.clock_day_of_month);
        dayOfMonth.setText(hub.getDayOfMonth());
        dayOfMonth.setTextColor(ThemeManager.getInstance().getThemeColor());

        dayOfMonthSuffix = (TextView) panelView.findViewById(R.id.clock_day_post);
        // The suffix is derived from the numeric day, while the day text comes from a separate
        // getter.
        dayOfMonthSuffix.setText(hub.getDayOfMonthSuffix(hub.getNumberDayOfMonth()));
        dayOfMonthSuffix.setTextColor(ThemeManager.getInstance().getThemeColor());

        dayOfWeek = (TextView) panelView.findViewById(R.id.clock_day_of_week);
        dayOfWeek.setText(hub.getDayOfWeek());
        dayOfWeek.setTextColor(ThemeManager.getInstance().getThemeColor());

        month = (TextView) panelView.findViewById(R.id.clock_month);
        month.setText(hub.getMonth());
        month.setTextColor(ThemeManager.getInstance().getThemeColor());

        year = (TextView) panelView.findViewById(R.id.clock_year);
        year.setText(hub.getYear());
        year.setTextColor(ThemeManager.getInstance().getThemeColor());
    }

    @Override
    protected void updateUI() {
        ClockHub hub = ClockHub.getInstance();

        dayOfMonth.setText(hub.getDayOfMonth());
        dayOfMonthSuffix.setText(hub.getDayOfMonthSuffix(hub.getNumberDayOfMonth()));
        dayOfWeek.setText(hub.getDayOfWeek());
        month.setText(hub.getMonth());
        year.setText(hub.getYear());
    }
}
