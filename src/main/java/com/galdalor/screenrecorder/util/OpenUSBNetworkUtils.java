/*
 * Opens a device settings screen, expecting a result under requestCode, from which the user can
 * turn on USB tethering. The screen is chosen from Build.MANUFACTURER, Build.HARDWARE and
 * OSHelper.isMiui(). If the chosen screen cannot be started, it tries a generic tether settings
 * activity and finally the airplane-mode settings screen.
 */
package com.galdalor.screenrecorder.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import com.galdalor.screenrecorder.OSHelper;
import com.galdalor.screenrecorder.SGLog;

public class OpenUSBNetworkUtils {




    public static void openUSBNetworkSharing(Activity activity, int requestCode) {
        try {
            Intent intent = new Intent();


            // One manufacturer gets a vendor settings action, checked with resolveActivity before
            // starting and replaced by the stock TetherSettings class when nothing handles it.
            if (Build.MANUFACTURER.equalsIgnoreCase("OPPO")) {
                Intent oppoTether = new Intent("android.settings.OPPO_TETHER_SETTINGS");
                if (oppoTether.resolveActivity(activity.getPackageManager())!=null) {
                    activity.startActivityForResult(oppoTether, requestCode);
                } else {
                    Intent otherTether = new Intent();
                    otherTether.setClassName("com.android.settings", "com.android.settings.TetherSettings");
                    activity.startActivityForResult(otherTether, requestCode);
                }
                return;
            } else if (Build.MANUFACTURER.equalsIgnoreCase("LENOVO") && Build.HARDWARE.equalsIgnoreCase("mt6589")) {
                intent.setClassName("com.android.settings",
                        "com.android.settings.Settings$UsbSettingsActivity");
            } else if (Build.MANUFACTURER.equalsIgnoreCase("YuLong") ) {
                intent.setClassName("com.android.settings",
                        "com.android.settings.deviceinfo.UsbSettings");
            } else if(OSHelper.isMiui()){

                // Replaces the empty intent with the airplane-mode settings action instead of
                // naming an explicit class.
                intent= new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS);
            } else {
                intent.setClassName("com.android.settings",
                        "com.android.settings.TetherSettings");
            }
            activity.startActivityForResult(intent, requestCode);
            // Returning here skips the fallbacks below, which run only after an
            // ActivityNotFoundException.
            return;
        } catch (ActivityNotFoundException e) {
            SGLog.msg("OpenUSBNetworkDialog:  "  + e);
            e.printStackTrace();

        }

        try {
            Intent intent = new Intent();
            intent.setClassName("com.android.settings",
                    "com.android.settings.Settings$TetherNetworkSettingsActivity");
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException ex) {
            Intent intent= new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS);
            activity.startActivityForResult(intent, requestCode);

        }
    }
}
