package com.galdalor.screenrecorder.util;

import java.io.File;

public class StorageUtils {
    /**
     * The app's folder on external storage; its Logcat folder is where MirrFileUtil keeps the logs.
     */
    public static final String APK_FILE_PATH = new File(MirrFileUtil.APK_FILE_PATH).getParent();
    /**
     * Downloaded firmware packages.
     */
    public static final String DEF_DLD_FIRMWARE_PATH = APK_FILE_PATH + File.separator + "Firmware";
}
