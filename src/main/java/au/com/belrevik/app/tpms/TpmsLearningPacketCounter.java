package au.com.belrevik.app.tpms;

import au.com.belrevik.app.tpms.packet.TpmsPacket;

import java.util.HashMap;

/*
    De-dupes and counts the number of times a TPMS packet is received by the app
    to determine which packet has been received often enough during the learning
    process to mark as being valid
 */
public class TpmsLearningPacketCounter {

    /**
     * Keyed by sensor ID, so repeat packets from one sensor share a single counter.
     */
    private HashMap<String, Integer> tpmsCountMap = new HashMap<>();


    /**
     * Add data to the packet counter map
     *
     * -Does nothing if packet data is empty
     * -If it's a duplicate, it's counter is incremented by one
     *
     * @param packet - The packet to add to the counter
     */
    public void addData(TpmsPacket packet) {
        if(packet == null) {
            return;
        }

        String sensor = packet.getSensorID();
        // A sensor seen for the first time starts at 1.
        int count = 1;

        if(tpmsCountMap.containsKey(sensor)) {
            count = tpmsCountMap.get(sensor) + 1;
            // The count wraps to 0 on reaching Integer.MAX_VALUE instead of overflowing to a
            // negative value.
            if(count == Integer.MAX_VALUE) {
                count = 0;
            }
        }

        tpmsCountMap.put(sensor, count);
    }

    /**
     * Retrieves the number of unique packets in the map
     * @return - The number of unique packets
     */
    public int getNumberOfUniquePackets() {
        return tpmsCountMap == null ? 0 : tpmsCountMap.size();
    }

    /**
     * Get the amount of times a packet has been added into the map
     * @param packet - The packet to check for
     * @return - The amount of times a packet has been added. 0 If not present in the map
     */
    public int getPacketCount(TpmsPacket packet) {
        if(packet == null) {
            return 0;
        }

        if(tpmsCountMap == null) {
            return 0;
        }

        String sensorId = packet.getSensorID();
        if(tpmsCountMap.containsKey(sensorId)) {
            // The reported count is the stored count modulo 1000, e.g. 1005 reads back as 5.
            return tpmsCountMap.get(sensorId) % 1000;
        }

        return 0;
    }

    /**
     * Returns the only sensor ID seen, or null when no sensor or more than one sensor has been
     * counted.
     */
    public String getLearnedSensorId() {
        if(getNumberOfUniquePackets() == 1) {
            return (String) tpmsCountMap.keySet().toArray()[0];
        }
        return null;
    }
}
