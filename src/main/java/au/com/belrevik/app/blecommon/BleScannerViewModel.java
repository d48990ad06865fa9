package au.com.belrevik.app.blecommon;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

/**
 * Scans for BLE devices with the platform scanner and keeps what it finds in the scanner state.
 * The scan is unfiltered: callers pick devices by name.
 */
public class BleScannerViewModel extends AndroidViewModel {
    private final BleScannerLiveData scannerState = new BleScannerLiveData();

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            String name = result.getScanRecord() != null ? result.getScanRecord().getDeviceName() : null;
            scannerState.deviceDiscovered(device, name != null ? name : device.getName());
        }
    };

    public BleScannerViewModel(Application application) {
        super(application);
    }

    public BleScannerLiveData getScannerState() {
        return scannerState;
    }

    /**
     * Starts scanning unless a scan already runs or Bluetooth is off.
     */
    public void startScan() {
        if (scannerState.isScanning()) {
            return;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled() || adapter.getBluetoothLeScanner() == null) {
            return;
        }
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setReportDelay(0)
                .build();
        adapter.getBluetoothLeScanner().startScan(null, settings, scanCallback);
        scannerState.scanningStarted();
    }

    /**
     * Stops the scan if one runs. The devices found stay listed.
     */
    public void stopScan() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (scannerState.isScanning() && adapter != null && adapter.isEnabled()) {
            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            if (scanner != null) {
                scanner.stopScan(scanCallback);
            }
        }
        scannerState.scanningStopped();
    }

    @Override
    protected void onCleared() {
        stopScan();
    }
}
