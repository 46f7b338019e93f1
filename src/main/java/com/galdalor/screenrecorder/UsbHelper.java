/*
 * Runs a background thread that polls once a second for an attached USB accessory with permission,
 * opens it once it has been seen on consecutive polls, and then reads from it until the stream
 * ends or fails. The first 4-byte read is echoed as a handshake. After that, 4-byte reads are
 * echoed back and all other reads go to CtrlCenter.dataDeliver. On the first data read the
 * instance registers itself with CtrlCenter as the AOA transport and starts a TimeoutChecker,
 * which unregisters it after about three seconds without reads. send and closeAccessory share the
 * object lock, so a write never runs while the streams are being closed.
 */
package com.galdalor.screenrecorder;

import android.content.Context;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class UsbHelper extends Thread implements CtrlCenter.IOTranslationIfc {

    /**
     * Set through setUsbManager and used by run to open the accessory, so it must be set before an
     * accessory shows up; searchAccessory looks accessories up through the service context
     * instead.
     */
    private UsbManager usbManager = null;
    private CtrlCenter ctrlCenter = null;
    /**
     * Non-null while a session's checker is running. The checker clears it when it ends, so the
     * next read starts a fresh checker and registers again.
     */
    private TimeoutChecker timeoutChecker = null;

    /**
     * Set by interrupt and checked by both the polling loop and the reading loops in run.
     */
    private boolean fQuit = false;

    private UsbAccessory usbAccessory = null;

    private boolean fOpen = true;

    private FileInputStream mInputStream = null;
    private FileOutputStream mOutputStream = null;

    /**
     * Descriptor of the opened accessory; both streams wrap it, and closeAccessory closes and
     * nulls all three.
     */
    private ParcelFileDescriptor pfd = null;

    private ReentrantLock lock = new ReentrantLock();
    private Condition waitCond = lock.newCondition();

    private boolean isRegisterIO = false;
    private Context context;
    private static UsbHelper instance = null;

    private UsbHelper()
    {
        ctrlCenter = CtrlCenter.getInstance();
    }

    /**
     * Creates the instance and starts its reading thread on the first call; later calls return the
     * same running thread.
     */
    public static UsbHelper getInstance()
    {
        if (instance == null)
        {
            instance = new UsbHelper();
            instance.start();
        }
        return instance;
    }

    void setUsbManager(UsbManager manager)
    {
        usbManager = manager;
    }


    /**
     * When either serial is empty only the models are compared; otherwise both serial and model
     * must match.
     */
    private boolean isAccessorySame(UsbAccessory first, UsbAccessory second)
    {

        if (TextUtils.isEmpty(first.getSerial()) || TextUtils.isEmpty(second.getSerial()))
        {
            if ( first.getModel().equals(second.getModel()))
                return true;
            return false;
        }
        return first.getSerial().equals(second.getSerial())
                && first.getModel().equals(second.getModel());
    }

    /**
     * Besides setting the quit flag, the interrupt wakes run out of Thread.sleep with
     * InterruptedException, which ends the loop. It also stops the checker so that it unregisters
     * the transport.
     */
    public void interrupt()
    {
        fQuit = true;

        super.interrupt();

        if (timeoutChecker != null)
            timeoutChecker.interrupt();
    }

    /**
     * Outgoing path used by CtrlCenter; returns send's result, either datalen or -1.
     */
    public int ioSend(final byte[] data, int offset, int datalen)
    {
        return send(data, offset, datalen);
    }

    /**
     * Only the first listed accessory is considered, and only if the app already holds permission
     * for it; otherwise null is returned and run keeps polling.
     */
    private UsbAccessory searchAccessory()
    {


        if (MainService.getServiceContext() == null)
            throw new RuntimeException("service is not ready here");
        UsbManager usbManager = (UsbManager) MainService.getServiceContext().getSystemService(Context.USB_SERVICE);

        UsbAccessory usbAccessory = null;
        UsbAccessory[] mUsbAccessoryList = usbManager.getAccessoryList();
        if (mUsbAccessoryList != null
                && mUsbAccessoryList[0] != null
                && usbManager.hasPermission(mUsbAccessoryList[0]) == true)
            usbAccessory = mUsbAccessoryList[0];

        return usbAccessory;
    }

    public void run()
    {
        // Each read takes at most 102400 bytes (100 KiB), so a larger transfer arrives over
        // several reads.
        final byte[] tmp = new byte[102400];

        SGLog.msg("start read pfd.");

        int tryCount = 0;
        try
        {
            while (fQuit == false)
            {
                // With the one-second sleep and the three-poll rule, an accessory is opened about
                // three seconds after it first appears.
                Thread.sleep(1000);
                UsbAccessory accessory = searchAccessory();
                if (accessory == null)
                {
                    // A poll without an accessory resets the count, so the polls that count must
                    // be consecutive.
                    tryCount = 0;
                    continue;
                }
                // the accessory has to be seen on three consecutive polls before it is opened
                if(tryCount++<2)
                {
                    continue;
                }
                pfd = usbManager.openAccessory(accessory);

                // After a failed open the loop waits one extra second and restarts the count.
                if (pfd == null)
                {
                    SGLog.msg("open accessory failure pfd=null, usbAccessory: " + accessory);
                    Thread.sleep(1000);
                    tryCount = 0;
                    continue;
                }

                // Both streams share one descriptor: reads come from the accessory and writes go
                // back to it.
                mInputStream = new FileInputStream(pfd.getFileDescriptor());
                mOutputStream = new FileOutputStream(pfd.getFileDescriptor());

                try
                {
                    int cnt = -1;

                    // 4-byte packets are heartbeats and are echoed back
                    while (fQuit == false)
                    {
                        cnt = mInputStream.read(tmp, 0, tmp.length);
                        // A negative count means end of stream; turning it into an IOException
                        // sends the session through the same cleanup as a read error.
                        if (cnt < 0)
                            throw new IOException("accessory stream ended");
                        if (cnt == 4)
                        {
                            SGLog.msg("got first heartbreak");
                            send(tmp, 0, cnt);
                            break;
                        }
                    }
                    while (fQuit == false)
                    {
                        cnt = mInputStream.read(tmp, 0, tmp.length);
                        if (cnt < 0)
                            throw new IOException("accessory stream ended");
                        // Read into a local because the checker thread may set the field to null
                        // at any time after a timeout.
                        TimeoutChecker checker = timeoutChecker;
                        if (checker == null)
                        {
                            // Registration happens on the first read after the handshake, and
                            // again after each timeout, since the ending checker unregisters.
                            ctrlCenter.registerIOTranslationIfc(CtrlCenter.IOType.TYPE_AOA, this);
                            checker = timeoutChecker = new TimeoutChecker();
                            checker.start();
                        }
                        // Every read, heartbeat or data, resets the checker's count.
                        checker.flush();

                        if (cnt != 4)
                            ctrlCenter.dataDeliver(tmp, 0, cnt);
                        else
                            send(tmp, 0, cnt);
                        if (fQuit == true)
                            break;
                    }
                }
                catch (IOException ex)
                {
                    SGLog.exception(ex);
                }

                // Reached after a read error, end of stream or quit. It closes the descriptor and
                // streams and calls ctrlCenter.deleteClient.
                closeAccessory();


                if (timeoutChecker != null)
                    timeoutChecker.interrupt();

                // Waits four seconds before polling again, then resets the count so the accessory
                // must again be seen on three polls.
                Thread.sleep(4000);
                tryCount = 0;
            }
        }
        catch (InterruptedException ex)
        {
        }

        SGLog.msg("aoa device read task exit.");
    }

    /**
     * Each close has its own try, so a failure in one still lets the others and deleteClient run.
     * The output stream may already be null after a failed send.
     */
    private synchronized void closeAccessory()
    {
        try
        {
            pfd.close();
        }
        catch (Exception ex)
        {
            SGLog.exception(ex);
        }

        try
        {
            mOutputStream.close();
        }
        catch (Exception ex)
        {
        }

        try
        {
            mInputStream.close();
        }
        catch (Exception ex)
        {
            SGLog.exception(ex);
        }

        ctrlCenter.deleteClient();

        pfd = null;
        mInputStream = null;
        mOutputStream = null;
    }

    /**
     * Returns datalen after writing and flushing, or -1 when no accessory is open or the write
     * fails. A failure closes and nulls the output stream, so later sends return -1 until run
     * opens a new session.
     */
    public synchronized int send(final byte[] data, int offset, int datalen)
    {
        try
        {
            if (mOutputStream != null)
            {
                mOutputStream.write(data, offset, datalen);
                mOutputStream.flush();
                return datalen;
            }
        }
        catch (IOException e)
        {
            SGLog.exception(e);

            try
            {
                mOutputStream.close();
                mOutputStream = null;
            }
            catch (IOException ex)
            {
            }
        }

        return -1;
    }


    /**
     * Counts 100 ms ticks: timeCount reaches 30 after 29 sleeps, about 2.9 s, unless flush resets
     * it first.
     */
    class TimeoutChecker extends Thread
    {
        int timeCount = 0;
        boolean fQuit = false;

        public void flush()
        {
            timeCount = 0;
        }

        public void interrupt()
        {
            fQuit = true;

            super.interrupt();
        }

        public void run()
        {
            try
            {
                while (fQuit == false)
                {
                    timeCount++;
                    if (timeCount == 30)
                    {
                        SGLog.msg("long time no receive data.");
                        break;
                    }
                    Thread.sleep(100);
                }
            }
            catch (InterruptedException ex)
            {
            }

            // Runs on timeout and on interrupt alike, so the AOA transport is unregistered
            // whenever the checker ends; then the outer field is cleared.
            ctrlCenter.unregisterIOTranslationIfc();

            timeoutChecker = null;

            SGLog.msg("timer close fd reader end");

        }
    }
}
