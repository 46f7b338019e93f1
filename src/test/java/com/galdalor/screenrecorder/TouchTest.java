package com.galdalor.screenrecorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ObjectInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class TouchTest {

    @Test
    public void touchFromBoxReachesInjector() throws Exception {
        try (ServerSocket injector = new ServerSocket(25112, 1, InetAddress.getLoopbackAddress());
             BoxSession box = new BoxSession("TYPE_ADB")) {
            injector.setSoTimeout(10000);
            box.sync2();
            ClientMessage20.TouchChannel touch = new ClientMessage20.TouchChannel();
            touch.channelType = ClientMessage20.ChannelType.TYPE_TOUCH;
            PacketBuffer pb = touch.toPacket();
            pb.push(0);
            pb.push((short) 100);
            pb.push((short) 200);
            pb.push((byte) 0x83);
            box.send(pb);
            try (Socket s = injector.accept(); ObjectInputStream in = new ObjectInputStream(s.getInputStream())) {
                assertEquals("sendTouch", in.readUTF());
                assertArrayEquals(new Class<?>[]{String.class, int.class, int.class, boolean.class}, (Class<?>[]) in.readObject());
                assertArrayEquals(new Object[]{"3", 100, 200, true}, (Object[]) in.readObject());
            }
        }
    }
}
