package com.galdalor.mirror.manager;

import com.galdalor.host.ShadowRealDownloadManager;
import com.galdalor.mirror.UpdateTestBase;
import com.galdalor.mirror.net.RetrofitClient;
import com.galdalor.screenrecorder.MirrorPreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRealDownloadManager.class)
public class UpdateFetchTest extends UpdateTestBase {

    /** The start's fetch fills UpdateInfoManager: app info, devices, and the history (used for an older box). */
    @Test
    public void startFetchesAppDeviceAndHistoryInfo() throws Exception {
        UpdateInfoManager info = MainManager.instance().getUpdateAppManager();
        await(() -> RetrofitClient.ISUSEINGWEBSERVER && info.getUpdateDeviceInfoBean() != null);
        assertEquals(2, info.getUpdateDeviceInfoBean().getDevice().size());
        assertEquals("Box S", MirrorPreferenceHelper.getDeviceName(1, 769));

        MirrorPreferenceHelper.currentDeviceVid = 1;
        MirrorPreferenceHelper.currentDevicePid = 257;
        MirrorPreferenceHelper.currentDeviceVersion = "1.1.1.1";
        await(() -> {                     // the history may still be on its way
            info.downloadNewDeviceUpdatePackage();
            return "1.1.1.2_1_257".equals(MirrorPreferenceHelper.getDownloadDeviceInfo());
        });
    }
}
