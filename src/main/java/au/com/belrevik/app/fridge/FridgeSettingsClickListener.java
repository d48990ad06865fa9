/*
 * Forwards a click on a discovered-device item to FridgeSettingsActivity.onDeviceItemClick,
 * bundling the two layouts, the boolean, the hub, the device and the button captured at
 * construction with the view that was clicked. Because every field is final, each list item needs
 * its own listener bound to its own device.
 */
package au.com.belrevik.app.fridge;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import au.com.belrevik.app.blecommon.DiscoveredBluetoothDevice;

public final class FridgeSettingsClickListener implements View.OnClickListener {

    private final FridgeSettingsActivity fridgeSettingsActivity;
    private final LinearLayout firstLayout;
    private final LinearLayout secondLayout;
    private final boolean flag;
    private final FridgeHub fridgeHub;
    private final DiscoveredBluetoothDevice discoveredBluetoothDevice;
    private final Button button;

    public FridgeSettingsClickListener(FridgeSettingsActivity fridgeSettingsActivity, LinearLayout linearLayout, LinearLayout linearLayout2, boolean z, FridgeHub fridgeHub, DiscoveredBluetoothDevice discoveredBluetoothDevice, Button button) {
        this.fridgeSettingsActivity = fridgeSettingsActivity;
        this.firstLayout = linearLayout;
        this.secondLayout = linearLayout2;
        // Passed through unchanged; its meaning is decided only by onDeviceItemClick.
        this.flag = z;
        this.fridgeHub = fridgeHub;
        this.discoveredBluetoothDevice = discoveredBluetoothDevice;
        this.button = button;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        // The clicked view is appended last; nothing is checked or changed before the call.
        this.fridgeSettingsActivity.onDeviceItemClick(this.firstLayout, this.secondLayout, this.flag, this.fridgeHub, this.discoveredBluetoothDevice, this.button, view);
    }
}
