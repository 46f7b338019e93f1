package com.galdalor.mirror.ui;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.galdalor.host.ScreenCaptureGrant;
import com.galdalor.host.ShadowRealDownloadManager;
import com.galdalor.host.ShadowSurfaceEncoder;
import com.galdalor.mirror.R;
import com.galdalor.mirror.UpdateTestBase;
import com.galdalor.screenrecorder.ClientMessage20;
import com.galdalor.screenrecorder.Common;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowRealDownloadManager.class, ShadowSurfaceEncoder.class, ScreenCaptureGrant.class})
public class DeviceUpgradeActivityTest extends UpdateTestBase {

    @Test
    public void updateDownloadsWritesAndWaitsForTheNewVersion() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FirmwareBox box = new FirmwareBox(1, 257, "1.1.1.2");
        ActivityController<DeviceUpgradeActivity> controller = null;
        try {
            // the box's version arrives before the server's info (the main looper idles not), so
            // no package is fetched yet: 'update' downloads it
            for (int i = 0; i < 100 && !"1.1.1.2".equals(MirrorPreferenceHelper.currentDeviceVersion); i++) Thread.sleep(50);
            fetchUpdateInfo();
            StartApp.silentTrack(app);
            assertTrue(ScreenCaptureGrant.answer(Robolectric.buildActivity(RecordingActivity.class).setup().get(), true));
            box.startMirror();
            await(() -> CtrlCenter.getInstance().isMirroring());
            controller = Robolectric.buildActivity(DeviceUpgradeActivity.class).setup();
            DeviceUpgradeActivity activity = controller.get();
            TextView state = activity.findViewById(R.id.dev_firmware_update_state_txt);
            assertEquals(activity.getString(R.string.dev_firmware_state_start_update), state.getText().toString());

            activity.findViewById(R.id.land_dev_firmware_update_text).performClick();
            await(() -> !box.updatePaths.isEmpty());   // downloaded, checked, then the write request
            String path = box.updatePaths.poll();
            assertEquals(new File(StorageUtils.DEF_DLD_FIRMWARE_PATH, "1.1.1.3_1_257.gz").getPath(), path);
            byte[] id = box.file(ClientMessage20.FILEChannel.SUBMSG_FILE_OPEN, path.getBytes());
            int size = Common.toInt(box.file(ClientMessage20.FILEChannel.SUBMSG_FILE_INFO, id), 0);
            for (int at = 0; at < size; ) {
                byte[] chunk = box.file(ClientMessage20.FILEChannel.SUBMSG_FILE_READ, id, Common.toByteArray(at), Common.toByteArray(16));
                at += Common.toInt(chunk, 4);
            }
            box.file(ClientMessage20.FILEChannel.SUBMSG_FILE_CLOSE, id);
            String installing = activity.getString(R.string.dev_firmware_state_installing);
            await(() -> installing.contentEquals(state.getText()));
            TextView writeStep = activity.findViewById(R.id.dev_firmware_write_title_txt);
            assertEquals(activity.getColor(R.color.home_text_gray), writeStep.getCurrentTextColor());   // the finished look
            TextView progress = activity.findViewById(R.id.dev_firmware_update_progress_num);
            assertTrue(Integer.parseInt(progress.getText().toString()) >= 60);   // download 30, write 30, then install

            int sent = shadowOf(app).getBroadcastIntents().size();
            box.version = "1.1.1.3";   // after its reboot
            box.sendDeviceInfo();
            String finished = activity.getString(R.string.dev_firmware_state_update_finish);
            await(() -> finished.contentEquals(state.getText()));
            assertFalse(MirrorPreferenceHelper.isFirmwareUpdate);
            List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();   // the update dot is redrawn
            assertTrue(broadcasts.subList(sent, broadcasts.size()).stream().anyMatch(i -> "com.galdalor.mirror.changeview".equals(i.getAction())));
        } finally {
            if (controller != null) controller.pause().stop().destroy();
            box.close();
        }
    }
}
