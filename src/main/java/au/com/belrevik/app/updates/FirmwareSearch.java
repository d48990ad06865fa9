/*
 * Static helpers that pick a firmware update file by name, either from the app's bundled assets or
 * from the top level of external storage, and copy a chosen asset into the app's private files
 * directory. Both searches parse each name into a FirmwareVersion and drop names that do not
 * parse. They also drop names whose controller data bank equals the memory bank the global
 * settings report. The rest are sorted newest first, and the first file name is returned, or null
 * if none remain.
 */
package au.com.belrevik.app.updates;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import au.com.belrevik.app.App;
import au.com.belrevik.app.GlobalSettingsHub;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class FirmwareSearch {

    private static final String TAG = "FirmwareSearch";
    private static final String ASSET_SUBFOLDER = "firmware";

    /**
     * The private constructor, together with abstract, keeps the class from being instantiated or
     * subclassed from outside.
     */
    private FirmwareSearch(){

    }

    public static String findNewestVersionInAssets(Context context) {
        return findNewestVersionInAssets(context, ASSET_SUBFOLDER);
    }

    /*
     *  Traverse asset folder checking file names against expected firmware version
     *  Use this to check firmware version in resources
     */

    private static String findNewestVersionInAssets(Context context, String path) {

        String[] assetList = null;
        try {
            // A failure to list the folder returns null instead of throwing; an empty listing
            // falls through to the null at the end.
            assetList = context.getAssets().list(path);
        } catch (IOException e) {
            return null;
        }

        int controller_data_page = GlobalSettingsHub.getInstance().getFirmwareMemoryBank();
        FirmwareVersion[] results = null;
        List<FirmwareVersion> firmwares = new ArrayList<FirmwareVersion>();

        if (assetList != null && assetList.length > 0) {
            for (String child : assetList) {
                FirmwareVersion nextFirmwareVersion = new FirmwareVersion(child);

                // Names the user marked as ignored are skipped, read as a boolean stored under
                // "Ignored_" plus the file name; the SD card search has no such check.
                if (!nextFirmwareVersion.isValid() || App.getSettings("updates_firmware").getBoolean("Ignored_" + child, false)) {
                    continue;
                }

                if (controller_data_page == nextFirmwareVersion.getControllerDataBank()) {
                    continue;
                }

                firmwares.add(nextFirmwareVersion);
            }
            results = firmwares.toArray(new FirmwareVersion[firmwares.size()]);
            // compareTo puts newer versions first, so results[0] is the newest; for example, 2.3.5
            // sorts ahead of 2.1.0.
            Arrays.sort(results);

            if (results != null && results.length > 0) {
                return results[0].getFirmwareFileName();
            }
        }

        return null;
    }

    /*
     *  Traverse file system checking file names against expected firmware version
     *  Use this to check firmware version on external sdcard
     */

    public static String findNewestVersionOnSdCard()
    {
        int controller_data_page = GlobalSettingsHub.getInstance().getFirmwareMemoryBank();
        File externalStorage = Environment.getExternalStorageDirectory();
        FirmwareVersion[] results = null;
        List<FirmwareVersion> firmwares = new ArrayList<FirmwareVersion>();

        // listFiles is not recursive, so only files directly in the storage root are considered;
        // it returns null when the directory cannot be read.
        File[] files = externalStorage.listFiles();
        if (files == null)
            return null;

        for (File f : files) {
            String child = f.getName();
            String lowerCaseChild = child.toLowerCase();

            // The prefix and extension are matched case-insensitively here, and again inside
            // FirmwareVersion, which upper-cases the name before parsing.
            if (lowerCaseChild.endsWith(FirmwareVersion.UPDATE_FILE_NAME_EXT.toLowerCase()) &&
                lowerCaseChild.startsWith(FirmwareVersion.UPDATE_FILE_NAME_PRE.toLowerCase())) {
                FirmwareVersion nextFirmwareVersion = new FirmwareVersion(child);

                if (nextFirmwareVersion.isValid()) {
                    if (controller_data_page == nextFirmwareVersion.getControllerDataBank()) {
                        continue;
                    }
                } else {
                    continue;
                }

                firmwares.add(nextFirmwareVersion);
            }
        }

        int update_count = firmwares.size();
        if (update_count > 0) {
            results = firmwares.toArray(new FirmwareVersion[firmwares.size()]);
            Arrays.sort(results);

            if (results != null && results.length > 0) {
                return results[0].getFirmwareFileName();
            }
        }
        return null;
    }

    /*
     *  get file from assets and copy to accessible file system
     */

    public static boolean extractAssetToStorage(Context context, String sourceFile, String destinationFile){
        boolean success = false;
        InputStream in = null;
        OutputStream out = null;
        try
        {
            in = context.getAssets().open("firmware/" + sourceFile);
            // The path is the files directory's path string with destinationFile appended
            // directly, so destinationFile needs its own leading separator, as in "/update.bin".
            out = new BufferedOutputStream( new FileOutputStream(context.getFilesDir() + destinationFile));
            byte[] data = new byte[1024];
            int count;

            while ((count = in.read(data)) != -1) {
                out.write(data, 0, count);
            }

            // Closing here means success is set only after both streams close cleanly; the finally
            // block closes them again quietly when an exception cuts the copy short.
            out.flush();
            out.close();
            in.close();
            success = true;
        }
        catch (Exception e){
            Log.e(TAG, "Unable to extract update file");
        }
        finally {
            closeQuietly(out);
            closeQuietly(in);
        }

        return success;
    }

    private static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException e) {
            // ignore
        }
    }
}
