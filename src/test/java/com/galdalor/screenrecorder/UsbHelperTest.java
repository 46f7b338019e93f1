package com.galdalor.screenrecorder;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;

import com.galdalor.host.UsbAccessoryLink;
import com.galdalor.host.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.Socket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbAccessoryLink.class)
public class UsbHelperTest {

    @Test
    public void accessorySessionEchoesRegistersDeliversAndEndsOnSilenceOrEndOfStream() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StartApp.silentTrack(app);
        MainService service = Robolectric.buildService(MainService.class).create().get();
        ShadowService shadowService = shadowOf(service);
        ShadowUsbManager usb = shadowOf((UsbManager) service.getSystemService(Context.USB_SERVICE));
        UsbAccessory accessory = new UsbAccessory("maker", "box", "display box", "1.0", "", "0001");
        usb.setAttachedUsbAccessory(accessory);
        usb.grantPermission(accessory);

        long t0 = System.currentTimeMillis();
        Socket box = UsbAccessoryLink.box(8000);
        assertNotNull("accessory not opened", box);
        assertTrue("opened before the third poll", System.currentTimeMillis() - t0 >= 1900);
        box.setSoTimeout(5000);
        InputStream in = box.getInputStream();
        OutputStream out = box.getOutputStream();
        byte[] buf = new byte[4096];
        byte[] beat = {1, 2, 3, 4};

        out.write(beat);
        assertEquals(4, in.read(buf));
        assertArrayEquals(beat, java.util.Arrays.copyOf(buf, 4));

        // the next packet registers the TYPE_AOA session: MainService opens RecordingActivity
        out.write(beat);
        assertEquals(4, in.read(buf));
        Intent started = null;
        for (int i = 0; i < 50 && started == null; i++, Thread.sleep(50)) {
            started = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(RecordingActivity.class.getName(), started.getComponent().getClassName());

        // TcpProxy gets its sender, which sends through the accessory
        Field f = CtrlCenter.class.getDeclaredField("tcpProxy");
        f.setAccessible(true);
        TcpProxy proxy = (TcpProxy) f.get(CtrlCenter.getInstance());
        for (int i = 0; i < 40 && proxy.io == null; i++) {
            Thread.sleep(50);
        }
        assertFalse(shadowService.isForegroundStopped());
        byte[] data = {9, 8, 7, 6, 5};
        assertEquals(5, proxy.io.send(data, 0, 5));
        assertEquals(5, in.read(buf));

        // packets reach CtrlCenter: the sync is answered
        ClientMessage20.SyncChannel sync = new ClientMessage20.SyncChannel((short) 1, (short) 2, (short) 3);
        PacketBuffer pb = sync.toPacket();
        out.write(pb.array(), 0, pb.size());
        int n = in.read(buf);
        ClientMessage20 reply = ClientMessage20.factory(buf, 0, n);
        assertTrue(reply instanceof ClientMessage20.SyncChannel);
        assertEquals(sync.magic, reply.value);

        // a long silence ends the session
        for (int i = 0; i < 60 && !shadowService.isForegroundStopped(); i++) {
            Thread.sleep(100);
        }
        assertTrue(shadowService.isForegroundStopped());

        // the end of the stream closes the accessory, which is opened again; there, too, before a heartbeat
        box.shutdownOutput();
        Socket ended = box;
        box = UsbAccessoryLink.box(10000);
        assertNotNull("not opened again after the end of the stream", box);
        ended.close();
        box.close();
        box = UsbAccessoryLink.box(10000);
        assertNotNull("not opened again after an end before the heartbeat", box);

        usb.setAttachedUsbAccessory(null);
        box.setSoLinger(true, 0);
        box.close();
    }
}
