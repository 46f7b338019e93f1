package com.galdalor.mirror;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.galdalor.screenrecorder.MainService;
import com.galdalor.screenrecorder.RecordingActivity;
import com.galdalor.host.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startRunsApplicationServiceAndLauncher() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MainApplication);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MainService.class.getName(), started.getComponent().getClassName());

        StartApp.silentTrack(app);
        MainService service = Robolectric.buildService(MainService.class, started).create().startCommand(0, 1).get();
        assertTrue(shadowOf(service).getLastForegroundNotification() != null);

        RecordingActivity activity = Robolectric.buildActivity(RecordingActivity.class).setup().get();
        TextView state = activity.findViewById(R.id.mirror_state_txt);
        assertFalse(state.getText().toString().isEmpty());
        assertTrue(RecordingActivity.fStart);
    }
}
