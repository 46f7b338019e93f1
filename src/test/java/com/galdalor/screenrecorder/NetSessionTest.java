package com.galdalor.screenrecorder;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.galdalor.host.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;

import static com.galdalor.mirror.UpdateTestBase.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NetSessionTest {

    @Test
    public void unknownTypeRefusedNetSessionEchoesHeartbeatDisconnectAndReconnectReachService() throws Exception {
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

            // MainService hands its notification to MyReceiver, whose button switches it
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            await(() -> shadowOf(nm).getNotification(100) != null && shadowOf(nm).getNotification(100).contentView != null);
            for (int title : new int[]{R.string.recordering, R.string.stop_recorder, R.string.recordering}) {
                View view = shadowOf(nm).getNotification(100).contentView.apply(app, new FrameLayout(app));
                assertEquals(app.getString(title), ((TextView) view.findViewById(R.id.notifi_title)).getText().toString());
                view.findViewById(R.id.notifi_pause).performClick();
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        for (int i = 0; i < 250 && !shadowOf(service).isForegroundStopped(); i++) {
            Thread.sleep(20);
        }
        assertTrue(shadowOf(service).isForegroundStopped());

        Field field = MainService.class.getDeclaredField("mMediaPlayer");
        field.setAccessible(true);
        MediaPlayer player = (MediaPlayer) field.get(service);
        shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);   // a call in a wrong state fails, as on a device
        try (BoxSession again = new BoxSession("TYPE_NET")) {   // a reconnect plays the silent track again
            await(player::isPlaying);
        }
    }
}
