package com.galdalor.screenrecorder;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A display box played by the tests over a BoxSession (a real socket to NetHelper), protocol 2, with
 * the app's own packet classes: it answers the BLE sync, live and device-info requests, queues
 * the UpdateDevFirmwareReq paths and the FILE replies. Test helper, not a test.
 */
public class FirmwareBox {
    public final BlockingQueue<String> updatePaths = new LinkedBlockingQueue<>();
    private final BlockingQueue<byte[]> fileReplies = new LinkedBlockingQueue<>();
    private final BoxSession session;
    private final int vid, pid;
    public volatile String version;
    private short seq;

    public FirmwareBox(int vid, int pid, String version) throws Exception {
        this.vid = vid;
        this.pid = pid;
        this.version = version;
        session = new BoxSession("TYPE_NET");
        session.socket.setSoTimeout(0);
        ClientMessage20.SyncChannel sync = new ClientMessage20.SyncChannel((short) 0, (short) 1, (short) 1);
        send(sync);
        Thread reader = new Thread(() -> {
            try {
                while (true) {
                    byte[] pkt = session.read();
                    if (pkt.length > 4) receive(ClientMessage20.factory(pkt, 0, pkt.length));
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
                rsp.push((short) vid);
                rsp.push((short) pid);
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

    /** Starts mirroring in the saved mode (MIRR STAR with -1s). */
    public void startMirror() throws IOException {
        MirrorCommand star = new MirrorCommand();
        star.cmd = MirrorCommand.Type.MCMD_START_MIRROR;
        PacketBuffer pb = new ClientMessage20.MirrorChannel(star).toPacket();
        pb.push((short) -1);
        pb.push((short) -1);
        pb.push(-1);
        pb.push(-1);
        send(pb);
    }

    private void send(ClientMessage20 msg) throws IOException {
        send(msg.toPacket());
    }

    private synchronized void send(PacketBuffer pb) throws IOException {
        session.send(pb);
    }

    public void close() throws IOException {
        session.close();
    }
}
