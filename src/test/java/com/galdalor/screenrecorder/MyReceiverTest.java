package com.galdalor.screenrecorder;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyReceiverTest {

    @Test
    public void pauseThenButtonStartSwitchTheNotification() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(app, MyReceiver.class).setAction(MyReceiver.NOTIFY_PAUSE));
        shadowOf(Looper.getMainLooper()).idle();
        View view = notificationView(app);
        assertEquals(app.getString(R.string.stop_recorder), ((TextView) view.findViewById(R.id.notifi_title)).getText().toString());

        view.findViewById(R.id.notifi_pause).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        view = notificationView(app);
        assertEquals(app.getString(R.string.recordering), ((TextView) view.findViewById(R.id.notifi_title)).getText().toString());
    }

    private View notificationView(Application app) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(100);
        return n.contentView.apply(app, new FrameLayout(app));
    }
}
