/*
 * Encodes and decodes the short binary packets exchanged with a Bluetooth LE device, one nested
 * subclass per message. Outgoing packets build their bytes in a BLEPacketBuffer: the constructor
 * writes the one-byte type code, each toBuffer pushes its fields, and array() adds a leading
 * length byte. Incoming bytes go through factory, which reads the type byte, looks up the matching
 * Type entry, creates that entry's class by reflection and calls its parse on the payload. A
 * failed lookup, construction or parse returns an UnknownPacket holding a hex preview, so callers
 * always get a packet object back.
 */
package com.galdalor.screenrecorder;

import android.os.Build;

public abstract class BLEPacket {
    private static final int MAX_DATA_LEN = 119;
    private static final int MTU_BLE_PACKET = 120;

    /**
     * Growable byte builder for one outgoing packet. Only whole bytes are appended and nothing is
     * ever removed, so size only grows and the bytes past size stay zero.
     */
    public static class BLEPacketBuffer {
        private byte[] data;
        /**
         * Number of bytes written so far, counting the type byte when the typed constructors are
         * used.
         */
        private int size;
        private int cap;

        public BLEPacketBuffer() {
            this(128);
        }

        public BLEPacketBuffer(int size) {
            this.data = new byte[size];
            this.size = 0;
            this.cap = size;
        }

        /**
         * Writes the type code as the first byte, so every packet built this way starts with its
         * type before any field is pushed.
         */
        public BLEPacketBuffer(Type type, int size) {
            this(size);
            push((byte)(type.value & 0xff));
        }

        public BLEPacketBuffer(Type type) {
            this(type, 128);
        }

        /**
         * Grows only when the extra bytes would fill or pass capacity, to the written size plus
         * the request plus 64 spare bytes; existing bytes are copied over. The >= test keeps at
         * least one free slot after every push.
         */
        private void resizeBuffer(int size) {
            if (this.size + size >= this.cap) {
                this.cap = this.size + size + 64;
                byte[] newData = new byte[this.cap];

                System.arraycopy(this.data, 0, newData, 0, this.size);

                this.data = newData;
            }
        }

        public void push(byte v) {
            // With the default capacity of 128 and 127 bytes written, 127 + 1 >= 128 triggers
            // resizeBuffer(256), which sets capacity to 127 + 256 + 64 = 447 before the byte is
            // stored.
            if (size + 1 >= cap) {
                resizeBuffer(cap*2);
            }

            data[size] = v;
            size += 1;
        }

        /**
         * The byte count and byte order of shorts and ints come from Common.toByteArray, so the
         * wire layout of every multi-byte field follows that helper.
         */
        public void push(short v) {
            push(Common.toByteArray(v));
        }

        public void push(int v) {
            push(Common.toByteArray(v));
        }

        public void push(byte[] v) {
            push(v, 0, v.length);
        }

        /**
         * Copies size bytes from v starting at offset; the range must lie inside v, or
         * System.arraycopy throws after capacity has already grown.
         */
        public void push(byte[] v, int offset, int size) {
            resizeBuffer(size);

            System.arraycopy(v, offset, this.data, this.size, size);

            this.size += size;
        }

        /**
         * Reserves size bytes without writing them and returns the index where the block starts,
         * so the caller can locate the reserved region.
         */
        public int allocBlock(int size) {
            int retIndex = this.size;

            resizeBuffer(size);

            this.size += size;

            return retIndex;
        }

        /**
         * Returns a new array one byte longer than the content, with a length byte in front of it.
         */
        public byte[] array() {
            byte[] byteArray = new byte[size + 1];
            // The prefix counts the bytes after the type byte. A type byte plus one flag byte
            // gives size 2, prefix 1 and the output [1, type, flags]; a packet holding only its
            // type byte gets prefix 0.
            byteArray[0] = (byte) (size - 1);
            System.arraycopy(data, 0, byteArray, 1, size);
            return byteArray;
        }

        public int size() {
            return size;
        }
    }

    /**
     * Maps each wire type code to the class created for incoming packets of that type. Lookup
     * scans every entry, so the order of the entries does not matter.
     */
    enum Type {
        UNKNOWN (127, UnknownPacket.class),
        MSG_LIVE(0, LiveInfoRsp.class),
        MSG_SYNC(1, SyncInfoRsp.class),
        MSG_UPDATE_BLE_REQ(2, UpdateBLEReq.class),
        MSG_UPDATE_FIRMWARE(3, UpdateDevFirmwareReq.class),
        MSG_CONFIG_DATA(4, ConfigDataReq.class),
        MSG_UPDATE_BLE_DATA(5, UpdateBLEDataReq.class),
        MSG_CONFIG_REQ(6, ConfigReq.class),
        MSG_SET_MODE(7, SetModeReq.class),
        MSG_ENABLE_AOA(8, EnableAoaReq.class),
        MSG_ENABLE_AOA_CTRL(9, EnableAoaCtrlReq.class),
        MSG_SCREEN_INFO(10, ScreenInfoReq.class),
        MSG_KEYEVENT(12, EventKeyRsp.class),
        MSG_MOUSE_ABS(13, MouseCtrlRsp.class),
        MSG_SET_RESOLUTION(14, SetResolutionReq.class),
        MSG_DEVUI_STAT(15, EnableShowDevUIReq.class),
        MSG_FORCE_LANDSCAPE(16, IsForceLandscapeReq.class),
        MSG_WHEEL_EVENT(17, MouseMiddleEventRsp.class),
        MSG_SHOW_DEVSTAT_ICON(19, EnableShowDevStateIconReq.class),
        MSG_UPDATE_MCU_REQ(20, UpdateMcuRequest.class),
        MSG_UPDATE_MCU_DATA(21, UpdateMcuData.class),
        MSG_UPDATE_MCU_IAP_REQ(22, UpdateMcuIAPRequest.class),
        MSG_UPDATE_MCU_IAP_DATA(23, UpdateMcuIAPData.class),
        MSG_REBOOT_REQ(25, RebootDeviceReq.class),
        MSG_DEV_INFO(36, DeviceInfoRsp.class),
        MSG_UPDATE_PROGRESS(37, UpdateProgressRsp.class),
        MSG_DEV_SCREEN_SET(30, DevSceenSetReq.class),
        MSG_REPAIR_INSTRUCT(39, RepairInstructRsp.class),
        MSG_ENABLE_ADB(40, SetAdbEnableReq.class),
        MSG_SET_MIRROR_MODE(42, SetDefinitionReq.class);

        /**
         * The type code; the builder writes only its low 8 bits, and the decoder matches it
         * against a 7-bit value.
         */
        public int value = 0;
        private Class cls;
        Type(int value, Class cls) {
            this.value = value;
            this.cls = cls;
        }

        /**
         * Expects buf[start] to be the length byte and buf[start + 1] the type byte, and hands
         * parse the len - 2 bytes after them. Any exception in lookup, construction or parsing is
         * caught, the bytes are dumped to the log and an UnknownPacket is returned.
         */
        public static BLEPacket bufferToObject(byte[] buf, int start, int len) {
            try {
                // skip the len byte in the firmware.
                byte typeValue = (byte) (buf[start + 1] & 0x7f);

                Type type = Type.valueOf(typeValue);

                // Class.newInstance needs a no-argument constructor reachable from here; a class
                // that has none throws, and the catch below turns the result into an
                // UnknownPacket.
                BLEPacket pkt = (BLEPacket) type.cls.newInstance();

                // skip type and len byte.
                pkt.parse(buf, start + 2, len - 2);

                return pkt;
            } catch (Exception e) {
                SGLog.msg("parse ble data failure, dump it: ");
                SGLog.dump(buf, start, len);
                SGLog.exception(e);

                return new UnknownPacket(buf, start, len);
            }
        }

        /**
         * Linear scan over all entries; a code that no entry carries falls back to UNKNOWN, as
         * does 127, which is UNKNOWN's own code.
         */
        private static Type valueOf(byte value) {
            try {
                for (Type t : Type.values()) {
                    if (t.value == value) {
                        return t;
                    }
                }
            } catch (Exception e) {}

            return Type.UNKNOWN;
        }
    }

    /**
     * Outgoing status packet that packs three booleans into a single flag byte.
     */
    public static class LiveInfoReq extends BLEPacket {
        private boolean onEdit;
        private boolean pause;
        private boolean onTest;

        public LiveInfoReq(boolean onEdit, boolean pause, boolean onTest) {
            super();
            this.onEdit = onEdit;
            this.pause = pause;
            this.onTest = onTest;
        }

        @Override
        public byte[] toBuffer() {
            BLEPacketBuffer data = new BLEPacketBuffer(Type.MSG_LIVE);

            byte flags = 0;
            // Bit 0 is onEdit, bit 1 is onTest and bit 2 is pause, which is not the constructor
            // order; onEdit and pause both true give 0b101 = 5.
            flags |= ((onEdit? 1 : 0) << 0);
            flags |= ((onTest? 1 : 0) << 1);
            flags |= ((pause? 1 : 0) << 2);

            data.push(flags);

            return data.array();
        }

        @Override
        public void parse(byte[] buf, int start, int len) {
            // Outgoing only: parsing is rejected with a runtime exception, and the packet classes
            // below that do the same follow this rule.
            throw new RuntimeException("May no call this function.");
        }
    }

    /**
     * Decodes a four-byte status bitfield from the device; it reads exactly buf[start] to
     * buf[start + 3] without checking len.
     */
    public static class LiveInfoRsp extends BLEPacket {
        public boolean isEnableAoa;
        public boolean isEnableADB;
        public boolean isEnableAoaCtrl;
        public boolean isBLEModeIOS;

        public boolean mouseConnected;
        public boolean mobileConnected;
        public boolean keyboardConnected;
        public boolean gamepadConnected;
        public boolean isBleOnUpdate;
        public boolean isShowMapperBtnsView;

        public boolean isForceLandscape;
        public boolean isLCDOnline;
        public boolean isLCDOnUpdate;

        public boolean isOnCharge;
        public int batteryLevel;
        public int outputResolutionIndex;

        public boolean isShowDevStatIcon;
        public boolean isMCUOnline;
        public boolean isMCUOnUpdate;

        public int mirrorQuality;
        public int mirrorMode;

        protected LiveInfoRsp() {}

        @Override
        public byte[] toBuffer() {
            throw new RuntimeException("May no call this function.");
        }

        @Override
        public void parse(byte[] buf, int start, int len) {
            // Bits 0 to 2 and bit 6 of the first byte are not read.
            isEnableAoa = ((buf[start] & (1 << 3)) != 0);
            isEnableAoaCtrl = ((buf[start] & (1 << 4)) != 0);
            isBLEModeIOS = ((buf[start] & (1 << 5)) != 0);
            mobileConnected = ((buf[start] & (1 << 7)) != 0);
            ++start;

            mouseConnected = ((buf[start] & (1 << 0)) != 0);
            keyboardConnected = ((buf[start] & (1 << 1)) != 0);
            gamepadConnected = ((buf[start] & (1 << 2)) != 0);
            // The byte is signed, so the shift sign-extends, but the & 0x7 keeps only the three
            // bits; 0x28 >> 3 = 5, so the index is 5.
            outputResolutionIndex = (buf[start] >> 3) & 0x7; // bit 3~5
            isBleOnUpdate = ((buf[start] & (1 << 6)) != 0);
            isForceLandscape = ((buf[start] & (1 << 7)) != 0);

            ++start;
            isShowDevStatIcon = ((buf[start] & (1 << 0)) != 0);
            isShowMapperBtnsView = ((buf[start] & (1 << 1)) != 0);
            isOnCharge = ((buf[start] & (1 << 2)) != 0);
            // Same three-bit field layout as the resolution index, giving a battery level from 0
            // to 7.
            batteryLevel = (buf[start] >> 3) & 0x7; // bit 3~5
            isMCUOnline = ((buf[start] & (1 << 6)) != 0);
            isMCUOnUpdate = ((buf[start] & (1 << 7)) != 0);

            ++start;
            isLCDOnline = ((buf[start] & (1 << 0)) != 0);
            isLCDOnUpdate = ((buf[start] & (1 << 1)) != 0);
            isEnableADB = ((buf[start] & (1 << 2)) != 0);
            // Bits 3 and 4 give the mirror mode and bits 5 and 6 the quality, each from 0 to 3;
            // bit 7 is not read.
            mirrorMode = (buf[start] >> 3) & 0x3;
            mirrorQuality = (buf[start] >> 5) & 0x3;
        }
    }

    /**
     * Outgoing sync packet of four shorts; vid and pid are always sent as 0 because the
     * constructor sets them and nothing else changes them.
     */
    public static class SyncInfoReq extends BLEPacket {
        public int ver;
        public int softVer;

        public int vid;
        public int pid;

        public SyncInfoReq(int ver, int softVer) {
            super();
            this.ver = ver;
            this.softVer = softVer;

            vid = 0;
            pid = 0;
        }

        @Override
        public byte[] toBuffer() {
            BLEPacketBuffer data = new BLEPacketBuffer(Type.MSG_SYNC);
            data.push((short)ver);
            data.push((short)softVer);
            data.push((short)vid);
            data.push((short)pid);
            return data.array();
        }

        @Override
        public void parse(byte[] buf, int start, int len) {}
    }

    /**
     * Decodes the sync reply. When the protocol version field is 3, only the four shorts are read;
     * any other version also carries metadata.
     */
    public static class SyncInfoRsp extends BLEPacket {
        short ver;
        short softVer;
        short vid;
        short pid;
        short metaLen;
        public byte[] mac = new byte[6];
        public String devVer;
        int devStat;

        @Override
        public void parse(byte[] buf, int start, int len) {
            StreamParser stream = new StreamParser(buf, start, len);

            try {
                ver = stream.nextShort();
                softVer = stream.nextShort();
                vid = stream.nextShort();
                pid = stream.nextShort();

                // Fields after the four shorts are read only when ver is not 3, so devVer and
                // devStat stay at their defaults for version 3 replies.
                if (ver != 3) {
                    metaLen = stream.nextByte();
                    byte[] verData = new byte[24];
                    stream.getBytes(verData, 0, verData.length);
                    // The fixed 24-byte field is decoded with the platform default charset, and
                    // trim removes the surrounding spaces and control characters, including zero
                    // padding.
                    devVer = new String(verData).trim();
                    stream.getBytes(mac, 0, mac.length);

                    devStat = stream.nextByte();
                }
            } catch (Exception e) {
                SGLog.msg("SyncInfoRsp error: " + e.getMessage());

                // On any read failure the MAC is reset to six zero bytes, so callers never see a
                // partly filled address.
                for (int index = 0; index < mac.length; ++index)
                    mac[index] = 0;
            }
        }

        @Override
        public byte[] toBuffer() {
            return null;
        }
    }

    public static class DeviceInfoReq extends BLEPacket {
        @Override
        public byte[] toBuffer() {
            // Request with no payload: the encoded form is the length byte 0 followed by the type
            // code.
            BLEPacketBuffer data = new BLEPacketBuffer(Type.MSG_DEV_INFO);
            return data.array();
        }

        @Override
        public void parse(byte[] buf, int start, int len) { }
    }

    /**
     * Decodes the device info reply as three type-length-value entries: tag 1 is the version text,
     * tag 2 the BLE MAC and tag 3 the BLE ID.
     */
    public static class DeviceInfoRsp extends BLEPacket {
        public String bleID;
        public String bleMAC;
        public String devVer;

        @Override
        public void parse(byte[] buf, int start, int len) {
            StreamParser stream = new StreamParser(buf, start, len);

            try {
                // three type-length-value entries
                int tlvNum = 3;
                // Exactly three entries are read whatever len says; a read failure is logged and
                // the fields already set keep their values.
                for (int i = 0; i < tlvNum; i++) {
                    byte tlvt = stream.nextByte();
                    byte tlvl = stream.nextByte();
                    byte[] data= new byte[tlvl];

                    if (tlvt == 0x01) {
                        stream.getBytes(data, 0, data.length);
                        devVer = new String(data).trim();
                    } else if (tlvt == 0x02) {
                        stream.getBytes(data, 0, data.length);
                        // MAC bytes become upper-case, colon-separated hex, for example {0x0A,
                        // 0xFF} gives "0A:FF".
                        bleMAC = bytesToHexString(data);
                    } else if (tlvt == 0x03) {
                        stream.getBytes(data, 0, data.length);
                        bleID = new String(data).trim();
                    }
                }
            } catch (Exception e) {
                SGLog.msg("DeviceInfoRsp error: " + e.getMessage());
            }
        }

        @Override
        public byte[] toBuffer() {
            return null;
        }
    }

    public static class UpdateProgressReq extends BLEPacket {
        int type;

        public UpdateProgressReq(int type) {
            super();
            this.type = type;
        }

        public UpdateProgressReq() {
            this(0);
        }

        @Override
        public byte[] toBuffer() {
            BLEPacketBuffer data = new BLEPacketBuffer(Type.MSG_UPDATE_PROGRESS);
            data.push((byte) type);
            return data.array();
        }

        @Override
        public void parse(byte[] buf, int start, int len) {
        }
    }

    /**
     * Decodes two single bytes, the update type and the progress value; a read failure is logged
     * and the earlier values are kept.
     */
    public static class UpdateProgressRsp extends BLEPacket {
        public int type;
        public int progress;

        @Override
        public void parse(byte[] buf, int start, int len) {
            StreamParser stream = new StreamParser(buf, start, len);

            try {
                type = stream.nextByte();
                progress = stream.nextByte();
            } catch (Exception e) {
                SGLog.msg("DeviceInfoRsp error: " + e.getMessage());
            }
        }

        @Override
        public byte[] toBuffer() {
            return null;
        }
    }

    public static class RepairInstructReq extends BLEPacket {
        int type;

        public RepairInstructReq(int type) {
            super();
            this.type = type;
        }

        public RepairInstructReq() {
            this(0);
        }

        @Override
        public byte[] toBuffer() {
            BLEPacketBuffer data = new BLEPacketBuffer(Type.MSG_REPAIR_INSTRUCT);
            data.push((byte) type);
            return data.array();
        }

        @Override
        public void parse(byte[] buf, int start, int len) {
        }
    }

    /**
     * Reads one error byte from the repair instruction reply.
     */
    public static class RepairInstructRsp extends BLEPacket {
        public int errno;

        @Override
        public void parse(byte[] buf, int start, int len) {
            StreamParser stream = new StreamParser(buf, start, len);
            try {
                errno = stream.nextByte();
            } catch (Exception e) {
                SGLog.msg("RepairInstructRsp error: " + e.getMessage());
            }
        }

        @Override
        public byte[] toBuffer() {
            return null;
        }
    }

    /**
     * The package-private no-argument constructor is what newInstance uses when this type code
     * arrives from the device.
     */
    public static class UpdateBLEReq extends BLEPacket {
        public int totelNum;
        public int dataLen;

        UpdateBLEReq() {}

        public UpdateBLEReq(int totelNum, int dataLen) {
            super();
            this.totelNum = totelNum;
            this.dataLen = dataLen;
        }

        @Override
        public byte[] toBuffer() {
            BLEPacketBuffer data = new BLEPacketBuffer(Type.MSG_UPDATE_BLE_REQ);
            data.push((short)totelNum);
            data.push(dataLen);
            return data.array();
        }

        @Override
        public void parse(byte[] buf, int start, int len) {}
    }

    /**
     * One chunk of BLE update data, which also serves as the acknowledgement decoder when the
     * device answers with the same type code.
     */
    public static class UpdateBLEDataReq extends BLEPacket {
        public int seq;
        public int len;
        public byte[] data;
        public int ackedSeq = -1;

        UpdateBLEDataReq() {}

        public UpdateBLEDataReq(int seq, byte[] data, int offset, int len) {
            super();

            this.len = len;
            this.seq = seq;
            this.data = new byte[len];
            // Copies the chunk so that later changes to the caller's array do not alter what is
            // sent.
            System.arraycopy(data, offset, this.data, 0, len);
        }

        @Override
        public byte[] toBuffer() {
            BLEPacketBuffer buffer = new BLEPacketBuffer(Type.MSG_UPDATE_BLE_DATA);
            // Layout after the type byte: chunk length, sequence number, 16-bit checksum, then the
            // chunk bytes.
            buffer.push((short)(len&0xffff));
            buffer.push((short)seq);
            // The checksum is the plain byte sum cut to 16 bits; a chunk {0x10, 0x20} gives 0x30.
            buffer.push((short)(getCrc(data, 0, len) & 0xffff));
            buffer.push(data);
            byte[] ret = buffer.array();
            SGLog.dump("ble data seq: "+seq+" ", data, 0, data.length);

            return ret;
        }

        @Override
        public void parse(byte[] buf, int start, int len) {
            StreamParser stream = new StreamParser(buf, start, len);

            // The reply carries only the sequence number the device acknowledged, which replaces
            // the -1 default.
            ackedSeq = stream.nextShort();
        }
    }

    public static class RebootDeviceReq extends BLEPacket {
        @Override
        public byte[] toBuffer() {
            BLEPacketBuffer data = new BLEPacketBuffer(Type.MSG_REBOOT_REQ);
            // The int overload is used here, so the payload length of the zero value is set by
            // Common.toByteArray(int).
            data.push(0);

            return data.array();
        }

        @Override
        public void parse(byte[] buf, int start, int len) {
            throw new RuntimeException("May no call this function.");
        }
    }

    /**
     * Sends the update type and the update URL as text.
     */
    public static class UpdateDevFirmwareReq extends BLEPacket {
        public int updateType;
        public String updateUrl;

        public UpdateDevFirmwareReq(int updateType, String updateUrl) {
            super();
            this.updateType = updateType;
            this.updateUrl = updateUrl;
        }

        @Override
        public byte[] toBuffer() {
            BLEPacketBuffer data = new BLEPacketBuffer(Type.MSG_UPDATE_FIRMWARE);
            data.push((byte)updateType);
            byte[] packBuf = updateUrl.getBytes();
            // On the two listed models, or when the Android release string contains "10", the URL
            // is sent with a trailing zero byte; otherwise it goes in a fixed 96-byte zero-padded
            // field.
            if (Build.MODEL.equals("LIO-AL00") || Build.MODEL.equals("TAS-AL00") || Build.VERSION.RELEASE.contains("10")) {
                // The size comes from updateUrl.length(), a character count, and only that many
                // bytes of the encoded URL are copied before the zero terminator.
                byte[] tBuf = new byte[updateUrl.length() + 1];
                System.arraycopy(packBuf, 0, tBuf, 0, tBuf.length - 1);
                tBuf[tBuf.length - 1] = 0;
                data.push(tBuf);
            } else {
                // The encoded URL must fit in 96 bytes, or System.arraycopy throws.
                byte[] tBuf = new byte[96];
                System.arraycopy(packBuf, 0, tBuf, 0, packBuf.length);
                data.push(tBuf);
            }
            return data.array();
        }

        @Override
        public void parse(byte[] buf, int start, int len) {
        }
    }

    public static class ConfigReq extends BLEPacket {
        public int totelNum;
        public int fileLen;
        public int fileCrc;

        public ConfigReq(int totelNum, int fileLen, int fileCrc) {
            super();
            this.totelNum = totelNum;
            this.fileLen = fileLen;
            this.fileCrc = fileCrc;
        }

        @Override
        public byte[] toBuffer() {
            // Layout after the type byte: chunk count as a short, two zero bytes, then the file
            // length and checksum as ints.
            BLEPacketBuffer data = new BLEPacketBuffer(Type.MSG_CONFIG_REQ);
            data.push((short)totelNum);
            data.push(new byte[2]);
            data.push(fileLen);
            data.push(fileCrc);
            return data.array();
        }

        @Override
        public void parse(byte[] buf, int start, int len) {}
    }

    public static class ConfigDataReq extends BLEPacket {
        public int seq;
        public int len;
        public byte[] data;

        /**
         * Keeps the caller's array itself, and len is sent as given rather than taken from
         * data.length.
         */
        public ConfigDataReq(int len, int seq, byte[] data) {
            super();
            this.len = len;
            this.seq = seq;
            this.data = data;
        }

        @Override
        public byte[] toBuffer() {
            BLEPacketBuffer buffer = new BLEPacketBuffer(Type.MSG_CONFIG_DATA);
            buffer.push((short)len);
            buffer.push((short)seq);
            buffer.push(data);
            return buffer.array();
        }

        @Override
        public void parse(byte[] buf, int start, int len) {}
    }

    public static class SetModeReq extends BLEPacket {
        @Override
        public byte[] toBuffer() {
            BLEPacketBuffer data = new BLEPacketBuffer(Type.MSG_SET_MODE);

            // Mode 0 is the only value this class can send.
            byte setMode = (byte)0;

            data.push(setMode);

            return data.array();
        }

        @Override
        public void parse(byte[] buf, int start, int len) {}
    }

    /**
     * Enable flags like this one go out as a single byte, 1 for true and 0 for false.
     */
    public static class EnableAoaReq extends BLEPacket {
        boolean enable = true;

        public EnableAoaReq(boolean enable) {
            super();
            this.enable = enable;
        }

        @Override
        public byte[] toBuffer() {
            BLEPacketBuffer data = new BLEPacketBuffer(Type.MSG_ENABLE_AOA);

            byte value = (byte) (enable? 1 : 0);
            data.push(value);

            return data.array();
        }

        @Override
        public void parse(byte[] buf, int start, int len) {
            throw new RuntimeException("May no call this function.");
        }
    }

    public static class EnableAoaCtrlReq extends BLEPacket {
        boolean enable = true;

        public EnableAoaCtrlReq(boolean enable) {
            super();
            this.enable = enable;
        }

        @Override
        public byte[] toBuffer() {
            BLEPacketBuffer data = new BLEPacketBuffer(Type.MSG_ENABLE_AOA_CTRL);

            byte value = (byte) (enable? 1 : 0);
            data.push(value);

            return data.array();
        }

        @Override
        public void parse(byte[] buf, int start, int len) {
            throw new RuntimeException("May no call this function.");
        }
    }

    /**
     * Sends the screen width, height and rotation, each as a short.
     */
    public static class ScreenInfoReq extends BLEPacket {
        public int screenW = 0;
        public int screenH = 0;
        public int rotate = 0;

        public ScreenInfoReq(int screenW, int screenH, int rotate) {
            super();
            this.screenW = screenW;
            this.screenH = screenH;
            this.rotate = rotate;
        }

        @Override
        public byte[] toBuffer() {
            BLEPacketBuffer data = new BLEPacketBuffer(Type.MSG_SCREEN_INFO);

            data.push((short)screenW);
            data.push((short)screenH);

            // Only the low 16 bits of rotate are kept; a value of 70000 would be sent as 4464.
            short rotation = (short) (rotate & 0xffff);
            data.push(rotation);

            return data.array();
        }

        @Override
        public void parse(byte[] buf, int start, int len) {
            throw new RuntimeException("May no call this function.");
        }
    }

    /**
     * Incoming key event: a short key code followed by a flag byte whose bit 0 means key down.
     */
    public static class EventKeyRsp extends BLEPacket {
        public short eventKey;
        public boolean isDown;

        @Override
        public byte[] toBuffer() {
            // Always throws, so the null return is never reached.
            throwErrorException();
            return null;
        }

        @Override
        public void parse(byte[] buf, int start, int len) {
            StreamParser stream = new StreamParser(buf, start, len);

            eventKey = stream.nextShort();

            byte flag = stream.nextByte();

            isDown = (flag & (1 << 0)) != 0;
        }
    }

    /**
     * Incoming pointer position as two shorts; both stay -1 until parse runs.
     */
    public static class MouseCtrlRsp extends BLEPacket {
        public int offsetX = -1;
        public int offsetY = -1;

        @Override
        public byte[] toBuffer() {
            return null;
        }

        @Override
        public void parse(byte[] buf, int start, int len) {
            StreamParser stream = new StreamParser(buf, start, len);

            offsetX = stream.nextShort();
            offsetY = stream.nextShort();
        }
    }

    /**
     * Incoming wheel event: one byte, read as a signed value, so 0xFF becomes -1.
     */
    public static class MouseMiddleEventRsp extends BLEPacket {
        public int value = -1;

        @Override
        public byte[] toBuffer() {
            return null;
        }

        @Override
        public void parse(byte[] buf, int start, int len) {
            StreamParser stream = new StreamParser(buf, start, len);

            value = stream.nextByte();
        }
    }

    public static class SetResolutionReq extends BLEPacket {
        private int index;

        public SetResolutionReq(int index) {
            super();
            this.index = index;
        }

        @Override
        public byte[] toBuffer() {
            BLEPacketBuffer data = new BLEPacketBuffer(Type.MSG_SET_RESOLUTION);
            data.push((byte)index);

            return data.array();
        }

        @Override
        public void parse(byte[] buf, int start, int len) {
        }
    }

    public static class SetDefinitionReq extends BLEPacket {
        private int mirrorMode;
        private int mirrorQuality;

        public SetDefinitionReq(int mirrorMode, int mirrorQuality) {
            super();

            this.mirrorMode = mirrorMode;
            this.mirrorQuality = mirrorQuality;
        }

        @Override
        public byte[] toBuffer() {
            BLEPacketBuffer data = new BLEPacketBuffer(Type.MSG_SET_MIRROR_MODE);
            data.push((byte)mirrorMode);
            data.push((byte)mirrorQuality);

            return data.array();
        }

        @Override
        public void parse(byte[] buf, int start, int len) {
        }
    }

    public static class EnableShowDevUIReq extends BLEPacket {
        boolean enable = true;

        public EnableShowDevUIReq(boolean enable) {
            super();
            this.enable = enable;
        }

        @Override
        public byte[] toBuffer() {
            BLEPacketBuffer data = new BLEPacketBuffer(Type.MSG_DEVUI_STAT);

            byte value = (byte) (enable? 1 : 0);
            data.push(value);

            return data.array();
        }

        @Override
        public void parse(byte[] buf, int start, int len) {
            throw new RuntimeException("May no call this function.");
        }
    }

    public static class EnableShowDevStateIconReq extends BLEPacket {
        boolean enable = true;

        public EnableShowDevStateIconReq(boolean enable) {
            super();
            this.enable = enable;
        }

        @Override
        public byte[] toBuffer() {
            BLEPacketBuffer data = new BLEPacketBuffer(Type.MSG_SHOW_DEVSTAT_ICON);

            byte value = (byte) (enable? 1 : 0);
            data.push(value);

            return data.array();
        }

        @Override
        public void parse(byte[] buf, int start, int len) {
            throw new RuntimeException("May no call this function.");
        }
    }

    /**
     * Starts an MCU update: chunk count as a short, total length as an int and base address as a
     * short.
     */
    public static class UpdateMcuRequest extends BLEPacket {
        int totalNum = -1;
        int totalLen = -1;
        int baseAddr = 0x00;

        UpdateMcuRequest() {}

        public UpdateMcuRequest(int baseAddr, int totalNum, int totalLen) {
            super();
            this.totalLen = totalLen;
            this.totalNum = totalNum;
            this.baseAddr = baseAddr;
        }

        @Override
        public byte[] toBuffer() {
            BLEPacketBuffer data = new BLEPacketBuffer(Type.MSG_UPDATE_MCU_REQ);

            data.push((short)totalNum);
            data.push(totalLen);
            // Only the low 16 bits of the base address are sent.
            data.push((short) (baseAddr&0xffff));

            return data.array();
        }

        @Override
        public void parse(byte[] buf, int start, int len) { }
    }

    /**
     * One MCU update chunk; its sender side copies the data, and its parse reads the acknowledged
     * sequence number, the same pattern as the BLE update chunk.
     */
    public static class UpdateMcuData extends BLEPacket {
        int curSeq;
        int ackedSeq = -1;
        byte[] buffer = null;

        UpdateMcuData() {}

        public UpdateMcuData(int curSeq, byte[] data, int start, int len) {
            super();

            buffer = new byte[len];
            this.curSeq = curSeq;

            System.arraycopy(data, start, buffer, 0, len);
        }

        @Override
        public byte[] toBuffer() {
            BLEPacketBuffer data = new BLEPacketBuffer(Type.MSG_UPDATE_MCU_DATA);

            data.push((short)(buffer.length&0xffff));
            data.push((short)curSeq);
            // Checksum is the byte sum of the whole chunk cut to 16 bits, placed before the chunk
            // bytes.
            data.push((short)(getCrc(buffer, 0, buffer.length)&0xffff));
            data.push(buffer);

            return data.array();
        }

        @Override
        public void parse(byte[] buf, int start, int len) {
            StreamParser stream = new StreamParser(buf, start, len);

            ackedSeq = stream.nextShort();
        }
    }

    public static class UpdateMcuIAPRequest extends BLEPacket {
        int totalNum = -1;
        int totalLen = -1;
        int baseAddr = 0x00;

        UpdateMcuIAPRequest() {}

        public UpdateMcuIAPRequest(int baseAddr, int totalNum, int totalLen) {
            super();
            this.totalLen = totalLen;
            this.totalNum = totalNum;
            this.baseAddr = baseAddr;
        }

        @Override
        public byte[] toBuffer() {
            BLEPacketBuffer data = new BLEPacketBuffer(Type.MSG_UPDATE_MCU_IAP_REQ);

            data.push((short)totalNum);
            data.push(totalLen);
            // Casting to short keeps the same low 16 bits that the masked form in UpdateMcuRequest
            // sends.
            data.push((short) baseAddr);

            return data.array();
        }

        @Override
        public void parse(byte[] buf, int start, int len) { }
    }

    /**
     * One chunk of the MCU IAP update, with the same layout and acknowledgement handling as
     * UpdateMcuData but its own type code.
     */
    public static class UpdateMcuIAPData extends BLEPacket {
        int curSeq;
        int ackedSeq = -1;
        byte[] buffer = null;

        UpdateMcuIAPData() {}

        public UpdateMcuIAPData(int curSeq, byte[] data, int start, int len) {
            super();

            buffer = new byte[len];
            this.curSeq = curSeq;

            System.arraycopy(data, start, buffer, 0, len);
        }

        @Override
        public byte[] toBuffer() {
            BLEPacketBuffer data = new BLEPacketBuffer(Type.MSG_UPDATE_MCU_IAP_DATA);

            data.push((short)(buffer.length&0xffff));
            data.push((short)curSeq);
            data.push((short)(getCrc(buffer, 0, buffer.length)&0xffff));
            data.push(buffer);

            return data.array();
        }

        @Override
        public void parse(byte[] buf, int start, int len) {
            StreamParser stream = new StreamParser(buf, start, len);

            ackedSeq = stream.nextShort();
        }
    }

    /**
     * Result of a failed decode: stores a hex preview of the raw packet for logging.
     */
    public static class UnknownPacket extends BLEPacket {
        String val = "";

        protected UnknownPacket() {}

        public UnknownPacket(byte[] buf, int start, int len) {
            // At most 16 bytes are shown, so large packets give a short preview.
            int evalSize = Math.min(16, len);

            // Each byte is written as a space and two lowercase hex digits; Formatter treats a
            // Byte as unsigned, so 0x05 and (byte) -1 give " 05 ff".
            for (int index = start;  index < start + evalSize; ++index)
                val += String.format(" %02x", buf[index]);

        }

        @Override
        public byte[] toBuffer() {
            // Encodes only the UNKNOWN type byte, giving [0, 127].
            BLEPacketBuffer data = new BLEPacketBuffer(Type.UNKNOWN);
            return data.array();
        }

        @Override
        public void parse(byte[] buf, int start, int len) {}
    }

    /**
     * Screen settings sent as three bytes: brightness, volume and contrast; the same three bytes
     * are read back when the device replies with this type code.
     */
    public static class DevSceenSetReq extends BLEPacket {
        public int brightness, volume, contrast;

        public DevSceenSetReq() {
        }

        public DevSceenSetReq(int brightness, int volume, int contrast){
            this.brightness = brightness;
            this.volume = volume;
            this.contrast = contrast;
        }

        @Override
        public byte[] toBuffer() {
            BLEPacketBuffer data = new BLEPacketBuffer(Type.MSG_DEV_SCREEN_SET);
            data.push((byte) brightness);
            data.push((byte) volume);
            data.push((byte) contrast);
            return data.array();
        }

        @Override
        public void parse(byte[] buf, int start, int len) {
            // Each value is read as a signed byte; a read failure is logged and the fields already
            // read keep their values.
            StreamParser stream = new StreamParser(buf, start, len);

            try {
                brightness = stream.nextByte();
                volume = stream.nextByte();
                contrast = stream.nextByte();
            } catch (Exception e) {
                SGLog.msg("DevSceenSetRsp error: " + e.getMessage());
            }
        }
    }

    /**
     * Sends 1 to enable ADB and 0 to disable it.
     */
    public static class SetAdbEnableReq extends BLEPacket {
        boolean adbEnable = false;

        public SetAdbEnableReq (boolean adbEnable) {
            this.adbEnable = adbEnable;
        }

        @Override
        public byte[] toBuffer() {
            BLEPacketBuffer data = new BLEPacketBuffer(Type.MSG_ENABLE_ADB);
            byte value = (byte) (adbEnable ? 1 : 0);
            data.push(value);
            return data.array();
        }

        @Override
        public void parse(byte[] buf, int start, int len) {
        }
    }

    public static class IsForceLandscapeReq extends BLEPacket {
        boolean enable = true;

        public IsForceLandscapeReq(boolean enable) {
            super();
            this.enable = enable;
        }

        @Override
        public byte[] toBuffer() {
            BLEPacketBuffer data = new BLEPacketBuffer(Type.MSG_FORCE_LANDSCAPE);

            byte value = (byte) (enable? 1 : 0);
            data.push(value);

            return data.array();
        }

        @Override
        public void parse(byte[] buf, int start, int len) {
            throw new RuntimeException("May no call this function.");
        }
    }

    /**
     * Lets a packet reject an unsupported direction with a runtime exception.
     */
    protected void throwErrorException() {
        throw new RuntimeException("Maybe not be call this function.");
    }

    /**
     * Returns the complete framed packet, length byte first, ready to send.
     */
    protected abstract byte[] toBuffer();
    /**
     * Receives the payload after the length and type bytes; start indexes buf and len is the
     * payload byte count.
     */
    protected abstract void parse(byte[] buf, int start, int len);

    /**
     * The third argument is passed on as the packet length including its length and type bytes,
     * not as an end index.
     */
    public static BLEPacket factory(byte[] buf, int start, int end) {
        return Type.bufferToObject(buf, start, end);
    }

    /**
     * Unsigned byte sum with no modulo; {0x01, 0xFF} gives 256, and callers mask the result to 16
     * bits.
     */
    public static int getCrc(byte []data, int start, int length) {
        int crc = 0;

        for (int i = 0; i < length; i++) {
            crc += data[i + start] & 0xff;
        }

        return crc;
    }

    /**
     * Returns null for a null or empty array; otherwise each byte becomes two upper-case hex
     * digits, zero-padded and joined with colons.
     */
    public static String bytesToHexString(byte[] src){
        StringBuilder stringBuilder = new StringBuilder("");
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = 0; i < src.length; i++) {
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv.toUpperCase());
            if (i != src.length-1) {
                stringBuilder.append(":");
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Prefixes firmware data with a four-byte header: length low, length high, checksum low,
     * checksum high. A 300-byte image (0x012C) gets 0x2C and 0x01 as its first two bytes.
     */
    public static byte[] createMcuFWBuffer(byte[] org) {
        byte[] ret = new byte[org.length+4];

        int crc = getCrc(org, 0, org.length);

        ret[0] = (byte)(org.length & 0xff);
        ret[1] = (byte)((org.length >> 8) & 0xff);
        ret[2] = (byte)(crc & 0xff);
        ret[3] = (byte)((crc >> 8) & 0xff);

        System.arraycopy(org, 0, ret, 4, org.length);

        return ret;
    }

    /**
     * Little-endian: 0x1234 becomes {0x34, 0x12}.
     */
    public static byte[] toByteArray(short value) {
        byte[] ret = new byte[2];

        ret[0] = (byte)(value & 0xff);
        ret[1] = (byte)((value >> 8) & 0xff);

        return ret;
    }
}
