package com.galdalor.mirror.manager;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.IBinder;
import android.text.TextUtils;

import com.galdalor.mirror.R;
import com.galdalor.mirror.bean.HistoryDevVerBean;
import com.galdalor.mirror.bean.UpdateAppInfoBean;
import com.galdalor.mirror.bean.UpdateDeviceInfoBean;
import com.galdalor.mirror.bean.UpdateLogBean;
import com.galdalor.mirror.net.RetrofitClient;
import com.galdalor.mirror.service.DownloadAppService;
import com.galdalor.mirror.service.DownloadDeviceUpgradePackageService;
import com.galdalor.mirror.ui.DevForceUpdateDialogActivity;
import com.galdalor.mirror.util.StringUtils;
import com.galdalor.screenrecorder.CtrlCenter;
import com.galdalor.screenrecorder.MirrorPreferenceHelper;
import com.galdalor.screenrecorder.SGLog;
import com.galdalor.screenrecorder.util.StorageUtils;
import com.galdalor.screenrecorder.util.ToastUtil;
import com.galdalor.screenrecorder.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the latest server update data and the state of the downloads in progress. All device
 * identity (vid, pid, onboard version) comes from MirrorPreferenceHelper statics, and some methods
 * here also write to them, so the order of calls affects which device the later lookups use.
 */
public class UpdateInfoManager {
    private final static String TAG = "UpdateInfoManager";
    /**
     * App-level server data: version code, APK url, update text and the per-device minimum
     * supported versions. It stays null until setAppDataBean is called; checkAppIsUpdate then does
     * nothing, downloadNewDeviceUpdatePackage requests it again, and getWebMinSupportDeviceVersion
     * returns "".
     */
    private UpdateAppInfoBean.AppInfoBean.AppDataBean appDataBean;
    /**
     * Server list of known devices with their image URL, MD5 and version list. While it is null,
     * getCurrentDeviceInfoBean returns null and checkedDeviceUpdateState returns 7.
     */
    private UpdateDeviceInfoBean updateDeviceInfoBean;
    /**
     * Older firmware builds, looked up by vid, pid and version in getCurrentWebDeviceInfo when the
     * chosen version is not the first entry of the device's version list.
     */
    private HistoryDevVerBean historyDevVersBean;
    private UpdateLogBean updateLogBean;
    /**
     * Stored by each checkAppIsUpdate call. When true, a server code equal to or lower than the
     * installed one shows the "no update" dialog instead of staying silent.
     */
    private boolean isShowNoUpdate = false;

    public void setAppDataBean(UpdateAppInfoBean.AppInfoBean.AppDataBean appDataBean) {
        this.appDataBean = appDataBean;
    }

    /**
     * Besides keeping the bean, records every device's vid, pid and name through
     * MirrorPreferenceHelper.addDeviceInfo. The device list is iterated directly, so a response
     * whose getDevice() is null throws NullPointerException here.
     */
    public void setUpdateDeviceInfoBean(UpdateDeviceInfoBean updateDeviceInfoBean) {
        this.updateDeviceInfoBean = updateDeviceInfoBean;
        List<UpdateDeviceInfoBean.DeviceInfoBean> devices = updateDeviceInfoBean.getDevice();
        for (UpdateDeviceInfoBean.DeviceInfoBean device : devices) {
            int vid = device.getVid();
            int pid = device.getPid();
            String deviceName = device.getName();
            SGLog.msg("vid=" + vid + ",pid=" + pid + ",deviceName=" + deviceName);
            MirrorPreferenceHelper.addDeviceInfo(vid, pid, deviceName);
        }
    }

    public UpdateDeviceInfoBean getUpdateDeviceInfoBean() {
        return this.updateDeviceInfoBean;
    }

    public void setHistoryDevVerBean(HistoryDevVerBean historyDevVersBean) {
        this.historyDevVersBean = historyDevVersBean;
    }

    public void setUpdateLogBean(UpdateLogBean updateLogBean) {
        this.updateLogBean = updateLogBean;
    }

    /**
     * The flag is stored even when appDataBean is still null, but no comparison or dialog happens
     * in that case.
     */
    public void checkAppIsUpdate(boolean isShowNoUpdate, Context context) {
        this.isShowNoUpdate = isShowNoUpdate;
        if (appDataBean != null)
            contrastAppVersion(appDataBean, context);
    }

    public UpdateLogBean getUpdateLogBean() {
        return updateLogBean;
    }

    //版本号比较
    private void contrastAppVersion(UpdateAppInfoBean.AppInfoBean.AppDataBean appDataBean, Context context) {
        int currentVersionCode = MirrorPreferenceHelper.APPCODE;
        int serverVersionCode = appDataBean.getVersionCode();
        if (serverVersionCode > currentVersionCode) {
            //需要更新
            String url = appDataBean.getUrl();
            // Without a URL nothing could be downloaded, so the method returns before touching
            // isUpdateApp, which keeps whatever value it had before.
            if (TextUtils.isEmpty(url)) {
                return;
            }
            // Global flag that other code can read to know an app update exists. It is set before
            // the dialog, whatever the user then chooses.
            MirrorPreferenceHelper.isUpdateApp = true;
            String updateInfo = appDataBean.getUpdateInfo();
            // The cancelable prompt is used here; forceUpdate is the variant whose negative button
            // exits the process.
            normalUpdate(context, appDataBean.getVersion(), updateInfo);
        } else {
            //无更新
            MirrorPreferenceHelper.isUpdateApp = false;
            if (isShowNoUpdate) {
                noNewVersion(context);
            }
        }
    }

    /**
     * One builder field reused by all three dialog methods; each call replaces it with a new
     * builder for the given context.
     */
    private AlertDialog.Builder mDialog;

    //无新版本提示
    private void noNewVersion(Context context) {
        // The context must be able to host a dialog, for example an Activity, because
        // AlertDialog.show() needs a window token.
        mDialog = new AlertDialog.Builder(context);
        mDialog.setTitle(context.getString(R.string.update_title));
        mDialog.setMessage(context.getString(R.string.not_update));
        mDialog.setNegativeButton(context.getString(R.string.confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create().show();

    }

    //提示更新或者退出APP
    private void forceUpdate(Context context, String version, String updateInfo) {
        // The dialog is not cancelable, so the user can only confirm the download or leave the
        // app.
        mDialog = new AlertDialog.Builder(context);
        mDialog.setTitle(context.getString(R.string.update_title));

        String info = "";
        // Server update notes use "#" as a line separator; for example "Fix A#Fix B" is shown on
        // two lines under the version line. Null or empty notes leave just the version line.
        if (!TextUtils.isEmpty(updateInfo)) {
            info = updateInfo.replace("#", "\n");
        }

        mDialog.setMessage(context.getString(R.string.find_update) + " :  " + version + "\n" + info);
        mDialog.setPositiveButton(context.getString(R.string.confirm), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                startUpdate(context);
            }
        }).setNegativeButton(context.getString(R.string.exit), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // System.exit(0) ends the whole process, not just this dialog, so nothing after
                // this point in the app runs.
                System.exit(0);
            }
        }).setCancelable(false).create().show();
    }

    //提示更新，不强制
    private void normalUpdate(Context context, String version, String updateInfo) {
        // Same message layout as forceUpdate, but Cancel only dismisses the dialog and the app
        // keeps running with isUpdateApp still true.
        mDialog = new AlertDialog.Builder(context);
        mDialog.setTitle(context.getString(R.string.update_title));

        String info = "";
        // "#" becomes a newline here too, so both prompts format the notes the same way.
        if (!TextUtils.isEmpty(updateInfo)) {
            info = updateInfo.replace("#", "\n");
        }

        mDialog.setMessage(context.getString(R.string.find_update) + " :  " + version + "\n" + info);
        mDialog.setPositiveButton(context.getString(R.string.confirm), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                startUpdate(context);
            }
        }).setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create().show();
    }

    /**
     * Created in startUpdate and updated from DownloadAppServiceConnection's listener. It must
     * exist before the service binds, because the listener calls setProgress on it without a null
     * check.
     */
    private ProgressDialog progressDialog;

    //下载更新
    private void startUpdate(Context context) {
        // Shows a 0 to 100 horizontal progress dialog that the user cannot dismiss, then binds
        // DownloadAppService with the URL, folder and file name as extras. The download itself
        // starts in onServiceConnected.
        progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setTitle(context.getString(R.string.downloading_app));
        progressDialog.setMessage("");
        // The maximum of 100 matches the listener's progress * 100 scaling, so a reported progress
        // of 0.5 shows as 50 of 100.
        progressDialog.setMax(100);
        progressDialog.show();
        Intent intent = new Intent(context, DownloadAppService.class);
        // The server gives a relative path, which is appended to the RetrofitClient.OSS_SERVICE
        // prefix to form the full URL.
        intent.putExtra(DownloadAppService.BUNDLE_KEY_DOWNLOAD_URL, RetrofitClient.OSS_SERVICE + appDataBean.getUrl());
        File downLoadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        String saveApkPath = downLoadDir.getAbsolutePath();
        intent.putExtra(DownloadAppService.BUNDLE_KEY_DOWNLOAD_FOLDERPATH, saveApkPath);
        // The APK is named after the app_name string resource plus ".apk" and saved in the public
        // Downloads directory.
        String fileName = context.getString(R.string.app_name) + ".apk";
        intent.putExtra(DownloadAppService.BUNDLE_KEY_DOWNLOAD_FILENAME, fileName);
        // Kept in a field so the listener can pass the same ServiceConnection instance to
        // unbindService, which requires the object that was bound.
        downloadAppServiceConnection = new DownloadAppServiceConnection(context);
        // bindService's result is stored because the listener only unbinds when the bind
        // succeeded.
        isDownloadAppBindService = context.bindService(intent, downloadAppServiceConnection, Context.BIND_AUTO_CREATE);
        SGLog.msg("start download app.......");
    }

    private DownloadAppServiceConnection downloadAppServiceConnection;
    private boolean isDownloadAppBindService;
    /**
     * Byte length of the patch being downloaded. It is filled by a background thread in
     * downloadPatch from the server's Content-Length and stays 0 until that thread finishes, which
     * keeps progress reports back while the total is unknown. It is reset to 0 after each finish
     * or failure.
     */
    private int downloadDevUpdatePackageTotal = 0;
    /**
     * Bytes the patch service has reported so far. DownloadFirmwareServiceConnection adds this to
     * its own count so both files report against one total.
     */
    private int currentDownloadDevUpdatePackageLength = 0;
    /**
     * Set to true by the patch and package listeners on each progress callback and cleared on
     * finish or failure. Because it is set on the first callback and not at bind time, the
     * connection-null checks are what block a second start in the gap between bindService and that
     * callback.
     */
    private boolean downloadDevUpdatePackageState = false;

    /**
     * Works out whether the firmware package for the current device must be downloaded, using the
     * persisted record version_vid_pid. For example, saved "1.1.1.0.8_1_769" with server version
     * "1.1.1.0.9" and device 1/769 downloads; server "1.1.1.0.7" clears the record and downloads
     * again; an equal version downloads nothing and only broadcasts when the server version is
     * newer than the device's onboard version.
     */
    public void downloadNewDeviceUpdatePackage() {
        // When the web-server mode is off, no firmware lookup or download happens at all.
        if (!RetrofitClient.ISUSEINGWEBSERVER) {
            SGLog.msg("downloadNewDeviceUpdatePackage unsupported app ...........");
            return;
        }
        if (appDataBean != null) {
            // Must run before vid and pid are read below, because getCurrentDeviceInfoBean, called
            // inside it, can replace MirrorPreferenceHelper.currentDeviceVid and currentDevicePid
            // with the fallback device's values.
            Map<MapKey, String> currentWebDeviceInfo = getCurrentWebDeviceInfo();
            if (currentWebDeviceInfo == null) {
                SGLog.msg("downloadNewDeviceUpdatePackage getCurrentWebDeviceInfo is null.....");
                return;
            }
            String downloadImageUrl = currentWebDeviceInfo.get(MapKey.KEY_DOWNLOADIMAGEURL);
            String imageFileMd5Value = currentWebDeviceInfo.get(MapKey.KEY_IMAGEFILEMD5VALUE);
            String serverDevVersion = currentWebDeviceInfo.get(MapKey.KEY_WEBSERVERDEVICEVERSION);
            int currentDeviceVid = MirrorPreferenceHelper.currentDeviceVid;
            int currentDevicePid = MirrorPreferenceHelper.currentDevicePid;
            SGLog.msg("webserver  imageUrl=" + downloadImageUrl);
            // The map holds a relative image path, so the OSS_SERVICE prefix is added here, after
            // the raw value has been logged.
            downloadImageUrl = RetrofitClient.OSS_SERVICE + downloadImageUrl;
            String saveDownloadDeviceInfo = MirrorPreferenceHelper.getDownloadDeviceInfo();
            // The record for this download; for example version "1.1.1.0.9" on device 1/769 gives
            // "1.1.1.0.9_1_769". The download listeners persist it only after a verified download.
            String webserviceDeviceInfo = serverDevVersion + "_" + currentDeviceVid + "_" + currentDevicePid;
            SGLog.msg("webserviceDeviceInfo===" + webserviceDeviceInfo);
            SGLog.msg("saveDownloadDeviceInfo==" + saveDownloadDeviceInfo);
            // No saved record means nothing has been verified yet, so the package is fetched
            // without any version comparison.
            if (TextUtils.isEmpty(saveDownloadDeviceInfo)) {
                //第一次直接下载
                downloadUpgradPackage(downloadImageUrl, webserviceDeviceInfo, imageFileMd5Value);
            } else {
                //本地保存的版本信息格式为 版本_VID_PID，VID和PID一致时才比较版本，否则直接下载
                String[] split = saveDownloadDeviceInfo.split("_");
                // String.split never returns null; the length check sends any record that does not
                // have exactly three parts to the plain download below. A non-numeric vid or pid
                // part makes Integer.parseInt throw NumberFormatException out of this method.
                if (split != null && split.length == 3) {
                    String serviceFirmwareVersion = split[0];
                    int vid = Integer.parseInt(split[1]);
                    int pid = Integer.parseInt(split[2]);
                    // A record for another vid/pid describes a different device's package, so its
                    // version is not compared and the else branch downloads.
                    if (vid == currentDeviceVid && pid == currentDevicePid) {
                        // Server version newer than the saved one, compared part by part as
                        // integers.
                        if (isUpateDevice(serverDevVersion, serviceFirmwareVersion)) {
                            //serviceFirmwareVersion 版本大于 saveDownloadDeviceInfo 版本
                            downloadUpgradPackage(downloadImageUrl, webserviceDeviceInfo, imageFileMd5Value);
                        } else if (isAgainDownloadDevice(serverDevVersion, serviceFirmwareVersion)) {
                            //serviceFirmwareVersion 版本小于 saveDownloadDeviceInfo 版本 需要重新下载
                            SGLog.msg("webservice deviceInfo is lesser than saveDownloadDeviceInfo......");
                            // Clearing the record first means that if the new download fails, the
                            // next check sees an empty record and starts a download again.
                            MirrorPreferenceHelper.saveDownloadDeviceInfo("");
                            downloadUpgradPackage(downloadImageUrl, webserviceDeviceInfo, imageFileMd5Value);
                        } else {
                            //版本号一致 判断版本是否大于当前设备的板载版本
                            if (serverDevVersion.equals(serviceFirmwareVersion)) {
                                // The downloaded package is current; the broadcast with true is
                                // sent only when it is newer than the firmware on the device. The
                                // state flag is cleared so checkedDeviceUpdateState does not
                                // return 1.
                                if (isUpateDevice(serverDevVersion, MirrorPreferenceHelper.currentDeviceVersion)) {
                                    SGLog.msg("isSendBroadcast serviceXS1Version show red round......");
                                    downloadDevUpdatePackageState = false;
                                    sendIsNoUpdateBroadcast(true);
                                }
                            }
                        }
                    } else {
                        downloadUpgradPackage(downloadImageUrl, webserviceDeviceInfo, imageFileMd5Value);
                    }
                } else {
                    downloadUpgradPackage(downloadImageUrl, webserviceDeviceInfo, imageFileMd5Value);
                }
            }
        } else {
            //重新下载一次appinfo用户联网后再次检查
            MainManager.instance().getUpdateAppInfo();
            SGLog.msg("downloadNewDeviceUpdatePackage appDataBean is null .........");
        }
    }

    /**
     * Keys of the map returned by getCurrentWebDeviceInfo: image URL (relative), chosen server
     * version and expected MD5.
     */
    enum MapKey {
        KEY_DOWNLOADIMAGEURL, KEY_WEBSERVERDEVICEVERSION, KEY_IMAGEFILEMD5VALUE
    }

    /**
     * Chooses the firmware version to offer with getWebServerDeviceVer and finds its image URL and
     * MD5. If the chosen version is the first entry of the device's version list, the device
     * entry's own URL and MD5 are used; otherwise the matching history entry supplies both. It
     * returns null when the device, its URL, its versions or a matching history entry is missing.
     */
    private Map<MapKey, String> getCurrentWebDeviceInfo() {
        String serverDevVersion = "";
        String downloadImageUrl = "";
        String imageFileMd5Value = "";
        UpdateDeviceInfoBean.DeviceInfoBean currentDeviceInfoBean = getCurrentDeviceInfoBean();
        if (currentDeviceInfoBean == null) {
            SGLog.msg("getCurrentWebDeviceInfo  currentDeviceInfoBean is null....");
            return null;
        }
        String urlDev = currentDeviceInfoBean.getImageUrl();
        imageFileMd5Value = currentDeviceInfoBean.getImageFileMd5Value();
        List<String> versions = currentDeviceInfoBean.getVersion();
        // Both a URL and at least one version are needed; getWebServerDeviceVer reads
        // versionList.get(0), so an empty list would throw there.
        if (!TextUtils.isEmpty(urlDev) && versions != null && versions.size() != 0) {
            int currentDeviceVid = MirrorPreferenceHelper.currentDeviceVid;
            int currentDevicePid = MirrorPreferenceHelper.currentDevicePid;
            serverDevVersion = getWebServerDeviceVer(versions, MirrorPreferenceHelper.currentDeviceVersion);
            SGLog.msg("webServerDeviceVersion===" + serverDevVersion);
            // Index 0 is treated as the newest build, whose files the device entry itself
            // describes. getWebServerDeviceVer returns entry 0 when nothing is newer than the
            // device, so this branch also covers a device that is already up to date.
            if (versions.indexOf(serverDevVersion) == 0) {
                //当前版本为最新直接使用 不用查询历史数据
                downloadImageUrl = urlDev;
            } else {
                //使用历史版本获取url
                HistoryDevVerBean historyDevVersBean = this.historyDevVersBean;
                if (historyDevVersBean == null) {
                    SGLog.msg("getCurrentWebDeviceInfo  historyDevVersBean is null.....");
                    return null;
                }
                List<HistoryDevVerBean.HistoryDevInfoBean> historyVerList = historyDevVersBean.getHistoryVer();
                if (historyVerList != null && historyVerList.size() > 0) {
                    // Cleared so an empty value after the loop means no history entry matched.
                    downloadImageUrl = "";
                    for (HistoryDevVerBean.HistoryDevInfoBean historyDevInfoBean : historyVerList) {
                        int currentDevHistoryVid = historyDevInfoBean.getVid();
                        int currentDevHistoryPid = historyDevInfoBean.getPid();
                        String currentDevHistoryVer = historyDevInfoBean.getVer();
                        // A history entry matches only when pid, vid and version all agree; the
                        // first match wins.
                        if (currentDevicePid == currentDevHistoryPid &&
                                currentDeviceVid == currentDevHistoryVid &&
                                serverDevVersion.equals(currentDevHistoryVer)) {
                            downloadImageUrl = historyDevInfoBean.getImageUrl();
                            // The MD5 also comes from the history entry, so verification checks
                            // the older file and not the device entry's image.
                            imageFileMd5Value = historyDevInfoBean.getImageFileMd5Value();
                            break;
                        }
                    }
                    if (TextUtils.isEmpty(downloadImageUrl)) {
                        SGLog.msg("historyVerList is error  not contains currentDevHistoryVer curVid=" + currentDeviceVid + ",curPid=" + currentDevicePid);
                        return null;
                    }
                } else {
                    //没有历史数据时使用当前url
                    downloadImageUrl = urlDev;
                }
            }
            Map<MapKey, String> map = new HashMap<>();
            map.put(MapKey.KEY_DOWNLOADIMAGEURL, downloadImageUrl);
            map.put(MapKey.KEY_WEBSERVERDEVICEVERSION, serverDevVersion);
            map.put(MapKey.KEY_IMAGEFILEMD5VALUE, imageFileMd5Value);
            return map;
        } else {
            if (TextUtils.isEmpty(urlDev)) {
                SGLog.msg("getCurrentWebDeviceInfo urlDev is null....");
            }
            // Logged when the version list is null or empty; either one alone is enough to return
            // null.
            if (versions == null || versions != null && versions.size() == 0) {
                SGLog.msg("getCurrentWebDeviceInfo  versionList is null....");
            }
            return null;
        }
    }


    /**
     * @param devCurrentFirmwareVersion 设备当前固件版本
     * @param isCheckMinSupportDevVer   是否检查最小支持版本，低于最小支持版本时强制更新
     * @return 检查状态码
     */
    public int checkedDeviceUpdateState(String devCurrentFirmwareVersion, boolean isCheckMinSupportDevVer) {
        if (!RetrofitClient.ISUSEINGWEBSERVER) {
            SGLog.msg("checkedDeviceUpdateState unsupported app ...........");
            return 8;
        }
        // Without a version from the device no comparison is possible, so 0 is returned before any
        // download logic runs.
        if (TextUtils.isEmpty(devCurrentFirmwareVersion)) {
            ToastUtil.getInstance().threadToastMyView("current device version is null......");
            SGLog.msg("checkedDeviceUpdateState-- devCurrentFirmwareVersion is null....");
            //如果设备没返回版本号就不做任何检测
            return 0;
        }
        // True only between the first progress callback of a patch or package download and its
        // finish or failure.
        if (getDownloadDevUpdatePackageState()) {
            //Если идет загрузка пакета обновления, то выходим из функции
            SGLog.msg("Downloading device updatepackage............");
            return 1;
        } else {
            String saveDownloadDeviceInfo = MirrorPreferenceHelper.getDownloadDeviceInfo();
            SGLog.msg("saveDownloadDeviceInfo......=" + saveDownloadDeviceInfo);
            // No verified package is stored yet, so the download check runs and 2 is returned at
            // once, whatever that check decides.
            if (TextUtils.isEmpty(saveDownloadDeviceInfo)) {
                SGLog.msg("local not  save download deviceInfo  start download device update package.....");
                downloadNewDeviceUpdatePackage();
                return 2;
            } else {
                if (updateDeviceInfoBean != null) {
                    UpdateDeviceInfoBean.DeviceInfoBean currentDeviceInfoBean = getCurrentDeviceInfoBean();
                    if (currentDeviceInfoBean == null) {
                        //服务器没有这个设备的数据就不做任何检测
                        return 0;
                    }
                    // Uses the same selection as getCurrentWebDeviceInfo, so this string is
                    // comparable with the record that downloadNewDeviceUpdatePackage would save.
                    // getCurrentDeviceInfoBean may already have switched vid/pid to the fallback
                    // device's values before they are read here.
                    String serviceFirmwareVersion = getWebServerDeviceVer(currentDeviceInfoBean.getVersion(), MirrorPreferenceHelper.currentDeviceVersion);
                    String webDeviceInfo = serviceFirmwareVersion + "_" + MirrorPreferenceHelper.currentDeviceVid + "_" + MirrorPreferenceHelper.currentDevicePid;
                    // Exact string comparison: saved "1.1.1.0.8_1_769" against web
                    // "1.1.1.0.9_1_769" differs, so the download check runs and 3 is returned.
                    if (!saveDownloadDeviceInfo.equals(webDeviceInfo)) {
                        //本地保存的不是匹配的版本就重新下载 例如xs1 有两个版本 下载的不是最新的版本
                        SGLog.msg("local save download deviceInfo is not equals web deviceInfo............");
                        downloadNewDeviceUpdatePackage();
                        return 3;
                    } else {
                        SGLog.msg("webDownloadDeviceInfo......=" + webDeviceInfo);
                        SGLog.msg("check devCurrentFirmwareVersion------" + devCurrentFirmwareVersion);
                        // The stored package matches the server; it is compared with the version
                        // the device reported, not with
                        // MirrorPreferenceHelper.currentDeviceVersion.
                        if (isUpateDevice(serviceFirmwareVersion, devCurrentFirmwareVersion)) {
                            // The update-available broadcast goes out before the minimum-version
                            // check, so it is sent in both the 4 and 6 outcomes.
                            sendIsNoUpdateBroadcast(true);
                            //进行最小支持版本检查
                            if (isCheckMinSupportDevVer) {
                                String webMainSupportDevVer = getWebMinSupportDeviceVersion();
                                SGLog.msg("webMainSupportDevVer ==" + webMainSupportDevVer);
                                if (!TextUtils.isEmpty(webMainSupportDevVer)) {
                                    //判断当前版本是否小于最小支持版本  如果小于就强制更新
                                    boolean isUpateDevice = isUpateDevice(webMainSupportDevVer, devCurrentFirmwareVersion);
                                    if (isUpateDevice) {
                                        SGLog.msg("currentDeviceVer=" + devCurrentFirmwareVersion + " is too low need force update...");
                                        startDevForceUpdateDialog();
                                        return 6;
                                    }
                                }
                            }
                            // Update available, and either the minimum check was skipped, no
                            // minimum is listed, or the device meets it.
                            return 4;
                        } else {
                            // The device already runs the stored server version or a newer one, so
                            // the flag is cleared.
                            sendIsNoUpdateBroadcast(false);
                            return 5;
                        }
                    }
                } else {
                    // The device list never arrived; the app info is fetched again and 7 tells the
                    // caller no decision was made.
                    ToastUtil.getInstance().threadToastMyView("UpdateInfoBean is null Please check the network......");
                    MainManager.instance().getUpdateAppInfo();
                    SGLog.msg("checkedDeviceUpdateState updateDeviceInfoBean is null......");
                    return 7;
                }
            }
        }
    }

    /**
     * Returns the minimum version listed for the current vid/pid, taking the first matching entry.
     * It returns "" when appDataBean is null, the list is empty or no entry matches; the caller
     * treats "" as no minimum.
     */
    private String getWebMinSupportDeviceVersion() {
        String minSpVer = "";
        if (appDataBean != null) {
            List<UpdateAppInfoBean.AppInfoBean.AppDataBean.SupportDeviceInfoBean> minSupportDevices = appDataBean.getMinSupportDevice();
            if (minSupportDevices != null && minSupportDevices.size() > 0) {
                int currentDeviceVid = MirrorPreferenceHelper.currentDeviceVid;
                int currentDevicePid = MirrorPreferenceHelper.currentDevicePid;
                for (UpdateAppInfoBean.AppInfoBean.AppDataBean.SupportDeviceInfoBean deviceInfoBean : minSupportDevices) {
                    int vid = deviceInfoBean.getVid();
                    int pid = deviceInfoBean.getPid();
                    if (vid == currentDeviceVid && pid == currentDevicePid) {
                        minSpVer = deviceInfoBean.getVersion();
                        break;
                    }
                }
            }
        }
        return minSpVer;
    }

    /**
     * Отправить широковещательное уведомление о состоянии обновления
     *
     * @param isFimwareUpdate
     */
    public void sendIsNoUpdateBroadcast(boolean isFimwareUpdate) {
        MirrorPreferenceHelper.isFirmwareUpdate = isFimwareUpdate;
        Intent intent = new Intent(MirrorPreferenceHelper.CHANGEVIEWSTATEACTION);
        MirrorPreferenceHelper.getContext().sendBroadcast(intent);
    }

    /**
     * Finds the server entry whose vid and pid equal the current device's. If none matches, the
     * entry with vid 1 and pid 257 is used and its ids are written into
     * MirrorPreferenceHelper.currentDeviceVid and currentDevicePid, so later record strings and
     * lookups carry those ids. Returns null when the device list is missing or neither entry
     * exists.
     */
    public UpdateDeviceInfoBean.DeviceInfoBean getCurrentDeviceInfoBean() {
        if (updateDeviceInfoBean == null) {
            return null;     //the server's device info has not come yet
        }
        List<UpdateDeviceInfoBean.DeviceInfoBean> devices = updateDeviceInfoBean.getDevice();
        UpdateDeviceInfoBean.DeviceInfoBean currentDeviceInfoBean = null;
        UpdateDeviceInfoBean.DeviceInfoBean xs1DeviceInfoBean = null;
        // The device list is iterated without a null check. The loop stops at an exact match, and
        // the fallback entry is noted wherever it appears when no match exists.
        for (UpdateDeviceInfoBean.DeviceInfoBean deviceInfoBean : devices) {
            int vid = deviceInfoBean.getVid();
            int pid = deviceInfoBean.getPid();
            //Запомнить X9X10
            if (vid == 1 && pid == 257) {
                xs1DeviceInfoBean = deviceInfoBean;
            }

            if (vid == MirrorPreferenceHelper.currentDeviceVid && pid == MirrorPreferenceHelper.currentDevicePid) {
                currentDeviceInfoBean = deviceInfoBean;
                break;
            }
        }
        // Only when no exact match was found; an exact match always takes priority over the
        // fallback entry.
        if (currentDeviceInfoBean == null) {//Использовать данные устройства x9x10 с сервера
            if (xs1DeviceInfoBean != null) {
                MirrorPreferenceHelper.currentDeviceVid = xs1DeviceInfoBean.getVid();
                MirrorPreferenceHelper.currentDevicePid = xs1DeviceInfoBean.getPid();
                currentDeviceInfoBean = xs1DeviceInfoBean;
            } else {
                SGLog.msg("webServer x9x10 deviceInfo is null..........");
            }
        }
        if (currentDeviceInfoBean != null) {
            SGLog.msg("getWebCurrentDeviceInfoBean  deviceInfo=" + currentDeviceInfoBean.getVersion() + "_" + currentDeviceInfoBean.getVid() + "_" + currentDeviceInfoBean.getPid());
        }
        return currentDeviceInfoBean;
    }

    /**
     * activity 跳转
     */
    public void startDevForceUpdateDialog() {
        Intent intent = new Intent(MirrorPreferenceHelper.getContext(), DevForceUpdateDialogActivity.class);
        // The application context from MirrorPreferenceHelper is not an Activity, and Android
        // requires FLAG_ACTIVITY_NEW_TASK to start an activity from such a context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        MirrorPreferenceHelper.getContext().startActivity(intent);
    }

    /**
     * 从后往前取第一个大于当前版本的服务器版本，没有则使用列表第一个版本
     *
     * @param versionList     服务器版本列表
     * @param currentLocalVer 当前板载版本
     * @return
     */
    public String getWebServerDeviceVer(List<String> versionList, String currentLocalVer) {
        String seniorHighVer = "";
        for (int i = versionList.size() - 1; i >= 0; i--) {
            String ver = versionList.get(i);
            boolean upateDevice = isUpateDevice(ver, currentLocalVer);
            if (upateDevice) {
                seniorHighVer = ver;
                break;
            } else {
                seniorHighVer = "";
            }
        }
        // Also reached when currentLocalVer is null, since isUpateDevice then catches the
        // exception and returns false for every entry.
        if (TextUtils.isEmpty(seniorHighVer)) {
            seniorHighVer = versionList.get(0);
        }
        return seniorHighVer;
    }


    /**
     * serviceFirmwareVersion 大于 FirmwareVersion
     *
     * @param serviceFirmwareVersion
     * @param devFirmwareVersion
     * @return
     */
    public boolean isUpateDevice(String serviceFirmwareVersion, String devFirmwareVersion) {
        SGLog.msg("isUpateDevice ,serviceFirmwareVersion:" + serviceFirmwareVersion + " ,devFirmwareVersion:" + devFirmwareVersion);
        try {
            String[] serviceVsSplit = serviceFirmwareVersion.split("\\.");//server 1.1.1.0.9
            String[] devFirmwareVsSplit = devFirmwareVersion.split("\\.");//dev  1.1.1.0.8 BLE 1.1.1.0.7
            for (int i = 0; i < serviceVsSplit.length; i++) {
                // The device version has run out of parts while every earlier part was equal, so
                // the longer server version counts as newer.
                if (i == devFirmwareVsSplit.length) {
                    return true;
                }
                int serviceChildInt = Integer.parseInt(serviceVsSplit[i]);
                int devChildInt = Integer.parseInt(devFirmwareVsSplit[i]);
                if (serviceChildInt > devChildInt) {
                    return true;
                }
                if (serviceChildInt < devChildInt) {
                    return false;
                }
            }
        } catch (Exception e) {
            SGLog.err("isUpateDevice is error  " + e.getMessage());
            SGLog.exception(e);
        }
        return false;
    }


    /**
     * 检查本地保存的版本号是否和xs1的版本号一致
     *
     * @return true：不一致 false：一致
     */
    public boolean checkDevBLeVerIsError() {
        try {
            //1.本地不执行
            String saveDownloadDeviceInfo = MirrorPreferenceHelper.getDownloadDeviceInfo();
            if (TextUtils.isEmpty(saveDownloadDeviceInfo)) return false;

            //2.前三位不一致不处理
            String[] saveDevInfoSplits = saveDownloadDeviceInfo.split("_");
            String saveDownloadDeviceFirmwareVer = saveDevInfoSplits[0];//1.1.1.0.5
            String currentDeviceVersion = MirrorPreferenceHelper.currentDeviceVersion;
            String[] savePacgeDevVs = saveDownloadDeviceFirmwareVer.split("\\.");
            String[] currentDevFirmwareVersion = currentDeviceVersion.split("\\.");
            if (savePacgeDevVs.length != currentDevFirmwareVersion.length) {
                return false;
            }
            if (savePacgeDevVs.length < 4) {
                return false;
            }
            //3.前三位一致第四位不一致 说明是异常需要BLEVersion等于设备上的FirmwareVersion
            boolean isError = false;
            for (int i = 0; i < savePacgeDevVs.length; i++) {
                int savePacgeDevVsInt = Integer.parseInt(savePacgeDevVs[i]);
                int currentDevVsInt = Integer.parseInt(currentDevFirmwareVersion[i]);
                if (i == 3) {//Четвертая цифра
                    // Index 3 is only remembered and not returned at once, so a later mismatch at
                    // index 4 or beyond can still turn the result into false.
                    isError = savePacgeDevVsInt != currentDevVsInt;
                } else {
                    if (savePacgeDevVsInt != currentDevVsInt) {
                        return false;
                    }
                }
            }
            return isError;
        } catch (Exception e) {
            SGLog.err("checkDevBLeVerIsError is error  " + e.getMessage());
            SGLog.exception(e);
        }
        return false;
    }

    /**
     * 版本比较 四级 五级有不同的处理办法
     *
     * @param serverFirmwareVersion 服务器版本
     * @param locationVersion       当前板载版本
     * @return 四级版本：第四级可升级时返回1，否则返回0；五级版本：第四、五级都可升级时返回2，否则返回1；其他返回0
     */
    public int getUpdateSum(String serverFirmwareVersion, String locationVersion) {
        int isFlag_4 = 0;
        int isFlag_5 = 0;
        try {
            String[] serviceVsSplit = serverFirmwareVersion.split("\\.");//server 1.1.1.0.9
            String[] devFirmwareVsSplit = locationVersion.split("\\.");//dev  1.1.1.0.8 BLE 1.1.1.0.7
            int serviceVsSplitLen = serviceVsSplit.length;
            int devFirmwareVsSplitLen = devFirmwareVsSplit.length;
            if (serviceVsSplitLen == devFirmwareVsSplitLen && serviceVsSplitLen == 4) {
                //4级版本
                int serviceChildInt_4 = Integer.parseInt(serviceVsSplit[3]);//服务器四级
                int devChildInt_4 = Integer.parseInt(devFirmwareVsSplit[3]);
                if (serviceChildInt_4 > devChildInt_4) {
                    //第四级可以升级
                    return 1;
                }
            } else if (serviceVsSplitLen == devFirmwareVsSplitLen && serviceVsSplitLen == 5) {
                //5级版本
                int serviceChildInt_4 = Integer.parseInt(serviceVsSplit[3]);//服务器四级
                int devChildInt_4 = Integer.parseInt(devFirmwareVsSplit[3]);
                // With five parts the fourth and fifth are checked independently, not
                // lexicographically.
                if (serviceChildInt_4 > devChildInt_4) {
                    isFlag_4 = 1;
                }
                int serviceChildInt_5 = Integer.parseInt(serviceVsSplit[4]);//服务器五级
                int devChildInt_5 = Integer.parseInt(devFirmwareVsSplit[4]);
                if (serviceChildInt_5 > devChildInt_5) {
                    isFlag_5 = 1;
                }
                if (isFlag_4 == 1 && isFlag_5 == 1) {
                    return 2;
                }
                // Any five-part pair that is not 2 gives 1, including a pair where neither part is
                // greater: "1.1.1.0.8" against "1.1.1.0.9" returns 1.
                return 1;
            }
        } catch (Exception e) {
            SGLog.err("getUpdateIndex is error  " + e.getMessage());
            SGLog.exception(e);
        }
        return 0;
    }

    /**
     * 当前本地存储的和服务的版本比较
     *
     * @param serviceFirmwareVersion
     * @param saveFirmwareVersion
     * @return
     */
    public boolean isAgainDownloadDevice(String serviceFirmwareVersion, String saveFirmwareVersion) {
        try {
            String[] serviceVsSplit = serviceFirmwareVersion.split("\\.");
            String[] devFirmwareVsSplit = saveFirmwareVersion.split("\\.");
            for (int i = 0; i < serviceVsSplit.length; i++) {
                if (i == devFirmwareVsSplit.length) {
                    return true;
                }
                int serviceChildInt = Integer.parseInt(serviceVsSplit[i]);
                int devChildInt = Integer.parseInt(devFirmwareVsSplit[i]);
                if (serviceChildInt < devChildInt) {
                    return true;
                }
            }
        } catch (Exception e) {
            SGLog.err("isAgainDownloadDevice is error  " + e.getMessage());
        }
        return false;
    }

    private DownloadPatchServiceConnection downloadPatchServiceConnection;
    private boolean isDownloadPatchBindService;

    /**
     * Chooses the download route by device ids: vid 1 with pid 769 takes the zip package path, and
     * every other device takes the gz patch path. Both paths read the MirrorPreferenceHelper ids
     * at call time.
     */
    private void downloadUpgradPackage(String downloadImageUrl, String webserviceDeviceInfo, String imageFileMd5Value) {
        int currentDeviceVid = MirrorPreferenceHelper.currentDeviceVid;
        int currentDevicePid = MirrorPreferenceHelper.currentDevicePid;
        if (currentDeviceVid == 1 && currentDevicePid == 769) {
            downloadXS1UpgradePackage(downloadImageUrl, webserviceDeviceInfo, imageFileMd5Value);
        } else {
            downloadPatch(downloadImageUrl, webserviceDeviceInfo, imageFileMd5Value);
        }
    }

    private void downloadPatch(String downloadImageUrl, String webserviceDeviceInfo, String imageFileMd5Value) {
        // Returns while a download is already reporting progress, so a second call can neither
        // reset nor duplicate the one in progress.
        if (downloadDevUpdatePackageState) {
            SGLog.msg("deviceUpdatePackage downloading..............");
            return;
        }
        // A non-null connection means a bind is pending or running; it is cleared again in the
        // listener on finish or failure.
        if (downloadPatchServiceConnection == null) {
            // The total length needs a network request, which cannot run on the main thread. Until
            // this thread finishes, downloadDevUpdatePackageTotal stays 0 and the listener holds
            // back progress reports.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    downloadDevUpdatePackageTotal = getDownloadFileLength(downloadImageUrl);
                }
            }).start();
            // Clears the update indicator while the new package is fetched; it is set again only
            // after verification.
            sendIsNoUpdateBroadcast(false);
            // For example the record "1.1.1.0.9_1_769" becomes "1.1.1.0.9_1_769.gz" in
            // DEF_DLD_FIRMWARE_PATH, the same path isCheckedImageFileAndPatchFileMd5 later
            // rebuilds from the saved record.
            String fileName = webserviceDeviceInfo + ".gz";//patch
            Intent intent = new Intent(MirrorPreferenceHelper.getContext(), DownloadDeviceUpgradePackageService.class);
            intent.putExtra(DownloadDeviceUpgradePackageService.BUNDLE_KEY_DOWNLOAD_URL, downloadImageUrl);
            intent.putExtra(DownloadDeviceUpgradePackageService.BUNDLE_KEY_DOWNLOAD_FOLDERPATH, StorageUtils.DEF_DLD_FIRMWARE_PATH);
            intent.putExtra(DownloadDeviceUpgradePackageService.BUNDLE_KEY_DOWNLOAD_FILENAME, fileName);
            String filePath = StorageUtils.DEF_DLD_FIRMWARE_PATH + File.separator + fileName;
            // The connection keeps URL, record, path and MD5 so it can verify the file and persist
            // the record after completion, without reading the outer state again.
            downloadPatchServiceConnection = new DownloadPatchServiceConnection(downloadImageUrl, webserviceDeviceInfo, filePath, imageFileMd5Value);
            isDownloadPatchBindService = MirrorPreferenceHelper.getContext().bindService(intent, downloadPatchServiceConnection, Context.BIND_AUTO_CREATE);

            SGLog.msg("start downloadPatch......");
        }
    }

    /**
     * 检查下载的文件是否完整
     *
     * @param downloadPatchUrl
     * @param contentLength
     * @return
     */
    private boolean checkDownloadFileIsFull(String downloadPatchUrl, int contentLength) {
        // Opens a new connection and compares the server's Content-Length with the size the
        // service reported. HttpURLConnection gives -1 when the length is unknown, which will not
        // match a real size; any exception gives false. It does network I/O, so callers run it off
        // the main thread.
        try {
            URL url = new URL(downloadPatchUrl);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            int length = urlConnection.getContentLength();
            urlConnection.disconnect();
            return contentLength == length;
        } catch (Exception e) {
            SGLog.msg("checkDownloadFileIsFull error.....");
            SGLog.exception(e);
        }
        return false;
    }

    /**
     * 检查md5是否一致
     *
     * @param filePath
     * @param fileMd5Value
     * @return
     */
    private boolean checkDownloadFileMd5IsEquals(String filePath, String fileMd5Value) {
        // An empty expected value skips verification and counts as a match, so a server entry
        // without an MD5 is accepted on length alone.
        if (TextUtils.isEmpty(fileMd5Value)) return true;
        boolean isResult = false;
        try {
            File file = new File(filePath);
            // The whole file is read into memory before hashing, so memory use grows with the
            // package size. A missing file throws and the method returns false.
            FileInputStream fis = new FileInputStream(file);
            byte[] buffer = new byte[1024];
            int len;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            while ((len = fis.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
            byte[] bytes = bos.toByteArray();
            bos.close();
            fis.close();
            String md5 = Utils.getMD5(bytes);
            // String.equals is case-sensitive, so the server value must use the same hex letter
            // case as Utils.getMD5 produces.
            isResult = md5.equals(fileMd5Value);
            SGLog.msg("md5=" + md5 + ",  fileMd5Value=" + fileMd5Value + ",isResult=" + isResult);
        } catch (Exception e) {
            SGLog.msg("checkDownloadFileMd5IsEquals error.....");
            SGLog.exception(e);
        }
        return isResult;
    }

    public boolean getDownloadDevUpdatePackageState() {
        return downloadDevUpdatePackageState;
    }

    /**
     * Handles one gz patch download. The public record field is what gets persisted once the file
     * passes the length and MD5 checks.
     */
    class DownloadPatchServiceConnection implements ServiceConnection {
        public String saveDownloadDeviceInfo;
        private String downloadPatchUrl;
        private String filePath;
        private String imageFileMd5Value;

        public DownloadPatchServiceConnection(String downloadPatchUrl, String saveDownloadDeviceInfo, String filePath, String imageFileMd5Value) {
            this.saveDownloadDeviceInfo = saveDownloadDeviceInfo;
            this.downloadPatchUrl = downloadPatchUrl;
            this.filePath = filePath;
            this.imageFileMd5Value = imageFileMd5Value;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Reset before the new download so progress counting starts from zero.
            currentDownloadDevUpdatePackageLength = 0;
            DownloadDeviceUpgradePackageService downloadPatchService = ((DownloadDeviceUpgradePackageService.DownloadBinder) service).getService();
            downloadPatchService.setOnProgressListener(new DownloadDeviceUpgradePackageService.OnProgressListener() {
                @Override
                public void onProgress(int currentSize, int totalSize, float progress, int state) {
                    // Set on every callback, so checkedDeviceUpdateState returns 1 and
                    // downloadPatch refuses a new start while this download runs.
                    downloadDevUpdatePackageState = true;
                    currentDownloadDevUpdatePackageLength = currentSize;
                    // Progress is reported only once the background length is known, and not at
                    // the final size, so the listener sees the last step only after verification
                    // succeeds.
                    if (downloadWebServiceDevFirmwareInterface != null && downloadDevUpdatePackageTotal > 0
                            && currentSize >= 0 && currentSize != downloadDevUpdatePackageTotal) {
                        downloadWebServiceDevFirmwareInterface.onProgress(currentSize, downloadDevUpdatePackageTotal);
                    }
                    SGLog.msg("UpdateInfoManager----downloadUpgradPackage：" + currentSize + ",totalSize=" + totalSize);
                    // The service marks completion by reporting UNBIND_SERVICE as progress; the
                    // bound-flag test lets this branch run once even if the value is reported
                    // again.
                    if (progress == DownloadDeviceUpgradePackageService.UNBIND_SERVICE && isDownloadPatchBindService) {
                        try {
                            MirrorPreferenceHelper.getContext().unbindService(downloadPatchServiceConnection);
                        } catch (Exception e) {
                            SGLog.msg("UpdateInfoManagerdownloadUpgradPackage unbindService.." + e.getMessage());
                            SGLog.exception(e);
                        }

                        // Verification does network and file I/O, so it runs on its own thread
                        // instead of the service callback.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (checkDownloadFileIsFull(downloadPatchUrl, totalSize) &&
                                        checkDownloadFileMd5IsEquals(filePath, imageFileMd5Value)) {
                                    SGLog.msg("downloadUpgradPackage success.....");
                                    // The record is written only after length and MD5 pass, so a
                                    // later checkedDeviceUpdateState sees a matching record only
                                    // for a complete file.
                                    if (!TextUtils.isEmpty(saveDownloadDeviceInfo)) {
                                        MirrorPreferenceHelper.saveDownloadDeviceInfo(saveDownloadDeviceInfo);
                                    }
                                    if (downloadWebServiceDevFirmwareInterface != null) {
                                        downloadWebServiceDevFirmwareInterface.onProgress(currentSize, downloadDevUpdatePackageTotal);
                                    }
                                    //本地版本有值需要判断
                                    String currentDeviceVersion = MirrorPreferenceHelper.currentDeviceVersion;
                                    SGLog.msg("currentDeviceVersion==" + currentDeviceVersion + ",saveDownloadDeviceInfo==" + saveDownloadDeviceInfo);
                                    // The update flag is raised only when the device's version is
                                    // known and older than the downloaded package's.
                                    if (!TextUtils.isEmpty(currentDeviceVersion) && !TextUtils.isEmpty(saveDownloadDeviceInfo)) {
                                        String[] split = saveDownloadDeviceInfo.split("_");
                                        if (split != null && split.length == 3) {
                                            String serviceFirmwareVersion = split[0];
                                            SGLog.msg("isSendBroadcast serviceFirmwareVersion==" + serviceFirmwareVersion);
                                            if (isUpateDevice(serviceFirmwareVersion, currentDeviceVersion)) {
                                                SGLog.msg("isSendBroadcast show red round......");
                                                sendIsNoUpdateBroadcast(true);
                                            }
                                        }
                                    }
                                } else {
                                    SGLog.msg("downloadUpgradPackage fail  download file totalSize is not full delete file.....");
                                    // The bad file is removed and the saved record stays as it
                                    // was, so the next check downloads again.
                                    downloadPatchService.deleteFile();
                                    if (downloadWebServiceDevFirmwareInterface != null) {
                                        downloadWebServiceDevFirmwareInterface.downloadFailed();
                                    }
                                }
                                // These shared counters are reset on the worker thread after
                                // verification, which can be after a new download has already
                                // started and set them.
                                currentDownloadDevUpdatePackageLength = 0;
                                downloadDevUpdatePackageTotal = 0;
                            }
                        }).start();

                        // Cleared at once on the callback thread, before the worker finishes, so
                        // downloadPatch stops blocking new requests while verification is still
                        // running.
                        isDownloadPatchBindService = false;
                        downloadPatchServiceConnection = null;
                        downloadDevUpdatePackageState = false;
                    }
                    // Failure is handled separately from completion: the listener is told, the
                    // counters are reset and the service is unbound if still bound, without
                    // touching the saved record.
                    if (state == DownloadManager.STATUS_FAILED) {
                        if (downloadWebServiceDevFirmwareInterface != null) {
                            downloadWebServiceDevFirmwareInterface.downloadFailed();
                        }
                        downloadDevUpdatePackageState = false;
                        currentDownloadDevUpdatePackageLength = 0;
                        downloadDevUpdatePackageTotal = 0;
                        SGLog.msg("downloadUpgradPackage failed..............");
                        try {
                            // The bound flag is cleared before unbinding so a repeated failure
                            // callback does not unbind twice.
                            if (isDownloadPatchBindService) {
                                isDownloadPatchBindService = false;
                                MirrorPreferenceHelper.getContext().unbindService(downloadPatchServiceConnection);
                            }
                        } catch (Exception e) {
                            SGLog.msg("UpdateInfoManagerdownloadUpgradPackage unbindService.." + e.getMessage());
                            SGLog.exception(e);
                        }
                        downloadPatchServiceConnection = null;
                    }
                }
            });
            // Called after the listener is set, so no progress callback can arrive without a
            // listener.
            downloadPatchService.downloadUpdateFile();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    }

    private DownloadFirmwareServiceConnection downloadFirmwareServiceConnection;
    private boolean isDownloadFirmwareBindService = false;

    /**
     * Binds the same download service for an .img file named after the record. Its only guard is
     * the connection field, not downloadDevUpdatePackageState.
     */
    private void downloadFirmware(String downloadFirmwareUrl, String saveDownloadDeviceInfo, String imageFileMd5Value) {
        if (downloadFirmwareServiceConnection == null) {
            String fileName = saveDownloadDeviceInfo + ".img";
            Intent intent = new Intent(MirrorPreferenceHelper.getContext(), DownloadDeviceUpgradePackageService.class);
            intent.putExtra(DownloadDeviceUpgradePackageService.BUNDLE_KEY_DOWNLOAD_URL, downloadFirmwareUrl);
            intent.putExtra(DownloadDeviceUpgradePackageService.BUNDLE_KEY_DOWNLOAD_FOLDERPATH, StorageUtils.DEF_DLD_FIRMWARE_PATH);
            intent.putExtra(DownloadDeviceUpgradePackageService.BUNDLE_KEY_DOWNLOAD_FILENAME, fileName);
            String filePath = StorageUtils.DEF_DLD_FIRMWARE_PATH + File.separator + fileName;
            downloadFirmwareServiceConnection = new DownloadFirmwareServiceConnection(downloadFirmwareUrl, saveDownloadDeviceInfo, filePath, imageFileMd5Value);
            isDownloadFirmwareBindService = MirrorPreferenceHelper.getContext().bindService(intent, downloadFirmwareServiceConnection, Context.BIND_AUTO_CREATE);

            SGLog.msg("start downloadFirmware......");
        } else {
            SGLog.msg("downloadFirmware downloadFirmwareServiceConnection is not null......");
        }

    }

    /**
     * Like the patch connection, but its progress adds currentDownloadDevUpdatePackageLength to
     * its own bytes, so with 400 patch bytes recorded and 100 here it reports 500 of
     * downloadDevUpdatePackageTotal. It does not set downloadDevUpdatePackageState to true itself.
     */
    class DownloadFirmwareServiceConnection implements ServiceConnection {
        private String saveDownloadDeviceInfo;
        private String firmwareUrl;
        private String imageFileMd5Value;
        private String filePath;

        public DownloadFirmwareServiceConnection(String firmwareUrl, String saveDownloadDeviceInfo, String filePath, String imageFileMd5Value) {
            this.saveDownloadDeviceInfo = saveDownloadDeviceInfo;
            this.firmwareUrl = firmwareUrl;
            this.imageFileMd5Value = imageFileMd5Value;
            this.filePath = filePath;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            DownloadDeviceUpgradePackageService imageAndPatchDownloadService = ((DownloadDeviceUpgradePackageService.DownloadBinder) service).getService();
            imageAndPatchDownloadService.setOnProgressListener(new DownloadDeviceUpgradePackageService.OnProgressListener() {
                @Override
                public void onProgress(int currentSize, int totalSize, float progress, int state) {
                    SGLog.msg("UpdateInfoManager----downloadFirmware：" + currentSize);
                    int currentLen = currentDownloadDevUpdatePackageLength + currentSize;
                    if (downloadWebServiceDevFirmwareInterface != null && downloadDevUpdatePackageTotal > 0
                            && currentLen > 0 && currentLen != downloadDevUpdatePackageTotal) {
                        downloadWebServiceDevFirmwareInterface.onProgress(currentLen, downloadDevUpdatePackageTotal);
                    }
                    // Completion handling mirrors the patch connection: unbind, verify on a worker
                    // thread, then clear the connection fields.
                    if (progress == DownloadDeviceUpgradePackageService.UNBIND_SERVICE && isDownloadFirmwareBindService) {
                        try {
                            MirrorPreferenceHelper.getContext().unbindService(downloadFirmwareServiceConnection);
                        } catch (Exception e) {
                            SGLog.msg("UpdateInfoManagerdownloadFirmware unbindService.." + e.getMessage());
                            SGLog.exception(e);
                        }
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (checkDownloadFileIsFull(firmwareUrl, totalSize) &&
                                        checkDownloadFileMd5IsEquals(filePath, imageFileMd5Value)) {
                                    SGLog.msg("downloadFirmware success.....");
                                    if (!TextUtils.isEmpty(saveDownloadDeviceInfo)) {
                                        MirrorPreferenceHelper.saveDownloadDeviceInfo(saveDownloadDeviceInfo);
                                    }
                                    if (downloadWebServiceDevFirmwareInterface != null) {
                                        downloadWebServiceDevFirmwareInterface.onProgress(currentLen, downloadDevUpdatePackageTotal);
                                    }
                                    //只有正在投屏时才发送通知显示红点
                                    CtrlCenter ctrlCenter = CtrlCenter.getInstance();
                                    // The update indicator is raised here only while CtrlCenter
                                    // reports mirroring; otherwise the record is still saved but
                                    // no broadcast is sent.
                                    if (ctrlCenter.isMirroring()) {

                                        //本地版本有值需要判断
                                        String currentDeviceVersion = MirrorPreferenceHelper.currentDeviceVersion;
                                        if (!TextUtils.isEmpty(currentDeviceVersion) && !TextUtils.isEmpty(saveDownloadDeviceInfo)) {
                                            String[] split = saveDownloadDeviceInfo.split("_");
                                            if (split != null && split.length == 3) {
                                                String serviceFirmwareVersion = split[0];
                                                SGLog.msg("isSendBroadcast serviceFirmwareVersion==" + serviceFirmwareVersion);
                                                if (isUpateDevice(serviceFirmwareVersion, currentDeviceVersion)) {
                                                    SGLog.msg("isSendBroadcast show red round......");
                                                    sendIsNoUpdateBroadcast(true);
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    SGLog.msg("downloadFirmware fail  download file totalSize is not full delete file.....");
                                    imageAndPatchDownloadService.deleteFile();
                                    if (downloadWebServiceDevFirmwareInterface != null) {
                                        downloadWebServiceDevFirmwareInterface.downloadFailed();
                                    }
                                }
                                // The shared counters are reset on the worker thread after
                                // verification, as in the patch connection.
                                currentDownloadDevUpdatePackageLength = 0;
                                downloadDevUpdatePackageTotal = 0;
                            }
                        }).start();

                        isDownloadFirmwareBindService = false;
                        downloadFirmwareServiceConnection = null;
                        downloadDevUpdatePackageState = false;
                    }
                    // On failure the listener is told and the counters and bind are reset; the
                    // saved record is not changed.
                    if (state == DownloadManager.STATUS_FAILED) {
                        if (downloadWebServiceDevFirmwareInterface != null) {
                            downloadWebServiceDevFirmwareInterface.downloadFailed();
                        }
                        downloadDevUpdatePackageState = false;
                        currentDownloadDevUpdatePackageLength = 0;
                        downloadDevUpdatePackageTotal = 0;
                        SGLog.msg("downloadFirmware failed..............");
                        try {
                            if (isDownloadFirmwareBindService) {
                                isDownloadFirmwareBindService = false;
                                MirrorPreferenceHelper.getContext().unbindService(downloadFirmwareServiceConnection);
                            }
                        } catch (Exception e) {
                            SGLog.msg("UpdateInfoManagerdownloadFirmware failed.." + e.getMessage());
                            SGLog.exception(e);
                        }
                        downloadFirmwareServiceConnection = null;
                    }
                }
            });
            imageAndPatchDownloadService.downloadUpdateFile();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    }

    private DownloadXS1UpgradePackageServiceConnection downloadXS1UpgradePackageServiceConnection;
    private boolean isDownloadXS1UpgradePackageBindService = false;
    /**
     * URL of the current zip package, kept outside the connection object and read by its
     * verification thread to check the length.
     */
    private String XS1Url = "";

    private void downloadXS1UpgradePackage(String downloadXS1ZipUrl, String saveDownloadDeviceInfo, String imageFileMd5Value) {
        // Shares the patch path's guard, so a zip download cannot start while any patch or package
        // download is reporting progress.
        if (downloadDevUpdatePackageState) {
            SGLog.msg("deviceUpdatePackage downloading..............");
            return;
        }
        if (downloadXS1UpgradePackageServiceConnection == null) {
            sendIsNoUpdateBroadcast(false);
            XS1Url = downloadXS1ZipUrl;
            // For example the record "1.1.1.0.9_1_769" gives "XS_UPDATE_1.1.1.0.9_1_769.zip" in
            // DEF_DLD_FIRMWARE_PATH.
            String zipFileName = "XS_UPDATE_" + saveDownloadDeviceInfo + ".zip";//ZIP
            Intent intent = new Intent(MirrorPreferenceHelper.getContext(), DownloadDeviceUpgradePackageService.class);
            intent.putExtra(DownloadDeviceUpgradePackageService.BUNDLE_KEY_DOWNLOAD_URL, downloadXS1ZipUrl);
            intent.putExtra(DownloadDeviceUpgradePackageService.BUNDLE_KEY_DOWNLOAD_FOLDERPATH, StorageUtils.DEF_DLD_FIRMWARE_PATH);
            intent.putExtra(DownloadDeviceUpgradePackageService.BUNDLE_KEY_DOWNLOAD_FILENAME, zipFileName);
            downloadXS1UpgradePackageServiceConnection = new DownloadXS1UpgradePackageServiceConnection(saveDownloadDeviceInfo, StorageUtils.DEF_DLD_FIRMWARE_PATH, zipFileName, imageFileMd5Value);
            isDownloadXS1UpgradePackageBindService = MirrorPreferenceHelper.getContext().bindService(intent, downloadXS1UpgradePackageServiceConnection, Context.BIND_AUTO_CREATE);
            SGLog.msg("start download XS1UpgradePackage......");
        }
    }

    /**
     * Handles the zip package download. Unlike the patch connection it reports progress against
     * the service's own totalSize, with no separate length request.
     */
    class DownloadXS1UpgradePackageServiceConnection implements ServiceConnection {
        private String saveDownloadDeviceInfo;
        private String zipFolderPath;
        private String zipFileName;
        private String imageFileMd5Value;

        public DownloadXS1UpgradePackageServiceConnection(String saveDownloadDeviceInfo, String zipFolderPath, String zipFileName, String imageFileMd5Value) {
            this.saveDownloadDeviceInfo = saveDownloadDeviceInfo;
            this.zipFolderPath = zipFolderPath;
            this.zipFileName = zipFileName;
            this.imageFileMd5Value = imageFileMd5Value;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            DownloadDeviceUpgradePackageService imageAndPatchDownloadService = ((DownloadDeviceUpgradePackageService.DownloadBinder) service).getService();
            imageAndPatchDownloadService.setOnProgressListener(new DownloadDeviceUpgradePackageService.OnProgressListener() {
                @Override
                public void onProgress(int currentSize, int totalSize, float progress, int state) {
                    SGLog.msg("UpdateInfoManager----downloadXS1UpgradePackage：" + currentSize);
                    downloadDevUpdatePackageState = true;
                    // Reports only between the first and last byte; the final report comes after
                    // verification.
                    if (downloadWebServiceDevFirmwareInterface != null && totalSize > 0
                            && currentSize > 0 && currentSize != totalSize) {
                        downloadWebServiceDevFirmwareInterface.onProgress(currentSize, totalSize);
                    }
                    if (progress == DownloadDeviceUpgradePackageService.UNBIND_SERVICE && isDownloadXS1UpgradePackageBindService) { //Загрузка zip завершена
                        try {
                            MirrorPreferenceHelper.getContext().unbindService(downloadXS1UpgradePackageServiceConnection);
                        } catch (Exception e) {
                            SGLog.msg("UpdateInfoManagerdownloadXS1UpgradePackage unbindService.." + e.getMessage());
                            SGLog.exception(e);
                        }
                        // Unlike the patch connection, the fields are cleared before the
                        // verification thread starts, and no byte counters are reset since this
                        // path does not use them.
                        isDownloadXS1UpgradePackageBindService = false;
                        downloadXS1UpgradePackageServiceConnection = null;
                        downloadDevUpdatePackageState = false;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                String zipFilePath = zipFolderPath + File.separator + zipFileName;
                                // Length is checked against XS1Url as it is when the thread runs,
                                // and the MD5 against the zip file built from the stored folder
                                // and name.
                                if (checkDownloadFileIsFull(XS1Url, totalSize) &&
                                        checkDownloadFileMd5IsEquals(zipFilePath, imageFileMd5Value)) {
                                    SGLog.msg("downloadXS1UpgradePackage download zip success.....");
                                    if (!TextUtils.isEmpty(saveDownloadDeviceInfo)) {
                                        MirrorPreferenceHelper.saveDownloadDeviceInfo(saveDownloadDeviceInfo);
                                    }
                                    if (downloadWebServiceDevFirmwareInterface != null) {
                                        downloadWebServiceDevFirmwareInterface.onProgress(currentSize, totalSize);
                                    }
                                    //本地版本有值需要判断
                                    String currentDeviceVersion = MirrorPreferenceHelper.currentDeviceVersion;
                                    if (!TextUtils.isEmpty(currentDeviceVersion) && !TextUtils.isEmpty(saveDownloadDeviceInfo)) {
                                        String[] split = saveDownloadDeviceInfo.split("_");
                                        if (split != null && split.length == 3) {
                                            String serviceFirmwareVersion = split[0];
                                            SGLog.msg("isSendBroadcast serviceXS1Version==" + serviceFirmwareVersion);
                                            if (isUpateDevice(serviceFirmwareVersion, currentDeviceVersion)) {
                                                SGLog.msg("isSendBroadcast serviceXS1Version show red round......");
                                                // Cleared again on the worker thread just before the
                                                // update-available broadcast.
                                                downloadDevUpdatePackageState = false;
                                                sendIsNoUpdateBroadcast(true);
                                            }
                                        }
                                    }
                                } else {
                                    SGLog.msg("downloadXS1UpgradePackage fail  download file totalSize is not full delete file.....");
                                    imageAndPatchDownloadService.deleteFile();
                                    if (downloadWebServiceDevFirmwareInterface != null) {
                                        downloadWebServiceDevFirmwareInterface.downloadFailed();
                                    }
                                }
                            }
                        }).start();

                    }
                    // Failure clears the running flag and unbinds if still bound; the saved record
                    // and any partial file are left as they are.
                    if (state == DownloadManager.STATUS_FAILED) {
                        if (downloadWebServiceDevFirmwareInterface != null) {
                            downloadWebServiceDevFirmwareInterface.downloadFailed();
                        }
                        downloadDevUpdatePackageState = false;
                        SGLog.msg("downloadXS1UpgradePackage failed..............");
                        try {
                            if (isDownloadXS1UpgradePackageBindService) {
                                isDownloadXS1UpgradePackageBindService = false;
                                MirrorPreferenceHelper.getContext().unbindService(downloadXS1UpgradePackageServiceConnection);
                            }
                        } catch (Exception e) {
                            SGLog.msg("UpdateInfoManager downloadXS1UpgradePackage failed.." + e.getMessage());
                            SGLog.exception(e);
                        }
                        downloadXS1UpgradePackageServiceConnection = null;
                    }
                }
            });
            imageAndPatchDownloadService.downloadUpdateFile();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    }

    /**
     * Carries the Context that bound DownloadAppService, because unbindService must be called on
     * the same context that made the bind.
     */
    class DownloadAppServiceConnection implements ServiceConnection {

        private Context context;

        public DownloadAppServiceConnection(Context context) {
            this.context = context;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            DownloadAppService appService = ((DownloadAppService.DownloadBinder) service).getService();
            appService.setOnProgressListener(new DownloadAppService.OnProgressListener() {
                @Override
                public void onProgress(int currentSize, int totalSize, float progress, int state) {
                    SGLog.msg("UpdateInfoManagerdownloadApp currentSize：" + currentSize);
                    // Progress is scaled to the 0 to 100 range set in startUpdate; a progress of
                    // 0.25 shows as 25.
                    progressDialog.setProgress((int) (progress * 100));
                    // Shows bytes as text, for example current size over total size, both
                    // formatted by StringUtils.getDataSize.
                    progressDialog.setMessage(StringUtils.getDataSize(currentSize) + "/" + StringUtils.getDataSize(totalSize));
                    // On completion the service is unbound and the dialog is closed; this listener
                    // itself takes no further step with the APK.
                    if (progress == DownloadAppService.UNBIND_SERVICE && isDownloadAppBindService) {
                        try {
                            context.unbindService(downloadAppServiceConnection);
                        } catch (Exception e) {
                            SGLog.exception(e);
                        }
                        isDownloadAppBindService = false;
                        SGLog.msg("UpdateInfoManagerdownloadApp success..........");
                        if (progressDialog != null) progressDialog.dismiss();
                    }
                    // On failure the dialog is dismissed and the bind released if still held; no
                    // retry is started.
                    if (state == DownloadManager.STATUS_FAILED) {
                        SGLog.msg("UpdateInfoManagerdownloadApp failed..........................");
                        if (progressDialog != null) progressDialog.dismiss();
                        try {
                            if (isDownloadAppBindService) {
                                isDownloadAppBindService = false;
                                try {
                                    context.unbindService(downloadAppServiceConnection);
                                } catch (Exception e) {
                                    SGLog.exception(e);
                                }
                            }
                        } catch (Exception e) {
                            SGLog.msg("UpdateInfoManagerdownloadApp failed.." + e.getMessage());
                            SGLog.exception(e);
                        }
                    }
                }
            });
            appService.downloadApk();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    }

    /**
     * 检查升级包文件和md5
     *
     * @return ：是否下载完成的一致 true：一致
     */
    public boolean isCheckedImageFileAndPatchFileMd5() {
        // Rebuilds the gz patch path from the saved record and checks that the file is still there
        // and that its MD5 matches the server's current value. Only the gz name is checked, so a
        // package saved under another file name returns false here. Any exception, for example
        // from a null record, also returns false.
        try {
            String saveDownloadDeviceInfo = MirrorPreferenceHelper.getDownloadDeviceInfo();
            String[] split = saveDownloadDeviceInfo.split("_");
            String patchPath = StorageUtils.DEF_DLD_FIRMWARE_PATH + File.separator + saveDownloadDeviceInfo + ".gz";
            File patchFile = new File(patchPath);
            boolean exists = patchFile.exists();
            if (!exists) {
                SGLog.msg("local save device firmware file is delete...");
                return false;
            }
            // Calling this can switch MirrorPreferenceHelper vid/pid to the fallback device, as in
            // getCurrentDeviceInfoBean.
            Map<MapKey, String> currentWebDeviceInfo = getCurrentWebDeviceInfo();
            if (currentWebDeviceInfo == null) {
                SGLog.msg("isCheckedImageFileAndPatchFileMd5 getCurrentWebDeviceInfo is null.....");
                return false;
            }
            //服务器的
            String jsonImgFileMd5Value = currentWebDeviceInfo.get(MapKey.KEY_IMAGEFILEMD5VALUE);
            // If the server lists no MD5 for the selected version, checkDownloadFileMd5IsEquals
            // returns true and only the file's existence was checked.
            boolean imgFileMd5IsEquals = checkDownloadFileMd5IsEquals(patchPath, jsonImgFileMd5Value);
            SGLog.msg("isCheckedImageFileAndPatchFileMd5 ,imgFileMd5IsEquals====" + imgFileMd5IsEquals);
            return imgFileMd5IsEquals;
        } catch (Exception e) {
            SGLog.msg("isCheckedImageFileAndPatchFileMd5 error.....");
            SGLog.exception(e);
        }
        return false;
    }

    /**
     * Converts a fixed hex literal to bytes with hexStr2bytes and prints them as signed decimal
     * values, then prints the same bytes in reverse order.
     */
    public static void main(String[] args) {


        byte[] bytes = hexStr2bytes("3F0000008015");
        byte[] reversedBytes = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            System.out.print(bytes[i] + ",");
            // Fills the reversed array from the last element of bytes backward in the same loop
            // that prints the originals.
            reversedBytes[i] = bytes[bytes.length - 1 - i];
        }
        System.out.println("");
        for (int i = 0; i < reversedBytes.length; i++) {
            System.out.print(reversedBytes[i] + ",");
        }
    }

    /**
     * Turns a hex string into bytes, two characters per byte. An odd length gets a leading "0", so
     * "ABC" becomes "0ABC" and gives 0x0A and 0xBC, which prints as 10 and -68 because Java bytes
     * are signed. A character outside 0-9, a-f or A-F throws NumberFormatException.
     */
    public static byte[] hexStr2bytes(String sHex) {
        String sTmp;
        if (sHex.length() % 2 != 0) {
            sTmp = "0" + sHex;   //奇数补0
        } else {
            sTmp = sHex;
        }
        char[] chars = sTmp.toCharArray();
        byte[] baRet = new byte[chars.length / 2];
        int len = 0;
        int pos = 0;
        for (; len < baRet.length; len++) {
            // Each pair is parsed base 16 into an int from 0 to 255, and the cast to byte maps
            // values above 127 to negatives.
            baRet[len] = (byte) Integer.parseInt(String.valueOf(new char[]{
                    chars[pos++], chars[pos++]
            }), 16);

        }
        return baRet;
    }

    /**
     * Optional progress receiver; every use is null-checked. It is called from service callbacks
     * and from the verification worker threads, so an implementation that touches UI must switch
     * threads itself.
     */
    private DownloadWebServiceDevFirmwareInterface downloadWebServiceDevFirmwareInterface;

    /**
     * onProgress receives byte counts as floats, current and total; downloadFailed is called on a
     * service failure state or when length or MD5 verification fails.
     */
    public interface DownloadWebServiceDevFirmwareInterface {
        void onProgress(float currentSize, float totalSize);

        void downloadFailed();
    }

    public void setDownloadWebServiceDevFirmwareInterface(DownloadWebServiceDevFirmwareInterface downloadWebServiceDevFirmwareInterface) {
        this.downloadWebServiceDevFirmwareInterface = downloadWebServiceDevFirmwareInterface;
    }

    /**
     * Returns the server's Content-Length for the URL, which HttpURLConnection gives as -1 when
     * unknown, or 0 when the request throws. The patch listener reports progress only when this
     * value is above 0.
     */
    private int getDownloadFileLength(String downloadPatchUrl) {
        try {
            URL url = new URL(downloadPatchUrl);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            int length = urlConnection.getContentLength();
            urlConnection.disconnect();
            return length;
        } catch (Exception e) {
            SGLog.msg("getDownloadFileLength error.....fileUrl=" + downloadPatchUrl);
            SGLog.exception(e);
        }
        return 0;
    }
}
