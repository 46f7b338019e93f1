package com.galdalor.screenrecorder;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;

import com.galdalor.host.ShadowRealDownloadManager;
import com.galdalor.mirror.UpdateTestBase;
import com.galdalor.host.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRealDownloadManager.class)
public class AppUpdateTest extends UpdateTestBase {

    /** The launcher's check: nothing when the server is not newer; else the dialog, download with progress, install. */
    @Test
    public void appUpdateCheckDownloadAndInstall() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        fetchUpdateInfo();
        // as on a device, public folders lie in external storage (FileProvider's external-path root)
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        StartApp.silentTrack(app);
        MirrorPreferenceHelper.APPCODE = 2;   // as new as the server's
        Robolectric.buildActivity(RecordingActivity.class).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        MirrorPreferenceHelper.APPCODE = 1;
        Robolectric.buildActivity(RecordingActivity.class).setup();
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(update).getMessage().toString().contains("1.0.5000"));
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());

        Intent[] install = new Intent[1];
        await(() -> {
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) if (Intent.ACTION_VIEW.equals(i.getAction())) install[0] = i;
            return install[0] != null;
        });
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        assertEquals("content://com.galdalor.mirror.provider/external/Download/ScreenMirror.apk", install[0].getData().toString());
        assertFalse(progress.isShowing());
        File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "ScreenMirror.apk");
        assertEquals(133, apk.length());
    }
}
