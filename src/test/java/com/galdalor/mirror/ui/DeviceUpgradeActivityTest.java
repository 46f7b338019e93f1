package com.galdalor.mirror.ui;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.galdalor.mirror.R;
import com.galdalor.mirror.bean.UpdateAppInfoBean;
import com.galdalor.mirror.bean.UpdateDeviceInfoBean;
import com.galdalor.mirror.manager.MainManager;
import com.galdalor.screenrecorder.ClientMessage20;
import com.galdalor.screenrecorder.Common;
import com.galdalor.screenrecorder.FirmwareBox;
import com.galdalor.screenrecorder.MirrorPreferenceHelper;
import com.galdalor.screenrecorder.util.StorageUtils;
import com.galdalor.screenrecorder.util.Utils;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceUpgradeActivityTest {

    @Test
    public void updateWritesTheSavedFirmwareAndWaitsForTheNewVersion() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File file = serverAndSavedFirmware(app);
        FirmwareBox box = new FirmwareBox("1.0.0");
        MirrorPreferenceHelper.isHDMIConnected = true;
        ActivityController<DeviceUpgradeActivity> controller = null;
        try {
            for (int i = 0; i < 50 && !MirrorPreferenceHelper.isFirmwareUpdate; i++) Thread.sleep(100);
            assertTrue(MirrorPreferenceHelper.isFirmwareUpdate);
            controller = Robolectric.buildActivity(DeviceUpgradeActivity.class).setup();
            DeviceUpgradeActivity activity = controller.get();
            TextView state = activity.findViewById(R.id.dev_firmware_update_state_txt);
            assertEquals(activity.getString(R.string.dev_firmware_state_start_update), state.getText().toString());

            activity.findViewById(R.id.land_dev_firmware_update_text).performClick();
            String path = box.updatePaths.poll(5, TimeUnit.SECONDS);
            assertEquals(file.getPath(), path);
            byte[] id = box.file(ClientMessage20.FILEChannel.SUBMSG_FILE_OPEN, path.getBytes());
            int size = Common.toInt(box.file(ClientMessage20.FILEChannel.SUBMSG_FILE_INFO, id), 0);
            for (int at = 0; at < size; ) {
                byte[] chunk = box.file(ClientMessage20.FILEChannel.SUBMSG_FILE_READ, id, Common.toByteArray(at), Common.toByteArray(1024));
                at += Common.toInt(chunk, 4);
            }
            box.file(ClientMessage20.FILEChannel.SUBMSG_FILE_CLOSE, id);
            shadowOf(getMainLooper()).idle();
            assertEquals(activity.getString(R.string.dev_firmware_state_installing), state.getText().toString());

            box.version = "2.0.0";
            box.sendDeviceInfo();
            String finished = activity.getString(R.string.dev_firmware_state_update_finish);
            for (int i = 0; i < 50 && !finished.contentEquals(state.getText()); i++) {
                Thread.sleep(100);
                shadowOf(getMainLooper()).idle();
            }
            assertEquals(finished, state.getText().toString());
            assertFalse(MirrorPreferenceHelper.isFirmwareUpdate);
            Intent last = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
            assertEquals("com.galdalor.mirror.changeview", last.getAction());
        } finally {
            MirrorPreferenceHelper.isHDMIConnected = false;
            if (controller != null) controller.pause().stop().destroy();
            box.close();
        }
    }

    /** The server's app and device info (version 2.0.0 for vid 1, pid 1) and its package, already saved. */
    static File serverAndSavedFirmware(Application app) throws Exception {
        byte[] firmware = new byte[5000];
        for (int i = 0; i < firmware.length; i++) firmware[i] = (byte) i;
        File file = new File(StorageUtils.DEF_DLD_FIRMWARE_PATH, "2.0.0_1_1.gz");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(firmware);
        }
        MirrorPreferenceHelper.saveDownloadDeviceInfo("2.0.0_1_1");
        Gson gson = new Gson();
        MainManager.instance().onSuccess(gson.fromJson("{android:[{clientName:'" + app.getPackageName()
                + "',data:{version:'1.0',versionCode:1}}]}", UpdateAppInfoBean.class), null, null, null);
        MainManager.instance().onSuccess(gson.fromJson("{device:[{vid:1,pid:1,name:'Box',imageUrl:'/fw/2.0.0_1_1.gz',imageFileMd5Value:'"
                + Utils.getMD5(firmware) + "',version:['2.0.0']}]}", UpdateDeviceInfoBean.class), null, null, null);
        return file;
    }
}
