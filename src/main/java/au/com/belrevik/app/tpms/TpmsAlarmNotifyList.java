/*
 * Tracks which alarms are currently raised, one string key per sensor and alarm type, so each
 * shouldAlarm method returns true only when its condition first turns on. While the condition
 * holds, later calls return false because the key is already in the list. Once a reading no longer
 * meets the condition the key is removed, so the next occurrence reports true again.
 */
package au.com.belrevik.app.tpms;

import au.com.belrevik.app.tpms.packet.TpmsPacket;

import java.util.ArrayList;

public class TpmsAlarmNotifyList {
    public enum AlarmType {
        ALARM_PRESSURE,
        ALARM_TEMP,
        ALARM_BATTERY,
        ALARM_COMMS
    }

    private ArrayList<String> currentAlerts;

    public TpmsAlarmNotifyList() {
        currentAlerts = new ArrayList<>();
    }

    private String getAlarmKey(String sensorId, AlarmType type) {
        return String.format("%s-%d", sensorId, type.ordinal());
    }

    private boolean containsAlarm(String sensorId, AlarmType type) {
        return currentAlerts.contains(getAlarmKey(sensorId, type));
    }

    /**
     * Returns true only when the key was newly added; an alarm already raised is never added twice
     * and reports false.
     */
    private boolean setAlarm(String sensorId, AlarmType type) {
        boolean changed = false;
        if (containsAlarm(sensorId, type) == false) {
            currentAlerts.add(getAlarmKey(sensorId, type));
            changed = true;
        }
        return changed;
    }

    private void clearAlarm(String sensorId, AlarmType type) {
        // Removing a key that is not present leaves the list unchanged.
        currentAlerts.remove(getAlarmKey(sensorId, type));
    }

    boolean shouldAlarmBattery(TpmsPacket packet) {
        boolean changed = false;

        if (packet.isBatteryLow()) {
            changed = setAlarm(packet.getSensorID(), AlarmType.ALARM_BATTERY);
        } else {
            clearAlarm(packet.getSensorID(), AlarmType.ALARM_BATTERY);
        }

        return changed;
    }

    boolean shouldAlarmPressure(TpmsPacket packet, int targetPressure) {
        boolean changed = false;

        boolean isOverInflated = TpmsHub.isPressureOverInflated((float) targetPressure, (float) packet.getPressureInkPa());
        boolean isUnderInflated = TpmsHub.isPressureUnderInflated((float) targetPressure, (float) packet.getPressureInkPa());

        // A target of zero or below always clears the alarm, whatever the reading; otherwise any
        // out-of-range reading raises it.
        if (targetPressure <= 0 || (isUnderInflated == false && isOverInflated == false))
            clearAlarm(packet.getSensorID(), AlarmType.ALARM_PRESSURE);
        else if (isUnderInflated || isOverInflated)
            changed = setAlarm(packet.getSensorID(), AlarmType.ALARM_PRESSURE);

        return changed;
    }

    boolean shouldAlarmTemp(TpmsPacket packet, int maxTemp) {
        boolean changed = false;
        // The comparison is strict, so a temperature exactly equal to maxTemp clears the alarm.
        if (packet.getTemperatureInC() > maxTemp)
            changed = setAlarm(packet.getSensorID(), AlarmType.ALARM_TEMP);
        else
            clearAlarm(packet.getSensorID(), AlarmType.ALARM_TEMP);

        return changed;
    }

    boolean shouldAlarmComms(String sensorID, boolean hasError) {
        boolean changed = false;
        if(hasError) {
            changed = setAlarm(sensorID, AlarmType.ALARM_COMMS);
        } else {
            clearAlarm(sensorID, AlarmType.ALARM_COMMS);
        }

        return changed;
    }

    /**
     * After a reset, every condition still present reports true again on its next check.
     */
    void resetCurrentAlerts() {
        currentAlerts.clear();
    }

    @Override
    public String toString() {
        String str = "Empty";
        if( currentAlerts != null ) {
            str = currentAlerts.toString();
        }
        return str;
    }
}
