/*
 * Tests the tyre-pressure feature end to end under Robolectric. Sensor frames enter through the
 * real BLE manager's data callback, and controller replies enter as module 8 set-value packets on
 * a separate thread. Each test then reads panels, settings screens, alert dialogs, hub state and
 * the values recorded by ControllerRecorder. setUp replaces the hub, sensor allocation, receiver
 * address and module registry statics with fresh ones and fixes demo mode off, kPa and Celsius;
 * tearDown closes any main screen and restores all seven saved values. Tests needing a known link
 * state swap the hub's BLE manager for Receiver, while frames keep arriving through the real
 * manager held in bleManager.
 */
package au.com.belrevik.app.tpms;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import au.com.belrevik.app.App;
import au.com.belrevik.app.ControllerRecorder;
import au.com.belrevik.app.GlobalSettingsHub;
import au.com.belrevik.app.Module;
import au.com.belrevik.app.ModuleRegistry;
import au.com.belrevik.app.R;
import au.com.belrevik.app.Screens;
import au.com.belrevik.app.blecommon.DiscoveredBluetoothDevice;
import au.com.belrevik.app.serial.packets.ARBPacket;
import au.com.belrevik.app.tpms.ble.ITpmsBleManager;
import au.com.belrevik.app.tpms.ble.TpmsBleManager;
import au.com.belrevik.app.tpms.ble.TpmsDataCallback;
import au.com.belrevik.app.tpms.packet.TpmsPacket;
import au.com.belrevik.app.ui.adapters.SplitPanelPagerAdapter;
import au.com.belrevik.app.ui.activities.MainActivity;
import au.com.belrevik.app.ui.views.ARBEditText;
import au.com.belrevik.app.ui.views.AccessoryImageButton;
import au.com.belrevik.app.ui.views.TpmsSensorButton;
import no.nordicsemi.android.ble.data.Data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Tyre pressure: panels, settings (learn, swap, targets, trailers), alarms, the controller
 * exchange and the demo receiver, driven through the app's own classes. Each test starts from a
 * fresh hub, allocation and module registry, with a recording controller.
 */
@RunWith(RobolectricTestRunner.class)
public class TpmsTest {

    /**
     * Opens the activities the tests use; panel(), settings() and the fullscreen test all go
     * through it.
     */
    @Rule
    public final Screens screens = new Screens();

    /** A TPMS receiver whose link is up or down as the test says; it records connect requests. */
    static class Receiver implements ITpmsBleManager {
        /**
         * Read by isTpmsConnected and hasDeviceConnected; disconnectTpms clears it, so a test can
         * check afterwards whether anything asked for a disconnect.
         */
        boolean linked = true;
        /**
         * Addresses passed to the string overload of connectToTpms, in call order; the device
         * overload records nothing.
         */
        final List<String> connects = new ArrayList<>();
        public void connectToTpms(DiscoveredBluetoothDevice device) { }
        public void connectToTpms(String macAddress) { connects.add(macAddress); }
        public void disconnectTpms() { linked = false; }
        public boolean isTpmsConnected() { return linked; }
        public void requestData() { }
        public void setDeviceHasConnected(boolean hasDeviceConnected) { }
        public long getTimeConnected() { return System.currentTimeMillis(); }
        public boolean hasDeviceConnected() { return linked; }
        public boolean isDemoMode() { return false; }
    }

    /**
     * Installed in setUp; lastSet(8, item) gives the value the app last sent for that module 8
     * item.
     */
    private ControllerRecorder controller;
    private TpmsHub hub;
    /**
     * The hub's own manager, taken before any linkReceiver swap, so notifyFromReceiver still
     * reaches its data callback after the hub's field points at a Receiver.
     */
    private TpmsBleManager bleManager;
    /**
     * Set only by the alarm test; tearDown closes it when it is not null.
     */
    private ActivityController<MainActivity> main;

    /** What other tests in this JVM see: put back after each test here. */
    private final Object[] saved = new Object[7];

    @Before
    public void setUp() throws Exception {
        GlobalSettingsHub settings = GlobalSettingsHub.getInstance();
        // Each slot pairs with the same slot in tearDown: 0 to 3 are statics read by reflection, 4
        // to 6 the settings exported back.
        saved[0] = ReflectionHelpers.getStaticField(TpmsHub.class, "sInstance");
        saved[1] = ReflectionHelpers.getStaticField(TpmsHub.class, "tpmsSensorList");
        saved[2] = ReflectionHelpers.getStaticField(TpmsHub.class, "tpmsBluetoothAddress");
        saved[3] = ReflectionHelpers.getStaticField(ModuleRegistry.class, "sInstance");
        saved[4] = settings.getIsInDemoMode();
        saved[5] = settings.getSelectedPressureUnit();
        saved[6] = settings.getSelectedTemperatureUnit();
        // Known starting settings whatever earlier tests left: demo off, kPa and Celsius.
        settings.exportValue(GlobalSettingsHub.Key.DemoMode, false);
        settings.exportValue(GlobalSettingsHub.Key.PressureUnit, GlobalSettingsHub.PressureUnit.KPA);
        settings.exportValue(GlobalSettingsHub.Key.TemperatureUnit, GlobalSettingsHub.TemperatureUnit.CELSIUS);
        // With sInstance null, getInstance below builds a new hub over the fresh list and address.
        ReflectionHelpers.setStaticField(TpmsHub.class, "sInstance", null);
        ReflectionHelpers.setStaticField(TpmsHub.class, "tpmsSensorList", new TpmsSensorAllocationList());
        // One entry per byte of the six-byte receiver address that items 11 to 16 later fill.
        ReflectionHelpers.setStaticField(TpmsHub.class, "tpmsBluetoothAddress", new int[]{-1, -1, -1, -1, -1, -1});
        ReflectionHelpers.setStaticField(ModuleRegistry.class, "sInstance", null);
        // Installed before the hub is created, so any value sent from then on is recorded.
        controller = ControllerRecorder.install();
        hub = TpmsHub.getInstance();
        // The cast holds because the hub's manager is still the real TpmsBleManager; linkReceiver
        // only runs later, inside tests.
        bleManager = (TpmsBleManager) hub.getTpmsManager();
        // Runs anything the new hub posted to the main looper before a test starts.
        idle(0);
    }

    @After
    public void tearDown() throws Exception {
        // A main screen left open would keep its pagers on the hubs of later tests
        if (main != null)
            main.pause().stop().destroy();
        ControllerRecorder.remove();
        ReflectionHelpers.setStaticField(TpmsHub.class, "sInstance", saved[0]);
        ReflectionHelpers.setStaticField(TpmsHub.class, "tpmsSensorList", saved[1]);
        ReflectionHelpers.setStaticField(TpmsHub.class, "tpmsBluetoothAddress", saved[2]);
        ReflectionHelpers.setStaticField(ModuleRegistry.class, "sInstance", saved[3]);
        GlobalSettingsHub settings = GlobalSettingsHub.getInstance();
        settings.exportValue(GlobalSettingsHub.Key.DemoMode, saved[4]);
        settings.exportValue(GlobalSettingsHub.Key.PressureUnit, saved[5]);
        settings.exportValue(GlobalSettingsHub.Key.TemperatureUnit, saved[6]);
    }


    /**
     * Replaces the hub's private tpmsBleManager by reflection, so the link state the hub sees is
     * whatever the returned Receiver's linked says.
     */
    private Receiver linkReceiver() throws Exception {
        Receiver receiver = new Receiver();
        Field field = TpmsHub.class.getDeclaredField("tpmsBleManager");
        field.setAccessible(true);
        field.set(hub, receiver);
        return receiver;
    }

    private static void idle(long millis) {
        // Advances the paused main looper's clock by millis and runs each task due by then;
        // idle(0) runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A normal sensor frame from sensor 1.2.3.id4, checksum included. */
    static byte[] frame(int id4, int pressureRaw, int tempRaw, boolean batteryLow) {
        byte[] b = {77, (byte) (batteryLow ? 0x20 : 0), 0, 1, 2, 3, (byte) id4, (byte) pressureRaw, (byte) tempRaw, 0};
        b[9] = TpmsPacket.calculateChecksum(b);
        return b;
    }

    /** Delivers a frame the way a BLE notification does: into the real manager's data callback. */
    private void notifyFromReceiver(byte[] frame) throws Exception {
        // Reaches the private callback so a frame takes the notification path, with a null device.
        Field field = TpmsBleManager.class.getDeclaredField("dataCallback");
        field.setAccessible(true);
        ((TpmsDataCallback) field.get(bleManager)).onDataReceived(null, new Data(frame));
        // Lets main-looper work started by the frame run before the caller asserts.
        idle(0);
    }

    /** The controller's reply for one module 8 item, on a thread of its own as the serial link's. */
    private static void controllerSends(int... itemThenData) throws Exception {
        // Takes the ints as item and value pairs, one set-value packet per pair, so callers pass
        // an even count; an odd one fails inside the thread, not in the test.
        Thread serial = new Thread(() -> {
            for (int i = 0; i < itemThenData.length; i += 2)
                TpmsHub.handleIncomingPacket(new ARBPacket(ARBPacket.COMMAND_SET_VALUE, 8, itemThenData[i], itemThenData[i + 1]));
        });
        serial.start();
        // Waits for every packet to be handled; work the hub posts to the main looper still needs
        // idle, as the address case in the exchange test shows.
        serial.join();
    }

    /**
     * Builds the registry module's panel for a type inside a fresh plain Activity and attaches it
     * to that activity's content.
     */
    private View panel(int type) {
        Activity activity = screens.open(Activity.class);
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        View panel = ModuleRegistry.getInstance().getModuleForType(type).createPanelView(activity, container);
        container.addView(panel);
        return panel;
    }

    private static String text(View root, int id) {
        // Throws ClassCastException if the id is not a TextView and NullPointerException if no
        // such view exists.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Opens the settings screen for one module type through the ARG_TPMS_MODULE_TYPE extra.
     */
    private TpmsSettingsActivity settings(int moduleType) {
        return screens.open(TpmsSettingsActivity.class,
                new Intent().putExtra(TpmsModule.ARG_TPMS_MODULE_TYPE, moduleType));
    }

    /** Types into a settings field and leaves it, past the screen's 100 ms export throttle. */
    private static void enter(Activity activity, int id, String value) throws Exception {
        // A plain sleep, not looper time, so consecutive calls are spaced apart and the lastSet
        // checks after them see each export.
        Thread.sleep(120);
        ARBEditText field = activity.findViewById(id);
        field.setText(value);
        // Calls the field's focus listener directly with hasFocus false, the step that exports the
        // typed text.
        field.getOnFocusChangeListener().onFocusChange(field, false);
    }

    /** A finger's tap, which (unlike performClick) does nothing on a view that takes no clicks. */
    private static void tap(View view) {
        // Both events share one down time; the up comes 50 ms later at the same point (1, 1), so
        // the view sees one short tap.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        idle(0);
    }

    /**
     * Clicks the positive button of the AlertDialog shown last, then lets its posted work run.
     */
    private static void confirmLatestDialog() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    private static boolean shows(ViewPager pager, Module module) {
        // Compares the module on the pager's current page by identity with the given one.
        return ((SplitPanelPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()) == module;
    }

    @Test
    public void sensorPacketReachesItsTyreOnThePanelInTheChosenUnits() throws Exception {
        controllerSends(50, 0x0102, 51, 0x0305);
        GlobalSettingsHub.getInstance().exportValue(GlobalSettingsHub.Key.PressureUnit, GlobalSettingsHub.PressureUnit.PSI);
        GlobalSettingsHub.getInstance().exportValue(GlobalSettingsHub.Key.TemperatureUnit, GlobalSettingsHub.TemperatureUnit.FAHRENHEIT);
        // The panel is built after both unit changes and shows the following frame in psi and °F.
        View panel = panel(Module.ModuleType.TPMS_VEHICLE);
        assertEquals(panel.getContext().getString(R.string.tpms_title_vehicle), text(panel, R.id.tpms_title_text));

        // 88 is 240.67 kPa (34.9 psi), 90 is 30 °C (86 °F)
        notifyFromReceiver(frame(5, 88, 90, false));
        View frontLeft = panel.findViewById(R.id.tyre_front_left);
        // 34.9 psi is shown rounded to a whole number.
        assertEquals("35", text(frontLeft, R.id.pressure_value));
        assertEquals("psi", text(frontLeft, R.id.pressure_unit));
        assertEquals("86", text(frontLeft, R.id.temp_value));
        assertEquals("°F", text(frontLeft, R.id.temp_unit));
        // Rear right has no sensor allocated, so it shows 0.
        assertEquals("0", text(panel.findViewById(R.id.tyre_rear_right), R.id.pressure_value));

        // Bar keeps one decimal; another sensor's packet leaves this tyre alone
        GlobalSettingsHub.getInstance().exportValue(GlobalSettingsHub.Key.PressureUnit, GlobalSettingsHub.PressureUnit.BAR);
        notifyFromReceiver(frame(6, 40, 60, false));
        notifyFromReceiver(frame(5, 88, 91, false));
        // 240.67 kPa is 2.4067 bar, shown as 2.4.
        assertEquals("2.4", text(frontLeft, R.id.pressure_value));
        assertEquals("87", text(frontLeft, R.id.temp_value));
    }

    @Test
    public void learningASensorToAPositionAndSwappingTwo() throws Exception {
        // The link stays up from the start; the disconnect at the end is checked through the hub
        // and the screen.
        linkReceiver();
        controllerSends(56, 0x0B0C, 57, 0x0D0E);
        TpmsSettingsActivity activity = settings(Module.ModuleType.TPMS_VEHICLE);
        TpmsSensorButton frontLeft = activity.findViewById(R.id.tpms_setting_front_left);
        TpmsSensorButton rearRight = activity.findViewById(R.id.tpms_setting_rear_right);

        // Learn: only positions holding a sensor show ON
        activity.findViewById(R.id.tpms_sensor_learn).performClick();
        assertEquals(TpmsSensorButton.State.OFF, frontLeft.getButtonState());
        assertEquals(TpmsSensorButton.State.ON, rearRight.getButtonState());
        // Choosing the empty front-left position asks for confirmation; after it the latest dialog
        // is the scanning one, kept to read its message later.
        frontLeft.performClick();
        confirmLatestDialog();
        AlertDialog scanning = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        notifyFromReceiver(frame(7, 88, 90, false));
        notifyFromReceiver(frame(7, 88, 90, false));
        idle(10000);

        assertEquals(activity.getString(R.string.tpms_learn_sensor_found), text(scanning.getWindow().getDecorView(), R.id.message));
        assertEquals(TpmsSensorButton.State.ON, frontLeft.getButtonState());
        // Learning writes the new id to the controller: item 50 keeps 0x0102 since 1.2 is
        // unchanged, and item 51 becomes 0x0307.
        assertEquals("1.2.3.7", TpmsHub.getSensorId(50).formattedString());
        assertEquals(0x0102, controller.lastSet(8, 50));
        assertEquals(0x0307, controller.lastSet(8, 51));

        // Swap front left with rear right
        activity.findViewById(R.id.tpms_sensor_swap).performClick();
        // Rear left holds no sensor, so it cannot be picked for a swap.
        assertEquals(TpmsSensorButton.State.DISABLED, ((TpmsSensorButton) activity.findViewById(R.id.tpms_setting_rear_left)).getButtonState());
        // The two positions are picked in turn, then the dialog is confirmed.
        rearRight.performClick();
        frontLeft.performClick();
        confirmLatestDialog();
        assertEquals("11.12.13.14", TpmsHub.getSensorId(50).formattedString());
        assertEquals("1.2.3.7", TpmsHub.getSensorId(56).formattedString());
        // Each half moves with its sensor: item 50 now carries 0x0B0C and item 57 carries 0x0307.
        assertEquals(0x0B0C, controller.lastSet(8, 50));
        assertEquals(0x0307, controller.lastSet(8, 57));
        // Allocation positions count items from 50: item 50 is position 0 and item 56 is position
        // 6.
        assertEquals(0, TpmsHub.getTpmsSensorList().findSensorPosition("11.12.13.14"));
        assertEquals(6, TpmsHub.getTpmsSensorList().findSensorPosition("1.2.3.7"));

        // Disconnect forgets the receiver, name included, and locks the sensor tools
        hub.exportValue(TpmsHub.Key.TpmsBluetoothName, "LINXTPMS 1");
        // Waits out the 100 ms throttle after the name export before the disconnect click.
        Thread.sleep(120);
        activity.findViewById(R.id.tpms_disconnect_button).performClick();
        assertEquals("", hub.getTpmsBluetoothName());
        assertEquals("", hub.getTpmsBluetoothAddress());
        // Learn is disabled once the hub has no receiver.
        assertFalse(activity.findViewById(R.id.tpms_sensor_learn).isEnabled());
    }

    @Test
    public void aModesTargetPressureAndThePressureAlarmPastIt() throws Exception {
        // Kept to check at the end that the alarm path left the link up.
        Receiver receiver = linkReceiver();
        controllerSends(50, 0x0102, 51, 0x0305);
        TpmsSettingsActivity activity = settings(Module.ModuleType.TPMS_VEHICLE);
        // Item 20 receives mode 1's front target and item 5 the alarm offset, both as typed.
        enter(activity, R.id.tpms_settings_mode1_front_pressure_alert, "240");
        enter(activity, R.id.tpms_settings_alert_pressure_value, "20");
        assertEquals(240, controller.lastSet(8, 20));
        assertEquals(20, controller.lastSet(8, 5));
        // Settings are closed before the main screen is built.
        activity.finish();

        // The alarm is raised over the main screen, whose "show" brings the tyre panel to a side
        main = Robolectric.buildActivity(MainActivity.class).setup();
        idle(0);
        MainActivity screen = main.get();
        TpmsModule vehicle = (TpmsModule) ModuleRegistry.getInstance().getModuleForType(Module.ModuleType.TPMS_VEHICLE);
        FrameLayout container = new FrameLayout(screen);
        // The panel sits in a container that is never attached to the main screen; its views are
        // read directly.
        View panel = vehicle.createPanelView(screen, container);
        Button modeButton = panel.findViewById(R.id.tpms_mode_button);
        // Drives the mode button through the module's click handler instead of a tap, which opens
        // the mode menu.
        vehicle.handleOnButtonClick(modeButton, modeButton.getId(), container);
        assertEquals(View.VISIBLE, panel.findViewById(R.id.modePanel).getVisibility());
        Button option2 = panel.findViewById(R.id.tpms_option_2);
        assertEquals(hub.getModeText(12, 1), option2.getText().toString());
        // The second option is mode index 1, whose front target was set to 240 above; picking it
        // closes the menu and labels the button with that mode.
        option2.performClick();
        assertEquals(1, hub.getMode(12));
        assertEquals(View.GONE, panel.findViewById(R.id.modePanel).getVisibility());
        assertEquals(hub.getModeText(12, 1), modeButton.getText().toString());

        // 240.67 kPa is on target; a stranger's low battery raises nothing
        notifyFromReceiver(frame(5, 88, 90, false));
        notifyFromReceiver(frame(9, 88, 90, true));
        assertNull(ShadowAlertDialog.getLatestDialog());

        // 73 is 199.42 kPa, more than 20 below 240
        notifyFromReceiver(frame(5, 73, 90, false));
        // The front-left pressure frame's background turns red for this under-inflation.
        View pressure = panel.findViewById(R.id.tyre_front_left).findViewById(R.id.tpms_pressure_frame);
        assertEquals(screen.getResources().getColor(R.color.red), ((ColorDrawable) pressure.getBackground()).getColor());
        AlertDialog alarm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(alarm.isShowing());
        // The message is the tyre position's name followed by the under-inflated text.
        assertEquals(screen.getString(R.string.tpms_vehicle_left_front) + " " + screen.getString(R.string.tpms_alert_pressure_underinflated),
                shadowOf(alarm).getMessage().toString());
        // After the negative button and one second of looper time, the vehicle module must be on
        // the current page of the left or right pager.
        alarm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(1000);
        assertTrue(shows(screen.findViewById(R.id.left_pager), vehicle) || shows(screen.findViewById(R.id.right_pager), vehicle));
        // Handling the alarm did not disconnect the receiver.
        assertTrue(receiver.linked);
    }

    @Test
    public void aTrailersNameAndType() throws Exception {
        // For a trailer module the trailer details show and the mode 0 rear layout is hidden.
        TpmsSettingsActivity activity = settings(Module.ModuleType.TPMS_TRAILER);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tpms_trailer_details).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.tpms_settings_mode0_rear_layout).getVisibility());

        // Trailer 2 starts as a single-axle boat trailer
        activity.findViewById(R.id.tpms_trailer2).performClick();
        assertEquals(2, hub.getSelectedTrailer());
        assertTrue(((AccessoryImageButton) activity.findViewById(R.id.tpms_type_boat_single)).isChecked());
        // The name reaches both the hub and the trailer 2 selector's label.
        enter(activity, R.id.tpms_setting_trailer_name, "Horse float");
        assertEquals("Horse float", hub.getTrailerName(2));
        assertEquals("Horse float", text(activity.getWindow().getDecorView(), R.id.tpms_trailer2));

        Thread.sleep(120);
        // A real tap, so the axle toggle must be clickable for the type to change; the boat
        // trailer stays a boat, now tandem.
        tap(activity.findViewById(R.id.tpms_trailer_tandem));
        assertEquals(TpmsHub.TpmsType.TRAILER_BOAT_TANDEM, hub.getTrailerType());
        // Changing body type keeps the tandem axle, unchecks the boat button and hides the
        // single-axle caravan choice.
        activity.findViewById(R.id.tpms_type_caravan_tandem).performClick();
        assertEquals(TpmsHub.TpmsType.TRAILER_CARAVAN_TANDEM, hub.getTrailerType());
        assertFalse(((AccessoryImageButton) activity.findViewById(R.id.tpms_type_boat_tandem)).isChecked());
        assertEquals(View.GONE, activity.findViewById(R.id.tpms_type_caravan_single).getVisibility());

        View panel = panel(Module.ModuleType.TPMS_TRAILER);
        ImageView overview = panel.findViewById(R.id.tpms_overview_icon);
        // Robolectric records which drawable resource the image came from; here the caravan tandem
        // overview.
        assertEquals(R.drawable.ic_tpms_overview_caravan_tandem, shadowOf(overview.getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, panel.findViewById(R.id.tyre_front_left).getVisibility());

        // A single axle keeps the caravan and shows the rear pair only
        Thread.sleep(120);
        // Spaced from the earlier export by the sleep above, like the first axle tap.
        tap(activity.findViewById(R.id.tpms_trailer_single));
        assertEquals(TpmsHub.TpmsType.TRAILER_CARAVAN_SINGLE, hub.getTrailerType());
        // A fresh panel is built so it reads the new type.
        panel = panel(Module.ModuleType.TPMS_TRAILER);
        // INVISIBLE rather than GONE, so the front pair keeps its place in the layout.
        assertEquals(View.INVISIBLE, panel.findViewById(R.id.tyre_front_left).getVisibility());
        assertEquals(View.VISIBLE, panel.findViewById(R.id.tyre_rear_left).getVisibility());
    }

    @Test
    public void controllerExchangeOfTheAllocationAndTheReceiverAddress() throws Exception {
        // The link is down before anything arrives; the stored address below is expected to lead
        // to exactly one connect request.
        Receiver receiver = linkReceiver();
        receiver.linked = false;
        View panel = panel(Module.ModuleType.TPMS_VEHICLE);

        // Trailer 3's second spare is the last pair of items
        controllerSends(96, 0xABCD, 97, 0x1234);
        // The two controller values come back as received, and together they make a valid id.
        assertEquals(0xABCD, TpmsHub.getSensorId(96).getControllerValue1());
        assertEquals(0x1234, TpmsHub.getSensorId(96).getControllerValue2());
        assertTrue(TpmsHub.getSensorId(96).isValid());
        // Item 94, the pair before, stays unallocated.
        assertFalse(TpmsHub.getSensorId(94).isValid());

        // The stored receiver address is taken up, and connected to, on the main thread
        List<Thread> threads = new ArrayList<>();
        // Records the thread of each hub change notification; only the first is checked.
        hub.addObserver((key, value, oldValue) -> threads.add(Thread.currentThread()));
        // Items 11 to 16 carry the six address bytes in order, giving 00:1A:2B:3C:4D:5E.
        controllerSends(11, 0x00, 12, 0x1A, 13, 0x2B, 14, 0x3C, 15, 0x4D, 16, 0x5E);
        // No connect happens while the serial thread runs; it waits for the main looper.
        assertTrue(receiver.connects.isEmpty());
        idle(0);
        assertEquals("00:1A:2B:3C:4D:5E", hub.getTpmsBluetoothAddress());
        assertEquals(1, receiver.connects.size());
        assertEquals("00:1A:2B:3C:4D:5E", receiver.connects.get(0));
        // The first change reaches observers on the main looper's thread, not the serial one.
        assertEquals(Looper.getMainLooper().getThread(), threads.get(0));
        // The vehicle panel built before the exchange still shows its title.
        assertEquals(panel.getContext().getString(R.string.tpms_title_vehicle), text(panel, R.id.tpms_title_text));

        // Settings items land in their keys; a removed sensor is cleared on the controller
        controllerSends(17, 250, 4, 95);
        idle(0);
        // Item 17's 250 lands in SpareAlertPressure, and item 4's 95 reads back as a 35 °C
        // temperature alarm.
        assertEquals(250, hub.getIntValue(TpmsHub.Key.SpareAlertPressure));
        assertEquals(35, hub.getTpmsAlertTempValueInC());
        // Typing 25.5 in settings sends 86 for item 4.
        enter(settings(Module.ModuleType.TPMS_VEHICLE), R.id.tpms_settings_alert_temp, "25.5");
        assertEquals(86, controller.lastSet(8, 4));
        // Removing the allocation zeroes both items of the pair on the controller.
        hub.removeSensor(96);
        assertEquals(0, controller.lastSet(8, 96));
        assertEquals(0, controller.lastSet(8, 97));
        assertFalse(TpmsHub.getSensorId(96).isValid());
    }

    @Test
    public void demoSensorsArriveAndStayLive() throws Exception {
        // Demo mode is set in the global settings as well as on the hub.
        GlobalSettingsHub.getInstance().exportValue(GlobalSettingsHub.Key.DemoMode, true);
        hub.enableDemoMode();
        assertTrue(hub.isTpmsDemo());
        for (int i = 1; i <= 9; i++)
            assertTrue(hub.getCurrentData("0.0.0." + i).isValid());

        View panel = panel(Module.ModuleType.TPMS_VEHICLE);
        // Marks the vehicle module visible before any time passes.
        ModuleRegistry.getInstance().getModuleForType(Module.ModuleType.TPMS_VEHICLE).setVisibility(true);
        TpmsPacket first = hub.getCurrentData("0.0.0.1");
        // Ages the first sensor's data by ten minutes, so freshness after idle can only come from
        // a demo update.
        first.setDateTime(System.currentTimeMillis() - 10 * 60 * 1000);
        // Five seconds of main-looper time, one demo period.
        idle(5000);

        // Every 5 s each demo sensor moves and is fresh again
        assertTrue(first.getDateTime() > System.currentTimeMillis() - 60 * 1000);
        int temperature = first.getTemperatureInC();
        // Values stay within 15 to 40 °C and 130 to 300 kPa.
        assertTrue(temperature >= 15 && temperature <= 40);
        double pressure = first.getPressureInkPa();
        assertTrue(pressure >= 130 && pressure <= 300);
        TextView temp = panel.findViewById(R.id.tyre_front_left).findViewById(R.id.temp_value);
        assertEquals(String.valueOf(temperature), temp.getText().toString());
        assertNotEquals(panel.getResources().getColor(R.color.light_grey), temp.getCurrentTextColor());
    }

    @Test
    public void fullscreenShowsTheTyresLargeWithTheModeMenuAndSettings() {
        // Module type 13 gives the trailer title; for_left_panel false is passed on to the
        // settings screen opened later.
        TpmsFullscreenActivity activity = screens.open(TpmsFullscreenActivity.class, new Intent()
                .putExtra(TpmsModule.ARG_TPMS_MODULE_TYPE, 13).putExtra("for_left_panel", false));
        View root = activity.findViewById(R.id.root);
        assertEquals(activity.getString(R.string.tpms_title_trailer), text(root, R.id.tpms_title_text));
        TextView pressure = root.findViewById(R.id.tyre_rear_left).findViewById(R.id.pressure_value);
        // Tyre values use the extra large text size here.
        assertEquals(activity.getResources().getDimension(R.dimen.text_size_extra_large), pressure.getTextSize(), 0.1);

        // The mode button's XML onClick is acted on once the tap is confirmed; back closes the menu
        while (App.ignoreButtonPress())
            idle(1000);
        // Once App stops ignoring button presses, one more second passes before the tap.
        idle(1000);
        long now = SystemClock.uptimeMillis();
        // Down, click, then up, all with the same down time.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        root.findViewById(R.id.tpms_mode_button).performClick();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        idle(1000);
        assertEquals(View.VISIBLE, root.findViewById(R.id.modePanel).getVisibility());
        // Back only hides the open menu.
        activity.onBackPressed();
        assertEquals(View.GONE, root.findViewById(R.id.modePanel).getVisibility());

        // A long press opens this panel's settings
        now = SystemClock.uptimeMillis();
        // A down with no up, held for one second of looper time, counts as a long press.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        idle(1000);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(TpmsSettingsActivity.class.getName(), settings.getComponent().getClassName());
        // The settings intent carries the same module type and the false for_left_panel.
        assertEquals(13, settings.getIntExtra(TpmsModule.ARG_TPMS_MODULE_TYPE, 0));
        assertFalse(settings.getBooleanExtra("for_left_panel", true));
    }

    @Test
    public void packetRules() {
        // A frame with id4 200 and a low battery; 88 and 90 decode as in the first test.
        TpmsPacket packet = new TpmsPacket(frame(200, 88, 90, true));
        assertTrue(packet.isValid());
        assertEquals("1.2.3.200", packet.getSensorID());
        assertEquals(240.67, packet.getPressureInkPa(), 0.01);
        assertEquals(30, packet.getTemperatureInC());
        assertTrue(packet.isBatteryLow());
        assertFalse(new TpmsPacket(frame(200, 88, 90, false)).isBatteryLow());
        assertTrue(Math.abs(packet.getDateTime() - System.currentTimeMillis()) < 60 * 1000);

        byte[] learn = frame(1, 88, 90, false);
        // A first byte of 76 is accepted once the checksum is redone; 78 is not.
        learn[0] = 76;
        learn[9] = TpmsPacket.calculateChecksum(learn);
        assertTrue(new TpmsPacket(learn).isValid());
        byte[] other = learn.clone();
        other[0] = 78;
        other[9] = TpmsPacket.calculateChecksum(other);
        assertFalse(new TpmsPacket(other).isValid());
        // Changing the pressure byte without redoing the checksum makes the frame invalid.
        learn[7]++;
        assertFalse(new TpmsPacket(learn).isValid());
        // Nine zero bytes, one short of a frame, are invalid.
        assertFalse(new TpmsPacket(new byte[9]).isValid());

        // Learning reads packets back from their Base64 form
        TpmsPacket copy = TpmsPacket.CreateFromBase64(android.util.Base64.encodeToString(packet.getByteData(), android.util.Base64.DEFAULT));
        // The Base64 round trip keeps both the id and the time.
        assertEquals(packet.getSensorID(), copy.getSensorID());
        assertEquals(packet.getDateTime(), copy.getDateTime());
    }

    @Test
    public void allocationRules() throws Exception {
        TpmsSensorAllocationList list = TpmsHub.getTpmsSensorList();
        // The fresh list from setUp leaves item 50 unallocated.
        assertFalse(TpmsHub.getSensorId(50).isValid());

        // A new sensor in a position takes the old one's place in the lookup too
        hub.addSensorId(50, TpmsSensorId.createFromString("1.2.3.4"));
        // The second add replaces the first.
        hub.addSensorId(50, TpmsSensorId.createFromString("1.2.3.5"));
        assertEquals(-1, list.findSensorPosition("1.2.3.4"));
        assertEquals(0, list.findSensorPosition("1.2.3.5"));
        hub.removeSensor(50);
        assertEquals(-1, list.findSensorPosition("1.2.3.5"));
        assertFalse(TpmsHub.getSensorId(50).isValid());

        // The same when the controller sends the new sensor half by half
        controllerSends(50, 0x0102, 51, 0x0304, 50, 0x0102, 51, 0x0306);
        assertEquals(-1, list.findSensorPosition("1.2.3.4"));
        assertEquals(0, list.findSensorPosition("1.2.3.6"));

        // Trailer spares belong to their trailer
        assertTrue(list.isSensorIdSpareTyre(70 - 50));
        // List indices are items minus 50: 20 is item 70, 46 is item 96 and 8 is item 58, the
        // vehicle's first spare.
        assertTrue(list.isSensorIdTrailer(70 - 50));
        assertTrue(list.isSensorIdTrailer(96 - 50));
        assertFalse(list.isSensorIdTrailer(58 - 50));
        assertTrue(list.isSensorIdFromTrailerNum(96 - 50, 3));
        hub.setSelectedTrailer(3);
        // With trailer 3 selected these arguments give items 96 and 86.
        assertEquals(96, hub.getParameterSensorIdPosition(false, false, 2, 3));
        assertEquals(86, hub.getParameterSensorIdPosition(true, true, 0, 3));

        // Pressure alarms: outside target ± offset, and only with both set
        assertFalse(TpmsHub.isPressureUnderInflated(240, 200));
        // Before this export a fresh hub has no offset, so 200 against 240 raised nothing.
        hub.exportValue(TpmsHub.Key.TpmsPressureAlertInflation, 20);
        // Limits are strict: 219 is under 240 minus 20 and 220 is not; 261 is over 260. A target
        // of 0 raises nothing.
        assertTrue(TpmsHub.isPressureUnderInflated(240, 219));
        assertFalse(TpmsHub.isPressureUnderInflated(240, 220));
        assertTrue(TpmsHub.isPressureOverInflated(240, 261));
        assertFalse(TpmsHub.isPressureOverInflated(0, 261));
    }

    @Test
    public void alarmsNameTheTyreAndFollowTheControllersTargets() throws Exception {
        // The hub sees a linked Receiver.
        linkReceiver();
        TpmsSettingsActivity activity = settings(Module.ModuleType.TPMS_VEHICLE);
        // Vehicle spare 1, and trailer 1's and trailer 2's first spares
        controllerSends(58, 0x0102, 59, 0x0311, 70, 0x0102, 71, 0x0312, 82, 0x0102, 83, 0x0313, 17, 250, 5, 20);
        idle(0);

        // The spare's target comes from the controller
        notifyFromReceiver(frame(0x11, 73, 90, false));
        // 73 reads 199.42 kPa, below 250 minus 20, so the spare's alarm has the vehicle title and
        // the spare's name.
        AlertDialog alarm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.tpms_title_vehicle), shadowOf(alarm).getTitle().toString());
        assertEquals(hub.getTpmsSpare1Name(12) + " " + activity.getString(R.string.tpms_alert_pressure_underinflated),
                shadowOf(alarm).getMessage().toString());
        // Dismissed with the positive button before the trailer frames.
        alarm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);

        // A spare of the hitched trailer is a trailer tyre; the other trailer's spare stays quiet
        notifyFromReceiver(frame(0x13, 88, 90, true));
        assertEquals(alarm, ShadowAlertDialog.getLatestDialog());
        notifyFromReceiver(frame(0x12, 88, 90, true));
        alarm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.tpms_title_trailer), shadowOf(alarm).getTitle().toString());
        assertEquals(activity.getString(R.string.tpms_alert_battery) + " " + hub.getTpmsSpare1Name(13, 1),
                shadowOf(alarm).getMessage().toString());
    }
}
