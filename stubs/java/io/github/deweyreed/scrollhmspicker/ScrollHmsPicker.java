/*
 * Lays out three NumberPicker wheels in a centred horizontal row, each followed by its unit label:
 * hours 0-99, minutes and seconds 0-59, shown as two digits; each getter and setter goes straight
 * to its wheel.
 */
package io.github.deweyreed.scrollhmspicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.Locale;

/**
 * Stand-in for the third-party ScrollHmsPicker widget (io.github.deweyreed:scrollhmspicker), which no
 * registry serves. A small working replacement written for this project: three number wheels for hours
 * (0-99), minutes and seconds (0-59), with only the members the app calls.
 */
public class ScrollHmsPicker extends LinearLayout {
    private NumberPicker hours;
    private NumberPicker minutes;
    private NumberPicker seconds;

    public ScrollHmsPicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScrollHmsPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        hours = addWheel(context, 99, "h");
        minutes = addWheel(context, 59, "m");
        seconds = addWheel(context, 59, "s");
    }

    private NumberPicker addWheel(Context context, int max, String unit) {
        NumberPicker wheel = new NumberPicker(context);
        wheel.setMinValue(0);
        wheel.setMaxValue(max);
        wheel.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return String.format(Locale.US, "%02d", value);
            }
        });
        addView(wheel);
        TextView label = new TextView(context);
        label.setText(unit);
        addView(label);
        return wheel;
    }

    public int getHours() {
        return hours.getValue();
    }

    public void setHours(int value) {
        hours.setValue(value);
    }

    public int getMinutes() {
        return minutes.getValue();
    }

    public void setMinutes(int value) {
        minutes.setValue(value);
    }

    public int getSeconds() {
        return seconds.getValue();
    }

    public void setSeconds(int value) {
        seconds.setValue(value);
    }
}
