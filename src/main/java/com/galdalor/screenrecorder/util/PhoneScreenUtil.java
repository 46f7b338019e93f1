package com.galdalor.screenrecorder.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.galdalor.screenrecorder.MirrorPreferenceHelper;
import com.galdalor.screenrecorder.SGLog;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class PhoneScreenUtil {

    private static Display getDisplay() {
        WindowManager wm = (WindowManager) MirrorPreferenceHelper.getContext().getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay();
    }

    /**
     * Full screen width in pixels, in the current orientation.
     */
    public static int getScreenWidth() {
        Point size = new Point();
        getDisplay().getRealSize(size);
        return size.x;
    }

    /**
     * Full screen height in pixels, in the current orientation.
     */
    public static int getScreenHeight() {
        Point size = new Point();
        getDisplay().getRealSize(size);
        return size.y;
    }

    /**
     * Screen rotation in degrees: 0, 90, 180 or 270.
     */
    public static int getScreenAngle() {
        switch (getDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * Whether USB tethering is on, that is its network interface (rndis0 or usb0) is up.
     */
    public static boolean isOpenRndis() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface ni = interfaces.nextElement();
                if (("rndis0".equals(ni.getName()) || "usb0".equals(ni.getName())) && ni.isUp()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            SGLog.exception(e);
        }
        return false;
    }

    public static String getVersionName() {
        return Utils.getVersionName(MirrorPreferenceHelper.getContext());
    }

    public static int getVersionCode() {
        PackageInfo info = getPackageInfo();
        return info != null ? info.versionCode : 0;
    }

    private static PackageInfo getPackageInfo() {
        Context context = MirrorPreferenceHelper.getContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            SGLog.exception(e);
            return null;
        }
    }
}
