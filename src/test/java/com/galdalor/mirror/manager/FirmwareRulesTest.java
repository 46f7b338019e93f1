package com.galdalor.mirror.manager;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.galdalor.mirror.R;
import com.galdalor.mirror.UpdateTestBase;
import com.galdalor.mirror.bean.UpdateAppInfoBean;
import com.galdalor.mirror.bean.UpdateDeviceInfoBean;
import com.galdalor.mirror.net.RetrofitClient;
import com.galdalor.mirror.ui.DevForceUpdateDialogActivity;
import com.galdalor.mirror.ui.DeviceUpgradeActivity;
import com.galdalor.mirror.ui.DeviceUpgradeHelpActivity;
import com.galdalor.screenrecorder.MirrorPreferenceHelper;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FirmwareRulesTest extends UpdateTestBase {

    @Test
    @Config(application = Application.class)
    public void versionRules() {
        UpdateInfoManager m = new UpdateInfoManager();
        assertTrue(m.isUpateDevice("1.1.1.3", "1.1.1.2"));
        assertTrue(m.isUpateDevice("1.2.0.0", "1.1.9.9"));
        assertTrue(m.isUpateDevice("1.1.1.0.1", "1.1.1.0"));
        assertFalse(m.isUpateDevice("1.1.1.3", "1.1.1.3"));
        assertFalse(m.isUpateDevice("1.1.1.2", "1.1.1.10"));
        assertFalse(m.isUpateDevice("1.1.1.3", ""));

        List<String> versions = Arrays.asList("1.1.1.3", "1.1.1.2");
        assertEquals("1.1.1.2", m.getWebServerDeviceVer(versions, "1.1.1.1"));
        assertEquals("1.1.1.3", m.getWebServerDeviceVer(versions, "1.1.1.2"));
        assertEquals("1.1.1.3", m.getWebServerDeviceVer(versions, "1.1.1.4"));

        assertTrue(m.isAgainDownloadDevice("1.1.1.2", "1.1.1.3"));
        assertFalse(m.isAgainDownloadDevice("1.1.1.3", "1.1.1.3"));

        assertEquals(1, m.getUpdateSum("1.1.1.3", "1.1.1.2"));
        assertEquals(0, m.getUpdateSum("1.1.1.2", "1.1.1.3"));
        assertEquals(2, m.getUpdateSum("1.1.1.1.1", "1.1.1.0.0"));
        assertEquals(1, m.getUpdateSum("1.1.1.1.0", "1.1.1.0.0"));
        assertEquals(0, m.getUpdateSum("1.1.1.1.1", "1.1.1.0"));
    }

    /** Branches of the check on device info, the forced-update dialog it opens and the upgrade help screen. */
    @Test
    public void deviceUpdateStateBranchesAndDialogs() throws Exception {
        UpdateInfoManager info = fetchUpdateInfo();
        Application app = RuntimeEnvironment.getApplication();
        MirrorPreferenceHelper.currentDeviceVid = 1;
        MirrorPreferenceHelper.currentDevicePid = 257;
        RetrofitClient.ISUSEINGWEBSERVER = false;
        assertEquals(8, info.checkedDeviceUpdateState("1.1.1.2", false));
        RetrofitClient.ISUSEINGWEBSERVER = true;
        assertEquals(0, info.checkedDeviceUpdateState("", false));

        UpdateInfoManager early = new UpdateInfoManager();   // the app's info is in, the server's device info not yet
        early.setAppDataBean(new UpdateAppInfoBean.AppInfoBean.AppDataBean());
        early.downloadNewDeviceUpdatePackage();
        assertEquals(null, early.getCurrentDeviceInfoBean());

        MirrorPreferenceHelper.saveDownloadDeviceInfo("1.1.1.3_1_257");
        MirrorPreferenceHelper.currentDeviceVersion = "1.1.1.2";
        assertEquals(4, info.checkedDeviceUpdateState("1.1.1.2", true));
        assertTrue(MirrorPreferenceHelper.isFirmwareUpdate);
        MirrorPreferenceHelper.currentDeviceVersion = "1.1.1.3";
        assertEquals(5, info.checkedDeviceUpdateState("1.1.1.3", true));
        assertFalse(MirrorPreferenceHelper.isFirmwareUpdate);
        assertEquals(7, new UpdateInfoManager().checkedDeviceUpdateState("1.1.1.3", false));
        UpdateInfoManager unknown = new UpdateInfoManager();   // a server list without this box and without 1/257
        unknown.setUpdateDeviceInfoBean(new Gson().fromJson("{\"device\":[]}", UpdateDeviceInfoBean.class));
        assertEquals(0, unknown.checkedDeviceUpdateState("1.1.1.3", false));

        MirrorPreferenceHelper.saveDownloadDeviceInfo("1.1.1.2_1_257");
        MirrorPreferenceHelper.currentDeviceVersion = "1.1.1.0";   // below the app's minimum 1.1.1.1
        assertEquals(4, info.checkedDeviceUpdateState("1.1.1.0", false));
        assertEquals(6, info.checkedDeviceUpdateState("1.1.1.0", true));
        Intent force = shadowOf(app).getNextStartedActivity();
        assertEquals(DevForceUpdateDialogActivity.class.getName(), force.getComponent().getClassName());

        DevForceUpdateDialogActivity dialog = Robolectric.buildActivity(DevForceUpdateDialogActivity.class, force).setup().get();
        assertTrue(dialog.findViewById(R.id.textview) != null);
        dialog.findViewById(R.id.force_update_dev_update_btn).performClick();
        assertEquals(DeviceUpgradeActivity.class.getName(), shadowOf(dialog).getNextStartedActivity().getComponent().getClassName());
        assertTrue(dialog.isFinishing());
        dialog = Robolectric.buildActivity(DevForceUpdateDialogActivity.class, force).setup().get();
        dialog.findViewById(R.id.force_update_dev_cancel_btn).performClick();
        assertTrue(dialog.isFinishing());

        Intent help = new Intent(app, DeviceUpgradeHelpActivity.class).putExtra(DeviceUpgradeHelpActivity.HELPTYPE, DeviceUpgradeHelpActivity.HELP_USB_ERROR);
        DeviceUpgradeHelpActivity helpScreen = Robolectric.buildActivity(DeviceUpgradeHelpActivity.class, help).setup().get();
        assertEquals(app.getString(R.string.dev_firmware_help_usb_txt),
                ((TextView) helpScreen.findViewById(R.id.dev_firmware_upgrade_help_msg_txt)).getText().toString());
        helpScreen.findViewById(R.id.dev_firmware_upgrade_help_back).performClick();
        assertTrue(helpScreen.isFinishing());
    }
}
