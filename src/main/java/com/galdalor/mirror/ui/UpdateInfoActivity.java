/*
 * Shows the app version and firmware update status screen and starts the requests whose results
 * the log screens depend on. On setup it attaches a MainPresenter and asks it for app info, device
 * info and the update log; onSuccess stores each answer in the shared UpdateInfoManager. The
 * marker view and hint for each row follow the static flags MirrorPreferenceHelper.isUpdateApp and
 * isFirmwareUpdate, and the firmware row is redrawn whenever a CHANGEVIEWSTATEACTION broadcast
 * arrives, which sendIsNoUpdateBroadcast sends after changing its flag. Taps on the rows start the
 * app update check, open the firmware upgrade screen, or open the log screen, the last only when
 * the manager holds a log.
 */
package com.galdalor.mirror.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.galdalor.mirror.R;
import com.galdalor.mirror.base.BaseMvpActivity;
import com.galdalor.mirror.bean.ResponseBean;
import com.galdalor.mirror.bean.UpdateAppInfoBean;
import com.galdalor.mirror.bean.UpdateDeviceInfoBean;
import com.galdalor.mirror.bean.UpdateLogBean;
import com.galdalor.mirror.contract.MainContract;
import com.galdalor.mirror.manager.DeviceUpdateManage;
import com.galdalor.mirror.manager.MainManager;
import com.galdalor.mirror.manager.UpdateInfoManager;
import com.galdalor.mirror.presenter.MainPresenter;
import com.galdalor.screenrecorder.MirrorPreferenceHelper;
import com.galdalor.screenrecorder.RecordingActivity;
import com.galdalor.screenrecorder.SGLog;
import com.galdalor.screenrecorder.util.StatusBarUtil;
import com.galdalor.screenrecorder.util.ToastUtil;
import com.galdalor.screenrecorder.util.Utils;

import java.util.List;

public class UpdateInfoActivity extends BaseMvpActivity<MainPresenter> implements MainContract.View {

    @BindView(R.id.update_info_back)
    LinearLayout updateInfoBack;
    @BindView(R.id.update_info_app_version_layout)
    RelativeLayout updateInfoAppVersionLayout;
    @BindView(R.id.update_info_firmware_layout)
    RelativeLayout updateInfoFirmwareLayout;
    @BindView(R.id.update_info_app_log)
    RelativeLayout updateAppLogLayout;
    @BindView(R.id.update_info_device_log)
    RelativeLayout updateDeviceLogLayout;
    @BindView(R.id.update_info_app_version)
    TextView updateInfoAppVersion;
    @BindView(R.id.update_info_firmware_version)
    TextView updateInfoFirmwareVersion;
    @BindView(R.id.update_info_app_update_hint)
    TextView updateInfoAppUpdateHint;
    @BindView(R.id.update_info_firmware_update_hint)
    TextView updateInfoFirmwareUpdateHint;
    @BindView(R.id.update_info_app_roundview)
    View updateInfoAppRoundview;
    @BindView(R.id.update_info_firmware_roundview)
    View updateInfoFirmwareRoundview;
    /**
     * Set to this activity in onCreate and passed on wherever a Context is needed, such as the
     * version name lookup and the app update check.
     */
    private Context context;
    private DeviceUpdateManage deviceInfoManage;
    private MainPresenter mainPresenter;
    private UpdateInfoManager mUpdateAppManager;
    /**
     * Registered in initView and unregistered in onDestroy; the null check there covers an
     * activity destroyed before initView ran.
     */
    private MyReceiver myReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so it is already set for any code the base class runs
        // during that call.
        context = this;
        super.onCreate(savedInstanceState);
        ButterKnife.bind(this);
        StatusBarUtil.setTransparent(this);
        StatusBarUtil.setStatusBarAndNavigationColor(this, true);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_update_info;
    }

    /**
     * The three requests report back through onSuccess, while the two row states set just after
     * read only the static flags, so they show whatever those flags held when the screen opened.
     */
    @Override
    public void initView() {
        mUpdateAppManager = MainManager.instance().getUpdateAppManager();
        deviceInfoManage = DeviceUpdateManage.getInstance();
        mainPresenter = new MainPresenter();
        mainPresenter.attachView(this);
        mainPresenter.getUpdateAppInfo();
        mainPresenter.getUpdateDeviceInfo();
        mainPresenter.getUpdateLog();
        setAppVersionLayout();
        chaneDeviceVerLayoutState();

        myReceiver = new MyReceiver();
        IntentFilter intentFilter = new IntentFilter();
        // Only the firmware row listens for changes; in this class the app row is drawn once,
        // here, and not refreshed while the screen stays open.
        intentFilter.addAction(MirrorPreferenceHelper.CHANGEVIEWSTATEACTION);
        registerReceiver(myReceiver, intentFilter);

    }

    /**
     * Puts the running version name after the curr_version label, and shows the marker and hint
     * only while isUpdateApp is true.
     */
    private void setAppVersionLayout() {
        String currVerStr = Utils.getVersionName(context);
        updateInfoAppVersion.setText(getString(R.string.curr_version) + currVerStr);
        if (MirrorPreferenceHelper.isUpdateApp) {
            updateInfoAppRoundview.setVisibility(View.VISIBLE);
            updateInfoAppUpdateHint.setVisibility(View.VISIBLE);
        } else {
            updateInfoAppRoundview.setVisibility(View.GONE);
            updateInfoAppUpdateHint.setVisibility(View.GONE);
        }
    }

    @Override
    public void showLoading() {

    }

    @Override
    public void hideLoading() {

    }

    @Override
    public void onError(Throwable e) {

    }

    /**
     * All three requests share this callback, so it dispatches on the runtime type of the
     * response; any other type is only logged with its errmsg.
     */
    @Override
    public void onSuccess(ResponseBean response, String type, String identify, String identifyType) {
        if (response instanceof UpdateAppInfoBean) {
            List<UpdateAppInfoBean.AppInfoBean> appInfoBeans = ((UpdateAppInfoBean) response).getAndroid();
            UpdateAppInfoBean.AppInfoBean currentAppInfo = null;
            // Picks the first entry whose client name equals this app's package name. With entries
            // for two different packages, only the one matching getPackageName() is stored; with
            // no match nothing is stored and a message is logged.
            for (UpdateAppInfoBean.AppInfoBean appInfoBean : appInfoBeans) {
                if (appInfoBean.getClientName().equals(getPackageName())) {
                    currentAppInfo = appInfoBean;
                    break;
                }
            }
            if (currentAppInfo != null) {
                UpdateAppInfoBean.AppInfoBean.AppDataBean dataBean = currentAppInfo.getData();
                mUpdateAppManager.setAppDataBean(dataBean);
            } else {
                SGLog.msg("UpdateInfoActivity  currentAppInfo is null...... ");
            }
        } else if (response instanceof UpdateDeviceInfoBean) {
            UpdateDeviceInfoBean updateDeviceInfoBean = (UpdateDeviceInfoBean) response;
            mUpdateAppManager.setUpdateDeviceInfoBean(updateDeviceInfoBean);
        } else if (response instanceof UpdateLogBean) {
            UpdateLogBean updateLogBean = (UpdateLogBean) response;
            int code = updateLogBean.getCode();
            String result = updateLogBean.getErrmsg();
            // The log is kept only when its code equals CODE_SUCCESS. After a failed answer the
            // log rows in onClick find no bean, unless one was stored earlier, and show the
            // request_server_error toast.
            if (code == MirrorPreferenceHelper.CODE_SUCCESS) {
                mUpdateAppManager.setUpdateLogBean(updateLogBean);
            } else {
                SGLog.msg("--updateLogBean--result---" + result);
            }
        } else {
            SGLog.msg("reportedData  msg : " + response.getErrmsg());
        }

    }

    private void chaneDeviceVerLayoutState() {
        if (MirrorPreferenceHelper.isFirmwareUpdate) {
            updateInfoFirmwareRoundview.setVisibility(View.VISIBLE);
            updateInfoFirmwareUpdateHint.setVisibility(View.VISIBLE);
        } else {
            updateInfoFirmwareRoundview.setVisibility(View.GONE);
            updateInfoFirmwareUpdateHint.setVisibility(View.GONE);
        }
    }

    /**
     * The flag is changed before sending so that every registered MyReceiver, including this
     * activity's own, redraws from the new value.
     */
    public void sendIsNoUpdateBroadcast(boolean isUpdate) {
        /** 记录固件是否可更新，并发送广播刷新固件更新提示 */
        MirrorPreferenceHelper.isFirmwareUpdate = isUpdate;
        Intent mIntent = new Intent(MirrorPreferenceHelper.CHANGEVIEWSTATEACTION);
        sendBroadcast(mIntent);
    }

    @OnClick({R.id.update_info_back, R.id.update_info_app_version_layout, R.id.update_info_firmware_layout,
            R.id.update_info_app_log, R.id.update_info_device_log})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.update_info_back:
                // Back opens RecordingActivity in a new task and then closes this screen, instead
                // of simply returning to the previous activity.
                Intent intent = new Intent(this, RecordingActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
                break;
            case R.id.update_info_app_version_layout:
                UpdateInfoManager updateAppManager = MainManager.instance().getUpdateAppManager();
                updateAppManager.checkAppIsUpdate(true, context);
                break;
            case R.id.update_info_firmware_layout:
                Intent mIntent = new Intent(this, DeviceUpgradeActivity.class);
                startActivity(mIntent);
                break;
            // Both log rows need the same stored UpdateLogBean. They differ only in the UPDATETYPE
            // extra, UPDATEAPPLOG or UPDATEDEVICELOG, that they pass to UpdateLogInfoActivity.
            case R.id.update_info_app_log:
                UpdateInfoManager appLogUpdateManager = MainManager.instance().getUpdateAppManager();
                if (appLogUpdateManager != null) {
                    UpdateLogBean updateLogBean = appLogUpdateManager.getUpdateLogBean();
                    if (updateLogBean != null) {
                        Intent mIntentAppLog = new Intent(this, UpdateLogInfoActivity.class);
                        mIntentAppLog.putExtra(UpdateLogInfoActivity.UPDATETYPE, UpdateLogInfoActivity.UPDATEAPPLOG);
                        startActivity(mIntentAppLog);
                    } else {
                        // A null bean happens, for example, when the log request has not answered
                        // or did not return CODE_SUCCESS, so the user gets a server error toast
                        // instead of the log screen.
                        ToastUtil.getInstance().threadToastMyView(getString(R.string.request_server_error));
                        SGLog.msg("UpdateInfoActivity UpdateLogBean is null.............");
                    }
                } else {
                    SGLog.msg("UpdateInfoActivity updateAppManager is null.............");
                }
                break;
            case R.id.update_info_device_log:
                UpdateInfoManager deviceLogUpdateManager = MainManager.instance().getUpdateAppManager();
                if (deviceLogUpdateManager != null) {
                    UpdateLogBean updateLogBean = deviceLogUpdateManager.getUpdateLogBean();
                    if (updateLogBean != null) {
                        Intent mIntentAppDevice = new Intent(this, UpdateLogInfoActivity.class);
                        mIntentAppDevice.putExtra(UpdateLogInfoActivity.UPDATETYPE, UpdateLogInfoActivity.UPDATEDEVICELOG);
                        startActivity(mIntentAppDevice);
                    } else {
                        ToastUtil.getInstance().threadToastMyView(getString(R.string.request_server_error));
                        SGLog.msg("UpdateInfoActivity UpdateLogBean is null.............");
                    }
                } else {
                    SGLog.msg("UpdateInfoActivity updateAppManager is null.............");
                }
                break;
        }
    }

    /**
     * Unregisters the receiver so broadcasts no longer reach views of a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (myReceiver != null) {
            unregisterReceiver(myReceiver);
        }
    }

    /**
     * As an inner class it calls chaneDeviceVerLayoutState on the enclosing activity, redrawing
     * the firmware row from the current isFirmwareUpdate value.
     */
    class MyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // 根据固件更新状态刷新提示
            chaneDeviceVerLayoutState();
        }
    }
}
