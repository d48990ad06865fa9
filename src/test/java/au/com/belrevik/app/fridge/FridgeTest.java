/*
 * Drives fridge screens under Robolectric by feeding the app's real entry points. Frames go into
 * the fridge manager's data callback, scanner results into the platform's scan callbacks, and
 * controller packets into FridgeHub's static handler. Each test then reads back views, hub values
 * or the packets the recorded controller link sent. Static singletons and settings are saved in
 * setUp, replaced with fresh or known values, and put back in tearDown, so hubs must be fetched
 * only after setUp has run. Time moves only when idle advances the main looper, so debounce,
 * scanning and demo replies all need explicit idling.
 */
package au.com.belrevik.app.fridge;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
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

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import au.com.belrevik.app.App;
import au.com.belrevik.app.ControllerRecorder;
import au.com.belrevik.app.GlobalSettingsHub;
import au.com.belrevik.app.ModuleRegistry;
import au.com.belrevik.app.R;
import au.com.belrevik.app.Screens;
import au.com.belrevik.app.fridge.ble.FridgeDataCallback;
import au.com.belrevik.app.fridge.packet.FridgePacket;
import au.com.belrevik.app.fridge.packet.FridgeToAppPacket;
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

    /**
     * Opens each activity under test through screens.open; as a Rule it wraps every test in this
     * class.
     */
    @Rule
    public final Screens screens = new Screens();

    /** Connected controller link that keeps every packet the app sends. */
    private ControllerRecorder controller;

    /** What other tests in this JVM see: put back after each test here. */
    private final Object[] saved = new Object[7];

    @Before
    public void setUp() throws Exception {
        // Slots 0–1 hold the fridge hubs, 2 the module registry, 3 demo mode, 4 the temperature
        // unit and 5–6 the stored fridge addresses. Each is read before anything below overwrites
        // it.
        GlobalSettingsHub settings = GlobalSettingsHub.getInstance();
        saved[0] = ReflectionHelpers.getStaticField(FridgeHub.class, "sInstanceFridge1");
        saved[1] = ReflectionHelpers.getStaticField(FridgeHub.class, "sInstanceFridge2");
        saved[2] = ReflectionHelpers.getStaticField(ModuleRegistry.class, "sInstance");
        saved[3] = settings.getIsInDemoMode();
        saved[4] = settings.getSelectedTemperatureUnit();
        saved[5] = ReflectionHelpers.getStaticField(FridgeHub.class, "fridge1BluetoothAddress");
        saved[6] = ReflectionHelpers.getStaticField(FridgeHub.class, "fridge2BluetoothAddress");
        // Both stored addresses become six -1 entries, so every test starts from the same address
        // state rather than one left behind.
        ReflectionHelpers.setStaticField(FridgeHub.class, "fridge1BluetoothAddress", new int[]{-1, -1, -1, -1, -1, -1});
        ReflectionHelpers.setStaticField(FridgeHub.class, "fridge2BluetoothAddress", new int[]{-1, -1, -1, -1, -1, -1});
        // Demo mode off and Celsius are set before the singletons are cleared, so hubs built later
        // in a test start from these settings.
        settings.exportValue(GlobalSettingsHub.Key.DemoMode, false);
        settings.exportValue(GlobalSettingsHub.Key.TemperatureUnit, GlobalSettingsHub.TemperatureUnit.CELSIUS);
        // Nulling the instance fields makes the next getInstance build a fresh hub or registry for
        // this test.
        ReflectionHelpers.setStaticField(FridgeHub.class, "sInstanceFridge1", null);
        ReflectionHelpers.setStaticField(FridgeHub.class, "sInstanceFridge2", null);
        ReflectionHelpers.setStaticField(ModuleRegistry.class, "sInstance", null);
        // controller.sent collects the packets the app sends through this link, and tests read it
        // from the end.
        controller = ControllerRecorder.install();
    }

    @After
    public void tearDown() throws Exception {
        // Every saved slot is written back, dropping the hubs and registry built during the test
        // so that other test classes in the JVM get their own objects again.
        ReflectionHelpers.setStaticField(FridgeHub.class, "sInstanceFridge1", saved[0]);
        ReflectionHelpers.setStaticField(FridgeHub.class, "sInstanceFridge2", saved[1]);
        ReflectionHelpers.setStaticField(ModuleRegistry.class, "sInstance", saved[2]);
        ReflectionHelpers.setStaticField(FridgeHub.class, "fridge1BluetoothAddress", saved[5]);
        ReflectionHelpers.setStaticField(FridgeHub.class, "fridge2BluetoothAddress", saved[6]);
        GlobalSettingsHub.getInstance().exportValue(GlobalSettingsHub.Key.DemoMode, saved[3]);
        GlobalSettingsHub.getInstance().exportValue(GlobalSettingsHub.Key.TemperatureUnit, saved[4]);
        ControllerRecorder.remove();
    }


    private static void idle(long millis) {
        // idleFor moves the paused main looper's clock forward by millis and runs each task that
        // falls due, so posted delays and timers fire without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A fridge-to-app frame with a valid checksum. */
    static byte[] frame(int temp, int volts, int set1, int set2, int compressorError, int target) {
        // Byte 1 is the temperature, bytes 2–3 the voltage in tenths (high byte first), bytes 4–5
        // the setting flags, byte 6 the compressor error, byte 8 the target and byte 10 the
        // checksum; bytes 0, 7 and 9 stay 0. For example, volts 125 gives bytes 0 and 125.
        byte[] b = {0, (byte) temp, (byte) (volts >> 8), (byte) volts, (byte) set1, (byte) set2, (byte) compressorError, 0, (byte) target, 0, 0};
        // The checksum is filled in last, once every other byte is set.
        b[10] = FridgePacket.calculateChecksum(b);
        return b;
    }

    /** Delivers a frame the way a BLE notification does: into the real manager's data callback. */
    private static void notifyFromFridge(FridgeHub hub, byte[] frame) throws Exception {
        // getDeclaredField looks only at the manager's own class, so the field has to be declared
        // there rather than inherited; setAccessible lets it be read whatever its access.
        Field field = hub.getFridge().getClass().getDeclaredField("dataCallback");
        field.setAccessible(true);
        ((FridgeDataCallback) field.get(hub.getFridge())).onDataReceived(null, new Data(frame));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Lets the next panel button press through the app's debounce. */
    private static void waitForButtonGap() {
        // Advances one second at a time while App.ignoreButtonPress() returns true, then one more
        // second so the next press falls clearly outside the window.
        while (App.ignoreButtonPress()) {
            idle(1000);
        }
        idle(1000);
    }

    @Test
    public void fridgePacketReachesPanelInSelectedUnit() throws Exception {
        Activity activity = screens.open(Activity.class);
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        // Module type 10 supplies the fridge panel, taken from the fresh registry built after
        // setUp.
        View panel = ModuleRegistry.getInstance().getModuleForType(10).createPanelView(activity, container);
        container.addView(panel);
        FridgeHub hub = FridgeHub.getInstance(1);

        // 3.5 °C in half degrees, 12.5 V, compressor running, standby off, Celsius, set 4 °C
        notifyFromFridge(hub, frame(7, 125, 0, 0x03, 0, 8));
        // 7 half degrees is 3.5 °C, shown truncated as "3". Target byte 8 shows as 4 with the
        // Celsius sign, and volts 125 as "12.5 V".
        assertEquals("3", text(panel, R.id.fridge_temp_current));
        assertEquals(activity.getString(R.string.celsius), text(panel, R.id.fridge_temp_current_unit_label));
        assertEquals("12.5 V", text(panel, R.id.fridge_voltage_current));
        assertEquals(activity.getString(R.string.fridge_running).toUpperCase(), text(panel, R.id.fridge_status_current));
        assertEquals("4" + activity.getString(R.string.celsius), text(panel, R.id.fridge_set_value_readonly));
        // The disconnected label stays visible because the frame reached the callback while the
        // hub was never connected.
        assertEquals(View.VISIBLE, panel.findViewById(R.id.fridge_temp_disconnected_label).getVisibility());

        // Fahrenheit display, on AC, compressor error 3
        GlobalSettingsHub.getInstance().exportValue(GlobalSettingsHub.Key.TemperatureUnit, GlobalSettingsHub.TemperatureUnit.FAHRENHEIT);
        // 20 half degrees is 10 °C, shown as 50 °F. Setting flags 0x0A make the panel show AC
        // power in place of the voltage, and compressor error 3 shows as "Check 3".
        notifyFromFridge(hub, frame(20, 125, 0, 0x0A, 3, 8));
        assertEquals("50", text(panel, R.id.fridge_temp_current));
        assertEquals(activity.getString(R.string.fahrenheit), text(panel, R.id.fridge_temp_current_unit_label));
        assertEquals(activity.getString(R.string.fridge_power_ac), text(panel, R.id.fridge_voltage_current));
        assertEquals("Check 3", text(panel, R.id.fridge_status_error_text));
        assertEquals(View.VISIBLE, panel.findViewById(R.id.fridge_status_error_text).getVisibility());
    }
    @Test
    public void fullscreenModeMenuSetsTargetAndStandbyOnDemoFridge() throws Exception {
        FridgeHub hub = FridgeHub.getInstance(2);
        // Demo mode plus connect gives fridge 2 a working demo fridge. Mode 1 is set to 3 and
        // standby turned on before the screen opens, so the mode tap has a change to make.
        hub.enableDemoMode();
        hub.connectToFridge();
        hub.exportValue(FridgeHub.Key.Mode1ValueFridge, 3f);
        hub.getFridge().sendStandby(true);
        FridgeFullscreenActivity activity = screens.open(FridgeFullscreenActivity.class,
                new Intent().putExtra("arg_fridge_number", 2));
        View root = activity.findViewById(R.id.root);
        assertNotNull(root.findViewById(R.id.fridge_monitor_view));

        // The mode button's XML onClick reaches the activity, which acts on the confirmed tap
        waitForButtonGap();
        Button modeButton = root.findViewById(R.id.fridge_mode_button);
        assertEquals(View.VISIBLE, modeButton.getVisibility());
        // Both touch events share the same down time and the up comes 50 ms later, with the click
        // in between; idle then runs whatever the tap posted.
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        modeButton.performClick();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        idle(1000);
        assertEquals(View.VISIBLE, root.findViewById(R.id.modePanel).getVisibility());

        // Mode 1 from standby: the demo fridge runs at the mode's target
        root.findViewById(R.id.fridge_option_1).performClick();
        // Choosing mode 1 from standby makes the demo fridge leave standby at mode 1's value of 3,
        // hides the panel and labels the button with the mode's name.
        FridgeToAppPacket state = hub.getCurrentData();
        assertEquals(3, state.getTargetTemp());
        assertFalse(state.isInStandbyMode());
        assertEquals(View.GONE, root.findViewById(R.id.modePanel).getVisibility());
        assertEquals(hub.getMode1Name(), modeButton.getText().toString());

        // The standby option turns standby back on, and the status text shows it in capitals.
        root.findViewById(R.id.fridge_option_standby).performClick();
        assertTrue(hub.getCurrentData().isInStandbyMode());
        assertEquals(activity.getString(R.string.fridge_standby).toUpperCase(), text(root, R.id.fridge_status_current));

        // Long press opens this fridge's settings
        root.performLongClick();
        // The long press on root starts FridgeSettingsActivity for fridge 2, and
        // getNextStartedActivity reads that intent without running the new screen.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(FridgeSettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(2, settings.getIntExtra(FridgeSettingsActivity.ARG_FRIDGE_NUMBER, 0));
    }

    @Test
    public void settingsValuesReachHubAndController() {
        FridgeHub hub = FridgeHub.getInstance(2);
        hub.enableDemoMode();
        hub.connectToFridge();
        FridgeSettingsActivity activity = screens.open(FridgeSettingsActivity.class,
                new Intent().putExtra(FridgeSettingsActivity.ARG_FRIDGE_NUMBER, 2));

        EditText name = activity.findViewById(R.id.fridge_setting_name);
        assertTrue(name.isEnabled());
        name.setText("Drinks");
        // Calling the focus listener with hasFocus false is what commits the typed name to the
        // hub.
        name.getOnFocusChangeListener().onFocusChange(name, false);
        assertEquals("Drinks", hub.getFridgeName());

        // The demo fridge is set to 5 °C: mode 1 at 5 °C moves, and the target follows it
        hub.exportValue(FridgeHub.Key.Mode1ValueFridge, 5f);
        // Mode 1 was 5, the demo fridge's target, so writing -3 moves the target to -3 as well.
        EditText mode1 = activity.findViewById(R.id.fridge_setting_mode1_value);
        mode1.setText("-3");
        mode1.getOnFocusChangeListener().onFocusChange(mode1, false);
        EditText mode2 = activity.findViewById(R.id.fridge_setting_mode2_value);
        // 25 is more than mode 2 accepts here, so the hub stores 10 and the field is rewritten to
        // "10".
        mode2.setText("25");
        mode2.getOnFocusChangeListener().onFocusChange(mode2, false);

        assertEquals(-3f, hub.getFloatValue(FridgeHub.Key.Mode1ValueFridge), 0f);
        assertEquals(-3, hub.getCurrentData().getTargetTemp());
        assertEquals(10f, hub.getFloatValue(FridgeHub.Key.Mode2ValueFridge), 0f);
        assertEquals("10", mode2.getText().toString());
        // Controller module 6: items 5 and 6 carry fridge 2's modes 1 and 2 as tenths + 128
        ARBPacket first = controller.sent.get(controller.sent.size() - 2);
        // These are the last two packets sent. For -3 °C, -30 tenths plus 128 gives 98; for 10 °C,
        // 100 tenths plus 128 gives 228.
        ARBPacket second = controller.sent.get(controller.sent.size() - 1);
        assertEquals(6, first.module);
        assertEquals(5, first.item);
        assertEquals(98, first.data);
        assertEquals(6, second.item);
        assertEquals(228, second.data);
    }

    /** Opens fridge 1's settings, lets the scanner find two devices and shows the device list. */
    private FridgeSettingsActivity openDeviceList() {
        Context app = App.getInstance();
        // Fine-location and Bluetooth-connect permissions, an enabled GPS provider and an enabled
        // adapter are all set before the settings screen opens.
        shadowOf(App.getInstance()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);

        FridgeSettingsActivity activity = screens.open(FridgeSettingsActivity.class,
                new Intent().putExtra(FridgeSettingsActivity.ARG_FRIDGE_NUMBER, 1));
        // Idling first gives the screen time to start its scan, so getScanCallbacks below has a
        // callback to reach.
        idle(100);
        // Each pair is {address, advertised name}; only one of the two names is expected to reach
        // the list.
        for (String[] found : new String[][]{{"AA:BB:CC:DD:EE:01", "LINXF 12AB"}, {"AA:BB:CC:DD:EE:02", "Phone"}}) {
            BluetoothDevice device = adapter.getRemoteDevice(found[0]);
            ((ShadowBluetoothDevice) shadowOf(device)).setName(found[1]);
            // The platform reports each advertisement to the running scan's callback
            for (ScanCallback scan : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
                // Each result carries no scan record, an RSSI of -50 and a timestamp of 0.
                scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -50, 0));
            }
        }
        idle(100);
        // Pressing connect shows the list built from what the scan found.
        activity.findViewById(R.id.fridge_connect_button).performClick();
        return activity;
    }

    @Test
    public void scannerStateFeedsDeviceList() {
        FridgeSettingsActivity activity = openDeviceList();
        LinearLayout list = activity.findViewById(R.id.fridge_settings_ble_menu);
        assertEquals(View.VISIBLE, list.getVisibility());
        // Title, cancel, and only the fridge among the scanned devices
        assertEquals(3, list.getChildCount());
        // Child 2, after the title and the cancel entry, is the device named LINXF 12AB, and the
        // device named Phone is absent.
        assertEquals("LINXF 12AB", text(list.getChildAt(2), R.id.ble_device_item));
    }

    @Test
    public void pinIsCheckedAgainstTheFridge() {
        FridgeSettingsActivity activity = openDeviceList();
        FridgeHub hub = FridgeHub.getInstance(1);
        // The first PIN is refused and the second accepted. After the refusal, connect is pressed
        // again so the loop can pick the device a second time.
        for (String pin : new String[]{"1234", "2255"}) {
            LinearLayout list = activity.findViewById(R.id.fridge_settings_ble_menu);
            // Picking the device stores its address at once, before any PIN is entered.
            list.getChildAt(2).findViewById(R.id.ble_device_item).performClick();
            assertEquals("AA:BB:CC:DD:EE:01", hub.getFridgeBluetoothAddress());
            AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            // Confirming the prompt starts CustomKeyboardActivity for a result, and the test
            // answers with the PIN under the extra "value".
            prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle(100);
            Intent keypad = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(CustomKeyboardActivity.class.getName(), keypad.getComponent().getClassName());
            shadowOf(activity).receiveResult(keypad, Activity.RESULT_OK, new Intent().putExtra("value", pin));
            idle(100);
            if (pin.equals("1234")) {
                // Refused: the choice is cleared and the user is told
                assertEquals("", hub.getFridgeBluetoothAddress());
                assertEquals(activity.getString(R.string.fridge_pin_code_wrong_title),
                        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
                activity.findViewById(R.id.fridge_connect_button).performClick();
            }
        }
        // After the accepted PIN the address stays set, and validateDeviceCode confirms the code.
        assertEquals("AA:BB:CC:DD:EE:01", hub.getFridgeBluetoothAddress());
        assertTrue(hub.validateDeviceCode());
    }

    @Test
    public void demoFridgeConnectsFromSettingsAndAnswers() throws Exception {
        // Built while demo is on: the hub starts from the demo fridge's reading
        GlobalSettingsHub.getInstance().exportValue(GlobalSettingsHub.Key.DemoMode, true);
        FridgeHub hub = FridgeHub.getInstance(2);
        // Read straight after the hub is built, before any connection.
        FridgeToAppPacket start = hub.getCurrentData();
        assertTrue(start.isValid());
        assertEquals(4, start.getTemp());
        assertEquals(12.2f, start.getVoltage(), 0.01f);
        assertFalse(start.isInStandbyMode());

        shadowOf((LocationManager) App.getInstance().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        FridgeSettingsActivity activity = screens.open(FridgeSettingsActivity.class,
                new Intent().putExtra(FridgeSettingsActivity.ARG_FRIDGE_NUMBER, 2));
        activity.findViewById(R.id.fridge_connect_button).performClick();
        LinearLayout list = activity.findViewById(R.id.fridge_settings_ble_menu);
        // In demo mode, child 2 of the list is the demo fridge entry.
        Button demo = list.getChildAt(2).findViewById(R.id.ble_device_item);
        assertEquals(activity.getString(R.string.fridge_demo_ble_name), demo.getText().toString());
        demo.performClick();
        idle(100);
        assertTrue(hub.getFridge().isFridgeConnected());
        // The connect broadcast lands after the click's redraw; the demo fridge's next readings redraw the screen
        Button connect = activity.findViewById(R.id.fridge_connect_button);
        String connected = activity.getString(R.string.fridge_connected_to) + " " + activity.getString(R.string.fridge_demo_ble_name);
        // Checks once a second for at most 120 seconds, until the button shows the connected text
        // plus the demo name; the assertion after the loop reports it if that never happens.
        for (int i = 0; i < 120 && !connected.equals(connect.getText().toString()); i++)
            idle(1000);
        assertEquals(connected, connect.getText().toString());

        // A target sent while in standby starts the fridge at that target
        hub.getFridge().sendStandby(true);
        // Called with -2 and 2 while standby is on, fridge 2's hub leaves standby with a target of
        // -2.
        FridgeModule.setFridgeTargetTemp(-2, 2);
        assertFalse(hub.getCurrentData().isInStandbyMode());
        assertEquals(-2, hub.getCurrentData().getTargetTemp());

        // The demo answers each poll with a reading near its target
        idle(5 * 60 * 1000);
        FridgeToAppPacket answer = hub.getCurrentData();
        assertTrue(answer.isValid());
        assertTrue(Math.abs(answer.getTemp() + 2) <= 1);
        assertFalse(hub.getHistoryData().isEmpty());
    }

    @Test
    public void addressFromSerialThreadIsSavedAndSentBack() throws Exception {
        Activity activity = screens.open(Activity.class);
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        // The fridge panel is built so that views are in place while the address arrives.
        container.addView(ModuleRegistry.getInstance().getModuleForType(10).createPanelView(activity, container));
        FridgeHub hub = FridgeHub.getInstance(1);
        List<Thread> viewThreads = new ArrayList<>();
        // The observer records the thread each change is reported on.
        hub.addObserver((key, value, oldValue) -> viewThreads.add(Thread.currentThread()));

        int[] address = {0xAA, 0xBB, 0xCC, 0xDD, 0xEE, 0x01};
        Throwable[] failure = new Throwable[1];
        // Packets arrive on a plain thread rather than the main one. Items 11–16 of module 6 carry
        // the six address bytes in order.
        Thread serial = new Thread(() -> {
            try {
                for (int i = 0; i < 6; i++) {
                    FridgeHub.handleIncomingFridgePacket(new ARBPacket(0, 6, 11 + i, address[i]));
                }
            } catch (Throwable t) {
                // An exception on this thread would not fail the test by itself, so it is kept in
                // failure and checked after join.
                failure[0] = t;
            }
        });
        serial.start();
        serial.join();
        // join waits for the serial thread to finish, and idle then runs what it posted to the
        // main looper, where the observers are called.
        idle(100);

        assertEquals(null, failure[0]);
        // Views hear of the change on the main thread only
        assertFalse(viewThreads.isEmpty());
        for (Thread thread : viewThreads) {
            assertEquals(Looper.getMainLooper().getThread(), thread);
        }
        // The six bytes read back as colon-separated upper-case hex.
        assertEquals("AA:BB:CC:DD:EE:01", hub.getFridgeBluetoothAddress());
        // The controller gets the stored address back, one byte per item 11..16
        List<ARBPacket> echo = controller.sent.subList(controller.sent.size() - 6, controller.sent.size());
        for (int i = 0; i < 6; i++) {
            assertEquals(11 + i, echo.get(i).item);
            // Both sides are cast to byte, so the check holds however data stores values of 0x80
            // and above, such as 0xAA.
            assertEquals((byte) address[i], (byte) echo.get(i).data);
        }
    }
}
