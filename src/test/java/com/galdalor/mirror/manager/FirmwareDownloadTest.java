package com.galdalor.mirror.manager;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.galdalor.host.ShadowRealDownloadManager;
import com.galdalor.mirror.UpdateTestBase;
import com.galdalor.mirror.bean.HistoryDevVerBean;
import com.galdalor.mirror.model.MainModel;
import com.galdalor.screenrecorder.MirrorPreferenceHelper;
import com.galdalor.screenrecorder.util.StorageUtils;
import com.galdalor.screenrecorder.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRealDownloadManager.class)
public class FirmwareDownloadTest extends UpdateTestBase {

    private static void device(int vid, int pid, String version) {
        MirrorPreferenceHelper.currentDeviceVid = vid;
        MirrorPreferenceHelper.currentDevicePid = pid;
        MirrorPreferenceHelper.currentDeviceVersion = version;
    }

    private static File firmware(String name) {
        return new File(StorageUtils.DEF_DLD_FIRMWARE_PATH, name);
    }

    /** Device info from the box: the patch (or the zip for vid 1, pid 769) is fetched, checked and saved; a wrong md5 fails. */
    @Test
    public void deviceInfoDownloadsCheckedPackage() throws Exception {
        UpdateInfoManager info = fetchUpdateInfo();
        AtomicInteger dots = new AtomicInteger();
        Application app = RuntimeEnvironment.getApplication();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                dots.incrementAndGet();
            }
        }, new IntentFilter(MirrorPreferenceHelper.CHANGEVIEWSTATEACTION));
        device(1, 257, "1.1.1.2");
        info.downloadNewDeviceUpdatePackage();   // what the box's device info triggers
        await(() -> "1.1.1.3_1_257".equals(MirrorPreferenceHelper.getDownloadDeviceInfo()) && dots.get() == 2);
        assertTrue(MirrorPreferenceHelper.isFirmwareUpdate);   // the dot: cleared at start, set when ready
        assertEquals("f3d3c88df27d43fd0ffcbbbed2573360", Utils.getMD5(Files.readAllBytes(firmware("1.1.1.3_1_257.gz").toPath())));

        device(1, 769, "2.0.0");
        assertEquals(3, info.checkedDeviceUpdateState("2.0.0", false));
        await(() -> "2.0.1_1_769".equals(MirrorPreferenceHelper.getDownloadDeviceInfo()));
        assertTrue(firmware("XS_UPDATE_2.0.1_1_769.zip").isFile());

        MirrorPreferenceHelper.saveDownloadDeviceInfo("");
        HistoryDevVerBean history = new MainModel().getHistoryDevVer().blockingFirst();
        history.getHistoryVer().get(0).setImageFileMd5Value("00000000000000000000000000000000");
        info.setHistoryDevVerBean(history);
        AtomicInteger failures = new AtomicInteger();
        info.setDownloadWebServiceDevFirmwareInterface(new UpdateInfoManager.DownloadWebServiceDevFirmwareInterface() {
            @Override
            public void onProgress(float currentSize, float totalSize) {
            }

            @Override
            public void downloadFailed() {
                failures.incrementAndGet();
            }
        });
        device(1, 257, "1.1.1.1");
        assertEquals(2, info.checkedDeviceUpdateState("1.1.1.1", false));
        await(() -> failures.get() == 1);
        info.setDownloadWebServiceDevFirmwareInterface(null);
        assertFalse(firmware("1.1.1.2_1_257.gz").exists());
        assertEquals("", MirrorPreferenceHelper.getDownloadDeviceInfo());
    }
}
