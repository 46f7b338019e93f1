/*
 * Stands in for the phone's hardware H.264 encoder behind MediaCodec's surface input
 * (Robolectric's ShadowMediaCodec gives no input surface, and an encoder fed by a surface never
 * yields a frame). Use it with @Config(shadows = ShadowSurfaceEncoder.class). Once started it
 * first reports INFO_OUTPUT_FORMAT_CHANGED with csd-0 (SPS) and csd-1 (PPS), then emits frames at
 * the configured KEY_FRAME_RATE: an IDR (NAL type 5) every 30 frames and P frames (NAL type 1)
 * between, each with a 4-byte start code. A PARAMETER_KEY_REQUEST_SYNC_FRAME makes the next frame
 * an IDR.
 */
package com.galdalor.host;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;

import java.nio.ByteBuffer;

@Implements(MediaCodec.class)
public class ShadowSurfaceEncoder {
    private static final byte[] SPS = {0, 0, 0, 1, 0x67, 0x64, 0, 0x28, (byte) 0xac, 0x2b, 0x40, 0x50};
    private static final byte[] PPS = {0, 0, 0, 1, 0x68, (byte) 0xee, 0x3c, (byte) 0xb0};
    /** Sync-frame requests received by all instances (for a test to watch). */
    public static volatile int syncRequests;

    private MediaFormat format;
    private long startMs;
    private int frames, sinceIdr;
    private boolean running, formatSent, syncRequested;
    private ByteBuffer out;

    @Implementation
    protected void __constructor__(String name, boolean nameIsType, boolean encoder) {}

    @Implementation
    protected void __constructor__(String name, boolean nameIsType, boolean encoder, int pid, int uid) {}

    @Implementation
    protected MediaCodecInfo getCodecInfo() {
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel52;
        return MediaCodecInfoBuilder.newBuilder().setName("stand-in.avc.encoder").setIsEncoder(true)
                .setIsHardwareAccelerated(true).setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder
                        .newBuilder().setIsEncoder(true)
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 4096, 2160))
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{level})
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface}).build())
                .build();
    }

    @Implementation
    protected void configure(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
        this.format = format;
    }

    @Implementation
    protected Surface createInputSurface() {
        return new Surface(new SurfaceTexture(0));
    }

    @Implementation
    protected synchronized void start() {
        running = true;
        formatSent = false;
        frames = sinceIdr = 0;
        startMs = System.currentTimeMillis();
    }

    @Implementation
    protected synchronized void stop() {
        running = false;
    }

    @Implementation
    protected synchronized void release() {
        running = false;
    }

    @Implementation
    protected MediaFormat getOutputFormat() {
        MediaFormat f = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC,
                format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT));
        f.setByteBuffer("csd-0", ByteBuffer.wrap(SPS.clone()));
        f.setByteBuffer("csd-1", ByteBuffer.wrap(PPS.clone()));
        return f;
    }

    @Implementation
    protected int dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) throws InterruptedException {
        synchronized (this) {
            if (!running) throw new IllegalStateException("encoder not started");
            if (!formatSent) {
                formatSent = true;
                return MediaCodec.INFO_OUTPUT_FORMAT_CHANGED;
            }
        }
        long due = startMs + frames * 1000L / format.getInteger(MediaFormat.KEY_FRAME_RATE);
        long wait = due - System.currentTimeMillis();
        if (wait > timeoutUs / 1000) {
            Thread.sleep(timeoutUs / 1000);
            return MediaCodec.INFO_TRY_AGAIN_LATER;
        }
        if (wait > 0) Thread.sleep(wait);
        synchronized (this) {
            boolean idr = sinceIdr % 30 == 0 || syncRequested;
            syncRequested = false;
            sinceIdr = idr ? 1 : sinceIdr + 1;
            byte[] frame = new byte[idr ? 2000 : 300];
            frame[3] = 1;
            frame[4] = (byte) (idr ? 0x65 : 0x41);
            out = ByteBuffer.wrap(frame);
            info.set(0, frame.length, (due - startMs) * 1000, idr ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
            frames++;
            return 0;
        }
    }

    @Implementation
    protected synchronized ByteBuffer getOutputBuffer(int index) {
        return out;
    }

    @Implementation
    protected void releaseOutputBuffer(int index, boolean render) {}

    @Implementation
    protected synchronized void setParameters(Bundle params) {
        if (params != null && params.containsKey(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME)) {
            syncRequested = true;
            syncRequests++;
        }
    }
}
