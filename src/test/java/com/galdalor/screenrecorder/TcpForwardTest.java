package com.galdalor.screenrecorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class TcpForwardTest {

    @Test
    public void tcpChannelOpensSendsAndClosesThroughProxyToEchoPort() throws Exception {
        try (BoxSession box = new BoxSession("TYPE_NET")) {
            box.sync2();
            box.send(new ClientMessage20.TcpChannel(TcpProxy.CMD_OPEN, 5, 0, Common.toByteArray((short) 51234), 0, 2).toPacket());
            ClientMessage20.TcpChannel open = box.await(ClientMessage20.TcpChannel.class);
            assertEquals(TcpProxy.CMD_OPEN, open.cmd);
            assertEquals(5, open.localid);

            box.send(new ClientMessage20.TcpChannel(TcpProxy.CMD_DATA, 5, open.remoteid, "ping".getBytes(), 0, 4).toPacket());
            ClientMessage20.TcpChannel echo = box.await(ClientMessage20.TcpChannel.class);
            assertEquals("ping", new String(echo.data));

            box.send(new ClientMessage20.TcpChannel(TcpProxy.CMD_CLOSE, 5, open.remoteid, null, 0, 0).toPacket());
            assertEquals(TcpProxy.CMD_CLOSE, box.await(ClientMessage20.TcpChannel.class).cmd);
        }
    }
}
