/*
 * Checks the battery screens against controller traffic. Packets are fed into the hubs as the
 * serial side would deliver them, and the tests read panel texts, toasts, saved history, a drawn
 * chart pixel and the values sent back. receive is the shared entry point; it idles the main
 * looper after each packet so that posted UI updates land before the asserts. Hub state is shared
 * between tests, so each test puts back what it changed in a finally block.
 */
package au.com.belrevik.app.battery;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import au.com.belrevik.app.App;
import au.com.belrevik.app.ControllerRecorder;
import au.com.belrevik.app.GlobalSettingsHub;
import au.com.belrevik.app.ModuleRegistry;
import au.com.belrevik.app.R;
import au.com.belrevik.app.Screens;
import au.com.belrevik.app.ThemeManager;
import au.com.belrevik.app.charting.BatteryDataMonitorView;
import au.com.belrevik.app.charting.DataHistoryPoint;
import au.com.belrevik.app.serial.packets.ARBPacketCommand;
import au.com.belrevik.app.ui.views.ARBEditText;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BatteryTest {

    @Rule
    public final Screens screens = new Screens();

    /** A battery value as the serial thread hands it to the hub. */
    static void receive(int module, int item, int data) {
        ARBPacketCommand packet = new ARBPacketCommand();
        packet.module = module;
        packet.item = item;
        packet.data = data;
        if (module == 4)
            BatteryHub.handleIncomingPacket(packet);
        else
            GlobalSettingsHub.handleIncomingPacket(packet);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void liveVoltageReachesPanelAsVoltsAndLowVoltageAlerts() {
        // The panel is built by the module registered for type 4 inside a throwaway container, so
        // the panel and the full-screen activity receive the same packets.
        BatteryFullscreenActivity activity = screens.open(BatteryFullscreenActivity.class);
        FrameLayout container = new FrameLayout(activity);
        View panel = ModuleRegistry.getInstance().getModuleForType(4).createPanelView(activity, container);
        container.addView(panel);

        receive(4, 0, 12640);       // millivolts
        // 12640 mV shows to one decimal as 12.6 in both views.
        assertEquals("12.6", text(panel, R.id.battery_1_value));
        assertEquals("12.6", text(activity.getWindow().getDecorView(), R.id.battery_voltage_level));

        // The firmware value makes the next voltage read as tenths, so 131 shows as 13.1; the
        // finally puts 0 back so later packets read as millivolts again.
        try {
            receive(0, 5, 0x0104);  // firmware 1.4 reports tenths of a volt
            receive(4, 0, 131);
            assertEquals("13.1", text(panel, R.id.battery_1_value));
        } finally {
            receive(0, 5, 0);
        }

        try {
            receive(4, 2, 1);       // below the cut-off
            assertEquals(activity.getResources().getColor(R.color.red),
                    ((ColorDrawable) panel.findViewById(R.id.battery_1_container).getBackground()).getColor());
            assertEquals("Battery 1 voltage is running low", ShadowToast.getTextOfLatestToast());
        } finally {
            // Clears the low flag so the red background and the alert do not carry into later
            // tests.
            receive(4, 2, 0);
        }
    }

    @Test
    public void socVoltageIsKeptAsHistoryAndChartedAtNow() {
        try {
            receive(4, 7, 1);       // battery 3 installed
            receive(4, 23, 12500);  // battery 3 SOC voltage, millivolts
            receive(4, 23, 11000);  // under 8 minutes later: not kept

            ArrayList<DataHistoryPoint> history = BatteryHub.getInstance().getHistoryData(3);
            // Of two readings less than 8 minutes apart, only the first is kept, which gives one
            // point at 12.5 V; the contains check reads the copy persisted to preferences.
            assertEquals(1, history.size());
            assertEquals(12.5f, history.get(0).getValue(), 0.001f);
            assertTrue(App.getSettings("BatteryHistory3").getString("HistoryListData", "").contains("12.5"));

            Intent intent = new Intent(App.getInstance(), BatteryFullscreenActivity.class)
                    .putExtra("BATTERY_ID", R.id.battery_3_container);
            BatteryFullscreenActivity activity = screens.open(BatteryFullscreenActivity.class, intent);
            BatteryDataMonitorView chart = activity.findViewById(R.id.battery_monitor_view);
            // The chart is measured, laid out and drawn at 800x400 by hand so a single pixel can
            // be checked.
            chart.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
            chart.layout(0, 0, 800, 400);
            Bitmap bitmap = Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888);
            chart.draw(new Canvas(bitmap));

            // The newest reading ends at the Now tick, halfway across, and 12.5 V lies halfway up
            // the 10.5-14.5 V scale.
            assertEquals(ThemeManager.getInstance().getThemeColor(), bitmap.getPixel(413, 192));
        } finally {
            receive(4, 7, 0);
        }
    }

    @Test
    public void settingsSendCutOffTypeAndInstalledToController() throws Exception {
        // The recorder captures what the screen sends; the module 4 sets are expected in the order
        // the UI changes below are made, with 11.5 V sent as 11500.
        ControllerRecorder device = ControllerRecorder.install();
        BatteryHub hub = BatteryHub.getInstance();
        try {
            Intent intent = new Intent(App.getInstance(), BatterySettingsActivity.class)
                    .putExtra(BatterySettingsActivity.BATTERY_ID, R.id.battery_2_container);
            BatterySettingsActivity activity = screens.open(BatterySettingsActivity.class, intent);
            ARBEditText cutOff = activity.findViewById(R.id.low_voltage_alarm_value);
            // Focus is gained before the text is set and lost afterwards, as a user leaving the
            // field would do.
            cutOff.gainFocus();
            cutOff.setText("11.5");
            cutOff.loseFocus();
            activity.findViewById(R.id.battery_type_agm).performClick();
            ((CompoundButton) activity.findViewById(R.id.battery_installed)).setChecked(true);

            assertEquals("11.5", cutOff.getText().toString());
            assertEquals(Arrays.asList("5=11500", "16=1", "3=1"), device.sets(4));
        } finally {
            // The recorder is removed before the reset, so the reset values are not recorded;
            // battery 2's cut-off, type and installed flag go back to 0, 0 and false for later
            // tests.
            ControllerRecorder.remove();
            hub.exportValue(BatteryHub.Key.Battery2LowVoltageAlarm, 0f);
            hub.exportValue(BatteryHub.Key.Battery2Type, 0);
            hub.exportValue(BatteryHub.Key.Battery2Installed, false);
        }
    }
}
