/*
 * Handles device-info replies from CtrlCenter and holds the firmware version arithmetic used
 * during device upgrades. After init registers a callback, each ClientMessage.ReplyDeviceInfo is
 * posted to a Handler and processed on that handler's thread. There the device id, resolution
 * index and firmware version are saved to MirrorPreferenceHelper, and the version goes to
 * UpdateInfoManager.checkedDeviceUpdateState. The remaining methods start the upgrade through
 * CtrlCenter, compare dotted version strings segment by segment, size an upgrade timeout and
 * broadcast view-state changes.
 */
package com.galdalor.mirror.manager;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.galdalor.screenrecorder.ClientMessage;
import com.galdalor.screenrecorder.CtrlCenter;
import com.galdalor.screenrecorder.MirrorPreferenceHelper;
import com.galdalor.screenrecorder.SGLog;

public class DeviceUpdateManage {
    private static final String TAG = DeviceUpdateManage.class.getSimpleName();
    private Context mContext;
    private UpdateInfoManager updateInfoManager;
    /**
     * Created lazily by getInstance; the private constructor leaves that as the only way to obtain
     * one.
     */
    private static DeviceUpdateManage instance;
    /**
     * Message.what tag that routes device-info replies through handler.
     */
    private final int DEVICEINFORESPONSE = 5;

    public static DeviceUpdateManage getInstance() {
        if (null == instance) {
            instance = new DeviceUpdateManage();
        }
        return instance;
    }

    /**
     * Must run before any device-info reply arrives, because it sets updateInfoManager, which
     * checkDeviceIsUpdate dereferences.
     */
    public void init(Context context) {
        mContext = context;
        CtrlCenter.getInstance().setResponeDeviceInfoInterface(new CtrlCenter.ResponeDeviceInfoInterface() {
            @Override
            public void onResponeDeviceInfo(ClientMessage.ReplyDeviceInfo replyDeviceInfo) {
                // The reply is not processed inside the callback; it is wrapped in a Message and
                // handled later on handler's looper thread.
                Message message = handler.obtainMessage();
                message.what = DEVICEINFORESPONSE;
                message.obj = replyDeviceInfo;
                handler.sendMessage(message);
            }
        });
        updateInfoManager = MainManager.instance().getUpdateAppManager();
    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the singleton, so
     * getInstance must first be called on a thread that has a looper.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case DEVICEINFORESPONSE:
                    ClientMessage.ReplyDeviceInfo information = (ClientMessage.ReplyDeviceInfo) msg.obj;
                    // A null payload is dropped without any further action.
                    if (information != null) {
                        checkDeviceIsUpdate(information);
                    }
                    break;
            }
        }
    };

    private void checkDeviceIsUpdate(ClientMessage.ReplyDeviceInfo replyDeviceInfo) {
        MirrorPreferenceHelper.saveDeviceId(replyDeviceInfo.devId);
        int index = replyDeviceInfo.resolutionIndex;
        // A negative resolution index is replaced by 4 before saving, so the stored index is never
        // negative.
        if(index < 0){
            index = 4;
        }
        MirrorPreferenceHelper.saveResolutionIndex(index);
        String devCurrentFirmwareVersion = replyDeviceInfo.devVer;
        MirrorPreferenceHelper.currentDeviceVersion = devCurrentFirmwareVersion;
        SGLog.msg("devCurrentFirmwareVersion----------==" + devCurrentFirmwareVersion);
        updateInfoManager.checkedDeviceUpdateState(devCurrentFirmwareVersion, false);
    }

    private DeviceUpdateManage() {
    }

    public void writeFirmwareToDevice() {
        try {
            CtrlCenter.getInstance().startUpgradeDevice();
        } catch (Exception e) {
            sendIsNoUpdateBroadcast(false);
            SGLog.msg("writeFirmwareToDevice\n" + e.getMessage());
            SGLog.exception(e);
        }
    }

    /**
     * 设备升级，判断最新版本和当前版本的差异，从哪段开始更新
     * return 0 is all update
     */
    public int updateDeviceIndex(String srcLatestVersion, String currentVersion) {
        // Returns the first segment index where the latest version is numerically greater than the
        // current one, comparing only segments both strings have. Latest 2.3.5 against current
        // 2.1.9 gives 1. Latest 2.0.9 against 2.5.1 gives 2, since a smaller segment does not stop
        // the scan. Latest 2.3.5 against 2.3 gives 0, because the scan ends at the third segment.
        // Equal versions or a non-numeric segment also give 0.
        int index = 0;
        try {
            String[] newFirmwareVersionNum = srcLatestVersion.split("\\.");
            String[] currentFirmwareVersionNum = currentVersion.split("\\.");
            for (int i = 0; i < newFirmwareVersionNum.length; i++) {
                // Stops once the current version runs out of segments, so a shorter current string
                // is never indexed past its end.
                if (i != currentFirmwareVersionNum.length) {
                    if ((Integer.parseInt(newFirmwareVersionNum[i]) > Integer.parseInt(currentFirmwareVersionNum[i]))) {
                        index = i;
                        break;
                    }
                } else {
                    break;
                }
            }
        } catch (Exception e) {
            SGLog.err("updateDeviceIndex is error  " + e.getMessage());
        }
        return index;
    }

    /**
     * 获取升级固件超时的事件
     */
    public int deviceUpgradeTimeout(String srcLatestVersion, String currentVersion) {
        // Base is 40, or 300 when currentDeviceVid is 1 and currentDevicePid is 769; the version
        // comparison then adds 40, 20 or 30.
        int timeout = 40;
        if(MirrorPreferenceHelper.currentDeviceVid == 1 && MirrorPreferenceHelper.currentDevicePid == 769){
            timeout = 300;
        }
        boolean isSoftVerUpdate = false, isUiUpdate = false;
        try {
            String[] newFirmwareVersionNum = srcLatestVersion.split("\\.");
            String[] currentFirmwareVersionNum = currentVersion.split("\\.");
            // Unlike updateDeviceIndex, this scan does not stop at the first greater segment, so
            // both flags can be set by one comparison.
            for (int i = 0; i < newFirmwareVersionNum.length; i++) {
                if (i != currentFirmwareVersionNum.length) {
                    if ((Integer.parseInt(newFirmwareVersionNum[i]) > Integer.parseInt(currentFirmwareVersionNum[i]))) {
                        if (i == 0 || i == 1) {
                            isSoftVerUpdate = true;
                        } else if (i == 2) {
                            isUiUpdate = true;
                        }
                    }
                } else {
                    break;
                }
            }

            // Exactly one increment applies. With base 40, current 1.2.3 against latest 2.0.0
            // gives 80, and 1.2.1 against 1.2.3 gives 60. Equal versions, or a change only past
            // the third segment, give 70.
            if (isSoftVerUpdate) {
                timeout = timeout + 40;
            }
            if (!isSoftVerUpdate && isUiUpdate) {
                timeout = timeout + 20;
            }
            if (!isSoftVerUpdate && !isUiUpdate) {
                timeout = timeout + 30;
            }
            SGLog.msg("deviceInfoManage   timeout===" + timeout);
        } catch (Exception e) {
            SGLog.err("isUpateFirmware is error  " + e.getMessage());
        }
        return timeout;
    }


    /**
     * Stores the flag in the static MirrorPreferenceHelper.isFirmwareUpdate because the intent
     * carries no extras. The flag is updated even when init has not run and no broadcast is sent.
     */
    public void sendIsNoUpdateBroadcast(boolean isupdate) {
        MirrorPreferenceHelper.isFirmwareUpdate = isupdate;
        if (mContext != null) {
            Intent intent = new Intent(MirrorPreferenceHelper.CHANGEVIEWSTATEACTION);
            mContext.sendBroadcast(intent);
        }
    }

}
