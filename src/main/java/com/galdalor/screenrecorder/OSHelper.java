package com.galdalor.screenrecorder;

import android.text.TextUtils;

public class OSHelper {

    /**
     * MIUI sets the system property ro.miui.ui.version.name.
     */
    public static boolean isMiui() {
        try {
            Class<?> properties = Class.forName("android.os.SystemProperties");
            String name = (String) properties.getMethod("get", String.class).invoke(null, "ro.miui.ui.version.name");
            return !TextUtils.isEmpty(name);
        } catch (Exception e) {
            return false;
        }
    }
}
