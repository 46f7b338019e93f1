package com.galdalor.screenrecorder;

import android.app.Application;
import com.galdalor.host.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NetSessionTest {

    @Test
    public void unknownTypeRefusedNetSessionEchoesHeartbeatAndDisconnectReachesService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StartApp.silentTrack(app);
        MainService service = Robolectric.buildService(MainService.class).create().get();
        shadowOf(app).clearNextStartedActivities();

        try (BoxSession bad = new BoxSession("TYPE_FOO")) {
            assertEquals("TYPE_FOO", bad.echo);
            assertEquals(-1, bad.in.read());
        }
        try (BoxSession box = new BoxSession("TYPE_NET")) {
            assertEquals("TYPE_NET", box.echo);
            box.out.write(new byte[4]);
            assertArrayEquals(new byte[4], box.read());
            for (int i = 0; i < 250 && shadowOf(service).getLastForegroundNotificationId() != 100; i++) {
                Thread.sleep(20);
            }
            assertEquals(100, shadowOf(service).getLastForegroundNotificationId());
            assertEquals(RecordingActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
        for (int i = 0; i < 250 && !shadowOf(service).isForegroundStopped(); i++) {
            Thread.sleep(20);
        }
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
