package com.galdalor.screenrecorder;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/** Test side of a box session: a real socket to NetHelper on 127.0.0.1:28329. */
class BoxSession implements AutoCloseable {
    final Socket socket;
    final DataInputStream in;
    final OutputStream out;
    final String echo;

    BoxSession(String type) throws Exception {
        Socket s = null;
        for (int i = 0; s == null; i++) {
            try {
                s = new Socket("127.0.0.1", 28329);
            } catch (IOException e) {
                if (i > 100) throw e;
                Thread.sleep(100);
            }
        }
        socket = s;
        socket.setSoTimeout(10000);
        in = new DataInputStream(socket.getInputStream());
        out = socket.getOutputStream();
        out.write(type.getBytes(StandardCharsets.US_ASCII));
        byte[] buf = new byte[8];
        in.readFully(buf);
        echo = new String(buf, StandardCharsets.US_ASCII);
    }

    void send(PacketBuffer pb) throws IOException {
        out.write(pb.array(), 0, pb.size());
    }

    /** The next packet the app sends; a heartbeat echo comes back as 4 bytes. */
    byte[] read() throws IOException {
        byte[] len = new byte[4];
        in.readFully(len);
        int n = Common.toInt(len, 0);
        if (n == 0) return len;
        byte[] pkt = new byte[n];
        System.arraycopy(len, 0, pkt, 0, 4);
        in.readFully(pkt, 4, n - 4);
        return pkt;
    }

    /** Skips the app's packets up to the first protocol-2 one of the given class (10 s at most). */
    <T extends ClientMessage20> T await(Class<T> cls) throws IOException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            byte[] pkt = read();
            if (pkt.length > 4) {
                ClientMessage20 msg = ClientMessage20.factory(pkt, 0, pkt.length);
                if (cls.isInstance(msg)) return cls.cast(msg);
            }
        }
        throw new IOException("no " + cls.getSimpleName() + " in 10 s");
    }

    /** Skips the app's APP_ packets up to the first BLE packet of the given type. */
    byte[] awaitBle(BLEPacket.Type type) throws IOException {
        while (true) {
            byte[] data = await(ClientMessage20.APPChannel.class).data;
            if ((data[1] & 0x7f) == type.value) return data;
        }
    }

    /** Box sync of protocol 2, answered with the app's SYNC reply. */
    ClientMessage20.SyncChannel sync2() throws IOException {
        ClientMessage20.SyncChannel sync = new ClientMessage20.SyncChannel((short) 0, (short) 0x101, (short) 1);
        send(sync.toPacket());
        return await(ClientMessage20.SyncChannel.class);
    }

    /** A BLE packet from the box, inside an APP_ packet. */
    void sendBle(BLEPacket.Type type, byte... payload) throws IOException {
        BLEPacket.BLEPacketBuffer ble = new BLEPacket.BLEPacketBuffer(type);
        ble.push(payload);
        send(new ClientMessage20.APPChannel(ble.array()).toPacket());
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
