// Stands in for the display box: connects to the app at 127.0.0.1:28329 and plays the box's side of
// protocol 2 (and of protocol 1 with "p1") from its arguments, one step each, printing every packet
// the app sends ("<") and each one it sends (">"). JDK only; run: java stubs/Box.java [steps]
//   net|adb       session type sent first (default net)      p1        speak protocol 1
//   vid=N pid=N ver=TEXT state=HEX   what the replies to SyncInfoReq, LiveInfoReq, DeviceInfoReq
//                 (and the protocol-1 device info) carry; state = the 4 live-state bytes in hex
//   sync          send SYNC                                  wait=SEC  pause (the app's packets
//   live          send LIVE                                            are read all the time)
//   log=TEXT      send LOG_ text                             info      protocol 1: send TINF
//   tcp=PORT      open TCP forward 1 to PORT   send=TEXT  data on it   close  close it
//   touch=X,Y     ADB_ touch down and up at X,Y
//   mirror[=W,H,BITRATE,FPS]  start mirroring (protocol 2 MIRR/STAR, protocol 1 STAR; no values or -1s
//                 ask for the saved mode); protocol 1's VIFO is answered with its RPLY; each video packet
//                 (VDAT or SDAT) is counted and printed with its size and angle
// A heartbeat goes out every second; the box exits after the last step.
// An UpdateDevFirmwareReq is answered by itself: the file is read over FILE, then after a "reboot"
// the box reports the version from its name '<ver>_<vid>_<pid>.gz' (keep the box on with wait=SEC).
import java.io.*;
import java.net.Socket;
import java.nio.*;
import java.nio.charset.StandardCharsets;

public class Box {
    static int vid = 1, pid = 0x101, magic = 0x5a5a0001;
    static String ver = "1.2.3", type = "TYPE_NET";
    static byte[] state = hex("80204021");
    static boolean p1;
    static DataOutputStream out;
    static byte[] reply; // answer to the packet just read, sent after it is printed

    public static void main(String[] args) throws Exception {
        for (String a : args) if (a.equals("adb")) type = "TYPE_ADB"; else if (a.equals("p1")) p1 = true;
        Socket s = new Socket("127.0.0.1", 28329);
        out = new DataOutputStream(s.getOutputStream());
        DataInputStream in = new DataInputStream(s.getInputStream());
        out.write(type.getBytes(StandardCharsets.US_ASCII));
        byte[] echo = new byte[8];
        in.readFully(echo);
        System.out.println("< session " + new String(echo, StandardCharsets.US_ASCII));
        Thread reader = new Thread(() -> read(in));
        reader.setDaemon(true);
        reader.start();
        Thread beat = new Thread(() -> { try { while (true) { send(new byte[4]); Thread.sleep(1000); } } catch (Exception e) { } });
        beat.setDaemon(true);
        beat.start();
        for (String a : args) {
            String k = a.contains("=") ? a.substring(0, a.indexOf('=')) : a, v = a.substring(k.length() + (a.contains("=") ? 1 : 0));
            switch (k) {
                case "vid": vid = Integer.decode(v); break;
                case "pid": pid = Integer.decode(v); break;
                case "ver": ver = v; break;
                case "state": state = hex(v); break;
                case "sync": send(p1 ? pkt("SYNC", 0, le(2, 1, 2, vid, 2, pid)) : pkt("SYNC", 0, le(2, 2, 2, 0, 2, vid, 2, pid, 1, 0))); break;
                case "live": send(pkt("LIVE", 0, le(4, 7))); break;
                case "log": send(pkt("LOG_", 0, data(v.getBytes(StandardCharsets.UTF_8)))); break;
                case "info": send(pkt("TINF", 0, cat(le(4, 4), pad("BOX-0001", 16), pad("127.0.0.1", 20), pad(ver, 32), pad("en", 32), le(1, 1)))); break;
                case "tcp": send(tcp(1, 0, le(2, Integer.parseInt(v)), Integer.parseInt(v))); break;
                case "send": send(tcp(0, 0, v.getBytes(StandardCharsets.UTF_8), 0)); break;
                case "close": send(tcp(2, 0, new byte[0], 0)); break;
                case "touch": {
                    String[] xy = v.split(",");
                    for (int down : new int[]{0x80, 0})
                        send(pkt("ADB_", 0, le(4, 0, 2, Integer.parseInt(xy[0]), 2, Integer.parseInt(xy[1]), 1, down)));
                    break;
                }
                case "mirror": {
                    int[] m = {-1, -1, -1, -1};
                    String[] w = v.isEmpty() ? new String[0] : v.split(",");
                    for (int i = 0; i < w.length; i++) m[i] = Integer.parseInt(w[i]);
                    send(p1 ? pkt("STAR", 0, le(4, m[0], 4, m[1], 4, m[2]))
                            : pkt("MIRR", 0, cat("RATS".getBytes(StandardCharsets.US_ASCII), le(2, m[0], 2, m[1], 4, m[2], 4, m[3]))));
                    break;
                }
                case "wait": Thread.sleep((long) (Double.parseDouble(v) * 1000)); break;
                case "net": case "adb": case "p1": break;
                default: System.out.println("? unknown step " + a);
            }
        }
        s.close();
        System.out.println("box: done");
    }

    static byte[] tcp(int cmd, int remoteid, byte[] d, int port) {
        return p1 ? pkt("TCPF", port, cat(le(1, cmd, 4, 1, 4, remoteid), data(d)))
                : pkt("TCP_", 0, cat(le(1, cmd, 1, 0, 1, 0, 1, 0, 4, 1, 4, remoteid), data(d)));
    }

    static void read(DataInputStream in) {
        try {
            while (true) {
                int len = Integer.reverseBytes(in.readInt());
                if (len == 0) continue; // heartbeat echo
                byte[] b = new byte[len];
                in.readFully(b, 4, len - 4);
                ByteBuffer bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
                String t = new String(b, 4, 4, StandardCharsets.US_ASCII);
                if (!p1) t = new StringBuilder(t).reverse().toString();
                bb.position(8);
                int m = bb.getInt(), value = bb.getInt();
                System.out.println("< " + t + " len=" + len + " magic=0x" + Integer.toHexString(m) + " value=" + value + " " + decode(t, bb));
                if (reply != null) send(reply);
                reply = null;
            }
        } catch (IOException e) {
            System.out.println("box: connection closed");
        }
    }

    static String decode(String t, ByteBuffer bb) {
        switch (t) {
            case "SYNC": return p1 ? "version=" + bb.getShort() + " vid=" + bb.getShort() + " pid=" + bb.getShort()
                    : "version=" + bb.getShort() + " softVer=" + bb.getShort() + " vid=" + bb.getShort() + " pid=" + bb.getShort();
            case "MBSS": return "screen " + bb.getInt() + "x" + bb.getInt();
            case "MIRR": {
                String c = new StringBuilder(new String(bb.array(), 16, 4, StandardCharsets.US_ASCII)).reverse().toString();
                if (!c.equals("VDAT")) return c + " video " + bb.getShort(20) + "x" + bb.getShort(22) + " bitrate=" + bb.getInt(24) + " screen " + bb.getShort(28) + "x" + bb.getShort(30);
                return video("VDAT", bb.getInt(28), bb.getInt(24));
            }
            case "SDAT": return video("SDAT", bb.getInt(28), 0);
            case "VIFO": {
                int m = bb.getInt(8);
                reply = cat(le(4, 16), "RPLY".getBytes(StandardCharsets.US_ASCII), le(4, m, 4, m));
                return "video " + bb.getInt(16) + "x" + bb.getInt(20) + " -> RPLY";
            }
            case "SROT": return "angle=" + bb.getInt();
            case "LIVE": return "ssid=" + bb.getInt();
            case "TCP_": case "TCPF": {
                int cmd = bb.get();
                if (!p1) bb.position(bb.position() + 3);
                int local = bb.getInt(), remote = bb.getInt();
                byte[] d = new byte[bb.getInt()];
                bb.get(d);
                return new String[]{"data", "open", "close"}[cmd] + " localid=" + local + " remoteid=" + remote + " \"" + new String(d, StandardCharsets.UTF_8) + "\"";
            }
            case "APP_": {
                byte[] d = new byte[bb.getInt()];
                bb.get(d);
                return ble(d);
            }
            case "FILE": {
                int n = bb.getInt() - 4, seq = bb.getShort(), sub = bb.getShort();
                byte[] d = new byte[n];
                bb.get(d);
                files.add(d);
                return "seq=" + seq + " " + new String[]{"open", "info", "read", "close"}[sub - 1] + " reply, " + n + " bytes";
            }
            default: {
                StringBuilder h = new StringBuilder();
                while (bb.hasRemaining() && h.length() < 96) h.append(String.format("%02x", bb.get()));
                return h.toString();
            }
        }
    }

    static int videoPackets;
    static long videoBytes;

    static String video(String kind, int size, int angle) {
        videoBytes += size;
        return kind + " #" + ++videoPackets + " size=" + size + " angle=" + angle + " total=" + videoBytes + " bytes";
    }

    static String ble(byte[] d) {
        ByteBuffer bb = ByteBuffer.wrap(d, 2, d.length - 2).order(ByteOrder.LITTLE_ENDIAN);
        switch (d[1] & 0x7f) {
            case 1:
                reply = app(1, le(2, 3, 2, 0, 2, vid, 2, pid));
                return "BLE SyncInfoReq ver=" + bb.getShort() + " softVer=" + bb.getShort() + " -> SyncInfoRsp vid=" + vid + " pid=" + pid;
            case 0:
                reply = app(0, state);
                return "BLE LiveInfoReq flags=" + bb.get() + " -> LiveInfoRsp state=" + String.format("%02x%02x%02x%02x", state[0], state[1], state[2], state[3]);
            case 36:
                byte[] v = ver.getBytes(StandardCharsets.US_ASCII), id = "BOX-0001".getBytes(StandardCharsets.US_ASCII);
                reply = app(36, cat(le(1, 1, 1, v.length), v, le(1, 2, 1, 6), hex("a0b1c2d3e4f5"), le(1, 3, 1, id.length), id));
                return "BLE DeviceInfoReq -> DeviceInfoRsp ver=" + ver;
            case 3: {
                int end = 3;
                while (end < d.length && d[end] != 0) end++;
                String path = new String(d, 3, end - 3, StandardCharsets.UTF_8);
                new Thread(() -> upgrade(path)).start();
                return "BLE UpdateDevFirmwareReq type=" + d[2] + " path=" + path;
            }
            case 10: return "BLE ScreenInfoReq " + bb.getShort() + "x" + bb.getShort() + " rotate=" + bb.getShort();
            default: return "BLE type=" + (d[1] & 0x7f) + " len=" + d[0];
        }
    }

    // Firmware upgrade, the box's side of UpdateDevFirmwareReq: open the path on the FILE channel, ask
    // its size, read it in chunks (each reply: checksum = sum of its bytes, size, bytes) checking both,
    // close; then after a "reboot" pause report the version from the name '<ver>_<vid>_<pid>.gz'.
    static final java.util.concurrent.BlockingQueue<byte[]> files = new java.util.concurrent.LinkedBlockingQueue<>();
    static int fileSeq;

    static void upgrade(String path) {
        try {
            byte[] id = file(1, path.getBytes(StandardCharsets.UTF_8));
            int size = ByteBuffer.wrap(file(2, id)).order(ByteOrder.LITTLE_ENDIAN).getInt(), chunk = 4096;
            for (int at = 0; at < size; ) {
                ByteBuffer r = ByteBuffer.wrap(file(3, cat(id, le(4, at, 4, chunk)))).order(ByteOrder.LITTLE_ENDIAN);
                int sum = r.getInt(), n = r.getInt(), s = 0;
                while (r.hasRemaining()) s += r.get() & 0xff;
                if (s != sum || n != Math.min(chunk, size - at) || r.limit() != 8 + n) throw new IOException("bad chunk at " + at);
                at += n;
            }
            file(4, id);
            if (size == 0) throw new IOException("the app has no file " + path);
            System.out.println("box: firmware written (" + size + " bytes), rebooting");
            Thread.sleep(3000);
            String name = new File(path).getName();
            ver = name.substring(0, name.indexOf('_'));
            byte[] v = ver.getBytes(StandardCharsets.US_ASCII), bid = "BOX-0001".getBytes(StandardCharsets.US_ASCII);
            send(app(36, cat(le(1, 1, 1, v.length), v, le(1, 2, 1, 6), hex("a0b1c2d3e4f5"), le(1, 3, 1, bid.length), bid)));
        } catch (Exception e) {
            System.out.println("box: firmware update failed: " + e);
        }
    }

    static byte[] file(int sub, byte[] d) throws Exception {
        send(pkt("FILE", 0, cat(le(4, d.length + 4, 2, ++fileSeq, 2, sub), d)));
        byte[] r = files.poll(10, java.util.concurrent.TimeUnit.SECONDS);
        if (r == null) throw new IOException("no FILE reply");
        return r;
    }

    static byte[] app(int bleType, byte[] payload) {
        return pkt("APP_", 0, data(cat(new byte[]{(byte) payload.length, (byte) bleType}, payload)));
    }

    static byte[] pkt(String token, int value, byte[] payload) {
        byte[] t = token.getBytes(StandardCharsets.US_ASCII);
        if (!p1) t = new StringBuilder(token).reverse().toString().getBytes(StandardCharsets.US_ASCII);
        byte[] head = cat(le(4, 16 + payload.length), t, le(4, magic++, 4, value));
        return cat(head, payload);
    }

    static synchronized void send(byte[] b) {
        try {
            out.write(b);
            out.flush();
            if (b.length > 4) {
                String t = new String(b, 4, 4, StandardCharsets.US_ASCII);
                System.out.println("> " + (p1 ? t : new StringBuilder(t).reverse()) + " len=" + b.length);
            }
        } catch (IOException e) {
            System.out.println("box: send failed " + e);
        }
    }

    static byte[] data(byte[] d) { return cat(le(4, d.length), d); }

    static byte[] le(int... sizeValue) { // pairs: byte count, value
        ByteBuffer bb = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < sizeValue.length; i += 2) {
            int n = sizeValue[i], v = sizeValue[i + 1];
            if (n == 1) bb.put((byte) v); else if (n == 2) bb.putShort((short) v); else bb.putInt(v);
        }
        return java.util.Arrays.copyOf(bb.array(), bb.position());
    }

    static byte[] pad(String s, int n) { return java.util.Arrays.copyOf(s.getBytes(StandardCharsets.US_ASCII), n); }

    static byte[] hex(String h) {
        byte[] b = new byte[h.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (byte[] p : parts) o.write(p, 0, p.length);
        return o.toByteArray();
    }
}
