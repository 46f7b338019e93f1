/*
 * Stands in for the USB accessory link (the AOA cable to the display box) on the Robolectric host.
 * Robolectric's ShadowUsbManager opens an accessory on a plain temp file; this shadow opens it on
 * one end of a loopback TCP connection instead, so that the box's side can be played on the other
 * end (box()). Use it with @Config(shadows = UsbAccessoryLink.class).
 */
package com.galdalor.host;

import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.SocketChannel;

@Implements(UsbManager.class)
public class UsbAccessoryLink extends ShadowUsbManager {
    private static Socket box;
    private static SocketChannel phone;

    /** The box's end of the link that the app opened last; waits up to ms for the app to open it. */
    public static synchronized Socket box(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (box == null && System.currentTimeMillis() < end) {
            UsbAccessoryLink.class.wait(100);
        }
        Socket s = box;
        box = null;
        return s;
    }

    @Implementation
    protected ParcelFileDescriptor openAccessory(UsbAccessory accessory) {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            SocketChannel ch = SocketChannel.open(new InetSocketAddress(InetAddress.getLoopbackAddress(), server.getLocalPort()));
            Socket s = server.accept();
            final FileDescriptor fd = fdOf(ch);
            synchronized (UsbAccessoryLink.class) {
                phone = ch;
                box = s;
                UsbAccessoryLink.class.notifyAll();
            }
            return new ParcelFileDescriptor(super.openAccessory(accessory)) {
                @Override
                public FileDescriptor getFileDescriptor() {
                    return fd;
                }
            };
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // the socket's own descriptor: read through sun.misc.Unsafe, as sun.nio.ch is not opened
    private static FileDescriptor fdOf(SocketChannel ch) throws Exception {
        Field uf = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        uf.setAccessible(true);
        sun.misc.Unsafe u = (sun.misc.Unsafe) uf.get(null);
        return (FileDescriptor) u.getObject(ch, u.objectFieldOffset(ch.getClass().getDeclaredField("fd")));
    }
}
