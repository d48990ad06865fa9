/*
 * Finds the USB accessory whose manufacturer and model equal two fixed strings, opens it through
 * the platform UsbManager and keeps its file descriptor for the rest of the app. The single
 * instance tries to open as soon as it is created; open can be called again to retry, and close
 * drops both the descriptor and the cached accessory so the next open scans the attached
 * accessories afresh.
 */
package au.com.belrevik.app;

import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;

import java.io.FileOutputStream;
import java.io.IOException;

public class MyUsbManager {
    public ParcelFileDescriptor parcelFileDescriptor;
    public UsbAccessory usbAccessory;
    public UsbManager usbManager;
    private static MyUsbManager sInstance;

    private static final String USB_MANUFACTURER = "ARB CORP LTD";
    private static final String USB_MODEL = "LINX CONTROLLER";

    private MyUsbManager() {
        usbManager = (UsbManager)App.getInstance().getSystemService(App.USB_SERVICE);
        open();
    }

    public static MyUsbManager getInstance()
    {
        if (sInstance == null)
        {
            sInstance = new MyUsbManager();
        }
        return sInstance;
    }

    public boolean open()
    {
        boolean opened = false;

        usbAccessory = getUsbAccessory();

        // Opening is tried only with permission and when no descriptor is held, so repeated open
        // calls reuse the existing one; an exception from openAccessory leaves the descriptor null
        // and open returns false.
        if (hasPermission()) {
            if (parcelFileDescriptor == null && usbAccessory != null)
            {
                try
                {

                    parcelFileDescriptor = usbManager.openAccessory(usbAccessory);
                }
                catch (Exception ex)
                {

                }
            }
        }

        opened = usbAccessory != null
                && hasPermission()
                && parcelFileDescriptor != null;

        // Write a single zero byte to check that the accessory is writable
        if (opened) {
            FileOutputStream outputStream = null;
            try {
                outputStream = new FileOutputStream(parcelFileDescriptor.getFileDescriptor());
                // If the probe write fails, the descriptor is closed and cleared, so the next open
                // call reopens the accessory instead of reusing the failed descriptor.
                outputStream.write((byte) 0);
            } catch (IOException e) {
                try {
                    parcelFileDescriptor.close();
                } catch (IOException ignored) {

                }
                parcelFileDescriptor = null;
                opened = false;
            }
            finally {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {

                    }
                }
            }


        }

        return opened;
    }

    public void close() {
        if (parcelFileDescriptor != null) {
            try {
                parcelFileDescriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        parcelFileDescriptor = null;
        usbAccessory = null;
    }

    public boolean hasPermission()
    {
        return usbManager.hasPermission(usbAccessory);
    }

    public UsbAccessory getUsbAccessory() {
        // The cached accessory is returned without rescanning until close clears it; when several
        // attached accessories match, the last one in the list is kept.
        if(usbAccessory != null) return usbAccessory;

        UsbAccessory[] accessories = usbManager.getAccessoryList();
        if (accessories != null && accessories.length != 0) {
            for (UsbAccessory accessory : accessories) {
                if(accessory.getManufacturer().equals(USB_MANUFACTURER) &&
                        accessory.getModel().equals(USB_MODEL))
                {
                    usbAccessory = accessory;
                }
            }
        }
        return usbAccessory;
    }
}
