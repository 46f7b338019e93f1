package com.galdalor.screenrecorder;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A display box played by the tests over a real socket to NetHelper (127.0.0.1:28329), protocol 2,
 * with the app's own packet classes: it answers the BLE sync, live and device-info requests, queues
 * the UpdateDevFirmwareReq paths and the FILE replies. Test helper, not a test.
 */
public class FirmwareBox {
    public final BlockingQueue<String> updatePaths = new LinkedBlockingQueue<>();
    private final BlockingQueue<byte[]> fileReplies = new LinkedBlockingQueue<>();
    private final Socket socket;
    private final OutputStream out;
    public volatile String version;
    private short seq;

    public FirmwareBox(String version) throws Exception {
        this.version = version;
        Socket s = null;
        for (int i = 0; s == null; i++) {
            try {
                s = new Socket("127.0.0.1", 28329);
            } catch (IOException e) {
                if (i > 50) throw e;
                Thread.sleep(200);
            }
        }
        socket = s;
        out = s.getOutputStream();
        DataInputStream in = new DataInputStream(s.getInputStream());
        out.write("TYPE_NET".getBytes());
        in.readFully(new byte[8]);
        ClientMessage20.SyncChannel sync = new ClientMessage20.SyncChannel((short) 0, (short) 1, (short) 1);
        sync.channelType = ClientMessage20.ChannelType.TYPE_SYNC;
        send(sync);
        Thread reader = new Thread(() -> {
            try {
                while (true) {
                    byte[] head = new byte[4];
                    in.readFully(head);
                    int len = Common.toInt(head, 0);
                    if (len == 0) continue;
                    byte[] pkt = new byte[len];
                    System.arraycopy(head, 0, pkt, 0, 4);
                    in.readFully(pkt, 4, len - 4);
                    receive(ClientMessage20.factory(pkt, 0, len));
                }
            } catch (IOException e) {
                // the session ended
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    private void receive(ClientMessage20 msg) throws IOException {
        if (msg instanceof ClientMessage20.FILEChannel) {
            fileReplies.add(((ClientMessage20.FILEChannel) msg).data);
        } else if (msg instanceof ClientMessage20.APPChannel) {
            byte[] ble = ((ClientMessage20.APPChannel) msg).data;
            if (ble[1] == BLEPacket.Type.MSG_SYNC.value) {
                BLEPacket.BLEPacketBuffer rsp = new BLEPacket.BLEPacketBuffer(BLEPacket.Type.MSG_SYNC);
                rsp.push((short) 3);
                rsp.push((short) 0);
                rsp.push((short) 1);
                rsp.push((short) 1);
                sendApp(rsp.array());
            } else if (ble[1] == BLEPacket.Type.MSG_LIVE.value) {
                BLEPacket.BLEPacketBuffer rsp = new BLEPacket.BLEPacketBuffer(BLEPacket.Type.MSG_LIVE);
                rsp.push(0);
                sendApp(rsp.array());
            } else if (ble[1] == BLEPacket.Type.MSG_DEV_INFO.value) {
                sendDeviceInfo();
            } else if (ble[1] == BLEPacket.Type.MSG_UPDATE_FIRMWARE.value) {
                int end = 3;
                while (end < ble.length && ble[end] != 0) end++;
                updatePaths.add(new String(ble, 3, end - 3));
            }
        }
    }

    /** Reports the box's firmware version in a DeviceInfoRsp (three TLVs: version, MAC, id). */
    public void sendDeviceInfo() throws IOException {
        BLEPacket.BLEPacketBuffer rsp = new BLEPacket.BLEPacketBuffer(BLEPacket.Type.MSG_DEV_INFO);
        byte[] ver = version.getBytes();
        rsp.push((byte) 1);
        rsp.push((byte) ver.length);
        rsp.push(ver);
        rsp.push((byte) 2);
        rsp.push((byte) 6);
        rsp.push(new byte[]{1, 2, 3, 4, 5, 6});
        rsp.push((byte) 3);
        rsp.push((byte) 2);
        rsp.push("B1".getBytes());
        sendApp(rsp.array());
    }

    /** Sends a FILE request (OPEN 1, INFO 2, READ 3, CLOSE 4) and returns the reply's data. */
    public byte[] file(short type, byte[]... parts) throws Exception {
        PacketBuffer data = new PacketBuffer();
        for (byte[] p : parts) data.push(p);
        byte[] bytes = new byte[data.size() - 4];
        System.arraycopy(data.dataBase(), 4, bytes, 0, bytes.length);
        send(new ClientMessage20.FILEChannel(++seq, type, bytes));
        byte[] reply = fileReplies.poll(5, TimeUnit.SECONDS);
        if (reply == null) throw new IOException("no FILE reply");
        return reply;
    }

    private void sendApp(byte[] ble) throws IOException {
        send(new ClientMessage20.APPChannel(ble));
    }

    private synchronized void send(ClientMessage20 msg) throws IOException {
        PacketBuffer pb = msg.toPacket();
        out.write(pb.array(), 0, pb.size());
        out.flush();
    }

    public void close() throws IOException {
        socket.close();
    }
}
