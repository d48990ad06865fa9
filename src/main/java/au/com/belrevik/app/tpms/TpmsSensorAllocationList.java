package au.com.belrevik.app.tpms;

import android.content.res.Resources;
import android.util.Log;

import au.com.belrevik.app.App;
import au.com.belrevik.app.Module;
import au.com.belrevik.app.R;

import java.util.Arrays;
import java.util.HashMap;

/*
    Class for maintaining a list of sensor IDs and their positions
    Also handles converting between the controller positions and the app ones
 */
class TpmsSensorAllocationList {
    private static final String TAG = "TpmsSensorAllocList";

    /**
     * Positions here are offset from the controller's by 50, e.g. position 12 is controller
     * position 62, the trailer 1 left front.
     */
    private static final int POS_DIFFERENCE_FROM_CONTROLLER = 50;

    /**
     * Each sensor ID is split across two consecutive slots, first half then second half. A value
     * of -1 means the slot was never set. The 48 slots cover controller positions 50 to 97.
     */
    private int[] tpmsSensorIds = new int[48];
    private HashMap<String, Integer> sensorLookupMap;

    TpmsSensorAllocationList() {
        Arrays.fill(tpmsSensorIds, -1);
        sensorLookupMap = new HashMap<>();
    }

    HashMap<String, Integer> getMap() {
        return sensorLookupMap;
    }

    /*
        Sets sensor data for full ids in the controllers position
     */
    void setSensorData(int controllerPos, int firstHalf, int secondHalf) {
        // The pair needs pos and pos + 1, so the highest accepted position is 46.
        if (controllerPos + 1 >= tpmsSensorIds.length) {
            Log.e(TAG, "SetSensorData, Invalid index: Have you passed the position in the controller?");
            return;
        }

        // The old ID is read before the halves are overwritten, so it can be dropped from the map
        // when the sensor is replaced or cleared.
        String oldSensorId = getSensorId(controllerPos).formattedString();
        tpmsSensorIds[controllerPos] = firstHalf;
        tpmsSensorIds[controllerPos + 1] = secondHalf;
        String sensorId = getSensorId(controllerPos).formattedString();

        // add / update / remove the sensor in our list of sensors by retrieving it from the
        // controller's position information

        sensorLookupMap.put(sensorId, controllerPos);

        // The replaced ID leaves the map, unless a swap has already mapped it to another position.
        if (!oldSensorId.equals(sensorId) && Integer.valueOf(controllerPos).equals(sensorLookupMap.get(oldSensorId))) {
            sensorLookupMap.remove(oldSensorId);
        }
    }

    /*
        Sets sensor data for half ids in the controllers position
     */
    void setSensorData(int controllerPos, int sensorId) {
        if (controllerPos >= tpmsSensorIds.length) {
            Log.e(TAG, "Invalid index");
            return;
        }

        // The ID currently held by this pair leaves the map before either half is overwritten.
        int pairPos = controllerPos - controllerPos % 2;
        String oldSensorId = getSensorId(pairPos).formattedString();
        if (Integer.valueOf(pairPos).equals(sensorLookupMap.get(oldSensorId))) {
            sensorLookupMap.remove(oldSensorId);
        }

        tpmsSensorIds[controllerPos] = sensorId;

        // Even slots hold the first half. The map is updated only when the odd slot completes the
        // pair, keyed at the even position.
        boolean isFirstHalf = controllerPos % 2 == 0;

        //If this is the second half established a valid ID, add to the map
        if (!isFirstHalf) {
            sensorLookupMap.put(getSensorId(controllerPos - 1).formattedString(), (controllerPos - 1));
        }
    }

    /*
        Gets the sensor Id from the controller position
     */
    TpmsSensorId getSensorId(int controllerPos) {
        // Returns null for positions above 46, because the second half would be out of range.
        if (controllerPos + 1 >= tpmsSensorIds.length) {
            Log.e(TAG, "getSensorId: Invalid index");
            return null;
        }

        //The sensor id is built from the value at the given position and the one after it
        return TpmsSensorId.createFromController(tpmsSensorIds[controllerPos], tpmsSensorIds[controllerPos + 1]);
    }

    /*
        Checks the map to find the controller position of the sensor ID
     */
    int findSensorPosition(String sensorId) {
        if (sensorLookupMap.containsKey(sensorId)) {
            return sensorLookupMap.get(sensorId);
        }

        // -1 means the sensor ID is not in the map.
        return -1;
    }

    /*
        Check if Sensor ID is of type trailer in the UI format
     */
    boolean isSensorIdTrailer(int position) {
        // Covers positions 12 to 47, which are controller positions 62 to 97, spares included.
        return position >= 0 && (position + POS_DIFFERENCE_FROM_CONTROLLER) >= 62 && (position + POS_DIFFERENCE_FROM_CONTROLLER) <= 97;
    }

    /*
        Get a tyre description for a sensor id
        Maps the index pos to a description of the tyre
     */
    String getDescriptionForPosition(int position) {
        //Converts the UI position to the controller position and maps each id to a string
        Resources resources = App.getInstance().getResources();
        int controllerId = position + POS_DIFFERENCE_FROM_CONTROLLER;
        // Both slots of a pair map to the same tyre. Unknown positions log an error and return an
        // empty string.
        switch (controllerId) {
            case 50:
                return resources.getString(R.string.tpms_vehicle_left_front);
            case 51:
                return resources.getString(R.string.tpms_vehicle_left_front);
            case 52:
                return resources.getString(R.string.tpms_vehicle_right_front);
            case 53:
                return resources.getString(R.string.tpms_vehicle_right_front);
            case 54:
                return resources.getString(R.string.tpms_vehicle_left_rear);
            case 55:
                return resources.getString(R.string.tpms_vehicle_left_rear);
            case 56:
                return resources.getString(R.string.tpms_vehicle_right_rear);

            case 57:
                return resources.getString(R.string.tpms_vehicle_right_rear);
            case 58:
                // Vehicle spare names come from the hub using type 12.
                return TpmsHub.getInstance().getTpmsSpare1Name(Module.ModuleType.TPMS_VEHICLE);
            case 59:
                return TpmsHub.getInstance().getTpmsSpare1Name(Module.ModuleType.TPMS_VEHICLE);
            case 60:
                return TpmsHub.getInstance().getTpmsSpare2Name(Module.ModuleType.TPMS_VEHICLE);
            case 61:
                return TpmsHub.getInstance().getTpmsSpare2Name(Module.ModuleType.TPMS_VEHICLE);

            //Trailer 1 tyres
            case 62:
                return resources.getString(R.string.tpms_trailer_left_front);
            case 63:
                return resources.getString(R.string.tpms_trailer_left_front);
            case 64:
                return resources.getString(R.string.tpms_trailer_right_front);
            case 65:
                return resources.getString(R.string.tpms_trailer_right_front);
            case 66:
                return resources.getString(R.string.tpms_trailer_left_rear);
            case 67:
                return resources.getString(R.string.tpms_trailer_left_rear);
            case 68:
                return resources.getString(R.string.tpms_trailer_right_rear);
            case 69:
                return resources.getString(R.string.tpms_trailer_right_rear);

            //Trailer 1 spare
            case 70:
                return getTrailerDescription(1, 1);
            case 71:
                return getTrailerDescription(1, 1);
            case 72:
                return getTrailerDescription(1, 2);
            case 73:
                return getTrailerDescription(1, 2);

            //Trailer 2 normal
            case 74:
                return resources.getString(R.string.tpms_trailer_left_front);
            case 75:
                return resources.getString(R.string.tpms_trailer_left_front);
            case 76:
                return resources.getString(R.string.tpms_trailer_right_front);
            case 77:
                return resources.getString(R.string.tpms_trailer_right_front);
            case 78:
                return resources.getString(R.string.tpms_trailer_left_rear);
            case 79:
                return resources.getString(R.string.tpms_trailer_left_rear);
            case 80:
                return resources.getString(R.string.tpms_trailer_right_rear);
            case 81:
                return resources.getString(R.string.tpms_trailer_right_rear);

            //Trailer 2 spare
            case 82:
                return getTrailerDescription(2, 1);
            case 83:
                return getTrailerDescription(2, 1);
            case 84:
                return getTrailerDescription(2, 2);
            case 85:
                return getTrailerDescription(2, 2);

            //Trailer 3
            case 86:
                return resources.getString(R.string.tpms_trailer_left_front);
            case 87:
                return resources.getString(R.string.tpms_trailer_left_front);
            case 88:
                return resources.getString(R.string.tpms_trailer_right_front);
            case 89:
                return resources.getString(R.string.tpms_trailer_right_front);
            case 90:
                return resources.getString(R.string.tpms_trailer_left_rear);
            case 91:
                return resources.getString(R.string.tpms_trailer_left_rear);
            case 92:
                return resources.getString(R.string.tpms_trailer_right_rear);
            case 93:
                return resources.getString(R.string.tpms_trailer_right_rear);


            //Trailer 3 spare
            case 94:
                return getTrailerDescription(3, 1);
            case 95:
                return getTrailerDescription(3, 1);
            case 96:
                return getTrailerDescription(3, 2);
            case 97:
                return getTrailerDescription(3, 2);
        }

        Log.e(TAG, "Incorrect position for sensor. Does not map to tyre");
        return "";
    }

    /*
        Get a description of a trailer spare tyre from the trailer num and which spare
     */
    String getTrailerDescription(int trailerNum, int spareNum) {
        TpmsHub hub = TpmsHub.getInstance();
        // Any spareNum other than 1 gives the second spare's name.
        if (spareNum == 1) {
            return hub.getTpmsSpare1Name(Module.ModuleType.TPMS_TRAILER, trailerNum);
        } else {
            return hub.getTpmsSpare2Name(Module.ModuleType.TPMS_TRAILER, trailerNum);
        }
    }

    /*
        Check if a sensor ID is in the vehicle for the front left
     */
    private boolean isSensorIdVehicleFrontLeft(int position) {
        int controllerIndex = position + POS_DIFFERENCE_FROM_CONTROLLER;
        return position >= 0 && controllerIndex >= 50 && controllerIndex <= 51;
    }

    /*
        Check if a sensor ID is in the vehicle for the rear left
     */
    private boolean isSensorIdVehicleRearLeft(int position) {
        int controllerIndex = position + POS_DIFFERENCE_FROM_CONTROLLER;
        return position >= 0 && controllerIndex >= 54 && controllerIndex <= 55;
    }

    /*
        Check if a sensor ID belongs to a certain trailer
     */
    boolean isSensorIdFromTrailerNum(int position, int trailerNum) {
        int controllerIndex = position + POS_DIFFERENCE_FROM_CONTROLLER;
        // Each trailer spans 12 controller positions, tyres and spares together: trailer 1 is 62
        // to 73, trailer 2 is 74 to 85, trailer 3 is 86 to 97. Any other trailer number gives
        // false.
        if (position >= 0) {
            if (trailerNum == 1) {
                //Check positions for trailer 1
                return (controllerIndex >= 62 && controllerIndex <= 73);
            } else if (trailerNum == 2) {
                //Check positions for trailer 2
                return (controllerIndex >= 74 && controllerIndex <= 85);
            } else if (trailerNum == 3) {
                return (controllerIndex >= 86 && controllerIndex <= 97);
            }
        }

        return false;
    }

    /*
        Check if a sensor id is for a vehicle or trailer spare tyre
     */
    boolean isSensorIdSpareTyre(int position) {
        if (position >= 0) {
            // The parameter is reused as the controller position, e.g. position 8 becomes 58, the
            // vehicle spare 1.
            position = position + POS_DIFFERENCE_FROM_CONTROLLER;

            //Check vehicle spare
            if (position >= 58 && position <= 61) {
                return true;
            } else if (position >= 70 && position <= 73) {
                return true;
            } else if (position >= 82 && position <= 85) {
                return true;
            } else if (position >= 94 && position <= 97) {
                return true;
            }
        }

        return false;
    }

    /*
        Check if a sensor id is for the front left OR front right
     */
    boolean isSensorIdVehicleFront(int position) {
        int controllerIndex = position + POS_DIFFERENCE_FROM_CONTROLLER;
        // Positions 0 to 3, which are controller positions 50 to 53.
        return position >= 0 && controllerIndex >= 50 && controllerIndex <= 53;
    }

    /*
        Check if a sensor id is for the rear left OR rear right
     */
    boolean isSensorIdVehicleRear(int position) {
        int controllerIndex = position + POS_DIFFERENCE_FROM_CONTROLLER;
        // Positions 4 to 7, which are controller positions 54 to 57.
        return position >= 0 && controllerIndex >= 54 && controllerIndex <= 57;
    }
}
