/*
 * Parses a firmware file name, made of a prefix, four underscore-separated integers and an
 * extension, into version, subversion, build and controller data bank. It orders instances so that
 * the newest version sorts first. A parsing failure leaves every number at -1, which isValid
 * rejects. Ordering and sameness compare only version, subversion and build, while callers use the
 * data bank for filtering.
 */
package au.com.belrevik.app.updates;

public class FirmwareVersion implements Comparable<FirmwareVersion>{
    public static final String UPDATE_FILE_NAME_PRE = "ARB_LINX_V_";
    public static final String UPDATE_FILE_NAME_SEP = "_";
    public static final String UPDATE_FILE_NAME_EXT = ".ARB";
    private static final String TAG = "FirmwareVersion";

    private int firmwareVersion = -1;
    private int firmwareSubversion = -1;
    private int firmwareBuild = -1;
    private int controllerDataBank = -1;

    private String firmwareFileName;

    private FirmwareVersion(){
        android.util.Log.e(TAG, "Unable to construct using default constructor");
    }

    /**
     * Builds a version directly; firmwareFileName stays null, so getFirmwareFileName returns null
     * for such instances.
     */
    public FirmwareVersion(int firmwareVersion, int firmwareSubversion, int firmwareBuild, int controllerDataBank) {
        this.firmwareVersion = firmwareVersion;
        this.firmwareSubversion = firmwareSubversion;
        this.firmwareBuild = firmwareBuild;
        this.controllerDataBank = controllerDataBank;
    }

    public FirmwareVersion(String filename) {
        if(filename==null)
            return;
        this.firmwareFileName = filename;
        // Only the copy used for matching is upper-cased; getFirmwareFileName returns the name as
        // it was given.
        filename = filename.toUpperCase();

        if(filename.indexOf(UPDATE_FILE_NAME_PRE)==0 && filename.endsWith(UPDATE_FILE_NAME_EXT)){
            String version_string = filename.substring(UPDATE_FILE_NAME_PRE.length(),
                                                       filename.length()-UPDATE_FILE_NAME_EXT.length());

            // A name made of the prefix, 1_2_3_0 and the extension leaves 1_2_3_0, which splits
            // into version 1, subversion 2, build 3 and data bank 0. Three or five parts, or any
            // non-numeric part, reset all fields to -1.
            String[] version_elements = version_string.split( UPDATE_FILE_NAME_SEP );
                if(version_elements.length!=4) {
                    android.util.Log.e(TAG, "Unable to extract version information from file name. Incorrect version format");

                    firmwareVersion = -1;
                    firmwareSubversion = -1;
                    firmwareBuild = -1;
                    controllerDataBank = -1;
                }
                else{
                    try {
                        firmwareVersion = Integer.parseInt(version_elements[0]);
                        firmwareSubversion = Integer.parseInt(version_elements[1]);
                        firmwareBuild = Integer.parseInt(version_elements[2]);
                        controllerDataBank = Integer.parseInt(version_elements[3]);
                    }
                    catch (NumberFormatException nfe){
                        android.util.Log.e(TAG, "Unable to extract version information from file name");

                        firmwareVersion = -1;
                        firmwareSubversion = -1;
                        firmwareBuild = -1;
                        controllerDataBank = -1;
                    }
             }
        }

        if( !isValid() )
            android.util.Log.e(TAG, "Invalid .arb firmware update file");
    }

    /**
     * Compares version, then subversion, then build, moving to a lower field only when the higher
     * ones are equal. For example, 1.4.0 is newer than 1.3.9 because 4 > 3, and an equal version
     * is not newer.
     */
    public boolean isNewerThan( FirmwareVersion compareTo ) {
        boolean newer = true;

        if( firmwareVersion == compareTo.getFirmwareVersion() ){
            if( firmwareSubversion == compareTo.getFirmwareSubversion()) {
                if( firmwareBuild <= compareTo.getFirmwareBuild() )
                    newer = false;
            }
            else{
                if( firmwareSubversion <= compareTo.getFirmwareSubversion() )
                    newer = false;
            }
        }
        else{
            if( firmwareVersion <= compareTo.getFirmwareVersion() )
                newer = false;
        }

        return newer;
    }

    public boolean isSameVersion(FirmwareVersion compareTo) {
        return firmwareVersion==compareTo.getFirmwareVersion() &&
               firmwareSubversion==compareTo.getFirmwareSubversion() &&
               firmwareBuild==compareTo.getFirmwareBuild();
    }

    public String getFirmwareFileName() {
        return firmwareFileName;
    }

    public int getFirmwareVersion() {
        return firmwareVersion;
    }
    public int getFirmwareSubversion() {
        return firmwareSubversion;
    }
    public int getFirmwareBuild() {
        return firmwareBuild;
    }
    public int getControllerDataBank() {
        return controllerDataBank;
    }

    /**
     * Rejects 0.0.x versions, data banks other than 0 or 1, and any negative number, which covers
     * every parsing failure.
     */
    public boolean isValid(){
        boolean invalid = (firmwareSubversion==0 && firmwareVersion==0);
        invalid = invalid || ( controllerDataBank<0 || controllerDataBank>1 );
        invalid = invalid || ( ( firmwareSubversion<0 ) || ( firmwareVersion<0 ) || ( firmwareBuild<0 ) );

        return !invalid;
    }

    @Override
    public String toString(){
        return "V" + firmwareVersion + "." + firmwareSubversion + "." + firmwareBuild;
    }

    @Override
    public int compareTo(FirmwareVersion other) {
        if(isSameVersion( other ))
            return 0;

        if( isNewerThan( other ))
            return -1;

        return 1;
    }
}
