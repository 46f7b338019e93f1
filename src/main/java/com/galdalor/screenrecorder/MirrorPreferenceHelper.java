/*
 * Stores app settings and device details in several private SharedPreferences files, one file per
 * topic, and also holds a large set of static runtime flags that are never written to disk.
 * setContext must be called before any save or get method, because every file is opened through
 * the stored Context. Each setter opens its file, writes one key and calls commit, which writes
 * synchronously; the boolean result is ignored. Getters return fixed defaults when a key is
 * absent. The flags at the end share state between threads of the process and are lost when the
 * process restarts.
 */
package com.galdalor.screenrecorder;

import android.content.Context;
import android.content.SharedPreferences;

public class MirrorPreferenceHelper {
    /**
     * Null until setContext runs; calling any preference method before that throws
     * NullPointerException inside obtainWinPreference.
     */
    private static Context mContext = null;

    private static final String SP_KEY_CURRENT_DEVICEVER = "key_current_deviceVer";
    private static final String SP_KEY_DEVICE_MAC = "key_devMac";
    private static final String SP_KEY_DOWNLOAD_DEVICEINFO = "key_download_vidpid_deviceVer";
    private static final String SP_KEY_DEVICEID = "key_DeviceId";

    /**
     * A plain in-memory field. Nothing here syncs it with the MAC that saveDeviceBLEMac persists.
     */
    public static String BLEMAC = "";

    private static final String DEVICEINFO = "deviceInfo";                          //存放设备信息
    private static final String DEVICELIST = "deviceList";                          //存放设备列表

    public static void setContext(Context context) {
        mContext = context;
    }

    public static final int CODE_SUCCESS = 2000;
    public static int APPCODE = 0;
    public static String APPVER = "";

    public static Context getContext() {
        return mContext;
    }

    /**
     * The name chooses the file, so keys with the same name in different files do not collide.
     */
    private static SharedPreferences obtainWinPreference(String name) {
        return mContext.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static final String SP_KEY_DEFINITION = "VideoLevel";
    private static final String DEFINITIONINFO = "definitioninfo";

    private static SharedPreferences getDefinitionInfoPreferences() {
        return obtainWinPreference(DEFINITIONINFO);
    }

    /**
     * Stored as the string from toString and read back with valueOf. This works only while
     * VideoLevel's toString returns the constant name.
     */
    public static void saveDefinition(CtrlCenter.VideoLevel definition) {
        SharedPreferences preferences = getDefinitionInfoPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(SP_KEY_DEFINITION, definition.toString());
        editor.commit();
    }

    public static CtrlCenter.VideoLevel getDefinition() {
        // high_definition is the default when no value was saved. A stored string that matches no
        // constant makes valueOf throw IllegalArgumentException.
        return CtrlCenter.VideoLevel.valueOf(getDefinitionInfoPreferences().getString(SP_KEY_DEFINITION, CtrlCenter.VideoLevel.high_definition.toString()));
    }

    private static final String SP_KEY_DPI = "resolution_dpi_key";
    private static final String DEFAULTDPI = "resolution_dpi";

    private static SharedPreferences getDefaultDpiPreferences() {
        return obtainWinPreference(DEFAULTDPI);
    }

    /**
     * The index is saved under the resolution file. getResolutionIndex returns 4 until something
     * is saved.
     */
    public static void saveResolutionIndex(int index) {
        SharedPreferences preferences = getDefaultDpiPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(SP_KEY_DPI, index);
        editor.commit();
    }

    public static int getResolutionIndex() {
        return getDefaultDpiPreferences().getInt(SP_KEY_DPI, 4);
    }

    private static final String SP_KEY_QUALITY = "quality_key";
    private static final String DEFAULTQUALITY = "quality";

    private static SharedPreferences getDefaulQualityPreferences() {
        return obtainWinPreference(DEFAULTQUALITY);
    }

    /**
     * getQuality returns 1 until a value is saved here.
     */
    public static void saveQuality(int quality) {
        SharedPreferences preferences = getDefaulQualityPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(SP_KEY_QUALITY, quality);
        editor.commit();
    }

    public static int getQuality() {
        return getDefaulQualityPreferences().getInt(SP_KEY_QUALITY, 1);
    }

    private static SharedPreferences getDeviceInfoPreferences() {
        return obtainWinPreference(DEVICEINFO);
    }

    /**
     * MAC, download info, device id and the show-UI flag all share the deviceInfo file under
     * separate keys.
     */
    public static void saveDeviceBLEMac(String mac) {
        SharedPreferences preferences = getDeviceInfoPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(SP_KEY_DEVICE_MAC, mac);
        editor.commit();
    }

    public static String getDeviceBLEMac() {
        return getDeviceInfoPreferences().getString(SP_KEY_DEVICE_MAC, "");
    }


    /**
     * Overwrites any earlier value. getDownloadDeviceInfo returns an empty string when none was
     * saved.
     */
    public static void saveDownloadDeviceInfo(String deviceVer) {
        SharedPreferences preferences = getDeviceInfoPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(SP_KEY_DOWNLOAD_DEVICEINFO, deviceVer);
        editor.commit();
    }

    public static String getDownloadDeviceInfo() {
        return getDeviceInfoPreferences().getString(SP_KEY_DOWNLOAD_DEVICEINFO, "");
    }

    public static void saveDeviceId(String id) {
        SharedPreferences preferences = getDeviceInfoPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(SP_KEY_DEVICEID, id);
        editor.commit();
    }

    public static String getDeviceId() {
        return getDeviceInfoPreferences().getString(SP_KEY_DEVICEID, "");
    }

    //是否显示UI出来
    private static final String SP_KEY_ISSHOW = "key_isShow";

    public static void saveIsShowUI(int isShow) {
        SharedPreferences preferences = getDeviceInfoPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(SP_KEY_ISSHOW, isShow);
        editor.commit();
    }

    public static int getIsShowUI() {
        // Defaults to 1 when the key has never been written.
        return getDeviceInfoPreferences().getInt(SP_KEY_ISSHOW, 1);
    }

    private static SharedPreferences getDeviceListPreferences() {
        return obtainWinPreference(DEVICELIST);
    }

    /**
     * The key joins vid and pid with an underscore, so vid 1234 and pid 5 give "1234_5". Saving
     * the same pair again replaces the name.
     */
    public static void addDeviceInfo(int vid,int pid, String name) {
        SharedPreferences preferences = getDeviceListPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(vid+"_"+pid, name);
        editor.commit();
    }

    public static String getDeviceName( int vid,int pid) {
        // Returns an empty string for a pair that was never added.
        return getDeviceListPreferences().getString(vid+"_"+pid, "");
    }

    /**
     * Action strings. Unlike the other two, DEVICESTATEACTION is not final and can be reassigned
     * at runtime.
     */
    public static String DEVICESTATEACTION = "com.galdalor.mirror.devicestate";
    public static final String CHANGEVIEWSTATEACTION            = "com.galdalor.mirror.changeview";
    public static final String OPENUSBNETWORKVIEWSTATEACTION    = "com.galdalor.mirror.home.openusbnetworkview";

    /**
     * Fields from here on live only in memory. The volatile ones make single reads and writes
     * visible across threads, but updates such as incrementing a progress value are not atomic.
     * The non-volatile ones give no cross-thread visibility guarantee at all.
     */
    public static boolean IsDeviceUpgradeing = false;

    //mirror mode
    public static volatile boolean mirrorMode = false;
    //device status
    public static volatile int currentDeviceStat = -1;
    //current BLE FWVersion
    public static volatile String currentDeviceVersion = "";
    //current device type
    public static volatile String currentDeviceType = "";
    public static volatile boolean isBleOnUpdate = false;
    //support MCU update
    public static volatile boolean isMCUOnUpdate = false;
    //support MCU update progress
    public static volatile int currentMCUUpdateProgress = 0;
    public static volatile int currentProtocolVersion = 0;
    public static volatile boolean isForceLandscape = false;
    //BLE product model id
    public static volatile int currentDevicePid = 0;
    //BLE Vid
    public static volatile int currentDeviceVid = 0;
    //display screen controller
    public static volatile int displayScreenBrightness = 0;
    public static volatile int displayScreenVolume = 0;
    public static volatile int displayScreenContrast = 0;
    //support TCON update
    public static volatile boolean isLCDOnUpdate = false;
    //support TCON update progress
    public static volatile int currentLCDUpdateProgress = 0;
    public static boolean isOnTest = false;
    //control mode status
    public static boolean isOnlyMirror = false;
    //edit keymapper status
    public static boolean isOnEdit = false;
    public static volatile int hdmiDiaplayId = -1;
    public static boolean isUpdateApp = false;
    //hdmi status
    public static volatile boolean isHDMIConnected = false;
    //mouse status
    public static boolean mouseConnected = false;
    //keyboard status
    public static boolean keyboardConnected = false;
    //gamepad status
    public static boolean gamepadConnected = false;
    //usb status
    public static boolean isUSBConnected = false;
    //firmware can update
    public static boolean isFirmwareUpdate = false;
    //aoa mode
    public static boolean isAoAMirror = false;
    //mobile status
    public static boolean mobileConnected = false;
    //pause touch event
    public static boolean isPauseTouch = false;
    //BLE mode
    public static boolean isBLEModeIOS = false;
    //show mapper btns view
    public static boolean isShowMapperBtnsView = true;
    //support TCON online
    public static volatile boolean isLCDOnline = false;
    //support MCU online
    public static volatile boolean isMCUOnline = false;
    //device status
    public static boolean isShowDevStatIcon = true;
    //BLE current update
    public static volatile int currentBLEUpdateProgress = 0;
}
