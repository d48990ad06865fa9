/*
 * Keeps one app-wide theme color, read from the preferences named "Theme" on first use and written
 * back whenever it changes, and builds Android drawables that paint with it. Every static factory
 * fetches the color through getInstance() at build time, so a drawable shows the color current
 * when it was made, and changing the theme later does not repaint drawables already built. Most
 * factories build state lists, whose entries are tried in the order added with a wildcard last as
 * the fallback. Several then stack an icon over such a list in a LayerDrawable.
 */
package au.com.belrevik.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.StateSet;

import au.com.belrevik.app.ui.views.FilterableStateListDrawable;

public class ThemeManager {

    /**
     * Null until the first getInstance() call, which builds the manager and loads the stored
     * color.
     */
    private static ThemeManager sInstance;

    private static final String SETTINGS_NAME = "Theme";
    /**
     * Preference key under which setThemeColor stores the color and the constructor reads it.
     */
    private static final String kThemeColor = "color";

    /**
     * Palette colors are ARGB ints with a leading 0xFF, so each is fully opaque.
     */
    public static final int DEEP_ORANGE = 0xFFF4511E;
    public static final int PINK = 0xFFD81B60;
    public static final int PURPLE = 0xFF8E24AA;
    public static final int INDIGO = 0xFF3949AB;
    public static final int BLUE = 0xFF1E88E5;
    public static final int CYAN = 0xFF00BCD4;
    public static final int TEAL = 0xFF00897B;
    public static final int GREEN = 0xFF4CAF50;
    public static final int LIGHT_GREEN = 0xFF7CB342;
    public static final int YELLOW = 0xFFF5A623;
    public static final int ORANGE = 0xFFFF9800;
    public static final int RED = 0xFFE53935;

    /**
     * The twelve palette constants, in this order: RED at index 0, DEEP_ORANGE at index 11, and
     * the default YELLOW at index 9.
     */
    public static final int[] colors = {
            RED,
            PINK,
            PURPLE,
            INDIGO,
            BLUE,
            CYAN,
            TEAL,
            GREEN,
            LIGHT_GREEN,
            YELLOW,
            ORANGE,
            DEEP_ORANGE
    };

    private SharedPreferences sharedPreferences;
    /**
     * In-memory copy of the stored color; getThemeColor returns this field and never rereads
     * preferences.
     */
    private int themeColor;

    /**
     * When the key has never been written, getInt falls back to getDefaultThemeColor(), so a first
     * run starts with YELLOW.
     */
    private ThemeManager() {
        sharedPreferences = App.getSettings(SETTINGS_NAME);
        themeColor = sharedPreferences.getInt(kThemeColor,getDefaultThemeColor());
    }

    /**
     * Creates the manager on the first call and returns that same instance on every later call.
     */
    public static ThemeManager getInstance() {
        if (sInstance == null) {
            sInstance = new ThemeManager();
        }
        return sInstance;
    }

    /**
     * The first entry whose states all match wins. For example, {checked, pressed} takes the first
     * entry and draws the tinted checked icon, {pressed} alone takes the second and draws the
     * plain unchecked icon, and an unchecked, unpressed view falls to the not-checked entry.
     */
    public static Drawable getCircularCheckboxDrawable(Context context) {
        Drawable drawableChecked = context.getResources().getDrawable(R.drawable.ic_input_status_checked);
        // SRC_ATOP paints the theme color only over the icon's opaque pixels. The same filter
        // object serves both checked entries.
        PorterDuffColorFilter filterChecked = new PorterDuffColorFilter(ThemeManager.getInstance().getThemeColor(), PorterDuff.Mode.SRC_ATOP);
        Drawable drawableUnchecked = context.getResources().getDrawable(R.drawable.ic_input_status_unchecked);
        FilterableStateListDrawable drawable = new FilterableStateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_checked, android.R.attr.state_pressed}, drawableChecked, filterChecked);
        drawable.addState(new int[]{android.R.attr.state_pressed}, drawableUnchecked);
        drawable.addState(new int[]{android.R.attr.state_checked}, drawableChecked, filterChecked);
        drawable.addState(new int[]{-android.R.attr.state_checked}, drawableUnchecked);
        drawable.addState(StateSet.WILD_CARD, drawableUnchecked);
        return drawable;
    }

    /**
     * A checked view shows the locked icon and any other state shows the unlocked one. The front
     * flag picks the front or rear artwork for both.
     */
    public static Drawable getTractionButtonDrawable(Context context, boolean front) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[] {android.R.attr.state_checked}, getTractionLockedDrawable(context, front));
        drawable.addState(StateSet.WILD_CARD, getTractionUnlockedDrawable(context, front));
        return drawable;
    }

    public static Drawable getTractionUnlockedDrawable(Context context, boolean front) {
        return context.getResources().getDrawable((front) ? R.drawable.ic_traction_front_unlocked : R.drawable.ic_traction_rear_unlocked);
    }

    public static Drawable getTractionLockedDrawable(Context context, boolean front) {
        Drawable drawable = context.getResources().getDrawable((front) ? R.drawable.ic_traction_front_locked : R.drawable.ic_traction_rear_locked);
        return drawable;
    }

    /**
     * Disabled, checked and activated views all get the theme color, and any other state gets
     * light grey. A disabled view is colored here, unlike getToggleButtonDrawable, which shows
     * dark grey when disabled.
     */
    public static Drawable getTractionLockedToggleButtonDrawable(Context context) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[] {-android.R.attr.state_enabled}, new ColorDrawable(ThemeManager.getInstance().getThemeColor()));
        drawable.addState(new int[] {android.R.attr.state_checked}, new ColorDrawable(ThemeManager.getInstance().getThemeColor()));
        drawable.addState(new int[] {android.R.attr.state_activated}, new ColorDrawable(ThemeManager.getInstance().getThemeColor()));
        drawable.addState(StateSet.WILD_CARD, new ColorDrawable(context.getResources().getColor(R.color.light_grey)));
        return drawable;
    }

    /**
     * When isAutoPressed is true, the auto indicator is layered over the state-colored background.
     * Otherwise the plain background is returned.
     */
    public static Drawable getTractionLockedToggleButtonSelectedDrawable(Context context, boolean isAutoPressed) {
        if (isAutoPressed) {
            Drawable[] layerDrawables = new Drawable[2];
            layerDrawables[0] = getTractionLockedToggleButtonDrawable(context);
            layerDrawables[1] = context.getResources().getDrawable(R.drawable.accessory_auto_indicator);
            return new LayerDrawable(layerDrawables);
        } else {
            return getTractionLockedToggleButtonDrawable(context);
        }
    }

    /**
     * Same as the traction variant, but with getToggleButtonDrawable as the background, so a
     * disabled button shows dark grey under the indicator.
     */
    public static Drawable getToggleButtonSelectedDrawable(Context context, boolean isAutoPressed) {
        if (isAutoPressed) {
            Drawable[] layerDrawables = new Drawable[2];
            layerDrawables[0] = getToggleButtonDrawable(context);
            layerDrawables[1] = context.getResources().getDrawable(R.drawable.accessory_auto_indicator);
            return new LayerDrawable(layerDrawables);
        } else {
            return getToggleButtonDrawable(context);
        }
    }

    public static Drawable getBatteryToggleButtonDrawable(Context context) {
        StateListDrawable drawable = new StateListDrawable();
        // Entries are matched in order; an enabled button that is neither checked nor activated
        // shows light grey.
        drawable.addState(new int[] {-android.R.attr.state_enabled}, new ColorDrawable(context.getResources().getColor(R.color.dark_grey)));
        // Checked and activated both map to the theme color. Which of the two entries matches
        // first makes no visible difference.
        drawable.addState(new int[] {android.R.attr.state_checked}, new ColorDrawable(ThemeManager.getInstance().getThemeColor()));
        drawable.addState(new int[] {android.R.attr.state_activated}, new ColorDrawable(ThemeManager.getInstance().getThemeColor()));
        drawable.addState(new int[] {android.R.attr.state_enabled}, new ColorDrawable(context.getResources().getColor(R.color.light_grey)));
        drawable.addState(StateSet.WILD_CARD, new ColorDrawable(context.getResources().getColor(R.color.light_grey)));
        return drawable;
    }

    /**
     * Because the disabled entry comes first, a view that is both disabled and checked shows dark
     * grey, not the theme color.
     */
    public static Drawable getToggleButtonDrawable(Context context) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[] {-android.R.attr.state_enabled}, new ColorDrawable(context.getResources().getColor(R.color.dark_grey)));
        drawable.addState(new int[] {android.R.attr.state_checked}, new ColorDrawable(ThemeManager.getInstance().getThemeColor()));
        drawable.addState(new int[] {android.R.attr.state_activated}, new ColorDrawable(ThemeManager.getInstance().getThemeColor()));
        drawable.addState(StateSet.WILD_CARD, new ColorDrawable(context.getResources().getColor(R.color.light_grey)));
        return drawable;
    }

    /**
     * Same entries and order as getToggleButtonDrawable: disabled shows dark grey, checked or
     * activated shows the theme color, and anything else shows light grey.
     */
    public static Drawable getFridgeToggleButtonDrawable(Context context) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[] {-android.R.attr.state_enabled}, new ColorDrawable(context.getResources().getColor(R.color.dark_grey)));
        drawable.addState(new int[] {android.R.attr.state_checked}, new ColorDrawable(ThemeManager.getInstance().getThemeColor()));
        drawable.addState(new int[] {android.R.attr.state_activated}, new ColorDrawable(ThemeManager.getInstance().getThemeColor()));
        drawable.addState(StateSet.WILD_CARD, new ColorDrawable(context.getResources().getColor(R.color.light_grey)));
        return drawable;
    }

    /**
     * Uses fixed resource colors, not the theme. The first entry matches any state without
     * activated, so red shows only when the view is both activated and checked. An activated but
     * unchecked view takes the medium grey entry.
     */
    public static Drawable getRedButtonDrawable(Context context) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[] {-android.R.attr.state_activated}, new ColorDrawable(context.getResources().getColor(R.color.dark_grey)));
        drawable.addState(new int[] {android.R.attr.state_checked}, new ColorDrawable(context.getResources().getColor(R.color.red)));
        drawable.addState(new int[] {-android.R.attr.state_checked}, new ColorDrawable(context.getResources().getColor(R.color.medium_grey)));
        drawable.addState(StateSet.WILD_CARD, new ColorDrawable(context.getResources().getColor(R.color.medium_grey)));
        return drawable;
    }

    /**
     * The checked icon is tinted with the theme color and the unchecked icon with the fixed color
     * 0xFF757575. Pressing alone keeps the unchecked look, and pressing a checked box keeps the
     * checked look.
     */
    public static Drawable getCheckBoxDrawable(Context context) {
        Drawable drawableChecked = context.getResources().getDrawable(R.drawable.ic_checkbox_yellow_checked);
        PorterDuffColorFilter filterChecked = new PorterDuffColorFilter(ThemeManager.getInstance().getThemeColor(), PorterDuff.Mode.SRC_ATOP);
        Drawable drawableUnchecked = context.getResources().getDrawable(R.drawable.ic_checkbox_yellow_unchecked);
        PorterDuffColorFilter filterUnchecked = new PorterDuffColorFilter(0xFF757575,  PorterDuff.Mode.SRC_ATOP);
        FilterableStateListDrawable drawable = new FilterableStateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_checked, android.R.attr.state_pressed}, drawableChecked, filterChecked);
        drawable.addState(new int[]{android.R.attr.state_pressed}, drawableUnchecked, filterUnchecked);
        drawable.addState(new int[]{android.R.attr.state_checked}, drawableChecked, filterChecked);
        drawable.addState(StateSet.WILD_CARD, drawableUnchecked, filterUnchecked);
        return drawable;
    }

    /**
     * Both filters use the same fixed color and the theme color is never read, so checked and
     * unchecked differ only in icon shape.
     */
    public static Drawable getCheckBoxDisabledDrawable(Context context) {
        Drawable drawableChecked = context.getResources().getDrawable(R.drawable.ic_checkbox_yellow_checked);
        PorterDuffColorFilter filterChecked = new PorterDuffColorFilter(0xFF757575,  PorterDuff.Mode.SRC_ATOP);
        Drawable drawableUnchecked = context.getResources().getDrawable(R.drawable.ic_checkbox_yellow_unchecked);
        PorterDuffColorFilter filterUnchecked = new PorterDuffColorFilter(0xFF757575,  PorterDuff.Mode.SRC_ATOP);
        FilterableStateListDrawable drawable = new FilterableStateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_checked, android.R.attr.state_pressed}, drawableChecked, filterChecked);
        drawable.addState(new int[]{android.R.attr.state_pressed}, drawableUnchecked, filterUnchecked);
        drawable.addState(new int[]{android.R.attr.state_checked}, drawableChecked, filterChecked);
        drawable.addState(StateSet.WILD_CARD, drawableUnchecked, filterUnchecked);
        return drawable;
    }

    /**
     * The bottom layer fills with the theme color when checked and is transparent otherwise. The
     * ic_checked layer is always drawn on top, and the LayerDrawable passes the view's state down
     * to both layers.
     */
    public static Drawable getModuleSelectorDrawable(Context context) {
        ColorDrawable colorDrawable = new ColorDrawable(ThemeManager.getInstance().getThemeColor());
        Drawable transparent = context.getResources().getDrawable(android.R.color.transparent);
        FilterableStateListDrawable drawable = new FilterableStateListDrawable();
        drawable.addState(new int[] {android.R.attr.state_checked}, colorDrawable);
        drawable.addState(StateSet.WILD_CARD, transparent);

        Drawable[] layerDrawables = new Drawable[2];
        layerDrawables[0] = drawable;
        layerDrawables[1] = context.getResources().getDrawable(R.drawable.ic_checked);

        return new LayerDrawable(layerDrawables);
    }

    /**
     * A pressed but unchecked view falls to the light grey wildcard, so pressing gives no
     * highlight of its own. The checked-and-pressed entry paints the same color as checked alone.
     */
    public static Drawable getToggleButtonNoPressDrawable(Context context) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[] {android.R.attr.state_checked, android.R.attr.state_pressed}, new ColorDrawable(ThemeManager.getInstance().getThemeColor()));
        drawable.addState(new int[] {android.R.attr.state_checked}, new ColorDrawable(ThemeManager.getInstance().getThemeColor()));
        drawable.addState(new int[] {android.R.attr.state_activated}, new ColorDrawable(ThemeManager.getInstance().getThemeColor()));
        drawable.addState(StateSet.WILD_CARD, new ColorDrawable(context.getResources().getColor(R.color.light_grey)));
        return drawable;
    }

    /**
     * Layers the dropdown arrow, tinted with text_light, over the standard toggle background, so
     * the arrow sits above the state color.
     */
    public static Drawable getLightDropdownButton(Context context) {
        Drawable[] layerDrawables = new Drawable[2];

        Drawable drawable1 = context.getResources().getDrawable(R.drawable.ic_traction_dropdown);
        // The tint is applied to the arrow drawable before layering, so it is fixed for this
        // drawable and does not change with the view's state.
        DrawableCompat.setTint(drawable1, context.getResources().getColor(R.color.text_light));

        layerDrawables[0] = getToggleButtonDrawable(context);
        layerDrawables[1] = drawable1;
        return new LayerDrawable(layerDrawables);
    }

    /**
     * Same arrow as getLightDropdownButton, over the battery toggle background. An enabled,
     * unchecked view therefore lands on its explicit enabled entry and shows light grey.
     */
    public static Drawable getBatteryDropdownButton(Context context) {
        Drawable[] layerDrawables = new Drawable[2];

        Drawable drawable1 = context.getResources().getDrawable(R.drawable.ic_traction_dropdown);
        DrawableCompat.setTint(drawable1, context.getResources().getColor(R.color.text_light));

        layerDrawables[0] = getBatteryToggleButtonDrawable(context);
        layerDrawables[1] = drawable1;
        return new LayerDrawable(layerDrawables);
    }

    /**
     * Same layering as getLightDropdownButton, with the arrow tinted text_dark.
     */
    public static Drawable getDarkDropdownButton(Context context) {
        Drawable[] layerDrawables = new Drawable[2];

        Drawable drawable1 = context.getResources().getDrawable(R.drawable.ic_traction_dropdown);
        DrawableCompat.setTint(drawable1, context.getResources().getColor(R.color.text_dark));

        layerDrawables[0] = getToggleButtonDrawable(context);
        layerDrawables[1] = drawable1;
        return new LayerDrawable(layerDrawables);
    }

    /**
     * Same layering as getLightDropdownButton, with the arrow tinted text_disabled. The background
     * still follows the view's state, so a disabled view shows dark grey.
     */
    public static Drawable getDisabledDropdownButton(Context context) {
        Drawable[] layerDrawables = new Drawable[2];

        Drawable drawable1 = context.getResources().getDrawable(R.drawable.ic_traction_dropdown);
        DrawableCompat.setTint(drawable1, context.getResources().getColor(R.color.text_disabled));

        layerDrawables[0] = getToggleButtonDrawable(context);
        layerDrawables[1] = drawable1;
        return new LayerDrawable(layerDrawables);
    }

    /**
     * A flat theme-color fill with the auto indicator on top. It has no state entries, so it looks
     * the same in every view state.
     */
    public static Drawable getAccessoryCheckedDrawable(Context context) {
        Drawable[] layerDrawables = new Drawable[2];
        layerDrawables[0] = new ColorDrawable(ThemeManager.getInstance().getThemeColor());
        layerDrawables[1] = context.getResources().getDrawable(R.drawable.accessory_auto_indicator);
        return new LayerDrawable(layerDrawables);
    }

    /**
     * Light grey counterpart of getAccessoryCheckedDrawable, with no dependence on the theme
     * color.
     */
    public static Drawable getAccessoryUncheckedDrawable(Context context) {
        Drawable[] layerDrawables = new Drawable[2];
        layerDrawables[0] = new ColorDrawable(context.getResources().getColor(R.color.light_grey));
        layerDrawables[1] = context.getResources().getDrawable(R.drawable.accessory_auto_indicator);
        return new LayerDrawable(layerDrawables);
    }

    public int getThemeColor() {
        return themeColor;
    }

    /**
     * The field is updated before the write is queued, so getThemeColor returns the new color at
     * once even though apply() saves to storage asynchronously. Only drawables built after this
     * call pick up the new color.
     */
    public void setThemeColor(int color) {
        themeColor = color;
        sharedPreferences.edit().putInt(kThemeColor, color).apply();
    }

    /**
     * Used only as the fallback when no color has been stored; it is not written to preferences.
     */
    public int getDefaultThemeColor() {
        return YELLOW;
    }
}
