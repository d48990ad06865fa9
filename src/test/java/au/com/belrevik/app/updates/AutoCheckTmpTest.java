package au.com.belrevik.app.updates;

import android.content.Intent;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import au.com.belrevik.app.App;
import au.com.belrevik.app.GlobalSettingsHub;
import au.com.belrevik.app.serial.ARBSerial;
import au.com.belrevik.app.stubs.ControllerStandIn;
import au.com.belrevik.app.ui.activities.MainActivity;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AutoCheckTmpTest {
    @Test
    public void auto() throws Exception {
        App.APP_MODE_UPDATE = false;
        ARBSerial.getInstance().serialDevice = null;
        File root = Environment.getExternalStorageDirectory(); root.mkdirs();
        FirmwareFileTest.write(new File(root, FirmwareFileTest.name("2_2_0_1")), FirmwareFileTest.firmware(3));
        ControllerStandIn c = ControllerStandIn.attach();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ControllerStandIn.runUntil(() -> App.controllerIsConnected() && GlobalSettingsHub.getInstance().getFirmwareBuildNumber() == 12, 20000);
        ControllerStandIn.runUntil(() -> false, 2000);
        Intent next;
        while ((next = shadowOf(main).getNextStartedActivity()) != null)
            System.out.println("AUTO started " + next);
        System.out.println("AUTO mode " + App.APP_MODE_UPDATE);
        c.close();
    }
}
