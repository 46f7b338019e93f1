package com.galdalor.screenrecorder;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/** The box's side of a session for the mirroring tests: a real socket to NetHelper, packets of the app's own classes. */
class TestBox {
    final List<byte[]> got = new ArrayList<>();
    private final BoxSession session;

    TestBox() throws Exception {
        session = new BoxSession("TYPE_ADB");
        session.socket.setSoTimeout(0);
        Thread reader = new Thread(this::readLoop);
        reader.setDaemon(true);
        reader.start();
    }

    private void readLoop() {
        try {
            while (true) {
                byte[] p = session.read();
                if (p.length == 4) continue;
                if (tag(p).equals("APP_") && ble(p) == BLEPacket.Type.MSG_SYNC.value) {
                    BLEPacket.BLEPacketBuffer rsp = new BLEPacket.BLEPacketBuffer(BLEPacket.Type.MSG_SYNC);
                    rsp.push((short) 3); rsp.push((short) 1); rsp.push((short) 1); rsp.push((short) 0x101);
                    send(new ClientMessage20.APPChannel(rsp.array()).toPacket());
                }
                synchronized (got) { got.add(p); got.notifyAll(); }
            }
        } catch (Exception e) { /* closed */ }
    }

    /** The packet's token: protocol 1 tokens read straight, protocol 2 tokens reversed. */
    static String tag(byte[] p) {
        String s = new String(p, 4, 4);
        return ClientMessage.Type.valueOf(p, 4) != ClientMessage.Type.TYPE_UNKNOWN ? s : new StringBuilder(s).reverse().toString();
    }

    static int ble(byte[] p) { return p[21] & 0x7f; }

    /** A MIRR packet's command token (STAR, VDAT). */
    static String cmd(byte[] p) { return new StringBuilder(new String(p, 16, 4)).reverse().toString(); }

    static boolean video(byte[] p) { return tag(p).equals("MIRR") && cmd(p).equals("VDAT"); }

    static int nal(byte[] p) { return p[36] & 0x1f; }

    synchronized void send(PacketBuffer pb) throws Exception {
        session.send(pb);
    }

    /** Waits until the count of received packets matching f reaches n; returns the first n (all of them for n = 0). */
    List<byte[]> await(Predicate<byte[]> f, int n, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        synchronized (got) {
            while (true) {
                List<byte[]> r = new ArrayList<>();
                for (byte[] p : got) if (f.test(p)) r.add(p);
                if (r.size() >= n || System.currentTimeMillis() > end) return n > 0 && r.size() > n ? r.subList(0, n) : r;
                got.wait(50);
            }
        }
    }

    int count(int bleType) throws InterruptedException {
        return await(p -> tag(p).equals("APP_") && ble(p) == bleType, 0, 0).size();
    }

    /** Protocol 2 sync; returns once the app answered the box's sync info (its live info request arrives). */
    void syncV2() throws Exception {
        ClientMessage20.SyncChannel sync = new ClientMessage20.SyncChannel((short) 0, (short) 1, (short) 1);
        send(sync.toPacket());
        await(p -> tag(p).equals("APP_") && ble(p) == BLEPacket.Type.MSG_LIVE.value, 1, 5000);
    }

    /** Protocol 2 start mirror: w, h, bitrate and fps (-1s ask for the saved mode). */
    void startMirrorV2(int w, int h, int bitrate, int fps) throws Exception {
        MirrorCommand star = new MirrorCommand();
        star.cmd = MirrorCommand.Type.MCMD_START_MIRROR;
        PacketBuffer pb = new ClientMessage20.MirrorChannel(star).toPacket();
        pb.push((short) w); pb.push((short) h); pb.push(bitrate); pb.push(fps);
        send(pb);
    }

    void close() throws Exception {
        session.close();
        long end = System.currentTimeMillis() + 5000;
        while (CtrlCenter.getInstance().getProtocolVersion() != -1 && System.currentTimeMillis() < end) Thread.sleep(20);
    }
}
