/*
 * Runs a scan that learns one sensor's id. start makes a new TpmsLearningPacketCounter and
 * schedules a check every 10 s; incomingData feeds it packets only while scanning. The scan ends
 * at the first check that finds at least one unique packet, at the first check once 40 s have
 * passed, or when the connection drops. The outcome goes to OnSensorCallback: more than one unique
 * packet gives multipleSensorsFound, exactly one with a valid id gives sensorFound, and anything
 * else gives noSensorDataDetected.
 */
package au.com.belrevik.app.tpms;

import android.os.Handler;
import android.util.Log;

import au.com.belrevik.app.tpms.packet.TpmsPacket;

public class TpmsLearningData {
    private static final String TAG = "TpmsLearningData";

    private TpmsLearningPacketCounter learningPacketCounter;
    private OnSensorCallback sensorCallback;

    private final long checkDuration = 10000;
    /**
     * 4 × 10000 = 40000 ms, so checks fall near 10, 20, 30 and 40 s, and the last normally ends
     * the scan because a posted delay is at least the requested time.
     */
    private final long timeoutDuration = checkDuration * 4;
    private long timeoutTime = 0;
    private boolean isScanning = false;

    private Handler timeoutHandler = new Handler();
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Without a callback the check returns without rescheduling, so isScanning stays true.
            if (sensorCallback != null) {
                 if(! TpmsHub.getInstance().getTpmsManager().isTpmsConnected()) {
                    stop();
                    sensorCallback.connectionLost();
                    return;
                }

                int uniquePackets = learningPacketCounter.getNumberOfUniquePackets();
                // Scanning continues only while no packet has been seen; one or more at any check
                // ends it.
                if(System.currentTimeMillis() < timeoutTime && uniquePackets < 1) {
                    timeoutHandler.postDelayed(timeoutRunnable, checkDuration);
                } else {
                    stop();
                    if(uniquePackets > 1) {
                        sensorCallback.multipleSensorsFound();
                    } else if(uniquePackets == 1) {
                        String sensorId = learningPacketCounter.getLearnedSensorId();
                        // A null or invalid id falls through to noSensorDataDetected.
                        if (sensorId != null) {
                            TpmsSensorId sensorIdObj = TpmsSensorId.createFromString(sensorId);
                            if(sensorIdObj != null && sensorIdObj.isValid()) {
                                Log.d(TAG, "Found sensor, Callback invoked. " + sensorIdObj.toString());
                                sensorCallback.sensorFound(sensorIdObj);
                                return;
                            } else {
                                Log.e(TAG, "Found sensor, however ID was not valid. " + sensorId);
                            }
                        }
                        sensorCallback.noSensorDataDetected();
                    } else {
                        sensorCallback.noSensorDataDetected();
                    }
                }
            }
        }
    };

    TpmsLearningData() {

    }

    public void setSensorCallback(OnSensorCallback callback) {
        sensorCallback = callback;
    }

    public void start() {
        timeoutTime = System.currentTimeMillis() + timeoutDuration;
        learningPacketCounter = new TpmsLearningPacketCounter();
        timeoutHandler.postDelayed(timeoutRunnable, checkDuration);
        isScanning = true;
    }

    public void stop() {
        // Passing null drops every pending post on this handler, so no further check runs.
        timeoutHandler.removeCallbacksAndMessages(null);
        isScanning = false;
    }

    public void incomingData(TpmsPacket packet) {
        // Packets before start, after stop or without a counter are dropped.
        if(packet != null && learningPacketCounter != null && isScanning == true) {
            learningPacketCounter.addData(packet);
        }
    }

    interface OnSensorCallback {
        void sensorFound(TpmsSensorId sensorId);
        void multipleSensorsFound();
        void noSensorDataDetected();
        void connectionLost();
    }
}
