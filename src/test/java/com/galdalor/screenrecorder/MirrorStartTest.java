package com.galdalor.screenrecorder;

import android.app.Application;
import android.view.Surface;

import com.galdalor.host.ScreenCaptureGrant;
import com.galdalor.host.ShadowSurfaceEncoder;
import com.galdalor.host.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDisplay;

import java.lang.reflect.Field;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowSurfaceEncoder.class, ScreenCaptureGrant.class})
public class MirrorStartTest {

    static RecordingActivity startWithProjection(Application app) {
        StartApp.silentTrack(app);
        RecordingActivity activity = Robolectric.buildActivity(RecordingActivity.class).setup().get();
        assertTrue(ScreenCaptureGrant.answer(activity, true));
        return activity;
    }

    static List<byte[]> rspStart(TestBox box, int n) throws InterruptedException {
        return box.await(p -> TestBox.tag(p).equals("MIRR") && TestBox.cmd(p).equals("STAR"), n, 5000);
    }

    /** Start mirror (saved mode) -> RspStartMirror -> SPS/PPS, IDR and P frames; a rotation restarts with swapped sizes. */
    @Test
    public void startMirrorStreamsVideoAndRotationRestartsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        RecordingActivity activity = startWithProjection(app);
        MainService service = Robolectric.buildService(MainService.class).create().get();
        TestBox box = new TestBox();
        box.syncV2();
        box.startMirrorV2(-1, -1, -1, -1);

        byte[] rsp = rspStart(box, 1).get(0);
        // high definition (1280x720), quality 1, portrait: the sizes are swapped
        assertEquals(720, Common.toShort(rsp, 20));
        assertEquals(1280, Common.toShort(rsp, 22));
        assertEquals(15000 * 1000, Common.toInt(rsp, 24));
        assertEquals(470, Common.toShort(rsp, 28));
        assertEquals(320, Common.toShort(rsp, 30));

        List<byte[]> video = box.await(TestBox::video, 8, 5000);
        assertEquals(8, video.size());
        assertEquals(7, TestBox.nal(video.get(0)));
        assertEquals(5, TestBox.nal(video.get(1)));
        assertEquals(1, TestBox.nal(video.get(2)));
        assertTrue(CtrlCenter.getInstance().isMirroring());

        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        service.onConfigurationChanged(app.getResources().getConfiguration());
        rsp = rspStart(box, 2).get(1);
        assertEquals(1280, Common.toShort(rsp, 20));
        assertEquals(720, Common.toShort(rsp, 22));
        int before = box.got.indexOf(rsp);
        List<byte[]> after = box.await(p -> TestBox.video(p) && box.got.indexOf(p) > before, 2, 5000);
        assertEquals(7, TestBox.nal(after.get(0)));
        assertEquals(90, Common.toInt(after.get(1), 24));

        // a second start mirror stops the running recorder before the new one starts
        Field field = CtrlCenter.class.getDeclaredField("recorder");
        field.setAccessible(true);
        Thread running = (Thread) field.get(CtrlCenter.getInstance());
        box.startMirrorV2(-1, -1, -1, -1);
        rspStart(box, 3);
        running.join(5000);
        assertFalse(running.isAlive());

        box.close();
        activity.finish();
    }
}
