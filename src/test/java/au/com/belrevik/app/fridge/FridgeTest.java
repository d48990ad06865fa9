package au.com.belrevik.app.fridge;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import au.com.belrevik.app.App;
import au.com.belrevik.app.GlobalSettingsHub;
import au.com.belrevik.app.ModuleRegistry;
import au.com.belrevik.app.R;
import au.com.belrevik.app.fridge.ble.FridgeDataCallback;
import au.com.belrevik.app.fridge.packet.FridgePacket;
import au.com.belrevik.app.fridge.packet.FridgeToAppPacket;
import au.com.belrevik.app.serial.ARBSerial;
import au.com.belrevik.app.serial.iARBDevice;
import au.com.belrevik.app.serial.packets.ARBPacket;
import au.com.belrevik.app.ui.activities.CustomKeyboardActivity;
import no.nordicsemi.android.ble.data.Data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Fridge panels, fullscreen, settings (scan, pick, PIN) and the demo fridge, driven through the
 * app's own classes. Each test starts from fresh fridge hubs and module registry.
 */
@RunWith(RobolectricTestRunner.class)
public class FridgeTest {

    /** Connected controller link that keeps every packet the app sends. */
    static class RecordingController implements iARBDevice {
        final List<ARBPacket> sent = new ArrayList<>();
        public boolean discoverSerialDevice() { return true; }
        public boolean connect() { return true; }
        public boolean cancelConnect() { return true; }
        public boolean isConnected() { return true; }
        public boolean isDisconnected() { return false; }
        public void clearSocketsAndStreams() { }
        public synchronized void enqueueCommand(ARBPacket packet) { sent.add(packet); }
        public synchronized void enqueueCommandLowPriority(ARBPacket packet) { sent.add(packet); }
    }

    private final RecordingController controller = new RecordingController();

    @Before
    public void setUp() throws Exception {
        GlobalSettingsHub.getInstance().exportValue(GlobalSettingsHub.Key.DemoMode, false);
        GlobalSettingsHub.getInstance().exportValue(GlobalSettingsHub.Key.TemperatureUnit, GlobalSettingsHub.TemperatureUnit.CELSIUS);
        setStatic(FridgeHub.class, "sInstanceFridge1", null);
        setStatic(FridgeHub.class, "sInstanceFridge2", null);
        setStatic(ModuleRegistry.class, "sInstance", null);
        // The detection thread only fills an empty slot, so once it holds this link it stays.
        do {
            ARBSerial.getInstance().serialDevice = controller;
            Thread.sleep(50);
        } while (ARBSerial.getInstance().serialDevice != controller);
    }

    private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A fridge-to-app frame with a valid checksum. */
    static byte[] frame(int temp, int volts, int set1, int set2, int compressorError, int target) {
        byte[] b = {0, (byte) temp, (byte) (volts >> 8), (byte) volts, (byte) set1, (byte) set2, (byte) compressorError, 0, (byte) target, 0, 0};
        b[10] = FridgePacket.calculateChecksum(b);
        return b;
    }

    /** Delivers a frame the way a BLE notification does: into the real manager's data callback. */
    private static void notifyFromFridge(FridgeHub hub, byte[] frame) throws Exception {
        Field field = hub.getFridge().getClass().getDeclaredField("dataCallback");
        field.setAccessible(true);
        ((FridgeDataCallback) field.get(hub.getFridge())).onDataReceived(null, new Data(frame));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Lets the next panel button press through the app's debounce. */
    private static void waitForButtonGap() {
        while (App.ignoreButtonPress()) {
            idle(1000);
        }
        idle(1000);
    }

    @Test
    public void fridgePacketReachesPanelInSelectedUnit() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        View panel = ModuleRegistry.getInstance().getModuleForType(10).createPanelView(activity, container);
        container.addView(panel);
        FridgeHub hub = FridgeHub.getInstance(1);

        // 3.5 °C in half degrees, 12.5 V, compressor running, standby off, Celsius, set 4 °C
        notifyFromFridge(hub, frame(7, 125, 0, 0x03, 0, 8));
        assertEquals("3", text(panel, R.id.fridge_temp_current));
        assertEquals(activity.getString(R.string.celsius), text(panel, R.id.fridge_temp_current_unit_label));
        assertEquals("12.5 V", text(panel, R.id.fridge_voltage_current));
        assertEquals(activity.getString(R.string.fridge_running).toUpperCase(), text(panel, R.id.fridge_status_current));
        assertEquals("4" + activity.getString(R.string.celsius), text(panel, R.id.fridge_set_value_readonly));
        assertEquals(View.VISIBLE, panel.findViewById(R.id.fridge_temp_disconnected_label).getVisibility());

        // Fahrenheit display, on AC, compressor error 3
        GlobalSettingsHub.getInstance().exportValue(GlobalSettingsHub.Key.TemperatureUnit, GlobalSettingsHub.TemperatureUnit.FAHRENHEIT);
        notifyFromFridge(hub, frame(20, 125, 0, 0x0A, 3, 8));
        assertEquals("50", text(panel, R.id.fridge_temp_current));
        assertEquals(activity.getString(R.string.fahrenheit), text(panel, R.id.fridge_temp_current_unit_label));
        assertEquals(activity.getString(R.string.fridge_power_ac), text(panel, R.id.fridge_voltage_current));
        assertEquals("Check 3", text(panel, R.id.fridge_status_error_text));
        assertEquals(View.VISIBLE, panel.findViewById(R.id.fridge_status_error_text).getVisibility());
    }
}
