package com.galdalor.mirror.ui;

import android.content.Intent;
import android.widget.TextView;

import com.galdalor.host.ScreenCaptureGrant;
import com.galdalor.host.ShadowSurfaceEncoder;
import com.galdalor.mirror.R;
import com.galdalor.mirror.UpdateTestBase;
import com.galdalor.screenrecorder.ClientMessage20;
import com.galdalor.screenrecorder.CtrlCenter;
import com.galdalor.screenrecorder.FirmwareBox;
import com.galdalor.screenrecorder.MirrorPreferenceHelper;
import com.galdalor.screenrecorder.RecordingActivity;
import com.galdalor.screenrecorder.util.StorageUtils;
import com.galdalor.host.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowSurfaceEncoder.class, ScreenCaptureGrant.class})
public class DeviceUpgradeWriteErrorTest extends UpdateTestBase {

    @Test
    public void unlinkedWithHelpWithoutABoxWaitsForTheVersionAndWriteErrorWhenTheBoxDrops() throws Exception {
        fetchUpdateInfo();
        File saved = new File(StorageUtils.DEF_DLD_FIRMWARE_PATH, "1.1.1.3_1_257.gz");   // downloaded before
        saved.getParentFile().mkdirs();
        Files.copy(new File("stubs/data/mirror.fr/update/fw/box-1.1.1.3.gz").toPath(), saved.toPath());
        MirrorPreferenceHelper.saveDownloadDeviceInfo("1.1.1.3_1_257");
        ActivityController<DeviceUpgradeActivity> controller = Robolectric.buildActivity(DeviceUpgradeActivity.class).setup();
        DeviceUpgradeActivity activity = controller.get();
        TextView state = activity.findViewById(R.id.dev_firmware_update_state_txt);
        assertEquals(activity.getString(R.string.dev_firmware_state_usb_unlink), state.getText().toString());
        activity.findViewById(R.id.dev_firmware_usb_help_txt).performClick();
        Intent help = shadowOf(activity).getNextStartedActivity();
        TextView helpText = Robolectric.buildActivity(DeviceUpgradeHelpActivity.class, help).setup().get().findViewById(R.id.dev_firmware_upgrade_help_msg_txt);
        assertEquals(activity.getString(R.string.dev_firmware_help_usb_txt), helpText.getText().toString());

        FirmwareBox box = new FirmwareBox(1, 257, "1.1.1.2");
        try {
            StartApp.silentTrack(activity);
            assertTrue(ScreenCaptureGrant.answer(Robolectric.buildActivity(RecordingActivity.class).setup().get(), true));
            box.startMirror();
            await(() -> CtrlCenter.getInstance().isMirroring());
            await(() -> MirrorPreferenceHelper.isFirmwareUpdate);
            MirrorPreferenceHelper.currentDeviceVersion = "";   // linked, but its version not told yet
            controller.pause().resume();
            box.sendDeviceInfo();
            await(() -> !MirrorPreferenceHelper.currentDeviceVersion.isEmpty());
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));   // the screen looks again
            assertEquals(activity.getString(R.string.dev_firmware_state_start_update), state.getText().toString());
            activity.findViewById(R.id.land_dev_firmware_update_text).performClick();
            String path = box.updatePaths.poll(5, TimeUnit.SECONDS);
            assertEquals(saved.getPath(), path);
            box.file(ClientMessage20.FILEChannel.SUBMSG_FILE_OPEN, path.getBytes());
        } finally {
            box.close();
        }
        String error = activity.getString(R.string.dev_firmware_state_write_error);
        await(() -> error.contentEquals(state.getText()));
        controller.pause().stop().destroy();
    }
}
