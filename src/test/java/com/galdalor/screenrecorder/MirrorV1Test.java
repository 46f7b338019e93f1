package com.galdalor.screenrecorder;

import com.galdalor.host.ScreenCaptureGrant;
import com.galdalor.host.ShadowSurfaceEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowSurfaceEncoder.class, ScreenCaptureGrant.class})
public class MirrorV1Test {

    /** Protocol 1: SYNC, STAR -> RPLY and VIFO; the box's RPLY to the VIFO starts the recorder -> SDAT. */
    @Test
    public void startMirrorThroughVideoInfoAndReply() throws Exception {
        RecordingActivity activity = MirrorStartTest.startWithProjection(RuntimeEnvironment.getApplication());
        TestBox box = new TestBox();
        ClientMessage.Sync sync = new ClientMessage.Sync();
        sync.type = ClientMessage.Type.TYPE_SYNC;
        sync.version = 1;
        box.send(sync.toBuffer());
        box.await(p -> TestBox.tag(p).equals("MBSS"), 1, 5000);

        ClientMessage.StartMirror star = new ClientMessage.StartMirror();
        star.type = ClientMessage.Type.TYPE_START_MIRROR;
        PacketBuffer pb = star.toBuffer();
        pb.push(-1); pb.push(-1); pb.push(-1);
        box.send(pb);
        assertEquals(star.magic, Common.toInt(box.await(p -> TestBox.tag(p).equals("RPLY"), 1, 5000).get(0), 12));
        byte[] vifo = box.await(p -> TestBox.tag(p).equals("VIFO"), 1, 5000).get(0);
        assertEquals(470, Common.toInt(vifo, 16));
        assertEquals(320, Common.toInt(vifo, 20));
        assertEquals(30, Common.toInt(vifo, 24));   // the mode's frame rate

        ClientMessage.Reply reply = new ClientMessage.Reply(Common.toInt(vifo, 8));
        reply.magic = reply.value;
        box.send(reply.toBuffer());
        List<byte[]> video = box.await(p -> TestBox.tag(p).equals("SDAT"), 3, 5000);
        assertEquals(3, video.size());
        assertEquals(7, TestBox.nal(video.get(0)));
        assertEquals(5, TestBox.nal(video.get(1)));
        assertEquals(1280, Common.toInt(video.get(1), 16));
        box.close();
        activity.finish();
    }
}
