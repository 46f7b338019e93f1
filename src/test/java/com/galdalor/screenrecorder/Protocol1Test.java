package com.galdalor.screenrecorder;

import com.galdalor.screenrecorder.util.PhoneScreenUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static com.galdalor.mirror.UpdateTestBase.await;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class Protocol1Test {

    @Test
    public void syncReplyScreenSizeAndDeviceInfoReachUpdateCheck() throws Exception {
        try (BoxSession box = new BoxSession("TYPE_ADB")) {
            ClientMessage.Sync sync = new ClientMessage.Sync();
            sync.type = ClientMessage.Type.TYPE_SYNC;
            sync.version = 1;
            box.send(sync.toBuffer());
            byte[] reply = box.read();
            ClientMessage.Sync syncReply = (ClientMessage.Sync) ClientMessage.factory(reply, 0, reply.length);
            assertEquals(1, syncReply.version);
            assertEquals(sync.magic, syncReply.magic);
            byte[] size = box.read();
            assertEquals(ClientMessage.Type.TYPE_MOBILE_SCREEN_SIZE, ClientMessage.Type.valueOf(size, 4));
            int w = PhoneScreenUtil.getScreenWidth(), h = PhoneScreenUtil.getScreenHeight();
            assertEquals(Math.max(w, h), Common.toInt(size, 16));
            assertEquals(Math.min(w, h), Common.toInt(size, 20));

            ClientMessage info = new ClientMessage();
            info.type = ClientMessage.Type.TYPE_RET_DEVICEINFO;
            PacketBuffer pb = info.toBuffer();
            pb.push(4);
            pb.push(Arrays.copyOf("BOX-0001".getBytes("ascii"), 16));
            pb.push(Arrays.copyOf("127.0.0.1".getBytes("ascii"), 20));
            pb.push(Arrays.copyOf("1.0.7".getBytes("ascii"), 32));
            pb.push(Arrays.copyOf("en".getBytes("ascii"), 32));
            pb.push((byte) 1);
            box.send(pb);
            await(() -> "BOX-0001".equals(MirrorPreferenceHelper.getDeviceId()));
            assertEquals("1.0.7", MirrorPreferenceHelper.currentDeviceVersion);
        }
    }
}
