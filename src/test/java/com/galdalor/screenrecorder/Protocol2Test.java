package com.galdalor.screenrecorder;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.galdalor.screenrecorder.util.MirrFileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static com.galdalor.mirror.UpdateTestBase.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class Protocol2Test {
    private final List<String> got = Collections.synchronizedList(new ArrayList<String>());

    @Test
    public void syncBleInfoLiveStateDeviceInfoLiveEchoAndLog() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent.getAction());
            }
        }, new IntentFilter(MirrorPreferenceHelper.DEVICESTATEACTION));
        try (BoxSession box = new BoxSession("TYPE_ADB")) {
            assertEquals(2, box.sync2().version);
            box.awaitBle(BLEPacket.Type.MSG_SYNC);

            box.sendBle(BLEPacket.Type.MSG_SYNC, (byte) 3, (byte) 0, (byte) 0, (byte) 0, (byte) 1, (byte) 0, (byte) 1, (byte) 1);
            Set<Integer> asked = new HashSet<>();
            while (!asked.contains(BLEPacket.Type.MSG_LIVE.value) || !asked.contains(BLEPacket.Type.MSG_DEV_INFO.value)) {
                asked.add(box.await(ClientMessage20.APPChannel.class).data[1] & 0x7f);
            }
            assertEquals(0x101, MirrorPreferenceHelper.currentDevicePid);

            box.sendBle(BLEPacket.Type.MSG_LIVE, (byte) 0x80, (byte) 0x20, (byte) 0x40, (byte) 0x21);
            waitFor(MirrorPreferenceHelper.DEVICESTATEACTION);
            assertTrue(MirrorPreferenceHelper.mobileConnected && MirrorPreferenceHelper.isMCUOnline);
            assertEquals(4, MirrorPreferenceHelper.getResolutionIndex());
            assertEquals(1, MirrorPreferenceHelper.getQuality());

            box.sendBle(BLEPacket.Type.MSG_DEV_INFO, (byte) 1, (byte) 5, (byte) '2', (byte) '.', (byte) '0', (byte) '.', (byte) '1',
                    (byte) 2, (byte) 6, (byte) 0xa0, (byte) 0xb1, (byte) 0xc2, (byte) 0xd3, (byte) 0xe4, (byte) 0xf5, (byte) 3, (byte) 1, (byte) 'B');
            for (int i = 0; i < 250 && !downloadAsked(); i++) Thread.sleep(20);
            assertEquals("2.0.1", MirrorPreferenceHelper.currentDeviceVersion);
            assertEquals("A0:B1:C2:D3:E4:F5", MirrorPreferenceHelper.BLEMAC);
            assertTrue(downloadAsked());

            box.sendBle(BLEPacket.Type.MSG_LIVE);   // too short to parse: logged as unknown, the session goes on
            ClientMessage20.LiveChannel live = new ClientMessage20.LiveChannel();
            box.send(live.toPacket());
            ClientMessage20.LiveChannel echo = box.await(ClientMessage20.LiveChannel.class);
            assertEquals(live.magic, echo.value);
            assertEquals(live.ssid, echo.ssid);

            ClientMessage20.LogChannel log = new ClientMessage20.LogChannel();
            PacketBuffer pb = log.toPacket();
            pb.push(9);
            pb.push("box: boot".getBytes("utf-8"));
            box.send(pb);
            await(() -> ShadowLog.getLogsForTag("SGMirr").stream().anyMatch(item -> item.msg.equals("box: boot")));   // the app's log
            MirrFileUtil.cacheLogWriteToFile();
            File logFile = MirrFileUtil.getFileSort(MirrFileUtil.APK_FILE_PATH).get(0);
            assertTrue(new String(Files.readAllBytes(logFile.toPath()), "utf-8").contains("SGMirr: box: boot"));
            assertTrue(new File(MirrFileUtil.getZipFilePath()).getName().startsWith("A0:B1:C2:D3:E4:F5-"));   // named after the box's MAC
        }
    }

    private boolean downloadAsked() {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SGMirr")) {
            if (item.msg.startsWith("downloadNewDeviceUpdatePackage")) return true;
        }
        return false;
    }

    private void waitFor(String s) throws InterruptedException {
        await(() -> got.contains(s));
    }
}
