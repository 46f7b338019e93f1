package com.galdalor.mirror.ui;

import android.widget.TextView;

import com.galdalor.mirror.R;
import com.galdalor.screenrecorder.ClientMessage20;
import com.galdalor.screenrecorder.FirmwareBox;
import com.galdalor.screenrecorder.MirrorPreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.TimeUnit;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceUpgradeWriteErrorTest {

    @Test
    public void unlinkedWithoutABoxAndWriteErrorWhenTheBoxDropsDuringTheWrite() throws Exception {
        DeviceUpgradeActivityTest.serverAndSavedFirmware(RuntimeEnvironment.getApplication());
        ActivityController<DeviceUpgradeActivity> controller = Robolectric.buildActivity(DeviceUpgradeActivity.class).setup();
        DeviceUpgradeActivity activity = controller.get();
        TextView state = activity.findViewById(R.id.dev_firmware_update_state_txt);
        assertEquals(activity.getString(R.string.dev_firmware_state_usb_unlink), state.getText().toString());

        FirmwareBox box = new FirmwareBox("1.0.0");
        MirrorPreferenceHelper.isHDMIConnected = true;
        try {
            for (int i = 0; i < 50 && !MirrorPreferenceHelper.isFirmwareUpdate; i++) Thread.sleep(100);
            controller.pause().resume();
            assertEquals(activity.getString(R.string.dev_firmware_state_start_update), state.getText().toString());
            activity.findViewById(R.id.land_dev_firmware_update_text).performClick();
            String path = box.updatePaths.poll(5, TimeUnit.SECONDS);
            box.file(ClientMessage20.FILEChannel.SUBMSG_FILE_OPEN, path.getBytes());
        } finally {
            MirrorPreferenceHelper.isHDMIConnected = false;
            box.close();
        }
        String error = activity.getString(R.string.dev_firmware_state_write_error);
        for (int i = 0; i < 30 && !error.contentEquals(state.getText()); i++) {
            Thread.sleep(100);
            shadowOf(getMainLooper()).idle();
        }
        assertEquals(error, state.getText().toString());
        controller.pause().stop().destroy();
    }
}
