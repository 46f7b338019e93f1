/*
 * Process-wide holder of the online update state. The first instance() call builds the manager,
 * which creates an UpdateInfoManager and a MainPresenter and attaches itself as that presenter's
 * view. It then sets RetrofitClient's static endpoint fields from RetrofitClient.ISDEBUG and
 * requests app update info, device update info and device version history. Results return through
 * onSuccess, which dispatches on the response type and stores each in UpdateInfoManager, flipping
 * RetrofitClient's web-server flags for app info. The device-upgrade flag sits behind synchronized
 * accessors and is mirrored into MirrorPreferenceHelper.
 */
package com.galdalor.mirror.manager;

import android.content.Context;

import com.galdalor.mirror.MainApplication;
import com.galdalor.mirror.bean.HistoryDevVerBean;
import com.galdalor.mirror.bean.ResponseBean;
import com.galdalor.mirror.bean.UpdateAppInfoBean;
import com.galdalor.mirror.bean.UpdateDeviceInfoBean;
import com.galdalor.mirror.bean.UpdateLogBean;
import com.galdalor.mirror.contract.MainContract;
import com.galdalor.mirror.net.RetrofitClient;
import com.galdalor.mirror.presenter.MainPresenter;
import com.galdalor.screenrecorder.CtrlCenter;
import com.galdalor.screenrecorder.MirrorPreferenceHelper;
import com.galdalor.screenrecorder.SGLog;
import com.galdalor.screenrecorder.util.ToastUtil;
import com.uber.autodispose.AutoDisposeConverter;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

public class MainManager implements MainContract.View{
    private static final String TAG = MainManager.class.getSimpleName();
    /**
     * Built on the first instance() call under a class-level lock with a second null check, so
     * concurrent first callers create it once.
     */
    private static MainManager instance;
    private static Context mContext;
    private CtrlCenter ctrlCenter;
    /**
     * Cleared by onError whenever a request fails.
     */
    public static boolean isGetDataSuccess = false;
    private UpdateInfoManager mUpdateAppManager; //在线升级管理
    private MainPresenter mainPresenter;
    private boolean isDeviceUpgrade;//设备正在升级固件

    public MainPresenter getMainPresenter(){
        return mainPresenter;
    }

    public static MainManager instance() {
        if (instance == null) {
            synchronized (MainManager.class) {
                if (instance == null) {
                    instance = new MainManager();
                    // init reads MainApplication.getContext(), which stays null until
                    // MainApplication.onCreate assigns it, so the first call must come after that
                    // point.
                    instance.init(MainApplication.getContext());
                }
            }
        }
        return instance;
    }

    public synchronized boolean isDeviceUpgrade(){
        return isDeviceUpgrade;
    }

    /**
     * Writes both the field and MirrorPreferenceHelper.IsDeviceUpgradeing under the same lock,
     * keeping the two in step for readers of either.
     */
    public synchronized void setDeviceUpgrade(boolean deviceUpgrade) {
        isDeviceUpgrade = deviceUpgrade;
        MirrorPreferenceHelper.IsDeviceUpgradeing = deviceUpgrade;
    }


    public void init(Context context) {
        ToastUtil.init();
        mContext = context;
        mUpdateAppManager = new UpdateInfoManager();
        mainPresenter = new MainPresenter();
        // Attached before any request is issued, so results have a view to reach.
        mainPresenter.attachView(this);
        // The endpoint statics are assigned before requestServiceData sends the first requests;
        // the debug branch leaves NGINX_SERVICE_BACKUP at whatever value it already held.
        if(RetrofitClient.ISDEBUG){
            RetrofitClient.OSS_SERVICE = "https://files.example";
            RetrofitClient.BASE_URL = RetrofitClient.OSS_SERVICE;
            RetrofitClient.NGINX_SERVICE = "https://api-debug.example:8332";
        }else {
            RetrofitClient.OSS_SERVICE = "https://files.example";
            RetrofitClient.BASE_URL = RetrofitClient.OSS_SERVICE;
            RetrofitClient.NGINX_SERVICE = "https://shop.example:8342";
            RetrofitClient.NGINX_SERVICE_BACKUP = "https://shop-backup.example:8342";
        }
        requestServiceData();
    }

    /**
     * Sends three separate requests whose results each arrive through onSuccess or onError; the
     * update log is not requested here.
     */
    public void requestServiceData() {
        mainPresenter.getUpdateAppInfo();
        mainPresenter.getUpdateDeviceInfo();
        mainPresenter.getHistoryDevVer();
    }

    @Override
    public void showLoading() {

    }

    @Override
    public void hideLoading() {

    }

    @Override
    public void onError(Throwable e) {
        // Logs the message and the full stack trace, captured as a string through StringWriter and
        // PrintWriter, then marks data retrieval as failed.
        SGLog.msg(TAG + "    error :  " + e.getMessage());
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        SGLog.err(sw.toString() + "\n");
        isGetDataSuccess = false;
    }

    @Override
    public void onSuccess(ResponseBean result, String deviceId, String version1, String version2) {
        // The deviceId, version1 and version2 arguments are unused here; only the runtime type of
        // result picks the branch.
        if (result instanceof UpdateAppInfoBean) {
            UpdateAppInfoBean updateAppInfoBean = (UpdateAppInfoBean) result;
            List<UpdateAppInfoBean.AppInfoBean> appInfoLists = updateAppInfoBean.getAndroid();
            UpdateAppInfoBean.AppInfoBean currentAppInfo = null;
            // Takes the first entry whose client name equals this app's package name; if none
            // matches, currentAppInfo stays null and nothing is stored.
            for (UpdateAppInfoBean.AppInfoBean appInfoBean : appInfoLists) {
                if (appInfoBean.getClientName().equals(mContext.getPackageName())) {
                    currentAppInfo = appInfoBean;
                    break;
                }
            }
            if (currentAppInfo != null) {
                int curentAppCode = MirrorPreferenceHelper.APPCODE;
                UpdateAppInfoBean.AppInfoBean.AppDataBean appInfoDataBean = currentAppInfo.getData();
                // A version code below the server's minimum supported version turns the web server
                // off and returns before storing any app data. For example, APPCODE 5 with a
                // minimum of 7 sets ISUSEINGWEBSERVER to false, while APPCODE 7 passes.
                if (curentAppCode < appInfoDataBean.getMinServiceSupportVersion()) {
                    RetrofitClient.ISUSEINGWEBSERVER = false;
                    SGLog.msg("current app code is old not using webserver.......");
                    return;
                }
                // On the supported path the public-beta stop flag is cleared and the app data
                // stored before the web server is marked in use.
                RetrofitClient.ISSTOPUSEPUBLICBETA = false;
                mUpdateAppManager.setAppDataBean(appInfoDataBean);
                RetrofitClient.ISUSEINGWEBSERVER = true;

            } else {
                SGLog.msg("currentAppInfo is null...... ");
            }
        } else if (result instanceof UpdateDeviceInfoBean) {
            // Device info and version history are stored without checking the response code,
            // unlike the update log below.
            UpdateDeviceInfoBean updateDeviceInfoBean = (UpdateDeviceInfoBean) result;
            mUpdateAppManager.setUpdateDeviceInfoBean(updateDeviceInfoBean);
        } else if (result instanceof HistoryDevVerBean) {
            HistoryDevVerBean historyDevVerBean = (HistoryDevVerBean) result;
            mUpdateAppManager.setHistoryDevVerBean(historyDevVerBean);
        } else if(result instanceof UpdateLogBean){
            UpdateLogBean updateLogBean = (UpdateLogBean)result;
            int code = updateLogBean.getCode();
            String errmsg = updateLogBean.getErrmsg();
            // Only a log carrying the success code replaces the stored one; otherwise its error
            // message is logged.
            if(code == MirrorPreferenceHelper.CODE_SUCCESS) {
                mUpdateAppManager.setUpdateLogBean(updateLogBean);
            }else {
                SGLog.msg("--updateLogBean--result---"+errmsg);
            }
        } else {
            SGLog.msg(TAG +"onSuccess msg : "+result.getErrmsg());
        }
    }

    public UpdateInfoManager getUpdateAppManager() {
        return mUpdateAppManager;
    }

    /**
     * Re-requests only the app update info, leaving the stored device and history data as they
     * are.
     */
    public void getUpdateAppInfo() {
        mainPresenter.getUpdateAppInfo();
    }

    /**
     * Only clears the static reference; the next instance() call creates and initialises a new
     * manager, sending its requests again.
     */
    public void shutdown() {
        SGLog.msg(TAG  + "-------------GAMEHALL shutdown-------------");
        instance = null;
    }

    @Override
    public <T> AutoDisposeConverter<T> bindAutoDispose() {
        return null;
    }

}
