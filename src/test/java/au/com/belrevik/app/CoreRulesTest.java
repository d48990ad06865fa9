/*
 * Tests several app-wide rules through Robolectric. These cover module-code parsing,
 * state-dependent tints of ThemeManager's drawables, unit conversions, the home-screen widget's
 * open button, the USB accessory catcher and how error-code packets become alerts. Activities are
 * opened through the Screens rule, which closes them again after each test.
 */
package au.com.belrevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import au.com.belrevik.app.serial.packets.ARBPacketCommand;
import au.com.belrevik.app.ui.activities.AboutActivity;
import au.com.belrevik.app.ui.activities.DummyUsbActivity;
import au.com.belrevik.app.ui.activities.GlobalSettingsActivity;
import au.com.belrevik.app.ui.activities.SplashActivity;
import au.com.belrevik.app.widget.AppWidgetProviderLinx;

@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

    @Rule
    public final Screens screens = new Screens();

    @Test
    public void moduleCodeComesFromTheWholeTextAndRefusesEmptyAndUnreadableInput() {
        // Each of these yields -1: null, blank text, "0", and digits split by a dash or a space.
        for (String code : new String[]{null, "", "  ", "0", "12-34", "12 34"})
            assertEquals(code, -1, GlobalSettingsActivity.transformCode(code));

        // The same text always maps to the same code.
        assertEquals(GlobalSettingsActivity.transformCode("1234"), GlobalSettingsActivity.transformCode("1234"));
        // Leading zeros change the result, so the code is not taken from the number's value alone.
        assertNotEquals(GlobalSettingsActivity.transformCode("12"), GlobalSettingsActivity.transformCode("0012"));
        // The module id read as a number is no code.
        assertNotEquals(9000, GlobalSettingsActivity.transformCode("9000"));
    }

    @Test
    public void stateDrawableFiltersFollowTheStateNotTheImage() {
        Application app = RuntimeEnvironment.getApplication();
        // assertEquals on filters relies on PorterDuffColorFilter comparing colour and mode, so
        // the expected filters are built fresh rather than fetched.
        PorterDuffColorFilter theme = new PorterDuffColorFilter(ThemeManager.getInstance().getThemeColor(), PorterDuff.Mode.SRC_ATOP);
        PorterDuffColorFilter grey = new PorterDuffColorFilter(0xFF757575, PorterDuff.Mode.SRC_ATOP);
        Drawable box = ThemeManager.getCheckBoxDrawable(app);
        Drawable disabledBox = ThemeManager.getCheckBoxDisabledDrawable(app);
        // getCurrent() is the entry selected for the given state, so its colour filter is the one
        // shown in that state.
        box.setState(new int[]{android.R.attr.state_checked});
        disabledBox.setState(new int[]{android.R.attr.state_checked});
        // Both show the same image; each keeps its own tint.
        assertEquals(theme, box.getCurrent().getColorFilter());
        assertEquals(grey, disabledBox.getCurrent().getColorFilter());
        // A pressed, unchecked enabled box is grey like the disabled one.
        box.setState(new int[]{android.R.attr.state_pressed});
        assertEquals(grey, box.getCurrent().getColorFilter());

        // The input light: tinted when checked, its own colour otherwise.
        Drawable input = ThemeManager.getCircularCheckboxDrawable(app);
        // With both checked and pressed set, a filter is present.
        input.setState(new int[]{android.R.attr.state_checked, android.R.attr.state_pressed});
        assertTrue(input.getCurrent().getColorFilter() != null);
        input.setState(new int[]{android.R.attr.state_pressed});
        assertNull(input.getCurrent().getColorFilter());
    }

    @Test
    public void conversionsRoundTrip() {
        // 100 °C gives 100 × 9/5 + 32 = 212 °F. −40 is the same on both scales, and 37.5 checks a
        // non-integer round trip.
        assertEquals(212.0, Conversion.CtoF(100), 1e-9);
        assertEquals(-40.0, Conversion.FtoC(-40), 1e-9);
        assertEquals(37.5, Conversion.FtoC(Conversion.CtoF(37.5)), 1e-9);
        // The first byte is the most significant one, so the long is laid out big-endian.
        assertEquals(1, Conversion.longToBytes(0x0102030405060708L)[0]);
    }

    @Test
    public void widgetButtonOpensTheApp() {
        Application app = RuntimeEnvironment.getApplication();
        // The widget is created for the provider with its layout, and a click on the openApp view
        // is expected to start SplashActivity.
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(AppWidgetProviderLinx.class, R.layout.appwidget_layout);
        shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id).findViewById(R.id.openApp).performClick();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void usbAccessoryAttachIsTakenAndTheCatcherCloses() {
        Intent attach = new Intent(UsbManager.ACTION_USB_ACCESSORY_ATTACHED);
        // The activity finishes itself during setup once it receives the attach intent.
        assertTrue(screens.open(DummyUsbActivity.class, attach).isFinishing());
    }

    @Test
    public void errorCodesArrivingTogetherShowOneAlert() {
        // AboutActivity is opened first, so an activity is running when the packets arrive.
        screens.open(AboutActivity.class);
        try {
            // Codes 5 and 6 arrive back to back on module 0, item 4.
            for (int code : new int[]{5, 6}) {
                ARBPacketCommand packet = new ARBPacketCommand();
                packet.module = 0;
                packet.item = 4;    // error code
                packet.data = code;
                GlobalSettingsHub.handleIncomingPacket(packet);
            }
            // Posted UI work runs before the shown dialogs are counted, so both packets have been
            // handled.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, ShadowDialog.getShownDialogs().size());
        } finally {
            // The hub is cleared even on failure, so its state does not reach later tests.
            GlobalSettingsHub.clearInstance();
        }
    }
}
