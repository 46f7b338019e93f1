/*
 * Runs one dispatcher thread that takes queued messages one at a time: transport data, transport
 * and projection registration, listener changes and deferred sends. The first packets from the
 * transport fix the wire protocol: version 1 (ClientMessage) or version 2 (ClientMessage20
 * channels). A start-mirror request sets the video size, sends a reply, and starts a
 * ScreenRecorder thread. That thread encodes a MediaProjection virtual display to H.264 and passes
 * each frame back through feedVideo to the transport. Under protocol 2, timers also run an
 * app-channel handshake and keep-alive (sync info, then live and screen info), and the FILE
 * channel serves firmware file reads. State such as videoLevel, lastAngle, isIOReady and the
 * registered io is shared with the recorder, timer and poller threads, and only the send paths
 * lock it.
 */
package com.galdalor.screenrecorder;

import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Range;
import android.view.Surface;

import com.galdalor.sagevt.ApkIO;
import com.galdalor.sagevt.IOInterface;
import com.galdalor.screenrecorder.util.PhoneScreenUtil;
import com.galdalor.screenrecorder.util.StorageUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Central controller: queues messages from the IO channel and drives screen mirroring.
 */
public class CtrlCenter extends Thread {
    /**
     * Magic of the VideoInfo last sent under protocol 1. A Reply carrying the same magic starts
     * the recorder. 0 means no reply is awaited; a Sync, a match or a protocol-2 start resets it
     * to 0.
     */
    private int vinfoMagic = 0;

    private Context context;
    /**
     * Current transport, or null when none is registered. Every send path checks it and drops the
     * data when it is null.
     */
    private IOTranslationIfc io = null;
    private LinkedList<OnIOStateListener> ioStateListeners =
            new LinkedList<OnIOStateListener>();
    private LinkedList<OnRecorderStateListener> recorderStateListeners =
            new LinkedList<OnRecorderStateListener>();
    private IOType ioType;
    private NetHelper netHelper = null;
    private ScreenRecorder recorder = null;
    private MediaProjection mediaProjection = null;
    private VideoLevel videoLevel = null;
    private int quality = 1;
    /**
     * Refreshed only by handlerWakeup.
     */
    private boolean hasRndis = false;
    public boolean hasRndis() {
        return  hasRndis;
    }
    /**
     * Created in init. It receives TcpForward and TcpChannel commands and gets a send callback
     * bound to the transport in handlerRegisterIO.
     */
    private TcpProxy tcpProxy = null;
    private RequestProjectionInterface requestProjectionInterface;
    public void setRequestProjectionInterface(RequestProjectionInterface requestProjectionInterface) {
        this.requestProjectionInterface = requestProjectionInterface;
    }

    public interface RequestProjectionInterface {
        void requestProjection();
    }

    ResponeDeviceInfoInterface deviceInfoInterface;
    public interface ResponeDeviceInfoInterface {
        void onResponeDeviceInfo(ClientMessage.ReplyDeviceInfo rspDeviceInfo);
    }

    /**
     * Synchronized on this, the same lock as the ReplyDeviceInfo branch of handlerDeliver. A
     * listener set late still gets the cached reply at once, provided a transport is registered
     * and a reply has arrived.
     */
    public void setResponeDeviceInfoInterface(ResponeDeviceInfoInterface deviceInfoInterface) {
        synchronized (this) {
            this.deviceInfoInterface = deviceInfoInterface;
            if (io != null && devInfoBackup != null) {
                this.deviceInfoInterface.onResponeDeviceInfo(devInfoBackup);
            }
        }
    }

    /**
     * Last ReplyDeviceInfo received; cleared when the transport is unregistered.
     */
    private ClientMessage.ReplyDeviceInfo devInfoBackup = null;

    /**
     * -1 until dataDeliver recognises a sync packet or a SyncChannel sets it to 2. Reset to -1 on
     * transport unregistration. Value 2 selects the channel format in feedVideo; value 1 lets the
     * orientation poller send SetRotation.
     */
    private int protocolVersion = -1;
    public int getProtocolVersion() {
        return protocolVersion;
    }

    private BackHomeActivityInterface backHomeActivityInterface;
    public interface BackHomeActivityInterface {
        void goToHome(Context context);
        void checkAppUpdate(Context context);
        void openUpdateInfo(Context context);
    }

    private WriteFirmwareToDeviceInterface writeFirmwareToDeviceInterface;

    public interface WriteFirmwareToDeviceInterface {
        void onProgress(float current, float total);
    }

    private ChangeDeviceStateInterface changeDeviceStateInterface;

    public interface ChangeDeviceStateInterface {
        void setDeviceState();
        void setDeviceInfo();
    }

    public void setChangeDeviceStateInterface(ChangeDeviceStateInterface changeDeviceStateInterface) {
        this.changeDeviceStateInterface = changeDeviceStateInterface;
    }

    public BackHomeActivityInterface getBackHomeActivityInterface() {
        return backHomeActivityInterface;
    }

    public void setBackHomeActivityInterface(BackHomeActivityInterface backHomeActivityInterface) {
        this.backHomeActivityInterface = backHomeActivityInterface;
    }
    public ClientMessage.ReplyDeviceInfo getDevInfoBackup() {
        return devInfoBackup;
    }

    /**
     * SPS+PPS of the current encoder, or null. Encoder output that arrives while it is null is
     * released without being sent.
     */
    private byte[] avcData = null;
    /**
     * Unbounded queue, so offer never blocks the caller. Only run() drains it, so the handlers
     * never run at the same time as each other.
     */
    private LinkedBlockingQueue<CCMessage> messageQueue = new LinkedBlockingQueue<CCMessage>();
    public interface OnIOStateListener {
        public void onConnected();
        public void onDisconnected();
    }
    public interface OnRecorderStateListener {
        public void onStart();
        public void onStop();
    }

    private static CtrlCenter instance;

    private CtrlCenter() {
    }

    /**
     * Creates the instance on first use. setContext must be called once afterwards to initialise
     * it and start the dispatcher thread.
     */
    public static CtrlCenter getInstance() {
        if (null == instance) {
            instance = new CtrlCenter();
        }
        return instance;
    }

    /**
     * Refreshes the RNDIS flag and sends SetRotation when the screen angle has changed since the
     * last check.
     */
    private void handlerWakeup(CCMessage msg) {
        /* device status verify */
        hasRndis = PhoneScreenUtil.isOpenRndis();

        /* check screen orientation */
        int angle = PhoneScreenUtil.getScreenAngle();
        if (lastAngle != angle) {
            SGLog.msg("current orientation angle=" + angle);
            sendSetRotation(angle);
            lastAngle = angle;
        }
    }

    /**
     * The dispatcher loop. An interrupt ends it quietly. Any other exception from a handler is
     * logged and rethrown, which ends the thread, and messages still queued are never handled.
     */
    public void run() {
        setName("CtrlCenter task");
        try {
            while (true) {
                // Blocks until a message arrives.
                CCMessage msg = messageQueue.take();
                switch (msg.type) {
                    case WAKE_UP:
                        handlerWakeup(msg);
                        break;
                    case DELIVER_DATA:
                        handlerDeliver(msg);
                        break;
                    case IO_SEND:
                        handlerSendAsync(msg);
                        break;
                    case REGISTER_IO:
                        handlerRegisterIO(msg);
                        break;
                    case UNREGISTER_IO:
                        handlerUnregisterIOTranslationIfc(msg);
                        break;
                    case REGISTER_PROJECTION:
                        handlerRegisterProjection(msg);
                        break;
                    case UNREGISTER_PROJECTION:
                        handlerUnregisterProjection(msg);
                        break;
                    case REGISTER_IO_STATE_LISTENER:
                        handlerRegisterIOStateListener(msg);
                        break;
                    case UNREGISTER_IO_STATE_LISTENER:
                        handlerUnregisterIOStateListener(msg);
                        break;
                    case REGISTER_RECORDER_STATE_LISTENER:
                        handlerRegisterRecorderStateListener(msg);
                        break;
                    case UNREGISTER_RECORDER_STATE_LISTENER:
                        handlerUnregisterRecorderStateListener(msg);
                        break;
                }
            }
        } catch (InterruptedException e) {
            return;
        } catch (Exception e) {
            SGLog.msg("ctrlcenter exit unexpect");
            SGLog.exception(e);
            throw new RuntimeException("ctrlcenter exit unexpect");
        }
    }

    /**
     * Returns null until init has created netHelper.
     */
    public String getLocalAddress() {
        if (netHelper != null) {
            return netHelper.getLocalAddress();
        }
        return null;
    }

    /**
     * Called from the recorder thread for each encoded frame. Protocol 2 wraps the frame in a
     * mirror-channel packet tagged with lastAngle and recycles the packet after the send call
     * returns. Any other protocol value, including -1, uses the version-1 StreamData format, which
     * needs videoLevel to be set.
     */
    public void feedVideo(ByteBuffer buf) {
        if (protocolVersion == 2) {
            MirrorCommand mc = new MirrorCommand.StreamData(buf, lastAngle);
            ClientMessage20 msg = new ClientMessage20.MirrorChannel(mc);
            PacketBuffer pkt = msg.toPacket();
            ioSend(pkt.array(), 0, pkt.size());
            pkt.recycle();
        }else {
            ClientMessage.StreamData data = new ClientMessage.StreamData(
                    buf, videoLevel.width, videoLevel.height,
                    videoLevel.fps);

            ioSend(data.getPacketArray(), 0, data.getPacketSize());
        }
    }

    /**
     * Array overload, used for the codec config bytes sent when the encoder format becomes known.
     */
    public void feedVideo(byte[] d) {
        if (protocolVersion == 2) {
            MirrorCommand mc = new MirrorCommand.StreamData(d, 0, d.length, lastAngle);
            ClientMessage20 msg = new ClientMessage20.MirrorChannel(mc);
            PacketBuffer pkt = msg.toPacket();
            ioSend(pkt.array(), 0, pkt.size());
            pkt.recycle();
        }else {
            ClientMessage.StreamData data = new ClientMessage.StreamData(
                    d, 0, d.length, videoLevel.width, videoLevel.height,
                    videoLevel.fps);

            ioSend(data.getPacketArray(), 0, data.getPacketSize());
        }
    }

    /**
     * Stores the context, runs init and starts the dispatcher. A second call would start the same
     * Thread again, and Thread.start then throws IllegalThreadStateException.
     */
    public void setContext(Context context) {
        this.context = context;
        instance.init();
        instance.start();
    }

    public enum IOType {
        TYPE_UNKNOWN,
        TYPE_NET,
        TYPE_ADB,
        TYPE_AOA,
    }

    /**
     * Size, frame-rate and bitrate presets. The four bitrates are indexed by quality 0..3. The
     * constants' fields are mutable and shared: setManualResolution fills manual_definition, and
     * the orientation code swaps width and height in place, so changes carry over to later
     * sessions.
     */
    public enum VideoLevel {
        standard_definition(1024, 576, 3000*1000, 5000*1000, 7000*1000, 10000*1000, 30),//   标清
        high_definition(1280, 720, 8000*1000, 15000*1000, 24000*1000, 30000*1000, 30),//    高清
        super_definition(1920, 1080, 25000*1000, 30000*1000, 35000*1000, 40000*1000, 30),//  超清
        manual_definition(-1, -1,-1, -1, -1, -1, -1),//    手动
        ;

        public int width;
        public int height;
        private int[] bitrate = new int[4];
        public int fps;

        VideoLevel(int w, int h, int br1, int br2, int br3, int br4, int fps) {
            width = w;
            height = h;
            bitrate[0] = br1;
            bitrate[1] = br2;
            bitrate[2] = br3;
            bitrate[3] = br4;
            this.fps = fps;
        }

        /**
         * A quality outside 0..3 is logged and falls back to index 1. For example,
         * high_definition.getBitrate(5) returns 15,000,000.
         */
        public int getBitrate(int quality) {
            if (0 <= quality && quality <=3) {
                return bitrate[quality];
            }
            SGLog.msg("error quality: " + quality);
            return bitrate[1];
        }
    }

    /**
     * Falls back to "Unknown" when the lookup yields null or an empty string.
     */
    private String getDeviceModel(int vid, int pid) {
        String type="";
        type=MirrorPreferenceHelper.getDeviceName(vid,pid);
        if(TextUtils.isEmpty(type)) type="Unknown";
        return type;
    }

    /**
     * -1 makes the first poll treat any angle as a change. It is written by the poller thread and
     * statrtSwitchScreen, and read by feedVideo on the recorder thread.
     */
    private int lastAngle = -1;
    /**
     * Firmware transfer progress as a percentage: 10 after open, 20 after info, 20..90 while
     * reading, 100 after close.
     */
    private int sendFileProgress=0;
    private boolean isLandscape=false;
    private int landscapeIndex=0;

    /**
     * After init these hold the longer and the shorter screen side, in that order, whatever the
     * current orientation.
     */
    private int verticalScreenWidth;
    private int verticalScreenHeight;
    /**
     * Creates a new TcpProxy on each call, but a NetHelper only once. It records the screen sides
     * and starts the orientation poller.
     */
    private synchronized void init() {
        tcpProxy = new TcpProxy();

        if (netHelper == null) {
            netHelper = new NetHelper(this);
            netHelper.start();
        }

        verticalScreenWidth = PhoneScreenUtil.getScreenWidth();
        verticalScreenHeight = PhoneScreenUtil.getScreenHeight();
        // Swaps so the width is the long side; for example 1080x2340 becomes 2340x1080.
        if(verticalScreenWidth<verticalScreenHeight){
            int temp=verticalScreenWidth;
            verticalScreenWidth=verticalScreenHeight;
            verticalScreenHeight=temp;
        }

        // Polls the angle once a second until the thread is interrupted. Under protocol 1 a change
        // is sent as SetRotation. Under protocol 2 only lastAngle is updated, and feedVideo
        // attaches it to every frame.
        Thread t = new Thread() {
            @Override
            public void run() {
                this.setName("ctrlCenter timer worker.");
                try {
                    while (true) {
                        int angle = PhoneScreenUtil.getScreenAngle();

                        if (lastAngle != angle) {
                            SGLog.msg("current orientation angle=" + angle);
                            if(protocolVersion==1) {
                                sendSetRotation(angle);
                            }
                            lastAngle = angle;
                        }
                        Thread.sleep(1000);
                    }
                } catch (InterruptedException e) {
                    return;
                }
            }
        };
        t.start();
    }

    /**
     * Packs the low 32 bits of the current time in milliseconds into four bytes, least significant
     * first. This is the order the Test branch of handlerDeliver reassembles.
     */
    private void testLatency() {
        int seq = ((int)System.currentTimeMillis()) & 0xFFFFFFFF;
        byte[] buf = new byte[4];
        buf[3] = (byte)((seq  >> 24) & 0xFF);
        buf[2] = (byte)((seq  >> 16) & 0xFF);
        buf[1] = (byte)((seq  >> 8) & 0xFF);
        buf[0] = (byte)((seq  >> 0) & 0xFF);

        PacketBuffer pb = new ClientMessage.Test(0, buf).toBuffer();
        ioSend(pb.array(), 0, pb.size());
    }

    /**
     * Removes spaces from Build.MODEL before comparing, so a model name written with a space still
     * matches the two strings.
     */
    private boolean isMI9() {
        String model = Build.MODEL;
        model = model.replace(" ", "");
        if (model.equals("MI9") || model.equals("MI9TransparentEdition")) {
            return true;
        }
        return false;
    }

    /**
     * Sends the video info; the B-frame flag is set only for MI9 models.
     */
    public void sendVideoInfo(int w, int h, int fps) {
        int bf = 0;

        String model = Build.MODEL;
        model = model.replace(" ", "");
        if (model.equals("MI9") || model.equals("MI9TransparentEdition")) {
            bf = 1;
        }

        ClientMessage.VideoInfo vinfo = new ClientMessage.VideoInfo(w, h, fps, bf);
        // The magic is recorded before the packet is queued, so the Reply that echoes it can be
        // matched in handlerDeliver.
        vinfoMagic = vinfo.magic;
        PacketBuffer pb = vinfo.toBuffer();
        // Queued rather than sent. When called from a handler, the packet leaves after that
        // handler returns and after anything queued earlier.
        ioSendAsync(pb.array(), 0, pb.size());
        SGLog.msg("send video info-----W=" + w + ",H=" + h + ",fps=" + fps + ",isBframe=" + bf);
    }
    public interface DeviceLogListener {
        void onReceive(String log);
    }
    private DeviceLogListener deviceLogListener = null;
    public void registerDeviceLogListener(DeviceLogListener deviceLogListener){
        this.deviceLogListener = deviceLogListener;
    }
    /* BLE operator interface */
    private boolean isSendSyncInfoOK=false;
    public void sendVideoOutputResolution(int index){
        if(isSendSyncInfoOK) {
            ioAppSend(new BLEPacket.SetResolutionReq(index).toBuffer());
        }else{
            SGLog.msg("setOutputResolution is error ,SendSyncInfo is not response...");
        }
    }
    public void sendDefinition(int position, int quality) {
        if(isSendSyncInfoOK) {
            ioAppSend(new BLEPacket.SetDefinitionReq(position, quality).toBuffer());
        }else{
            SGLog.msg("setOutputResolution is error ,SendSyncInfo is not response...");
        }
    }

    /**
     * Queued on the dispatcher, like sendUpgradePatchRequest and sendSetRotation below.
     */
    public void sendUpgradeRequest(String apkPath) {
        PacketBuffer pb = new ClientMessage.UpgradeRequest(apkPath).toBuffer();
        ioSendAsync(pb.array(), 0, pb.size());
    }

    public void sendUpgradePatchRequest(String patchPath) {
        PacketBuffer pb = new ClientMessage.UpgradePatchRequest(patchPath).toBuffer();
        ioSendAsync(pb.array(), 0, pb.size());
    }

    public void sendSetRotation(int angle) {
        PacketBuffer pb = new ClientMessage.SetRotation(angle).toBuffer();
        ioSendAsync(pb.array(), 0, pb.size());
    }

    /**
     * Computes the manual video size, aligned to 32; the height follows the phone's aspect ratio.
     */
    private void setManualResolution(int w , int h, int bitrate) {
        // When the request gives no size or bitrate, the size comes from the screen aspect. For a
        // 2340x1080 screen, ratio 2.1667 > 16/9, so w=1024 and h=(int)(1024/2.1667)=472, aligned
        // to 1024x480. For 1600x1200, ratio 1.333, so w=768 and h=576.
        if (w == -1 || h == -1 || bitrate == -1) {
            int screenW = PhoneScreenUtil.getScreenWidth();
            int screenH = PhoneScreenUtil.getScreenHeight();
            if (screenW <= screenH) {
                int t = screenH;
                screenH = screenW;
                screenW = t;
            }

            float ratio = (float) screenW / screenH;
            if (ratio > 16.0f / 9) {
                h = (int) (1024 / ratio);
                w = 1024;
            }else {
                w = (int) (576 * ratio);
                h = 576;
            }

            // (x + 31) & ~31 rounds up to a multiple of 32; for example 472 becomes 480 and 1024
            // stays 1024.
            videoLevel.width = (w + 31) & ~31;
            videoLevel.height = (h + 31) & ~31;
            // All four quality slots get the same bitrate, so the quality preference has no effect
            // on a manual level.
            videoLevel.bitrate[0] = 12000 * 1000;
            videoLevel.bitrate[1] = 12000 * 1000;
            videoLevel.bitrate[2] = 12000 * 1000;
            videoLevel.bitrate[3] = 12000 * 1000;
        }else {
            int screenW = PhoneScreenUtil.getScreenWidth();
            int screenH = PhoneScreenUtil.getScreenHeight();
            float ratio = screenW < screenH ? (float) screenW / screenH : (float) screenH / screenW;
            int vh = (int) (w * ratio);
            SGLog.msg("########vh: " + vh + " vw:" + w);
            videoLevel.width = (w + 31) & ~31;
            videoLevel.height = (vh + 31) & ~31;
            videoLevel.bitrate[0] = bitrate;
            videoLevel.bitrate[1] = bitrate;
            videoLevel.bitrate[2] = bitrate;
            videoLevel.bitrate[3] = bitrate;
        }
        SGLog.msg("manual videoLevel, height: " + videoLevel.width + " width: " + videoLevel.height);
        // Both branches fix the frame rate at 30.
        videoLevel.fps = 30;
    }

    /**
     * Protocol-2 objects go to handlerChannelData. Anything else is cast to ClientMessage and
     * matched by its subtype.
     */
    private void handlerDeliver(CCMessage msg) {
        Object obj = msg.args[0];
        if (obj instanceof ClientMessage20) {
            handlerChannelData((ClientMessage20)obj);
            return;
        }

        ClientMessage inmsg = (ClientMessage)obj;

        // The received Sync is rewritten with this side's fields and echoed back. Both the echo
        // and the MobileScreenSize that follows go through the queue, so they leave in that order
        // once this handler returns.
        if (inmsg instanceof ClientMessage.Sync) {
            ClientMessage.Sync syncMsg = (ClientMessage.Sync)inmsg;
            syncMsg.version = 1;
            syncMsg.vid = -1;
            syncMsg.pid = -1;
            PacketBuffer pb = syncMsg.toBuffer();
            SGLog.msg("reply sync.");
            
            // reset last video information.
            vinfoMagic = 0;

            startActivity();
            ioSendAsync(pb.array(), 0, pb.size());
            ClientMessage.MobileScreenSize mss = new ClientMessage.MobileScreenSize(verticalScreenWidth,verticalScreenHeight);
            pb = mss.toBuffer();
            ioSendAsync(pb.array(), 0, pb.size());
        }else if (inmsg instanceof ClientMessage.StartMirror) {
            ClientMessage.StartMirror mirrorCmd = (ClientMessage.StartMirror) inmsg;
            ClientMessage.Reply reply = new ClientMessage.Reply(inmsg.magic);
            PacketBuffer pb = reply.toBuffer();
            ioSendAsync(pb.array(), 0, pb.size());

            // send video info
            if (MirrorPreferenceHelper.isOnlyMirror) {
                videoLevel = CtrlCenter.VideoLevel.manual_definition;
                setManualResolution(mirrorCmd.w, mirrorCmd.h, mirrorCmd.bitrate);

            }else{
                videoLevel = MirrorPreferenceHelper.getDefinition();
                quality = MirrorPreferenceHelper.getQuality();
            }
            sendVideoInfo(verticalScreenWidth, verticalScreenHeight, videoLevel.fps);
        }else if (inmsg instanceof ClientMessage.Reply) {
            if (vinfoMagic == 0) {
                /* no video info is waiting for a reply */
            }else if (inmsg.magic == vinfoMagic) {
                SGLog.msg("sync done, start recorder.");
                // start projection.
                isIOReady = true;

                if (null != recorder) {
                    SGLog.msg("##FIXME!!! Recorder already running.");
                    // The overridden interrupt blocks for up to about two seconds, waiting for the
                    // old encoder loop to release its resources.
                    recorder.interrupt();
                }

                recorder = new ScreenRecorder();
                recorder.start();

                vinfoMagic = 0;
            }else {
                SGLog.msg("FIXME!!! why vinfoMagic is valid, but reply me is not match, msg:"
                       + inmsg.magic + " vinfoMagic: " + vinfoMagic);
            }
        }else if (inmsg instanceof ClientMessage.StopMirror) {
            // The exception propagates out of run(), which rethrows it and ends the dispatcher
            // thread.
            throw new RuntimeException("not support stop mirroring.");
        }else if (inmsg instanceof ClientMessage.ReplyDeviceInfo) {
            ClientMessage.ReplyDeviceInfo rspInfo = (ClientMessage.ReplyDeviceInfo)inmsg;

            SGLog.msg("dev id         : " + rspInfo.devId);
            SGLog.msg("dev device ver : " + rspInfo.devVer);
            SGLog.msg("dev mobile ip  : " + rspInfo.mobileIp);
            SGLog.msg("dev language   : " + rspInfo.language);
            SGLog.msg("dev resolution : " + rspInfo.resolutionIndex);
            SGLog.msg("dev disableAOA : " + rspInfo.isEnableAoa);

            if(rspInfo!=null){
                MirrorPreferenceHelper.currentDeviceVersion = rspInfo.devVer;
                MirrorPreferenceHelper.currentDeviceVid = 1;
                MirrorPreferenceHelper.currentDevicePid = 0x101;
            }

            // The same lock as setResponeDeviceInfoInterface, so a listener being set at this
            // moment gets the reply either from here or from the cached copy.
            synchronized (this) {
                devInfoBackup = rspInfo;
                if (deviceInfoInterface != null) {
                    deviceInfoInterface.onResponeDeviceInfo(rspInfo);
                }
            }
            sendSetRotation(PhoneScreenUtil.getScreenAngle());
        }else if (inmsg instanceof ClientMessage.Unknown) {
            /* ignored */
        }else if (inmsg instanceof ClientMessage.Test) {
            // latency probe echo; the values are not used
            ClientMessage.Test test = (ClientMessage.Test)inmsg;
            // Same byte order as testLatency writes.
            int seq = ((test.data[3]&0xFF) << 24) | ((test.data[2]&0xFF) << 16) |
                    ((test.data[1]&0xFF) << 8)| ((test.data[0]&0xFF) << 0);
            
            long ontime = System.currentTimeMillis();
        }else if (inmsg instanceof ClientMessage.TcpForward) {
            // Hands the forward command to the TCP proxy, which was given its transport callback
            // in handlerRegisterIO.
            if (tcpProxy!=null) {
                ClientMessage.TcpForward tcpCmd = (ClientMessage.TcpForward)inmsg;
                if (tcpProxy!=null) {
                    tcpProxy.setCmd(tcpCmd);
                }else {
                    SGLog.msg("FIXME!!! tcp proxy is null");
                }
            } else {
                SGLog.msg("FIXME!!! tcp proxy is null");
            }
        }
    }

    /**
     * Protocol-2 start request. The -1 test is the reverse of the protocol-1 path: -1 selects the
     * preset from preferences, and explicit values select the manual level.
     */
    private void processMirrorChannelData(ClientMessage20.MirrorChannel mirrorChannel) {
        if (mirrorChannel.mirrorCommand instanceof MirrorCommand.StartMirror) {
            SGLog.msg("sync done, start recorder.");


            MirrorCommand.StartMirror mirrorCmd = (MirrorCommand.StartMirror)mirrorChannel.mirrorCommand;

            if (mirrorCmd.w == -1 || mirrorCmd.h == -1 || mirrorCmd.bitrate == -1) {
                videoLevel = MirrorPreferenceHelper.getDefinition();
            }else {
                videoLevel = VideoLevel.manual_definition;
                setManualResolution(mirrorCmd.w, mirrorCmd.h, mirrorCmd.bitrate);
            }

            // Angles 0 and 180 make the video portrait (width <= height); any other angle makes it
            // landscape. For example, high_definition at angle 0 becomes 720x1280. The swap
            // changes the shared enum constant.
            int angle = PhoneScreenUtil.getScreenAngle();
            if (0 == angle || 180 == angle) {
                isLandscape = false;
                if (videoLevel.width > videoLevel.height) {
                    int t = videoLevel.width;
                    videoLevel.width = videoLevel.height;
                    videoLevel.height = t;
                }
            }else {
                isLandscape = true;
                if (videoLevel.width < videoLevel.height) {
                    int t = videoLevel.width;
                    videoLevel.width = videoLevel.height;
                    videoLevel.height = t;
                }
            }

            // This local shadows the field quality, which is what ScreenRecorder.getBitrate reads
            // when it configures the encoder.
            int quality = MirrorPreferenceHelper.getQuality();

            MirrorCommand.RspStartMirror rspStart = new MirrorCommand.RspStartMirror(
                    verticalScreenWidth, verticalScreenHeight, videoLevel.width, videoLevel.height,
                    videoLevel.getBitrate(quality), isMI9(), 0);
            ClientMessage20 feedback = new ClientMessage20.MirrorChannel(rspStart);
            // Sent synchronously before the recorder starts, so the peer receives the response
            // before any stream data.
            ioSend(feedback.toPacket());

            // start projection.
            isIOReady = true;

            if (null != recorder) {
                SGLog.msg("##FIXME!!! Recorder already running.");
                recorder.interrupt();
            }

            recorder = new ScreenRecorder();
            recorder.start();

            vinfoMagic = 0;
        }else if (mirrorChannel.mirrorCommand instanceof  MirrorCommand.StreamData) {
            SGLog.msg("got stream data ack.");
        }else {
            // An unknown command propagates out of run() and ends the dispatcher thread.
            throw new RuntimeException("unknown mirror channel data: "+ mirrorChannel.mirrorCommand);
        }
    }

    private void dumpSync(ClientMessage20.SyncChannel sync) {
        SGLog.msg(           "magic : 0x" + Integer.toHexString(sync.magic));
        SGLog.msg("pid   : " + sync.pid);
        SGLog.msg("vid   : " + sync.vid);
        SGLog.msg("prover: " + sync.softVer);
        SGLog.msg("ver   : " + sync.version);
    }
    
    private void handlerChannelData(ClientMessage20 channelData) {
        if (channelData instanceof  ClientMessage20.SyncChannel) {
            // The sync is answered by rewriting the request and echoing the request's magic in
            // value.
            ClientMessage20.SyncChannel reqSync = (ClientMessage20.SyncChannel)channelData;
            int magic = reqSync.magic;

            dumpSync(reqSync);
            // reply sync info
            reqSync.version = 2;
            reqSync.vid = 1;
            reqSync.pid = 1;
            reqSync.softVer = 0;
            reqSync.value = magic;

            PacketBuffer pb = reqSync.toPacket();

            SGLog.msg("reply sync magic: 0x" + Integer.toHexString(reqSync.magic));

            // dataDeliver has already set the version to 2 when it recognised a protocol-2 sync
            // before queueing it. So the activity starts here only when the version is still
            // negative at this point.
            if (this.protocolVersion < 0) {
                startActivity();
            }

            protocolVersion = 2;

            // reply sync clientMesg
            ioSend(pb.array(), 0, pb.size());

            // Starts the app-channel handshake once the sync reply has been sent.
            sendSyncInfo();
        }else if (channelData instanceof ClientMessage20.MirrorChannel) {
            ClientMessage20.MirrorChannel mirrorChannel = (ClientMessage20.MirrorChannel)channelData;
            processMirrorChannelData(mirrorChannel);
        }else if (channelData instanceof ClientMessage20.TcpChannel) {
            ClientMessage20.TcpChannel tcpChannel = (ClientMessage20.TcpChannel)channelData;
            if (tcpProxy!=null) {
                tcpProxy.setCmdV2(tcpChannel);
            }else {
                SGLog.msg("FIXME!!! tcp proxy is null");
            }
        }else if (channelData instanceof ClientMessage20.LiveChannel) {
            // Keep-alive: answered with a fresh LiveChannel whose value echoes the request's
            // magic.
            int magic = channelData.magic;
            channelData = new ClientMessage20.LiveChannel();
            ((ClientMessage20.LiveChannel) channelData).value = magic;
            ioSend(channelData.toPacket());
        }else if (channelData instanceof ClientMessage20.LogChannel) {
            if(deviceLogListener != null) {
                ClientMessage20.LogChannel logChannel = (ClientMessage20.LogChannel) channelData;
                try {
                    // Decoded with the platform default charset. A failure in decoding or in the
                    // listener is logged and does not end the dispatcher.
                    String log = new String(logChannel.data, 0, logChannel.data.length);
                    deviceLogListener.onReceive(log);
                } catch (Exception e) {
                    SGLog.exception(e);
                }
            }

        }else if (channelData instanceof ClientMessage20.TouchChannel) {
            // The touch client is created lazily on first use. A status of -2 causes one reconnect
            // and one retry, whose result is not checked; other non-zero statuses are only logged.
            ClientMessage20.TouchChannel touchChannel = (ClientMessage20.TouchChannel)channelData;
            int status = 0;
            if(opt == null){
                SGLog.msg("connect to adb channel");
                if(apkIO == null) {
                    apkIO = new ApkIO();
                }
                opt = apkIO.newClientInstance();
            }
            if(opt != null) {
                status = opt.sendTouch(touchChannel.id + "", touchChannel.x, touchChannel.y, touchChannel.status);
                if (status != 0) {
                    SGLog.msg("sendTouch error :" + status);
                    if (status == -2) {
                        SGLog.msg("reconnecting :" + status);
                        opt = apkIO.newClientInstance();
                        if(opt != null) {
                            opt.sendTouch(touchChannel.id + "", touchChannel.x, touchChannel.y, touchChannel.status);
                        }
                    }
                }
            }else{
                SGLog.msg("connect failed");
            }
        }else if (channelData instanceof ClientMessage20.APPChannel) {
            ClientMessage20.APPChannel appChannel = (ClientMessage20.APPChannel) channelData;
            byte[] data = appChannel.data;
            // App-channel payloads are parsed as BLEPacket; each response type below updates the
            // shared MirrorPreferenceHelper state.
            BLEPacket pkt = BLEPacket.factory(data, 0, data.length);

            // Stores the device identity and protocol, then starts live-info polling. That call
            // sets isSendSyncInfoOK, so it must run before getDeviceInfo, which is dropped while
            // the flag is false.
            if (pkt instanceof BLEPacket.SyncInfoRsp) {
                BLEPacket.SyncInfoRsp sync = (BLEPacket.SyncInfoRsp)pkt;
                short version = sync.ver;
                MirrorPreferenceHelper.currentDeviceVid = sync.vid;
                MirrorPreferenceHelper.currentDevicePid = sync.pid;
                MirrorPreferenceHelper.currentDeviceType= getDeviceModel(sync.vid,sync.pid);
                MirrorPreferenceHelper.currentProtocolVersion = version;
                SGLog.msg("SyncInfoRsp vid=" + sync.vid+",pid=="+sync.pid
                        +",deviceType=="+MirrorPreferenceHelper.currentDeviceType
                        +",currentProtocolVersion="+version);
                startSendLiveInfo();
                getDeviceInfo();
            }else if (pkt instanceof BLEPacket.LiveInfoRsp) {
                // Clears the watchdog state, so the timeout counter stops until the next live-info
                // request is sent.
                liveInfoTimeoutCount=0;
                isSendLiveInfo = false;
                BLEPacket.LiveInfoRsp liveInfo = (BLEPacket.LiveInfoRsp)pkt;
                int resolutionIndex = MirrorPreferenceHelper.getResolutionIndex();
                int mode = MirrorPreferenceHelper.getDefinition().ordinal();
                int Quality = MirrorPreferenceHelper.getQuality();

                // Each offline counter changes the state on its third increment and then restarts.
                // For example, three responses with the MCU offline and the LCD online set state
                // 1. LCD offline alone gives 2, and both offline gives 3. Counters are also
                // cleared by the online check after a change below.
                if(MirrorPreferenceHelper.currentProtocolVersion==3) {
                    // devices of pid family 0x2xx report both MCU and LCD state
                    if((MirrorPreferenceHelper.currentDevicePid&0xF00)==0x200){
                        if(!liveInfo.isMCUOnline){
                            if(!liveInfo.isLCDOnline){
                                mcuAndLcdUnlineCount++;
                                if(mcuAndLcdUnlineCount==3){
                                    mcuAndLcdUnlineCount=0;
                                    MirrorPreferenceHelper.currentDeviceStat = 3;
                                }
                            }else{
                                mcuUnlineCount++;
                                if(mcuUnlineCount==3){
                                    mcuUnlineCount=0;
                                    MirrorPreferenceHelper.currentDeviceStat = 1;
                                }
                            }
                        }else{
                            if(!liveInfo.isLCDOnline){
                                lcdUnlineCount++;
                            if(lcdUnlineCount==3){
                                lcdUnlineCount=0;
                                MirrorPreferenceHelper.currentDeviceStat = 2;
                            }
                            }
                        }
                    }else{
                        if(!liveInfo.isMCUOnline){
                            mcuUnlineCount++;
                            if(mcuUnlineCount==3){
                                mcuUnlineCount=0;
                                MirrorPreferenceHelper.currentDeviceStat = 1;
                            }
                        }
                    }
                }

                // Any difference in these mirrored fields causes all of them to be copied, the
                // resolution, quality and definition to be saved, and the state listener to be
                // told. The AOA-control and ADB flags are only logged.
                if(MirrorPreferenceHelper.mobileConnected != liveInfo.mobileConnected ||
                        MirrorPreferenceHelper.keyboardConnected != liveInfo.keyboardConnected ||
                        MirrorPreferenceHelper.gamepadConnected != liveInfo.gamepadConnected ||
                        MirrorPreferenceHelper.mouseConnected != liveInfo.mouseConnected ||
                        MirrorPreferenceHelper.isBLEModeIOS != liveInfo.isBLEModeIOS ||
                        resolutionIndex !=liveInfo.outputResolutionIndex ||
                        mode !=liveInfo.mirrorMode ||
                        Quality !=liveInfo.mirrorQuality ||
                        MirrorPreferenceHelper.isAoAMirror!=liveInfo.isEnableAoa ||
                        MirrorPreferenceHelper.isShowMapperBtnsView!=liveInfo.isShowMapperBtnsView ||
                        MirrorPreferenceHelper.isShowDevStatIcon!=liveInfo.isShowDevStatIcon ||
                        MirrorPreferenceHelper.isBleOnUpdate!=liveInfo.isBleOnUpdate ||
                        MirrorPreferenceHelper.isMCUOnline!=liveInfo.isMCUOnline ||
                        MirrorPreferenceHelper.isMCUOnUpdate!=liveInfo.isMCUOnUpdate ||
                        MirrorPreferenceHelper.isLCDOnline!=liveInfo.isLCDOnline ||
                        MirrorPreferenceHelper.isLCDOnUpdate!=liveInfo.isLCDOnUpdate ||
                        MirrorPreferenceHelper.isForceLandscape!=liveInfo.isForceLandscape) {
                    MirrorPreferenceHelper.mobileConnected = liveInfo.mobileConnected;
                    MirrorPreferenceHelper.keyboardConnected = liveInfo.keyboardConnected;
                    MirrorPreferenceHelper.gamepadConnected = liveInfo.gamepadConnected;
                    MirrorPreferenceHelper.mouseConnected = liveInfo.mouseConnected;
                    MirrorPreferenceHelper.isBLEModeIOS = liveInfo.isBLEModeIOS;
                    MirrorPreferenceHelper.isBleOnUpdate = liveInfo.isBleOnUpdate;
                    MirrorPreferenceHelper.isMCUOnline = liveInfo.isMCUOnline;
                    MirrorPreferenceHelper.isMCUOnUpdate = liveInfo.isMCUOnUpdate;
                    MirrorPreferenceHelper.isLCDOnline = liveInfo.isLCDOnline;
                    MirrorPreferenceHelper.isLCDOnUpdate = liveInfo.isLCDOnUpdate;
                    MirrorPreferenceHelper.isForceLandscape = liveInfo.isForceLandscape;
                    MirrorPreferenceHelper.isAoAMirror = liveInfo.isEnableAoa;
                    MirrorPreferenceHelper.saveResolutionIndex(liveInfo.outputResolutionIndex);
                    MirrorPreferenceHelper.saveQuality(liveInfo.mirrorQuality);
                    // mirrorMode is used as a VideoLevel ordinal. A value above 3 throws
                    // ArrayIndexOutOfBoundsException, which ends the dispatcher thread.
                    MirrorPreferenceHelper.saveDefinition(VideoLevel.values()[liveInfo.mirrorMode]);
                    MirrorPreferenceHelper.isShowDevStatIcon = liveInfo.isShowDevStatIcon;
                    MirrorPreferenceHelper.isShowMapperBtnsView= liveInfo.isShowMapperBtnsView;


                    SGLog.msg("device state:");
                    SGLog.msg("\tmobileConnected  :" + liveInfo.mobileConnected);
                    SGLog.msg("\tkeyboardConnected:" + liveInfo.keyboardConnected);
                    SGLog.msg("\tgamepadConnected :" + liveInfo.gamepadConnected);
                    SGLog.msg("\tmouseConnected   :" + liveInfo.mouseConnected);
                    SGLog.msg("\tisBLEModeIOS     :" + liveInfo.isBLEModeIOS);
                    SGLog.msg("\tenableAoa        :" + liveInfo.isEnableAoa);
                    SGLog.msg("\tenableAoaCtrl    :" + liveInfo.isEnableAoaCtrl);
                    SGLog.msg("\toutputResolutionIndex    :" + liveInfo.outputResolutionIndex);
                    SGLog.msg("\tisShowDevStatIcon        :" + liveInfo.isShowDevStatIcon);
                    SGLog.msg("\tisShowMapperBtnsView     :" + liveInfo.isShowMapperBtnsView);
                    SGLog.msg("\tisBleOnUpdate  :" + liveInfo.isBleOnUpdate);
                    SGLog.msg("\tisMCUOnline    :" + liveInfo.isMCUOnline);
                    SGLog.msg("\tisMCUOnUpdate  :" + liveInfo.isMCUOnUpdate);
                    SGLog.msg("\tisLCDOnline    :" + liveInfo.isLCDOnline);
                    SGLog.msg("\tisLCDOnUpdate  :" + liveInfo.isLCDOnUpdate);
                    SGLog.msg("\tisEnableADB    :" + liveInfo.isEnableADB);
                    SGLog.msg("\tisMirrorMode    :" + liveInfo.mirrorMode);
                    SGLog.msg("\tmirrorQuality    :" + liveInfo.mirrorQuality);

                    // The state returns to 0 only here, when the parts checked for this pid family
                    // are all reported online.
                    if(MirrorPreferenceHelper.currentProtocolVersion==3) {
                        if((MirrorPreferenceHelper.currentDevicePid&0xF00)==0x200){
                            if(MirrorPreferenceHelper.isMCUOnline&&MirrorPreferenceHelper.isLCDOnline) {
                                lcdUnlineCount=0;
                                mcuAndLcdUnlineCount=0;
                                MirrorPreferenceHelper.currentDeviceStat = 0;
                            }
                        }else{
                            if(MirrorPreferenceHelper.isMCUOnline) {
                                mcuUnlineCount=0;
                                MirrorPreferenceHelper.currentDeviceStat = 0;
                            }
                        }
                    }
                    if(changeDeviceStateInterface!=null) changeDeviceStateInterface.setDeviceState();
                }
            }else if (pkt instanceof BLEPacket.DeviceInfoRsp) {
                BLEPacket.DeviceInfoRsp devInfo = (BLEPacket.DeviceInfoRsp)pkt;
                String deviceVersion=devInfo.devVer;
                String deviceAddress=devInfo.bleMAC;
                SGLog.msg("devVer=" + deviceVersion+",bleMac="+deviceAddress+",bleID=" + devInfo.bleID);
                MirrorPreferenceHelper.currentDeviceVersion = deviceVersion;
                MirrorPreferenceHelper.currentDeviceStat = 0;
                MirrorPreferenceHelper.BLEMAC = deviceAddress;
                MirrorPreferenceHelper.saveDeviceBLEMac(deviceAddress);
                // The listener is told only when version, vid and pid change together as a string.
                // lastDeviceInfo starts as "0", so the first response always notifies.
                String newDeviceInfo=deviceVersion+"_"+MirrorPreferenceHelper.currentDeviceVid+"_"
                        +MirrorPreferenceHelper.currentDevicePid ;
                if(!lastDeviceInfo.equals(newDeviceInfo)) {
                    lastDeviceInfo=newDeviceInfo;
                    if(changeDeviceStateInterface!=null) changeDeviceStateInterface.setDeviceInfo();
                }
            }else if (pkt instanceof BLEPacket.UpdateProgressRsp) {
                BLEPacket.UpdateProgressRsp updateProgress = (BLEPacket.UpdateProgressRsp)pkt;
                int type = updateProgress.type;
                int value = updateProgress.progress;
                // Types 1, 2 and 3 set the BLE, MCU and LCD progress respectively; other types are
                // ignored.
                if(type==1) {
                    MirrorPreferenceHelper.currentBLEUpdateProgress=value;
                }else if(type==2){
                    MirrorPreferenceHelper.currentMCUUpdateProgress=value;
                }else if(type==3){
                    MirrorPreferenceHelper.currentLCDUpdateProgress=value;
                }
            }else if (pkt instanceof BLEPacket.DevSceenSetReq) {
                BLEPacket.DevSceenSetReq devSceenSet = (BLEPacket.DevSceenSetReq) pkt;
                MirrorPreferenceHelper.displayScreenBrightness = devSceenSet.brightness;
                MirrorPreferenceHelper.displayScreenVolume = devSceenSet.volume;
                MirrorPreferenceHelper.displayScreenContrast = devSceenSet.contrast;
                SGLog.msg("DevSceenSetReq  brightness=" + devSceenSet.brightness + ",volume="
                        + devSceenSet.volume + ",contrast=" + devSceenSet.contrast);
            }else if (pkt instanceof BLEPacket.UnknownPacket) {
                SGLog.msg("Unknown pkt, buf: " + ((BLEPacket.UnknownPacket) pkt).val);
            }else {
                // An unrecognised packet class propagates out of run() and ends the dispatcher
                // thread.
                SGLog.msg("throw RuntimeException  FIXME!!!Parse error");
                throw new RuntimeException("FIXME!!!Parse error.");
            }
        }else if (channelData instanceof ClientMessage20.FILEChannel) {
            // The peer drives the transfer: OPEN with a path, INFO for the size, READ repeatedly,
            // then CLOSE. Each reply reuses the request's seq and type.
            ClientMessage20.FILEChannel fileChannel = (ClientMessage20.FILEChannel) channelData;
            short seq = fileChannel.seq;
            short type = fileChannel.type;
            byte[] data = fileChannel.data;

            SGLog.msg("FILEChannel    type=="+type);
            if(type==ClientMessage20.FILEChannel.SUBMSG_FILE_OPEN){
                // trim() removes leading and trailing characters up to U+0020, which includes NUL
                // padding.
                String url=new String(data).trim();
                SGLog.msg("url==="+url);
                // The whole file is loaded into memory here, and later reads are served from that
                // buffer.
                fileHelp=new FileHelp();
                fileHelp.initFile(url);

                sendFileProgress=10;

                // The random id is returned to the peer. READ requests carry an id that is logged
                // but not checked.
                int fileID=new Random(System.currentTimeMillis()).nextInt(1000);
                SGLog.msg("fileID=="+fileID);

                byte[] fileIDdata=Common.toByteArray(fileID);
                ClientMessage20.FILEChannel fileChannelNew1=new ClientMessage20.FILEChannel(seq,type,fileIDdata);
                byte[] sendData1 = fileChannelNew1.toPacket().array();
                SGLog.dump("SUBMSG_FILE_OPEN ", sendData1, 0, sendData1.length);
                ioSend(sendData1, 0, sendData1.length);
            }else if(type==ClientMessage20.FILEChannel.SUBMSG_FILE_INFO){//get file info
                sendFileProgress=20;

                // Reports 0 if initFile failed.
                int fileLen=fileHelp.getFileSize();
                SGLog.msg("fileLen==="+fileLen);

                byte[] fileLendata=Common.toByteArray(fileLen);
                ClientMessage20.FILEChannel fileChannelNew2=new ClientMessage20.FILEChannel(seq,type,fileLendata);
                byte[] sendData2 = fileChannelNew2.toPacket().array();
                SGLog.dump("SUBMSG_FILE_INFO ", sendData2, 0, sendData2.length);
                ioSend(sendData2, 0, sendData2.length);

            }else if(type==ClientMessage20.FILEChannel.SUBMSG_FILE_READ){//read file
                StreamParser reader = new StreamParser(data, 0, data.length);
                int fileID=reader.nextInt();
                int offset=reader.nextInt();
                int size=reader.nextInt();
                SGLog.msg("fileID=="+fileID+"----offset=="+offset+",  size==="+size);

                // Maps the read offset into 20..90; for example, offset 500000 of a 1000000-byte
                // file gives 55.
                sendFileProgress=(int)((float)offset/fileHelp.getFileSize()*70+20);
                byte[] sendData3 = fileHelp.readFileData(offset,size);
                int packetlen=sendData3.length;
                int sum=0;
                // The checksum is the sum of the unsigned bytes; for example, 0xFF and 0x01 give
                // 256. The reply payload is the checksum, then the length, then the data.
                for(int i=0;i<packetlen;i++){
                    sum+=getUnsignedByte(sendData3[i]);
                }
                byte[] checksumData=Common.toByteArray(sum);
                byte[] sizeData=Common.toByteArray(packetlen);
                byte[] sendData4 = byteMergerAll(checksumData,sizeData,sendData3);

                ClientMessage20.FILEChannel fileChannelNew3=new ClientMessage20.FILEChannel(seq,type,sendData4);
                ioSend(fileChannelNew3.toPacket());
            }else if(type==ClientMessage20.FILEChannel.SUBMSG_FILE_CLOSE){
                sendFileProgress=100;
                SGLog.msg("upgrade  success......");

                byte[] fileIDdata=Common.toByteArray(0);
                ClientMessage20.FILEChannel fileChannelNew4=new ClientMessage20.FILEChannel(seq,type,fileIDdata);
                ioSend(fileChannelNew4.toPacket());
            }
            SGLog.msg("sendFileProgress==="+sendFileProgress);
            // Reported after every FILE subcommand, including types not handled above.
            if(writeFirmwareToDeviceInterface!=null) writeFirmwareToDeviceInterface.onProgress(sendFileProgress,100);

        }else {
            SGLog.msg("unknown channel: " + channelData);
        }
    }
    /**
     * Concatenates the arrays in argument order into one array whose length is the sum of their
     * lengths.
     */
    private static byte[] byteMergerAll(byte[]... values) {
        int lengthByte = 0;
        for (int i = 0; i < values.length; i++) {
            lengthByte += values[i].length;
        }
        byte[] alldata = new byte[lengthByte];
        int countLength = 0;
        for (int i = 0; i < values.length; i++) {
            byte[] b = values[i];                           
            System.arraycopy(b, 0, alldata, countLength, b.length);
            countLength += b.length;
        }
        return alldata;
    }
    /**
     * Holds one firmware file in memory for the FILE channel reads.
     */
    class FileHelp {
        private File updataFile;
        private byte[] fileBuffer = new byte[0];
        public FileHelp() {
            super();
        }
        public void initFile(String url) {
            try {
                File file = new File(url);
                // Canonical paths resolve ".." and symlinks, so a path that resolves outside the
                // firmware folder is refused. The failure is only logged, updataFile stays null
                // and getFileSize returns 0.
                if (!isInFirmwareFolder(file)) {
                    throw new IOException("file is outside the firmware folder: " + url);
                }
                updataFile = file;
                FileInputStream is = new FileInputStream(updataFile);
                byte[] temp = new byte[1024];
                int i = 0;
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                while ((i = is.read(temp)) != -1) {
                    bos.write(temp, 0, i);
                }
                this.fileBuffer = bos.toByteArray();
                bos.close();
                is.close();
            } catch (Exception e) {
                SGLog.msg("FileHelp init error.....");
                SGLog.exception(e);
            }
        }
        private boolean isInFirmwareFolder(File file) throws IOException {
            String base = new File(StorageUtils.DEF_DLD_FIRMWARE_PATH).getCanonicalPath();
            String path = file.getCanonicalPath();
            // Adding the separator stops a sibling folder whose name merely starts with the base
            // name from matching.
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        }
        public int getFileSize(){
            // Reads the size from the file on disk, not from the buffer, narrowed to int.
            return updataFile==null?0:(int)updataFile.length();
        }
        public byte[] getFileBuffer(){
            return fileBuffer;
        }
        /**
         * Clamps the read to the end of the file. For example, offset 10000 with size 4096 in a
         * 12000-byte file returns 2000 bytes. An offset past the end makes the size negative, and
         * the allocation throws.
         */
        public byte[] readFileData(int offset,int size) {
            int btye=getFileSize();
            if(offset+size>btye){
                size=btye-offset;
            }
            byte[] sendData3=new byte[size];
            System.arraycopy(fileBuffer,offset,sendData3,0,sendData3.length);
            return sendData3;
        }
    }
    private FileHelp fileHelp;
    private String lastDeviceInfo="0";
    /**
     * Builds the path to the downloaded "<version>.gz" inside the firmware folder and sends an
     * UpdateDevFirmwareReq for it. Nothing is sent until the sync handshake has completed.
     */
    public void startUpgradeDevice(){
        String version=MirrorPreferenceHelper.getDownloadDeviceInfo();
        String url= StorageUtils.DEF_DLD_FIRMWARE_PATH + File.separator + version+".gz";
        SGLog.msg("startUpgradeDevice send address==="+url);
        sendFileProgress=0;
        sendUpdateFirmware(0,url);
    }
    public void setWriteFirmwareToDeviceInterface(WriteFirmwareToDeviceInterface writeFirmwareToDeviceInterface){
        this.writeFirmwareToDeviceInterface=writeFirmwareToDeviceInterface;
    }
    /**
     * Does nothing until mirroring has been set up. It stops the running recorder (blocking for up
     * to about two seconds), reorients the video level for the new angle, sends a new start
     * response and starts a fresh recorder.
     */
    public void statrtSwitchScreen(int angle) {
        if(isIOReady){
            if(recorder!=null){
                recorder.interrupt();
                recorder=null;
            }

            if (0 == angle || 180 == angle) {
                isLandscape = false;
                if (videoLevel.width > videoLevel.height) {
                    int t = videoLevel.width;
                    videoLevel.width = videoLevel.height;
                    videoLevel.height = t;
                }
            }else {
                isLandscape = true;
                if (videoLevel.width < videoLevel.height) {
                    int t = videoLevel.width;
                    videoLevel.width = videoLevel.height;
                    videoLevel.height = t;
                }
            }
            lastAngle=angle;
            SGLog.msg("w=" + videoLevel.width+",  h=="+videoLevel.height+",  angle=="+lastAngle);

            int quality = MirrorPreferenceHelper.getQuality();
            MirrorCommand.RspStartMirror rspStart = new MirrorCommand.RspStartMirror(
                    verticalScreenWidth, verticalScreenHeight, videoLevel.width, videoLevel.height,
                    videoLevel.getBitrate(quality), isMI9(), 0);
            ClientMessage20 feedback = new ClientMessage20.MirrorChannel(rspStart);
            ioSend(feedback.toPacket());

            recorder = new ScreenRecorder();
            recorder.start();
        }
    }
    private Timer syncTimeoutTimer;
    private int syncTimeCount=0;

    /**
     * Sends SyncInfoReq and restarts a one-second timer whose first tick is immediate. The counter
     * passes 6 on the tick at about seven seconds, and the handshake is then resent from the timer
     * thread. This repeats until a SyncInfoRsp cancels it in startSendLiveInfo.
     */
    public synchronized void sendSyncInfo() {
        isSendSyncInfoOK=false;
        ioAppSend(new BLEPacket.SyncInfoReq(3, MirrorPreferenceHelper.APPCODE).toBuffer());
        cancelSyncTimer();
        syncTimeCount=0;
        syncTimeoutTimer = new Timer();
        syncTimeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if(syncTimeCount>6) {
                    SGLog.msg("sendSyncInfo  timeout...........");
                    syncTimeCount=0;
                    cancelSyncTimer();
                    // Cancelling a Timer from inside its own task is allowed; the recursive call
                    // creates a new timer.
                    sendSyncInfo();
                }
                syncTimeCount++;
            }
        },0,1000);

    }
    public void cancelSyncTimer(){
        if(syncTimeoutTimer!=null){
            syncTimeoutTimer.cancel();
            syncTimeoutTimer=null;
        }
    }
    private Timer timer;
    private Timer liveInfoTimeoutTimer;
    private boolean isSendLiveInfo = false;
    private int liveInfoTimeoutCount = 0;
    /**
     * Stops both the live-info sender and its watchdog.
     */
    public void cancelTimer(){
        if(timer!=null){
            timer.cancel();
            timer=null;
        }
        if(liveInfoTimeoutTimer!=null){
            liveInfoTimeoutTimer.cancel();
            liveInfoTimeoutTimer=null;
        }
    }

    /**
     * Marks the handshake done, then runs two timers. One sends live and screen info every two
     * seconds and sets isSendLiveInfo. The other counts seconds while that flag is set. A
     * LiveInfoRsp clears both, but after about seven seconds with no response the polling stops
     * and the sync handshake restarts.
     */
    private void startSendLiveInfo(){
        cancelSyncTimer();

        isSendSyncInfoOK=true;
        cancelTimer();
        liveInfoTimeoutCount=0;
        isSendLiveInfo = false;
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                sendLiveInfo();
                setScreenInfo();
                isSendLiveInfo = true;
            }
        }, 0, 2000);

        liveInfoTimeoutTimer = new Timer();
        liveInfoTimeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if(isSendLiveInfo){
                    if(liveInfoTimeoutCount>6) {
                        SGLog.msg("sendLiveInfo  timeout...........");
                        liveInfoTimeoutCount=0;
                        cancelTimer();
                        sendSyncInfo();
                    }
                    liveInfoTimeoutCount++;
                }
            }
        }, 0, 1000);
    }

    private boolean lastIsOnEdit=false;
    private boolean lastIsPauseTouch=false;
    private boolean lastIsOnTest=false;
    /**
     * Sends on every call but logs only when one of the three flags has changed since the last
     * send.
     */
    public void sendLiveInfo() {
        if(isSendSyncInfoOK){
            ioAppSend(new BLEPacket.LiveInfoReq(MirrorPreferenceHelper.isOnEdit,
                        MirrorPreferenceHelper.isPauseTouch,
                        MirrorPreferenceHelper.isOnTest).toBuffer());
            if(lastIsOnEdit!=MirrorPreferenceHelper.isOnEdit
                    ||lastIsPauseTouch!=MirrorPreferenceHelper.isPauseTouch
                    ||lastIsOnTest!=MirrorPreferenceHelper.isOnTest){
                SGLog.msg("sendLiveInfo----isOnEdit=="+MirrorPreferenceHelper.isOnEdit
                        +",isPauseTouch=="+MirrorPreferenceHelper.isPauseTouch
                        +",isOnTest=="+MirrorPreferenceHelper.isOnTest);
                lastIsOnEdit=MirrorPreferenceHelper.isOnEdit;
                lastIsPauseTouch=MirrorPreferenceHelper.isPauseTouch;
                lastIsOnTest=MirrorPreferenceHelper.isOnTest;
            }
        }else{
            SGLog.msg("sendLiveInfo is error ,SendSyncInfo is not response...");
        }
    }
    private int lastWidth=0;
    private int lastHeight=0;
    private int lastAppAngle=0;

    /**
     * Sends the long side first, then the short side and the current angle, on every call. The
     * values are logged only when they change.
     */
    public void setScreenInfo() {
        if(isSendSyncInfoOK){
            int screenW = PhoneScreenUtil.getScreenWidth();
            int screenH = PhoneScreenUtil.getScreenHeight();
            if (screenW <= screenH) {
                int t = screenH;
                screenH = screenW;
                screenW = t;
            }
            int angle=PhoneScreenUtil.getScreenAngle();

            if((Build.MODEL).equals("SCM-W09")){
                if(screenW==1446&&screenH==767&&angle==0){
                    // special-case the size and angle reported by the SCM-W09 model
                    screenW=2560;
                    screenH=1600;
                    angle=90;
                }
            }

            if(lastWidth!=screenW||lastHeight!=screenH||lastAppAngle!=angle){
                lastWidth=screenW;
                lastHeight=screenH;
                lastAppAngle=angle;
                SGLog.msg("setScreenInfo :width="+screenW+",height="+screenH+",angle="+angle);
            }
            ioAppSend(new BLEPacket.ScreenInfoReq(screenW,screenH,angle).toBuffer());
        }else{
            SGLog.msg("setScreenInfo is error ,SendSyncInfo is not response...");
        }
    }
    /**
     * Offline counters used by the LiveInfoRsp branch to debounce device state changes.
     */
    private int mcuUnlineCount=0,lcdUnlineCount=0,mcuAndLcdUnlineCount=0;
    public void getDeviceInfo() {
        if(isSendSyncInfoOK){
            ioAppSend(new BLEPacket.DeviceInfoReq().toBuffer());
        }else{
            SGLog.msg("getDeviceInfo is error ,SendSyncInfo is not response...");
        }
    }

    public void sendIsForceLandscape(boolean isForceLandscape) {
        if(isSendSyncInfoOK){
            ioAppSend(new BLEPacket.IsForceLandscapeReq(isForceLandscape).toBuffer());
        }else{
            SGLog.msg("setIsForceLandscape is error ,SendSyncInfo is not response...");
        }
    }

    public void sendRebootDevice() {
        if(isSendSyncInfoOK){
            ioAppSend(new BLEPacket.RebootDeviceReq().toBuffer());
        }else{
            SGLog.msg("sendRebootDevice is error ,SendSyncInfo is not response...");
        }
    }

    public void sendUpdateFirmware(int type,String url){
        if(isSendSyncInfoOK){
            ioAppSend(new BLEPacket.UpdateDevFirmwareReq(type,url).toBuffer());
        }else{
            SGLog.msg("sendUpdateFirmware is error ,SendSyncInfo is not response...");
        }
    }

    /**
     * Drops the touch client, so the next TouchChannel message creates a new one.
     */
    public void deleteClient(){
        if(apkIO!=null){
            apkIO.deleteClient();
            apkIO=null;
            opt=null;
        }
    }
    private ApkIO apkIO;
    private IOInterface opt;

   /**
    * Queues a reference to the packet's array without recycling the packet. The array must stay
    * unchanged until the dispatcher sends it.
    */
   public void ioSendAsync(PacketBuffer pb) {
        messageQueue.offer(new CCMessage(CCMessageType.IO_SEND, pb.array(), 0, pb.size()));
    }

    public void ioSendAsync(byte[] buf, int offset, int size) {
        messageQueue.offer(new CCMessage(CCMessageType.IO_SEND, buf, offset, size));
    }

    /**
     * Unpacks the (buffer, offset, size) triple stored by ioSendAsync.
     */
    private void handlerSendAsync(CCMessage msg) {
        byte[] buf = (byte[])msg.args[0];
        int offset = (int)msg.args[1];
        int size = (int) msg.args[2];
        ioSend(buf, offset, size);
    }

    /**
     * The packet is recycled only after a send; with no transport it is neither sent nor recycled.
     */
    private synchronized void ioSend(PacketBuffer pb) {
        if (io != null) {
            io.ioSend(pb.array(), 0, pb.size());
            pb.recycle();
        }
    }

    /**
     * Synchronized on this, so frames from the recorder, timer requests and handler replies never
     * interleave on the transport.
     */
    private synchronized void ioSend(byte[] buf, int offset, int size) {
        if (io != null) {
            io.ioSend(buf, offset, size);
        } else {
            SGLog.msg("FIXME!!! can't send data, because io == null");
        }
    }

    /**
     * Wraps a BLE-style request in an APPChannel packet.
     */
    private synchronized void ioAppSend(byte[] buf) {
        if (io != null) {
            ClientMessage20.APPChannel data=new ClientMessage20.APPChannel(buf);
            ioSend(data.toPacket());
        } else {
            SGLog.msg("FIXME!!! can't send data, because io == null");
        }
    }

    /**
     * Starts the recorder at once only if mirroring is ready and none is running. A recorder that
     * is already running polls mediaProjection every second until one is set.
     */
    private void handlerRegisterProjection(CCMessage msg) {
        mediaProjection = (MediaProjection) msg.args[0];
        SGLog.msg("io state: " + isIOReady);
        SGLog.msg("set projection: " + mediaProjection);

        if (isIOReady && null == recorder) {
            SGLog.msg("IO is standby, start recorder directly.");
            recorder = new ScreenRecorder();
            recorder.start();
        }
    }

    /**
     * The recorder is stopped first, which releases its virtual display, before the projection
     * itself is stopped.
     */
    private void handlerUnregisterProjection(CCMessage msg) {
        if (null != recorder) {
            recorder.interrupt();
            recorder = null;
        }
        SGLog.msg("unregisterProjection");
        if (null != mediaProjection) {
            mediaProjection.stop();
        }
        mediaProjection = null;
    }

    private void handlerRegisterRecorderStateListener(CCMessage msg) {
        OnRecorderStateListener listener = (OnRecorderStateListener)msg.args[0];
        synchronized (recorderStateListeners) {
            recorderStateListeners.add(listener);
        }
    }

    private void handlerUnregisterRecorderStateListener(CCMessage msg) {
        synchronized (recorderStateListeners) {
            try {
                if (!recorderStateListeners.isEmpty() && msg.args.length > 0) {
                    recorderStateListeners.remove(msg.args[0]);
                }
            } catch (Exception e) {
                SGLog.exception(e);
            }
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because the context here is not an Activity. The launch is
     * skipped when RecordingActivity.fStart is set.
     */
    private void startActivity() {
        if (RecordingActivity.fStart) {
            /* do nothing */
        } else {
            SGLog.msg("start activity.");
            Intent it = new Intent(context, RecordingActivity.class);
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(it);
        }
    }

    /**
     * Stops the handshake and live timers and the recorder. Listeners hear onDisconnected only if
     * a transport was registered. Protocol, device info and transport are then cleared, so the
     * next connection starts detection again.
     */
    private void handlerUnregisterIOTranslationIfc(CCMessage msg) {
        SGLog.msg("unregisterIOTranslationIfc ");
        isIOReady=false;
        cancelTimer();
        cancelSyncTimer();
        if (null != recorder) {
            recorder.interrupt();
            recorder = null;
        }
        if (null!=this.io && ioStateListeners.size() > 0) {
            synchronized (ioStateListeners) {
                for (OnIOStateListener listener:ioStateListeners) {
                    listener.onDisconnected();
                }
            }
        }
        this.protocolVersion = -1;
        this.devInfoBackup = null;
        this.ioType = null;
        this.io = null;
    }

    /**
     * Listeners hear onConnected for a non-null transport. The proxy callback reads the current io
     * at each send, so after unregistration it returns -1 instead of using a stale transport.
     */
    private void handlerRegisterIO(CCMessage msg) {
        IOType type = (IOType)msg.args[0];
        IOTranslationIfc io = (IOTranslationIfc)msg.args[1];
        this.ioType = type;
        this.io = io;
        if (this.io != null) {
            synchronized (ioStateListeners) {
                if (this.ioStateListeners.size() > 0) {
                    for (OnIOStateListener listener:ioStateListeners) {
                        listener.onConnected();
                    }
                }
            }

            if (type != IOType.TYPE_UNKNOWN) {
                tcpProxy.setIo(new TcpProxy.SendData() {
                    @Override
                    public int send(byte[] buf, int offset, int size) {
                        if (CtrlCenter.this.io != null) {
                            return CtrlCenter.this.io.ioSend(buf, offset, size);
                        } else {
                            return -1;
                        }
                    }
                });
            }
        } else {
            if (type == IOType.TYPE_AOA) {
                tcpProxy.unsetIo();
            }
        }
    }

    /**
     * A listener added while connected gets onConnected at once, as well as future events.
     */
    private void handlerRegisterIOStateListener(CCMessage msg) {
        OnIOStateListener listener = (OnIOStateListener)msg.args[0];
        synchronized (ioStateListeners) {
            if (this.io != null) {
                listener.onConnected();
            }
            ioStateListeners.add(listener);
        }
    }

    private void handlerUnregisterIOStateListener(CCMessage msg) {
        synchronized (ioStateListeners) {
            try {
                if (msg.args.length > 0) {
                    ioStateListeners.remove(msg.args[0]);
                }
            } catch (Exception e) {
                SGLog.exception(e);
            }
        }
    }

    /**
     * Set when mirroring starts and cleared on transport unregistration. ScreenRecorder.run reads
     * it without taking the lock.
     */
    private boolean isIOReady = false;
    public synchronized boolean isIOReady() {
        return this.isIOReady;
    }

    /**
     * An HDMI connection counts as mirroring even when no recorder is running.
     */
    public synchronized boolean isMirroring() {
        if (MirrorPreferenceHelper.isHDMIConnected) {
            return true;
        }
        return (this.recorder != null && this.recorder.isMirroring);
    }

    /**
     * Called on the transport's thread. The protocol is detected only while the version is
     * negative; a keep-alive before sync is dropped. Protocol 2 tries the channel parser first and
     * falls back to the version-1 parser. Data that neither parser accepts throws on the caller's
     * thread, before anything is queued.
     */
    public void dataDeliver(byte[] buf, int offset, int size) {
        Object obj = null;

        if (protocolVersion < 0) {
            if (ClientMessage20.SyncChannel.isProtocol20(buf, offset, size)) {
                SGLog.msg("This is protocol 2");
                protocolVersion = 2;
            }else if (ClientMessage.Sync.isSync(buf, offset, size)) {
                SGLog.msg("This is protocol 1");
                protocolVersion = 1;
            }else if (ClientMessage20.LiveChannel.isLiveMessage(buf, offset)) {
                SGLog.msg("We can't process live packet before sync, so it will be ignored.");
                return;
            }
        }

        if (protocolVersion == 2) {
            obj = ClientMessage20.factory(buf, offset, size);
        }
        if (obj == null) {
            obj = ClientMessage.factory(buf, offset, size);
        }

        if (obj == null) {
            throw new RuntimeException("obj == null");
        }

        messageQueue.offer(new CCMessage(CCMessageType.DELIVER_DATA, obj));
    }

    /**
     * Each public register or unregister call only queues a message; the effect happens later on
     * the dispatcher thread.
     */
    public void registerProjection(MediaProjection projection) {
        messageQueue.offer(new CCMessage(CCMessageType.REGISTER_PROJECTION, projection));
    }

    public void unregisterProjection() {
        messageQueue.offer(new CCMessage(CCMessageType.UNREGISTER_PROJECTION));
    }

    public void registerRecorderStateListener(OnRecorderStateListener listener) {
        messageQueue.offer(new CCMessage(CCMessageType.REGISTER_RECORDER_STATE_LISTENER, listener));
    }

    public void unregisterRecorderStateListener(OnRecorderStateListener listener) {
        messageQueue.offer(new CCMessage(CCMessageType.UNREGISTER_RECORDER_STATE_LISTENER, listener));
    }

    public void unregisterIOTranslationIfc() {
        messageQueue.offer(new CCMessage(CCMessageType.UNREGISTER_IO));
    }

    public void registerIOTranslationIfc(IOType type, IOTranslationIfc io) {
        messageQueue.offer(new CCMessage(CCMessageType.REGISTER_IO, type, io));
    }

    public void registerIOStateListener(OnIOStateListener listener) {
        messageQueue.offer(new CCMessage(CCMessageType.REGISTER_IO_STATE_LISTENER, listener));
    }

    public void unregisterIOStateListener(OnIOStateListener listener) {
        messageQueue.offer(new CCMessage(CCMessageType.UNREGISTER_IO_STATE_LISTENER, listener));
    }

    public boolean haveProjection() {
        return this.mediaProjection != null;
    }

    /**
     * The int result is passed back through the TCP proxy callback.
     */
    public interface IOTranslationIfc {
        int ioSend(byte[] buf, int offset, int size);
    }

    /**
     * Estimates frame rate from an exponential moving average of frame intervals, weighting each
     * new interval by 0.01. frameCout and avgDiration are static, so every instance shares one
     * average.
     */
    static class FPSCalc {
        private long lastTime = 0;
        private int fps = 0;
        private static int frameCout = 0;
        private static float avgDiration = 0;

        int getFps() {
            return this.fps;
        }

        int calc() {
            long now = System.currentTimeMillis();
            long dir = now - lastTime;

            // The first call only records a timestamp and returns 0.
            if (lastTime == 0) {
                lastTime = System.currentTimeMillis();
                return 0;
            }
            lastTime = System.currentTimeMillis();

            ++frameCout;

            if (frameCout == 1) {
                avgDiration = dir;
            }else {
                avgDiration = avgDiration * 0.99f + dir * 0.01f;
            }
            // Converts milliseconds per frame to frames per second; for example, a 20 ms average
            // gives 50.
            fps = (int)((1.0f / avgDiration) * 1000);
            return fps;
        }
    }

    class FrameCtrl {
        int frameCount = 0;
        FPSCalc fpsEncoder = new FPSCalc();
        boolean fIngnore = false;
        void setBuffer(ByteBuffer buf) {
            // get(4) is an absolute index, so this reads the NAL header after a 4-byte start code
            // at the start of the buffer, whatever its position.
            byte nal = buf.get(4);
            int fps = fpsEncoder.calc();

            // drop P frames while the encoder runs too fast
            if (fps > 55) {
                fIngnore = true;
            }

            if (fps < 50 && isIFrame(nal)) {
                fIngnore = false;
                frameCount = 0;
            }

            if (fIngnore == true) {
                if (isIFrame(nal)) {
                    frameCount = 0;
                }else if (isPFrame(nal)) {
                    ++frameCount;
                    if (frameCount > 29) {
                        if (frameCount == 30) {
                            recorder.requestIFrame();
                        }

                        return;
                    }
                }
            }
            feedVideo(buf);
        }

        private boolean isIFrame(byte nal) {
            // The low 5 bits are the H.264 NAL unit type. Type 5 is an IDR slice, and 7 and 8 are
            // SPS and PPS.
            nal = (byte)(nal & 0x1f);
            return nal == 5;
        }

        private boolean isPFrame(byte nal) {
            nal = (byte)(nal & 0x1f);
            return nal != 5 && nal != 7 && nal !=8;
        }
    }

    /**
     * Encoder thread: mirrors the projection into a virtual display, encodes it through MediaCodec
     * and feeds frames to the transport until interrupted.
     */
    public class ScreenRecorder extends Thread {
        private MediaCodec  mEncoder;
        private Surface mSurface;
        private VirtualDisplay mVirtualDisplay;
        private int mDpi = 1;

        private static final String TAG = "ScreenSink";
        private static final String MIME_TYPE = "video/avc";
        /**
         * Output dequeue waits up to 100 ms.
         */
        private static final int TIMEOUT_US = 100000;
        private AtomicBoolean mQuit = new AtomicBoolean(false);
        private MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
        FrameCtrl frameCtrl;
        private boolean fQuit = false;
        private boolean isMirroring = false;
        /**
         * Stays true until run() has finished and released the encoder; interrupt() polls it.
         */
        private boolean isWaitExit = true;

        long iFrameTime = 0;
        /**
         * Concatenates csd-0 and csd-1, the SPS then the PPS. Any failure, such as a buffer with
         * no backing array, is logged and null is returned.
         */
        private byte[] getAVCData(MediaFormat format) {
            try {
                ByteBuffer sps = format.getByteBuffer("csd-0");
                ByteBuffer pps = format.getByteBuffer("csd-1");
                byte[] spss = sps.array();
                byte[] ppss = pps.array();
                byte[] data = new byte[spss.length + ppss.length];
                System.arraycopy(spss, 0, data, 0, spss.length);
                System.arraycopy(ppss, 0, data, spss.length, ppss.length);
                SGLog.dump("avcData",data, 0, data.length);
                return data;
            } catch (Exception e) {
                SGLog.exception(e);
            }
            return null;
        }

        /**
         * Clamps the level's bitrate to the encoder's supported range; for example, 40,000,000
         * against an upper bound of 20,000,000 becomes 20,000,000.
         */
        private int getBitrate(MediaCodecInfo mediaCodecInfo) {
            int bitrate = videoLevel.getBitrate(quality);

            MediaCodecInfo.VideoCapabilities videoCapabilities = mediaCodecInfo
                    .getCapabilitiesForType(MIME_TYPE).getVideoCapabilities();

            Range<Integer> bitrateRanges = videoCapabilities.getBitrateRange();
            Integer upBitrateRange = bitrateRanges.getUpper();
            Integer lowBitrateRange = bitrateRanges.getLower();

            if(bitrate>upBitrateRange){
                SGLog.msg("to upper bitrate.");
                bitrate=upBitrateRange;
            }else if(bitrate<lowBitrateRange){
                SGLog.msg("to lower bitrate.");
                bitrate=lowBitrateRange;
            }
            SGLog.msg("########bitrate:" + bitrate);

            return bitrate;
        }

        /**
         * The encoder takes its input from a Surface. MediaCodec requires createInputSurface
         * between configure and start. The I-frame interval is in seconds.
         */
        private void prepareEncoder() throws IOException {
            mEncoder = MediaCodec.createEncoderByType(MIME_TYPE);

            MediaCodecInfo mediaCodecInfo = mEncoder.getCodecInfo();

            MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, videoLevel.width, videoLevel.height);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);

            format.setInteger(MediaFormat.KEY_BIT_RATE, getBitrate(mediaCodecInfo));
            format.setInteger(MediaFormat.KEY_FRAME_RATE, videoLevel.fps);
            format.setInteger(MediaFormat.KEY_CAPTURE_RATE, videoLevel.fps);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 30);
            format.setInteger(MediaFormat.KEY_LATENCY, 0);
            format.setInteger(MediaFormat.KEY_PRIORITY, 0);
            SGLog.msg("created video format: " + format);
            mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mSurface = mEncoder.createInputSurface();
            SGLog.msg("created input surface: " + mSurface);
            mEncoder.start();
        }

        /**
         * Sets the quit flag, interrupts the thread, and then waits up to about 2000
         * one-millisecond sleeps for run() to finish. It returns even if the loop has not ended.
         */
        public void interrupt() {
            int count = 2000;

            SGLog.msg("interrupt encoder task.");

            fQuit = true;
            super.interrupt();
            // wait up to about 2s for the encoder loop to finish
            while (isWaitExit) {
                if (--count > 0) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        break;
                    }
                }else {
                    break;
                }
            }
            SGLog.msg("waitExit: " + isWaitExit);
            if (isWaitExit) {
                SGLog.msg("encoder task can't exit.");
            }else {
                SGLog.msg("encoder task exit successfully.");
            }
        }

        /**
         * Asks the running encoder for a sync frame; mEncoder must be non-null.
         */
        void requestIFrame() {
            iFrameTime = System.currentTimeMillis();
            Bundle param = new Bundle();
            param.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
            mEncoder.setParameters(param);
        }

        @Override
        public void run() {
            // Must run after isIOReady is set; otherwise the thread ends with this exception.
            if (!isIOReady) {
                throw new RuntimeException("Why IO is not ready yet.");
            }
            setName("ScreenRecorder task");
            // Each pass waits for a projection, starts the encoder and display (retrying every two
            // seconds on failure), and drains output until told to quit. The finally block
            // releases everything after each pass. An interrupt ends the loop; other exceptions
            // restart it.
            while (!fQuit) {
                try {
                    while (!fQuit && mediaProjection == null) {
                        SGLog.msg("projection is null");
                        Thread.sleep(1000);
                    }
                    if (startRecorder() < 0) {
                        SGLog.msg("IO connect ok, but create recorder failure, try after 2s.");
                        Thread.sleep(2000);
                        continue;
                    }

                    frameCtrl = new FrameCtrl();
                    avcData = null;

                    while (!fQuit) {
                        int eobIndex = mEncoder.dequeueOutputBuffer(mBufferInfo, TIMEOUT_US);
                        if (eobIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                            // should happen before receiving buffers, and should only happen once
                            MediaFormat newFormat = mEncoder.getOutputFormat();
                            avcData = getAVCData(newFormat);

                            // The codec config is sent before any frame, so the receiver can set
                            // up its decoder.
                            feedVideo(avcData);

                            if (Build.VERSION.SDK_INT >= 23) {
                                requestIFrame();
                            }
                        } else if (eobIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                            Thread.sleep(1);
                        } else if (eobIndex >= 0) {
                            ByteBuffer realData = null;
                            // Buffers flagged as codec config are skipped because their data was
                            // already sent from the output format.
                            if (avcData != null) {
                                realData = mEncoder.getOutputBuffer(eobIndex);
                                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && realData != null) {
                                    int Limit = realData.remaining();
                                    // Narrows the buffer to the valid encoded bytes reported by
                                    // the codec.
                                    realData.position(mBufferInfo.offset);
                                    realData.limit(mBufferInfo.offset + mBufferInfo.size);

                                    frameCtrl.setBuffer(realData);
                                }
                            }


                            // Every dequeued buffer is returned to the codec, whether or not it
                            // was sent.
                            mEncoder.releaseOutputBuffer(eobIndex, false);
                        }
                    }
                    continue;
                } catch (InterruptedException e) {
                    // interrupted: leave the loop
                } catch (Exception e) {
                    SGLog.exception(e);
                    continue;
                } finally {
                    stopRecorder();
                }

                break;
            }

            isWaitExit = false;
            SGLog.msg("exit screen recorder.");
        }

        /**
         * Returns 0 once the encoder and virtual display are running and listeners have heard
         * onStart, and -1 on any failure, which run() retries.
         */
        private int startRecorder() {
            try {
                try {
                    prepareEncoder();
                } catch (IOException e) {
                    SGLog.exception(e);
                    return -1;
                }
                SGLog.msg("virtualDisplay, width:"+videoLevel.width +" height:"+videoLevel.height);
                try {
                    // The virtual display uses the same size as the encoder input, so frames need
                    // no scaling.
                    mVirtualDisplay = mediaProjection.createVirtualDisplay("mirroring",
                            videoLevel.width, videoLevel.height, mDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC,
                            mSurface, null, null);
                } catch (SecurityException e) {
                    // A SecurityException from the projection asks the registered callback to
                    // obtain a new projection.
                    if (requestProjectionInterface != null) {
                        requestProjectionInterface.requestProjection();
                    }
                    return -1;
                }
                SGLog.msg("created virtual display: " + mVirtualDisplay);
                isMirroring = true;

                if (recorderStateListeners != null) {
                    synchronized (recorderStateListeners) {
                        for (OnRecorderStateListener listener:recorderStateListeners) {
                            listener.onStart();
                        }
                    }
                }
                return 0;
            } catch (Exception e) {
                SGLog.exception(e);
                return -1;
            }
        }

        /**
         * Releases the encoder and display like stopRecorder, but does not notify listeners.
         */
        private void closeRecorder() {
            isMirroring = false;
            if (null != mEncoder) {
                SGLog.msg("encoder stop....");
                mEncoder.stop();
                mEncoder.release();
                mEncoder = null;
            }
            if (null != mVirtualDisplay) {
                SGLog.msg("mVirtualDisplay release...");
                mVirtualDisplay.release();
                mVirtualDisplay = null;
            }
        }

        /**
         * Runs after every attempt, including failed starts, so listeners can receive onStop
         * without a matching onStart.
         */
        private int stopRecorder() {
            isMirroring = false;
            if (null != mEncoder) {
                SGLog.msg("encoder exit.");
                mEncoder.stop();
                mEncoder.release();
                mEncoder = null;
            }
            if (null != mVirtualDisplay) {
                SGLog.msg("shadow display exit.");
                mVirtualDisplay.release();
            }

            SGLog.msg("release resource finish.");

            if (recorderStateListeners != null) {
                synchronized (recorderStateListeners) {
                    for (OnRecorderStateListener listener:recorderStateListeners) {
                        listener.onStop();
                    }
                }
            }
            return 0;
        }
    }

    /**
     * One value for each handler that run() dispatches to.
     */
    private enum CCMessageType {
        WAKE_UP,
        IO_SEND,
        DELIVER_DATA,
        REGISTER_IO,
        UNREGISTER_IO,
        REGISTER_PROJECTION,
        UNREGISTER_PROJECTION,
        REGISTER_IO_STATE_LISTENER,
        UNREGISTER_IO_STATE_LISTENER,
        REGISTER_RECORDER_STATE_LISTENER,
        UNREGISTER_RECORDER_STATE_LISTENER,
    }

    /**
     * The arguments depend on the type: IO_SEND has buffer, offset and size; REGISTER_IO has type
     * and transport; the others have one value or none.
     */
    private class CCMessage {
        CCMessageType type;
        Object[] args;
        CCMessage(CCMessageType type, Object ...args) {
            this.type = type;
            this.args = args;
        }

        @Override
        public String toString() {
            String desc;
            if (args == null || args.length == 0) {
                desc = ", no args";
            }else {
                desc = " args.length:" + args.length;
            }
            return type + desc;
        }
    }

    /**
     * For example, (byte)0xF0 gives 240 and (byte)-1 gives 255.
     */
    public int getUnsignedByte(byte data){      //将data字节型数据转换为0~255 (0xFF 即BYTE)。
        return data&0xFF;
    }

}
