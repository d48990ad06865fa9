/*
 * Keeps the latest packet for each sensor in a map keyed by the packet's getSensorID() value, so
 * saving a packet replaces any earlier one for the same sensor. Lookups return null for unknown
 * ids, and pruneStaleData drops entries by packet age.
 */
package au.com.belrevik.app.tpms;

import au.com.belrevik.app.tpms.packet.TpmsPacket;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class TpmsSensorStateData {

    private static final String TAG = "TpmsSensorStateData";

    private HashMap<String, TpmsPacket> tpmsStateMap = new HashMap<>();

    public TpmsSensorStateData() {
    }

    public TpmsPacket getTpmsPacketFromSensorId(String sensorId) {
        if (tpmsStateMap.containsKey(sensorId)) {
            return tpmsStateMap.get(sensorId);
        }

        return null;
    }

    public void saveTpmsData(TpmsPacket packet) {
        String sensorId = packet.getSensorID();
        tpmsStateMap.put(sensorId, packet);
    }

    /**
     * An entry is removed once its getDateTime() plus 300000 (five minutes in milliseconds) falls
     * before System.currentTimeMillis(), so the stored times must be epoch milliseconds.
     */
    public void pruneStaleData() {
        Iterator iterator = tpmsStateMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            TpmsPacket tpmsPacket = (TpmsPacket) entry.getValue();

            // drop packets older than 5 minutes
            if (tpmsPacket.getDateTime() + 300000L < System.currentTimeMillis()) {
                iterator.remove();
            }
        }
    }

    public void reset() {
        tpmsStateMap.clear();
    }
}
