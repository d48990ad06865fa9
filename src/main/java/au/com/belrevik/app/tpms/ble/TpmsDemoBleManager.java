/*
 * Simulates a TPMS connection without Bluetooth. Connect and disconnect only flip a local flag and
 * notify TpmsHub with a null device. Each requestData call random-walks the temperature, pressure
 * and battery flag of nine simulated sensors and pushes every updated packet into TpmsHub, which
 * feeds the next call's starting values. isDemoMode returns true, so callers can tell this manager
 * from the Bluetooth one.
 */
package au.com.belrevik.app.tpms.ble;

import android.content.Context;
import android.util.Log;

import au.com.belrevik.app.blecommon.DiscoveredBluetoothDevice;
import au.com.belrevik.app.tpms.TpmsHub;
import au.com.belrevik.app.tpms.packet.TpmsPacket;

import java.util.Random;

public class TpmsDemoBleManager implements ITpmsBleManager {
    /** Tag for logging activity. */
    protected static final String TAG = "TpmsDemoBleManager";
    private Random random;
    private long timeConnected = 0;
    private boolean isConnected = false;


    public TpmsDemoBleManager(final Context context) {
        random = new Random();
        // Starts out reporting connected without notifying TpmsHub; only the connect methods send
        // onDeviceConnected.
        isConnected = true;
    }

    @Override
    public void connectToTpms(DiscoveredBluetoothDevice device) {
        TpmsHub.getInstance().onDeviceConnected(null);
        isConnected = true;
    }

    @Override
    public void connectToTpms(String macAddress) {
        TpmsHub.getInstance().onDeviceConnected(null);
        isConnected = true;
    }

    @Override
    public void disconnectTpms() {
        TpmsHub.getInstance().onDeviceDisconnected(null);
        isConnected = false;
    }

    @Override
    public boolean isTpmsConnected() {
        return isConnected;
    }

    @Override
    public void requestData() {
        // Simulate a packet for each demo sensor
        for (int ii=1;ii<10;ii++) {

            // The previous packet comes back from TpmsHub, so values drift from call to call; a
            // fresh demo packet is made only the first time.
            TpmsPacket pp = TpmsHub.getInstance().getCurrentData(String.format("0.0.0.%d",ii));
            if (pp==null)
                pp = TpmsPacket.CreateDemoPacket(ii);

            Log.d(TAG, "Current temp : " + pp.getTemperatureInC());
            // nextInt(3) - 1 yields -1, 0 or +1 °C.
            int randomTemperatureChange = random.nextInt(3) - 1;
            int newTemperature = pp.getTemperatureInC() + randomTemperatureChange;
            // Readings outside 15–40 °C are snapped back inside the range: 41 becomes 38, and 14
            // becomes 17.
            if (newTemperature > 40)
                newTemperature = 38;
            else if (newTemperature < 15)
                newTemperature = 17;
            Log.d(TAG, "Current temp (new) : " + newTemperature);
            pp.setTemperatureInC(newTemperature);

            // nextInt(11) - 5 yields a change from -5 to +5 kPa.
            double pressureChange = random.nextInt(11) - 5;
            final double newPressure = pp.getPressureInkPa() + pressureChange;
            // Out-of-range results are reset rather than clamped: 298 + 5 = 303 becomes 290, and
            // 132 - 5 = 127 becomes 155.
            if (newPressure > 300)
                pp.setPressureInkPa(290);
            else if (newPressure < 130)
                pp.setPressureInkPa(155);
            else
                pp.setPressureInkPa(newPressure);

            // True with probability 1 in 25, since only the value 1 out of 0–24 matches.
            boolean randomLow = random.nextInt(25) == 1;
            pp.setBatteryLow(randomLow);
            pp.setDateTime(System.currentTimeMillis());

            Log.e(TAG, "Current pressure (new) : " + pp.getPressureInkPa());

            TpmsHub.getInstance().importPacketFromTpms(pp);
        }
    }


    @Override
    public void setDeviceHasConnected(boolean hasDeviceConnected) {
        // The flag argument is ignored; only the timestamp is recorded.
        timeConnected = System.currentTimeMillis();
    }

    @Override
    public long getTimeConnected() {
        return timeConnected;
    }

    @Override
    public boolean hasDeviceConnected() {
        return false;
    }

    @Override
    public boolean isDemoMode() {
        return true;
    }

}
