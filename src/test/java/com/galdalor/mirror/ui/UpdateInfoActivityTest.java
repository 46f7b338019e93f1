package com.galdalor.mirror.ui;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galdalor.mirror.R;
import com.galdalor.mirror.UpdateTestBase;
import com.galdalor.mirror.manager.MainManager;
import com.galdalor.mirror.manager.UpdateInfoManager;
import com.galdalor.screenrecorder.MirrorPreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdateInfoActivityTest extends UpdateTestBase {

    private static int logItems(Application app, Intent intent) {
        UpdateLogInfoActivity logs = Robolectric.buildActivity(UpdateLogInfoActivity.class, intent).setup().get();
        return ((RecyclerView) logs.findViewById(R.id.update_log_recyclerView)).getAdapter().getItemCount();
    }

    private static void click(UpdateInfoActivity screen, int id) {
        screen.findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();   // Butter Knife takes the next click after a post
    }

    /** Version, app check (update or 'no new version'), the two log lists, the error toast, and an empty log. */
    @Test
    public void updateInfoScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        UpdateInfoManager info = fetchUpdateInfo();
        info.setUpdateLogBean(null);
        UpdateInfoActivity screen = Robolectric.buildActivity(UpdateInfoActivity.class).setup().get();
        assertEquals("Current version: 1.0.4298", ((TextView) screen.findViewById(R.id.update_info_app_version)).getText().toString());

        click(screen, R.id.update_info_app_version_layout);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("1.0.5000"));
        dialog.dismiss();
        MirrorPreferenceHelper.APPCODE = 2;
        click(screen, R.id.update_info_app_version_layout);
        assertEquals(app.getString(R.string.not_update), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        await(() -> info.getUpdateLogBean() != null);   // the screen asked for the log
        click(screen, R.id.update_info_app_log);
        Intent appLog = shadowOf(screen).getNextStartedActivity();
        assertEquals(UpdateLogInfoActivity.UPDATEAPPLOG, appLog.getStringExtra(UpdateLogInfoActivity.UPDATETYPE));
        assertEquals(2, logItems(app, appLog));
        click(screen, R.id.update_info_device_log);
        assertEquals(2, logItems(app, shadowOf(screen).getNextStartedActivity()));

        info.setUpdateLogBean(null);
        click(screen, R.id.update_info_device_log);
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.text_id);
        assertEquals(app.getString(R.string.request_server_error), toast.getText().toString());

        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);   // no zh_CN rows on the server: an empty log
        try {
            MainManager.instance().getMainPresenter().getUpdateLog();
            await(() -> info.getUpdateLogBean() != null);
        } finally {
            Locale.setDefault(Locale.US);
        }
        click(screen, R.id.update_info_app_log);
        assertEquals(0, logItems(app, shadowOf(screen).getNextStartedActivity()));
    }
}
