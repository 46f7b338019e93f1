package com.galdalor.screenrecorder;

import com.galdalor.host.ScreenCaptureGrant;
import com.galdalor.host.ShadowSurfaceEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.ByteBuffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowSurfaceEncoder.class, ScreenCaptureGrant.class})
public class MirrorRulesTest {

    /** setManualResolution: width aligned to 32, height from the phone's aspect ratio; then FrameCtrl drops P frames past 55 fps. */
    @Test
    public void manualResolutionAndFrameDropping() throws Exception {
        RecordingActivity activity = MirrorStartTest.startWithProjection(RuntimeEnvironment.getApplication());
        TestBox box = new TestBox();
        box.syncV2();
        box.startMirrorV2(1000, 600, 6000000, 30);
        byte[] rsp = MirrorStartTest.rspStart(box, 1).get(0);
        // 320x470 screen: 1000 -> 1024 wide, 1000*320/470 = 680 -> 704 high; portrait swaps them
        assertEquals(704, Common.toShort(rsp, 20));
        assertEquals(1024, Common.toShort(rsp, 22));
        assertEquals(6000000, Common.toInt(rsp, 24));
        box.await(TestBox::video, 3, 5000);

        int syncRequests = ShadowSurfaceEncoder.syncRequests;
        CtrlCenter.FrameCtrl frameCtrl = CtrlCenter.getInstance().new FrameCtrl();
        for (int i = 0; i < 150; i++) {
            byte[] p = new byte[77];
            p[3] = 1;
            p[4] = 0x41;
            frameCtrl.setBuffer(ByteBuffer.wrap(p));
        }
        int sent = box.await(p -> TestBox.video(p) && Common.toInt(p, 28) == 77, 150, 1000).size();
        assertTrue("sent " + sent, sent > 29 && sent < 150);
        assertTrue(ShadowSurfaceEncoder.syncRequests > syncRequests);

        byte[] idr = new byte[1536 * 1024];   // a frame past the 1 MB packet buffers
        idr[3] = 1;
        idr[4] = 0x65;
        frameCtrl.setBuffer(ByteBuffer.wrap(idr));
        assertEquals(1, box.await(p -> TestBox.video(p) && Common.toInt(p, 28) == idr.length, 1, 5000).size());
        box.close();
        activity.finish();
    }
}
