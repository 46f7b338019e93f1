/*
 * Screen that walks the user through updating the connected box's firmware in five shown steps:
 * link check, download, write, install and finish. One progress bar is split into 0 to 30 for the
 * download, 30 to 60 for the write and 60 to 100 for the install wait. setViewState checks the
 * mirror link and compares the box's reported version with the server's to decide whether to offer
 * the start button. A click runs upgradeDevFirmware, which reuses a cached package that passes the
 * MD5 check or downloads a new one; writeFirmwareToDevice then sends it through DeviceUpdateManage
 * and starts a one-second timer. The timer advances the bar, fails a stalled write and ends the
 * run when the box reports a version that no longer needs updating or when the tick count reaches
 * timeout. currentState is shared by the callbacks, onResume and the timer to decide which events
 * still matter.
 */
package com.galdalor.mirror.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.galdalor.mirror.R;
import com.galdalor.mirror.base.BaseActivity;
import com.galdalor.mirror.bean.UpdateDeviceInfoBean;
import com.galdalor.mirror.manager.DeviceUpdateManage;
import com.galdalor.mirror.manager.MainManager;
import com.galdalor.mirror.manager.UpdateInfoManager;
import com.galdalor.mirror.ui.myview.HalfProgressBar;
import com.galdalor.screenrecorder.CtrlCenter;
import com.galdalor.screenrecorder.MirrorPreferenceHelper;
import com.galdalor.screenrecorder.SGLog;
import com.galdalor.screenrecorder.util.StatusBarUtil;
import com.galdalor.screenrecorder.util.ToastUtil;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Views are changed on the UI thread: the update manager callbacks, the CtrlCenter callbacks and
 * the Timer each post their view work with runOnUiThread.
 */
public class DeviceUpgradeActivity extends BaseActivity {

    @BindView(R.id.dev_firmware_update_back_img)
    ImageView devFirmwareBackImg;
    @BindView(R.id.dev_firmware_update_back_text)
    TextView devFirmwareBackText;
    /**
     * Container for the back icon and text. Its click finishes the activity; startUpgradeTimer
     * disables it and firmwareUpgradeClose enables it again.
     */
    @BindView(R.id.dev_firmware_update_back)
    LinearLayout backBtn;
    /**
     * Start button. setUpdateBtnView shows it in place of the progress number and sets whether it
     * can be pressed.
     */
    @BindView(R.id.land_dev_firmware_update_text)
    TextView firmwareUpdateTxtBtn;

    @BindView(R.id.dev_firmware_scrollview)
    ScrollView devFirmwareScrollview;
    /**
     * Status line under the steps. setFirmwareUpdateStateTxtView writes into it in white, or in
     * red for errors.
     */
    @BindView(R.id.dev_firmware_update_state_txt)
    TextView firmwareUpdateStateTxt;
    @BindView(R.id.dev_firmware_usb_title_txt)
    TextView devFirmwareUsbTitleTxt;
    @BindView(R.id.dev_firmware_usb_hint_txt)
    TextView devFirmwareUsbHintTxt;
    @BindView(R.id.dev_firmware_usb_state_img)
    ImageView usbStateImg;
    @BindView(R.id.dev_firmware_download_title_txt)
    TextView devFirmwareDownloadTitleTxt;
    @BindView(R.id.dev_firmware_download_hint_txt)
    TextView devFirmwareDownloadHintTxt;
    @BindView(R.id.dev_firmware_download_state_img)
    ImageView downloadStateImg;
    @BindView(R.id.dev_firmware_write_title_txt)
    TextView devFirmwareWriteTitleTxt;
    @BindView(R.id.dev_firmware_write_hint_txt)
    TextView devFirmwareWriteHintTxt;
    @BindView(R.id.dev_firmware_write_state_img)
    ImageView firmwareWriteStateImg;
    @BindView(R.id.dev_firmware_upgrade_title_txt)
    TextView devFirmwareUpgradeTitleTxt;
    @BindView(R.id.dev_firmware_upgrade_hint_txt)
    TextView devFirmwareUpgradeHintTxt;
    @BindView(R.id.dev_firmware_upgrade_state_img)
    ImageView firmwareUpgradeStateImg;
    @BindView(R.id.dev_firmware_finish_title_txt)
    TextView devFirmwareFinishTitleTxt;
    @BindView(R.id.dev_firmware_finish_state_img)
    ImageView firmwareFinishStateImg;

    @BindView(R.id.dev_firmware_usb_help_txt)
    TextView devFirmwareUsbHelpTxt;
    @BindView(R.id.dev_firmware_download_help_txt)
    TextView devFirmwareDownloadHelpTxt;
    @BindView(R.id.dev_firmware_write_help_txt)
    TextView devFirmwareWriteHelpTxt;
    @BindView(R.id.dev_firmware_upgrade_help_txt)
    TextView devFirmwareUpgradeHelpTxt;


    @BindView(R.id.dev_firmware_usb_layout)
    LinearLayout devUpgradeUsbLayout;
    @BindView(R.id.dev_firmware_download_layout)
    LinearLayout devUpgradeDownloadLayout;
    @BindView(R.id.dev_firmware_write_layout)
    LinearLayout devUpgradeWriteLayout;
    @BindView(R.id.dev_firmware_upgrade_layout)
    LinearLayout devUpgradeInProgressLayout;
    @BindView(R.id.dev_firmware_finish_layout)
    LinearLayout devUpgradeFinishLayout;

    /**
     * Holds the numeric progress. It is shown instead of the start button once an update runs or
     * when no update is needed.
     */
    @BindView(R.id.dev_firmware_update_progress_layout)
    LinearLayout progressNumLayout;
    @BindView(R.id.dev_firmware_update_progress_num)
    TextView progressNumTxt;
    /**
     * Receives the integer part of the progress from setProgressViewState.
     */
    @BindView(R.id.dev_firmware_update_progress)
    HalfProgressBar myProgressView;

    /**
     * Set true once writeFirmwareToDevice has started the write and the timer, and set false again
     * in firmwareUpgradeClose. It is public and static, so it can be read without an instance.
     */
    public static boolean IsUpgradeFirmwareing = false;         //是否升级中


    private UpdateDeviceInfoBean updateDeviceInfoBean;
    private UpdateInfoManager mUpdateAppManager;
    private MainManager mainManager;
    private DeviceUpdateManage deviceInfoManage;
    private CtrlCenter ctrlCenter;
    /**
     * Set to this in onCreate; setUpdateBtnView reads its colors through it.
     */
    private Context context;

    /**
     * Stage reached in the run: 0 after each reset in setViewState, then the constants below in
     * order. State 1 covers the download, state 2 the write to the box, state 3 the install wait
     * and state 4 the end, including the case where no update is needed. onResume, the disconnect
     * listener, downloadFailed and the timer each branch on it, so a new stage must be checked in
     * all of them.
     */
    private int currentState = 0;
    private final int UPDATESTATE_USBCONNECTED = 1;
    private final int UPDATESTATE_DOWNLOADFIRMWAREFULL = 2;
    private final int UPDATESTATE_WRITEDATAFULL = 3;
    private final int UPDATESTATE_UPGRADEFULL = 4;

    private boolean isUpdateMcuErrorCode = false;
    /**
     * Set when the link drops during the write. When setViewState later finds the link down, it
     * shows the link error once and clears the flag; onConnected also clears it.
     */
    private boolean isUsbErrorDisconnect = false;               // 判断usb是否是异常断开连接
    private String webServerDeviceVersion = "";                 //服务器端固件版本号
    private int upgradeSum = 0;

    /**
     * Looks passed to setEveryStepViewState. Any other value gets the STATETYPE_DEFAULT look.
     */
    private final int STATETYPE_DEFAULT = 1;
    private final int STATETYPE_FINISH = 2;
    private final int STATETYPE_ERROR = 3;
    private final int STATETYPE_LOADING = 4;

    /**
     * Progress unit: the download fills 0 to 6 units (30), the write 6 to 12 units (60) and the
     * install wait 12 to 20 units (100).
     */
    private int progressScale = 5;
    /**
     * Timer ticks since the last write progress callback; the write listener's onProgress resets
     * it to 0.
     */
    private int writeTimeout = 0;
    /**
     * Null whenever no countdown runs. The posted tick runnable checks for null, so ticks that
     * were queued before cancelTimer do nothing.
     */
    private Timer okTimer = null;
    /**
     * Tick counter: startUpgradeTimer sets it to 1, the first tick raises it to 2, and the run is
     * judged when it equals timeout.
     */
    private int count = 0;
    /**
     * Length of the install wait in ticks of one second. It stays 100 unless deviceUpgradeTimeout
     * returns more than 40: for example 120 gives 120, while 30 leaves the previous value.
     */
    private int timeout = 100;
    /**
     * Seconds shown on the back button, counted down from timeout once per tick.
     */
    private int backCount = 0;

    /**
     * Intent extra key for the boolean that onCreate reads, with false as the default.
     */
    public static final String UPDATEMCUERRORCODE = "updateErrorCode";
    /**
     * True from onCreate until onDestroy; public and static, so it can be read without an
     * instance.
     */
    public static boolean ISOPENUPDATEDEVICEACTIVITY = false;

    @Override
    public int getLayoutId() {
        // Layout that the @BindView fields point into.
        return R.layout.activity_dev_firmware_update;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so context is already set for anything the base class
        // runs from there.
        context = this;
        super.onCreate(savedInstanceState);
        // The @BindView fields stay null until this bind runs.
        ButterKnife.bind(this);
        StatusBarUtil.setTransparent(this);
        SGLog.msg("DeviceUpgradeActivity onCreate..............");

        Intent intent = getIntent();
        isUpdateMcuErrorCode = intent.getBooleanExtra(UPDATEMCUERRORCODE, false);

        ISOPENUPDATEDEVICEACTIVITY = true;
    }

    @Override
    public void initView() {
        // A missing manager or bean closes the screen at once. Only a missing bean also shows the
        // server error toast.
        mainManager = MainManager.instance();
        if (mainManager == null) {
            finish();
            return;
        }
        mUpdateAppManager = mainManager.getUpdateAppManager();
        updateDeviceInfoBean = mUpdateAppManager.getUpdateDeviceInfoBean();
        deviceInfoManage = DeviceUpdateManage.getInstance();
        if (mUpdateAppManager == null || updateDeviceInfoBean == null || deviceInfoManage == null) {
            if (updateDeviceInfoBean == null) {
                ToastUtil.getInstance().threadToastMyView(getString(R.string.request_server_error));
                SGLog.msg("DevFirmwareUpdateActivity mUpdateInfoBean is null.............");
            }
            finish();
            return;
        }
        ctrlCenter = CtrlCenter.getInstance();
        // Link state listener. Only a drop while currentState is UPDATESTATE_DOWNLOADFIRMWAREFULL,
        // the write stage, counts as an error. Drops in other states are ignored here, and drops
        // after the write has finished (states 3 and 4) are expected.
        ctrlCenter.registerIOStateListener(new CtrlCenter.OnIOStateListener() {
            @Override
            public void onConnected() {
                isUsbErrorDisconnect = false;
            }

            @Override
            public void onDisconnected() {
                // Posted to the UI thread because it changes views and reads currentState, which
                // the timer also uses on that thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (currentState != UPDATESTATE_WRITEDATAFULL && currentState != UPDATESTATE_UPGRADEFULL) {
                            if (currentState == UPDATESTATE_DOWNLOADFIRMWAREFULL) {         //写入固件过程中断开视为异常断开
                                isUsbErrorDisconnect = true;
                                // devFirmwareBackImg is non-null only after ButterKnife has bound
                                // the views, so the error is shown only then.
                                if (devFirmwareBackImg != null) {
                                    SGLog.msg("writeing to device registerIOStateListener onDisconnected..............");
                                    writeFirmwareError();
                                }
                            }
                        }

                    }
                });
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the screen on each return only in states 0 and 1, which include an ongoing
        // download. From state 2 on, a write, an install wait or a finished run is left untouched.
        if (currentState != UPDATESTATE_DOWNLOADFIRMWAREFULL && currentState != UPDATESTATE_WRITEDATAFULL && currentState != UPDATESTATE_UPGRADEFULL) {
            SGLog.msg("setViewState  onResume.. currentState=" + currentState);
            setViewState();
        }
    }

    /**
     * Resets every step to its default look, then settles the link step from CtrlCenter. With a
     * protocol version below 2, an empty box version is a link error, and a known version also
     * calls downloadNewDeviceUpdatePackage. With version 2 or above, an empty version means the
     * box hasn't reported yet, so the method runs again a second later. Once a version is known,
     * it is compared with the server's to either enable the start button or show every step
     * finished at 100.
     */
    private void setViewState() {
        currentState = 0;
        setUpdateBtnView(true, false);

        setEveryStepViewState(devFirmwareUsbTitleTxt, devFirmwareUsbHintTxt, usbStateImg, STATETYPE_DEFAULT);
        setEveryStepViewState(devFirmwareDownloadTitleTxt, devFirmwareDownloadHintTxt, downloadStateImg, STATETYPE_DEFAULT);
        setEveryStepViewState(devFirmwareWriteTitleTxt, devFirmwareWriteHintTxt, firmwareWriteStateImg, STATETYPE_DEFAULT);
        setEveryStepViewState(devFirmwareUpgradeTitleTxt, devFirmwareUpgradeHintTxt, firmwareUpgradeStateImg, STATETYPE_DEFAULT);
        setEveryStepViewState(devFirmwareFinishTitleTxt, null, firmwareFinishStateImg, STATETYPE_DEFAULT);
        // Empty text and 0 clear the number and the bar. The number layout itself was already
        // hidden by setUpdateBtnView(true, false) above.
        setProgressViewState("", 0f);
        devUpgradeUsbLayout.setVisibility(View.VISIBLE);
        devUpgradeDownloadLayout.setVisibility(View.VISIBLE);
        devFirmwareDownloadHintTxt.setText(getString(R.string.dev_firmware_update_step_text3_hint));
        devUpgradeWriteLayout.setVisibility(View.VISIBLE);
        devFirmwareWriteHintTxt.setText(getString(R.string.dev_firmware_update_step_text4_hint));
        devUpgradeInProgressLayout.setVisibility(View.VISIBLE);
        devUpgradeFinishLayout.setVisibility(View.VISIBLE);
        // The link step shows as loading until the branches below settle it.
        setEveryStepViewState(devFirmwareUsbTitleTxt, devFirmwareUsbHintTxt, usbStateImg, STATETYPE_LOADING);

        if (CtrlCenter.getInstance().isMirroring()) {
            if (CtrlCenter.getInstance().getProtocolVersion() < 2) {
                if (TextUtils.isEmpty(MirrorPreferenceHelper.currentDeviceVersion)) {
                    SGLog.msg("mirror link is error not return device version..............");
                    setEveryStepViewState(devFirmwareUsbTitleTxt, devFirmwareUsbHintTxt, usbStateImg, STATETYPE_ERROR);
                    setFirmwareUpdateStateTxtView(getString(R.string.dev_firmware_state_usb_link_error), true);
                    return;
                } else {
                    mUpdateAppManager.downloadNewDeviceUpdatePackage();
                    setEveryStepViewState(devFirmwareUsbTitleTxt, devFirmwareUsbHintTxt, usbStateImg, STATETYPE_FINISH);
                    currentState = UPDATESTATE_USBCONNECTED;
                }
            } else {
                if (TextUtils.isEmpty(MirrorPreferenceHelper.currentDeviceVersion)) {
                    SGLog.msg("ble link is error current device version is null...........");
                    setEveryStepViewState(devFirmwareUsbTitleTxt, devFirmwareUsbHintTxt, usbStateImg, STATETYPE_DEFAULT);
                    SGLog.msg("setViewState  ble link is error.. ");
                    firmwareUpdateStateTxt.postDelayed(this::setViewState, 1000);     //the box has not told its version yet: look again in 1 s
                    return;
                } else {
                    setEveryStepViewState(devFirmwareUsbTitleTxt, devFirmwareUsbHintTxt, usbStateImg, STATETYPE_FINISH);
                    currentState = UPDATESTATE_USBCONNECTED;
                }
            }
            // webServerDeviceVersion becomes the target for the rest of the run;
            // upgradeDevFirmware, writeFirmwareToDevice and the timer compare against it.
            UpdateDeviceInfoBean.DeviceInfoBean currentDeviceInfoBean = mUpdateAppManager.getCurrentDeviceInfoBean();
            webServerDeviceVersion = mUpdateAppManager.getWebServerDeviceVer(currentDeviceInfoBean.getVersion(), MirrorPreferenceHelper.currentDeviceVersion);
            upgradeSum = mUpdateAppManager.getUpdateSum(webServerDeviceVersion, MirrorPreferenceHelper.currentDeviceVersion);

            // isUpateDevice decides whether the box needs the update; the timer later uses the
            // same call to tell whether the box has taken it.
            if (mUpdateAppManager.isUpateDevice(webServerDeviceVersion, MirrorPreferenceHelper.currentDeviceVersion)) {
                setUpdateBtnView(true, true);
                setFirmwareUpdateStateTxtView(getString(R.string.dev_firmware_state_start_update), false);
            } else {
                // No update is needed. State 4 also stops onResume from rebuilding the screen.
                currentState = UPDATESTATE_UPGRADEFULL;
                setEveryStepViewState(devFirmwareDownloadTitleTxt, devFirmwareDownloadHintTxt, downloadStateImg, STATETYPE_FINISH);
                setEveryStepViewState(devFirmwareWriteTitleTxt, devFirmwareWriteHintTxt, firmwareWriteStateImg, STATETYPE_FINISH);
                setEveryStepViewState(devFirmwareUpgradeTitleTxt, devFirmwareUpgradeHintTxt, firmwareUpgradeStateImg, STATETYPE_FINISH);
                setEveryStepViewState(devFirmwareFinishTitleTxt, null, firmwareFinishStateImg, STATETYPE_FINISH);

                setUpdateBtnView(false, false);
                progressNumLayout.setVisibility(View.VISIBLE);
                setProgressViewState("100", 100f);
                setFirmwareUpdateStateTxtView(getString(R.string.not_update), false);
            }
        } else {
            // The link is down. A drop flagged during an earlier write shows a red link error
            // once; otherwise a plain prompt to connect is shown.
            if (isUsbErrorDisconnect) {
                isUsbErrorDisconnect = false;
                setEveryStepViewState(devFirmwareUsbTitleTxt, devFirmwareUsbHintTxt, usbStateImg, STATETYPE_ERROR);
                setFirmwareUpdateStateTxtView(getString(R.string.dev_firmware_state_usb_error_unlink), true);
            } else {
                setFirmwareUpdateStateTxtView(getString(R.string.dev_firmware_state_usb_unlink), false);
            }
        }
    }

    private void setFirmwareUpdateStateTxtView(String content, boolean isError) {
        int color;
        if (isError) {
            color = ContextCompat.getColor(this, R.color.red);
        } else {
            color = ContextCompat.getColor(this, R.color.white);
        }
        firmwareUpdateStateTxt.setText(content);
        firmwareUpdateStateTxt.setTextColor(color);
    }

    private void setProgressViewState(String progressTxt, float progress) {
        // Negative progress is ignored. The bar takes the float truncated to an int, so 47.9 shows
        // 47, and the text is supplied separately by the caller.
        if (progress >= 0) {
            progressNumTxt.setText(progressTxt);
            myProgressView.setProgress((int) progress);
        }
    }

    /**
     * 设置升级过程中每一步的状态  title
     *
     * @param stateType
     */
    private void setEveryStepViewState(TextView stepTitle, TextView stepHint, ImageView stepImg, int stateType) {
        // Picks the colors and icon for one step: finish, error, loading, or any other value
        // including STATETYPE_DEFAULT. stepHint may be null, as for the finish step, which has no
        // hint text.
        int textBlackColor;
        int textGrayColor;
        int img;

        if (stateType == STATETYPE_FINISH) {
            textBlackColor = ContextCompat.getColor(this, R.color.home_text_gray);
            textGrayColor = ContextCompat.getColor(this, R.color.home_btn_stroke_color);
            img = R.mipmap.ic_finish_color_img;
        } else if (stateType == STATETYPE_ERROR) {
            textBlackColor = ContextCompat.getColor(this, R.color.red);
            textGrayColor = ContextCompat.getColor(this, R.color.home_text_name_gray);
            img = R.mipmap.ic_error_color_img;
        } else if (stateType == STATETYPE_LOADING) {
            textBlackColor = ContextCompat.getColor(this, R.color.home_radio_text_check);
            textGrayColor = ContextCompat.getColor(this, R.color.home_btn_press_bg);
            img = R.mipmap.ic_loading_color_img;
        } else {  // STATETYPE_DEFAULT
            textBlackColor = ContextCompat.getColor(this, R.color.home_text_black_color);
            textGrayColor = ContextCompat.getColor(this, R.color.home_text_name_gray);
            img = R.mipmap.ic_gray_bg_round;
        }

        stepTitle.setTextColor(textBlackColor);
        if (stepHint != null) {
            stepHint.setTextColor(textGrayColor);
        }
        stepImg.setImageResource(img);
    }


    //设置升级按钮控件
    private void setUpdateBtnView(boolean isShowUpdate, boolean isClick) {
        // The start button and the progress number are never shown together. isClick separately
        // decides whether the button can be pressed, and the button's text is dimmed when it
        // can't.
        if (isShowUpdate) {
            firmwareUpdateTxtBtn.setVisibility(View.VISIBLE);
            progressNumLayout.setVisibility(View.GONE);
        } else {
            firmwareUpdateTxtBtn.setVisibility(View.GONE);
            progressNumLayout.setVisibility(View.VISIBLE);
        }

        if (isClick) {
            firmwareUpdateTxtBtn.setTextColor(ContextCompat.getColor(context, R.color.white));
            firmwareUpdateTxtBtn.setClickable(true);
            firmwareUpdateTxtBtn.setEnabled(true);
            firmwareUpdateTxtBtn.setFocusable(true);
        } else {
            firmwareUpdateTxtBtn.setTextColor(ContextCompat.getColor(context, R.color.upgrate_text_color));
            firmwareUpdateTxtBtn.setClickable(false);
            firmwareUpdateTxtBtn.setEnabled(false);
            firmwareUpdateTxtBtn.setFocusable(false);
        }
    }

    //升级开始
    private void upgradeDevFirmware() {
        // Runs when the start button is clicked and sets the device upgrade flag in MainManager.
        // If the manager reports its package download state as true, only the progress listener is
        // attached. If a cached record exists, has three '_' parts, fails both checks against the
        // server version and passes the MD5 check, the download is skipped and the write starts at
        // 30. Every other case clears the record and starts a fresh download.
        MainManager.instance().setDeviceUpgrade(true);
        setEveryStepViewState(devFirmwareDownloadTitleTxt, devFirmwareDownloadHintTxt, downloadStateImg, STATETYPE_LOADING);
        setUpdateBtnView(false, false);
        progressNumLayout.setVisibility(View.VISIBLE);

        if (mUpdateAppManager.getDownloadDevUpdatePackageState()) {
            SGLog.msg("DownloadDevUpdatePackageState  is true");
            downloadDevFirmware();
        } else {
            SGLog.msg("DownloadDevUpdatePackageState  is false");
            String saveDownloadDeviceInfo = MirrorPreferenceHelper.getDownloadDeviceInfo();
            if (TextUtils.isEmpty(saveDownloadDeviceInfo)) {       //为空
                SGLog.msg("upgradeDevFirmware  saveDownloadDeviceInfo is null.....");
                downloadDevFirmware();
                // downloadDevFirmware attaches the listener before this call, so progress reports
                // have a receiver from the start.
                mUpdateAppManager.downloadNewDeviceUpdatePackage();
            } else {                                               //不为空
                // Only part 0, the cached server version, is read here. Any other number of parts
                // counts as a bad record and is cleared.
                String[] split = saveDownloadDeviceInfo.split("_");
                if (split != null && split.length == 3) {
                    String saveSerDeviceVer = split[0];

                    //服务器获取的版本号与本地缓存不一致
                    if (mUpdateAppManager.isUpateDevice(webServerDeviceVersion, saveSerDeviceVer) || mUpdateAppManager.isAgainDownloadDevice(webServerDeviceVersion, saveSerDeviceVer)) {
                        SGLog.msg("save cache download device firmware version is error............");
                        MirrorPreferenceHelper.saveDownloadDeviceInfo("");
                        downloadDevFirmware();
                        mUpdateAppManager.downloadNewDeviceUpdatePackage();
                    } else {            //缓存版本与服务器获取的版本一致，校验镜像文件与补丁文件MD5
                        if (mUpdateAppManager.isCheckedImageFileAndPatchFileMd5()) {
                            //直接写入设备
                            currentState = UPDATESTATE_DOWNLOADFIRMWAREFULL;
                            setEveryStepViewState(devFirmwareDownloadTitleTxt, devFirmwareDownloadHintTxt, downloadStateImg, STATETYPE_FINISH);
                            // Skipping the download puts the bar straight at 6 units, which is 30.
                            setProgressViewState("" + progressScale * 6, 1f * progressScale * 6);
                            writeFirmwareToDevice();
                        } else {
                            SGLog.msg("upgradeDevFirmware isCheckedImageFileAndPatchFileMd5 is error...");
                            MirrorPreferenceHelper.saveDownloadDeviceInfo("");
                            downloadDevFirmware();
                            mUpdateAppManager.downloadNewDeviceUpdatePackage();
                        }
                    }
                } else {
                    SGLog.msg("upgradeDevFirmware  saveDownloadDeviceInfo data is error.....");
                    MirrorPreferenceHelper.saveDownloadDeviceInfo("");
                    downloadDevFirmware();
                    mUpdateAppManager.downloadNewDeviceUpdatePackage();
                }
            }
        }
    }

    //下载固件到本地缓存地址
    private void downloadDevFirmware() {
        // Shows the downloading status and attaches the download listener but starts nothing
        // itself. Callers call downloadNewDeviceUpdatePackage after it when a new download is
        // needed.
        setFirmwareUpdateStateTxtView(getString(R.string.dev_firmware_state_downloading), false);
        mUpdateAppManager.setDownloadWebServiceDevFirmwareInterface(new UpdateInfoManager.DownloadWebServiceDevFirmwareInterface() {
            @Override
            public void onProgress(float current, float total) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Maps the download onto 0 to 30; for example, 4 MB of 8 MB gives 0.5 * 30
                        // = 15.
                        float downloadProgress = current / total * (progressScale * 6);
                        setProgressViewState("" + (int) (downloadProgress), downloadProgress);
                        // Exact equality of current and total ends the download. The step is
                        // marked finished, the state moves to 2, the write starts and the listener
                        // is detached, so later reports no longer reach it.
                        if (current == total) {
                            setEveryStepViewState(devFirmwareDownloadTitleTxt, devFirmwareDownloadHintTxt, downloadStateImg, STATETYPE_FINISH);
                            currentState = UPDATESTATE_DOWNLOADFIRMWAREFULL;

                            setProgressViewState("" + progressScale * 6, 1f * progressScale * 6);
                            writeFirmwareToDevice();            //下载完成后写入设备
                            mUpdateAppManager.setDownloadWebServiceDevFirmwareInterface(null);
                        }
                    }
                });
            }

            @Override
            public void downloadFailed() {
                // Clears the MainManager upgrade flag on the callback's own thread, before the UI
                // work is posted.
                MainManager.instance().setDeviceUpgrade(false);
                SGLog.msg("setViewState  downloadFailed.. currentState=" + currentState);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Acts only while the run is still in stage 1. setViewState rebuilds the
                        // screen and its status text, so the red download error is written after
                        // it to stay visible.
                        if (currentState == UPDATESTATE_USBCONNECTED) {          //下载失败时检测usb线是否连接
                            mUpdateAppManager.setDownloadWebServiceDevFirmwareInterface(null);
                            setViewState();
                            setFirmwareUpdateStateTxtView(getString(R.string.dev_firmware_state_download_error), true);
                        }
                    }
                });
            }
        });
    }

    //将固件写入到设备
    private void writeFirmwareToDevice() {
        // Marks the write step as loading and attaches the write progress listener before starting
        // the write in DeviceUpdateManage. It then sets the length of the install wait and starts
        // the countdown timer.
        setEveryStepViewState(devFirmwareWriteTitleTxt, devFirmwareWriteHintTxt, firmwareWriteStateImg, STATETYPE_LOADING);
        setFirmwareUpdateStateTxtView(getString(R.string.dev_firmware_state_writeing), false);

        ctrlCenter.setWriteFirmwareToDeviceInterface(new CtrlCenter.WriteFirmwareToDeviceInterface() {
            @Override
            public void onProgress(float current, float total) {
                // Every progress report restarts the stall count that the timer checks. This line
                // runs on the callback's thread, not on the UI thread.
                writeTimeout = 0;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Maps the write onto 30 to 60; for example, half written gives 30 + 0.5 *
                        // 30 = 45.
                        float scaleProgress = progressScale * 6 + (current / total * progressScale * 6);
                        setProgressViewState("" + (int) (scaleProgress), scaleProgress);
                        if (current == total) {
                            MirrorPreferenceHelper.currentDeviceVersion = "";            //置空，升级计时中重新检测设备版本号
                            setEveryStepViewState(devFirmwareWriteTitleTxt, devFirmwareWriteHintTxt, firmwareWriteStateImg, STATETYPE_FINISH);
                            // State 3 switches the timer from stall checking to moving the bar
                            // from 60 towards 100.
                            currentState = UPDATESTATE_WRITEDATAFULL;

                            setProgressViewState("" + progressScale * 12, progressScale * 12);
                            ctrlCenter.setWriteFirmwareToDeviceInterface(null);
                            setEveryStepViewState(devFirmwareUpgradeTitleTxt, devFirmwareUpgradeHintTxt, firmwareUpgradeStateImg, STATETYPE_LOADING);
                            setFirmwareUpdateStateTxtView(getString(R.string.dev_firmware_state_installing), false);
                        }
                    }
                });
            }
        });

        // Started only after the listener above is attached.
        deviceInfoManage.writeFirmwareToDevice();
        // Wait length in seconds for this pair of versions. Values of 40 or less keep the current
        // timeout.
        int upgradeTimeSum = deviceInfoManage.deviceUpgradeTimeout(webServerDeviceVersion, MirrorPreferenceHelper.currentDeviceVersion);
        if (upgradeTimeSum > 40) {
            timeout = upgradeTimeSum;
        }
        startUpgradeTimer();
        IsUpgradeFirmwareing = true;
    }

    /**
     * Ends a failed write: clears the MainManager flag, stops the timer, re-enables back, detaches
     * the write listener and shows the write step in red. Both the disconnect listener and the
     * stall check call it, and it posts its work to the UI thread so either caller can use it.
     */
    private void writeFirmwareError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MainManager.instance().setDeviceUpgrade(false);
                firmwareUpgradeClose();
                ctrlCenter.setWriteFirmwareToDeviceInterface(null);
                setEveryStepViewState(devFirmwareWriteTitleTxt, devFirmwareWriteHintTxt, firmwareWriteStateImg, STATETYPE_ERROR);
                setFirmwareUpdateStateTxtView(getString(R.string.dev_firmware_state_write_error), true);
            }
        });
    }

    /**
     * Clears IsUpgradeFirmwareing, stops the countdown and restores the back control to its normal
     * look and enabled state. The success, error and timeout paths all use it.
     */
    private void firmwareUpgradeClose() {
        IsUpgradeFirmwareing = false;
        cancelTimer();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                devFirmwareBackImg.setImageResource(R.mipmap.ic_login_back);
                devFirmwareBackText.setTextColor(ContextCompat.getColor(DeviceUpgradeActivity.this, R.color.white));
                devFirmwareBackText.setText(getString(R.string.go_back));
                backBtn.setClickable(true);
                backBtn.setEnabled(true);
                backBtn.setFocusable(true);
            }
        });
    }

    /**
     * A second call finds okTimer null and does nothing. Setting it to null also makes ticks that
     * are already queued return early.
     */
    private void cancelTimer() {
        if (okTimer != null) {
            okTimer.cancel();
            okTimer = null;
        }
    }


    /**
     * Disables the back control and shows the back text with seconds counting down from timeout,
     * then ticks once per second with no initial delay. Each tick updates count and backCount on
     * the timer thread and posts its checks to the UI thread.
     */
    private void startUpgradeTimer() {
        count = 1;
        backCount = timeout;
        devFirmwareBackImg.setImageResource(R.mipmap.ic_gray_back);
        devFirmwareBackText.setTextColor(ContextCompat.getColor(this, R.color.firmware_update_back_gray));
        devFirmwareBackText.setText(getString(R.string.go_back) + "(" + backCount + "s)");
        backBtn.setClickable(false);
        backBtn.setEnabled(false);
        backBtn.setFocusable(false);

        okTimer = new Timer();
        okTimer.schedule(new TimerTask() {
            // Per-run values kept in the task, so each new timer starts again from 0.
            float lastProgress = 0f;
            int writeSuccessCount = 0;

            @Override
            public void run() {
                count++;
                backCount--;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (okTimer == null) {
                            return;
                        }

                        //写入阶段长时间无进度回调视为写入失败
                        if (count < 22 && currentState == UPDATESTATE_DOWNLOADFIRMWAREFULL) {
                            // Stall check for the write stage, made only while count is below 22.
                            // writeTimeout goes up by one per tick and onProgress resets it. With
                            // writeTimeout at 0 and no progress at all, the check sees 8 on the
                            // ninth tick and fails the write.
                            if (writeTimeout >= 8) {
                                SGLog.msg("write firmwate to device timeout......... ");
                                writeFirmwareError();
                            }
                            writeTimeout++;
                        }

                        // Read once here for the final decision; the early-finish check below
                        // reads the field again.
                        String currentDeviceVersion = MirrorPreferenceHelper.currentDeviceVersion;
                        // The run is decided on the last tick. A box that hasn't reported a
                        // version, or still needs the update, is an install failure shown at 100;
                        // otherwise the run is finished. Because count starts at 1 and the first
                        // tick comes at once, a timeout of 100 is reached on the tick at 98
                        // seconds.
                        if (count == timeout) {           //检测版本号
                            firmwareUpgradeClose();
                            SGLog.msg("upgrade firmware timeout  currentDevVer=" + currentDeviceVersion + ",serviceFirmwareVer=" + webServerDeviceVersion);

                            if (TextUtils.isEmpty(currentDeviceVersion) || mUpdateAppManager.isUpateDevice(webServerDeviceVersion, currentDeviceVersion)) {
                                MainManager.instance().setDeviceUpgrade(false);
                                setEveryStepViewState(devFirmwareUpgradeTitleTxt, devFirmwareUpgradeHintTxt, firmwareUpgradeStateImg, STATETYPE_ERROR);
                                setFirmwareUpdateStateTxtView(getString(R.string.dev_firmware_state_update_error), true);
                                setProgressViewState("100", 100f);
                            } else {
                                upgradeFinish();
                            }
                        } else {
                            if (currentState == UPDATESTATE_WRITEDATAFULL) {
                                // Install-wait progress from 60 towards 100 by elapsed ticks; for
                                // example, count 50 of timeout 100 gives 60 + 0.5 * 40 = 80.
                                float progress = progressScale * 12 + (float) count / timeout * (progressScale * 8);
                                // A value below the last one shown is only logged, so the bar
                                // never moves back.
                                if (lastProgress > progress) {
                                    SGLog.msg("progress is error   lastProgress  =" + lastProgress + ",progress=" + progress);
                                } else {
                                    setProgressViewState("" + (int) progress, progress);
                                    lastProgress = progress;
                                }
                                writeSuccessCount++;
                            }

                            devFirmwareBackText.setText(getString(R.string.go_back) + "(" + backCount + "s)");

                            // Early finish: as soon as the box reports a version that no longer
                            // needs the update, the run ends without waiting for timeout.
                            if (!TextUtils.isEmpty(MirrorPreferenceHelper.currentDeviceVersion) && !mUpdateAppManager.isUpateDevice(webServerDeviceVersion, MirrorPreferenceHelper.currentDeviceVersion)) {
                                SGLog.msg("upgrade finished");
                                firmwareUpgradeClose();
                                upgradeFinish();
                            }
                        }
                    }
                });
            }

        }, 0, 1000);
    }

    /**
     * Moves to state 4 and shows the last two steps finished at 100. It then clears
     * MirrorPreferenceHelper.isFirmwareUpdate and broadcasts CHANGEVIEWSTATEACTION for receivers
     * elsewhere; callers stop the timer first.
     */
    private void upgradeFinish() {
        MainManager.instance().setDeviceUpgrade(false);
        currentState = UPDATESTATE_UPGRADEFULL;
        setEveryStepViewState(devFirmwareUpgradeTitleTxt, devFirmwareUpgradeHintTxt, firmwareUpgradeStateImg, STATETYPE_FINISH);
        setEveryStepViewState(devFirmwareFinishTitleTxt, null, firmwareFinishStateImg, STATETYPE_FINISH);
        setFirmwareUpdateStateTxtView(getString(R.string.dev_firmware_state_update_finish), false);
        setProgressViewState("100", 100f);
        MirrorPreferenceHelper.isFirmwareUpdate = false;
        sendBroadcast(new Intent(MirrorPreferenceHelper.CHANGEVIEWSTATEACTION));
    }


    @OnClick({R.id.dev_firmware_update_back, R.id.land_dev_firmware_update_text, R.id.dev_firmware_update_back_img, R.id.dev_firmware_update_back_text, R.id.dev_firmware_update_progress, R.id.dev_firmware_update_progress_num})
    public void onClick(View view) {
        // Only the back container and the start button act. The other bound ids reach default and
        // do nothing.
        switch (view.getId()) {
            case R.id.dev_firmware_update_back:
                finish();
                break;

            case R.id.land_dev_firmware_update_text:          //升级
                upgradeDevFirmware();
                break;

            case R.id.dev_firmware_usb_help_txt:
                startActivity(new Intent(this, DeviceUpgradeHelpActivity.class).putExtra(DeviceUpgradeHelpActivity.HELPTYPE, DeviceUpgradeHelpActivity.HELP_USB_ERROR));
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed, so leaving goes through the on-screen back control,
        // which startUpgradeTimer disables during the countdown.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Clears the static open flag and the MainManager upgrade flag, stops the countdown and
        // detaches both progress listeners. The null checks cover a screen that initView closed
        // early.
        super.onDestroy();
        MainManager.instance().setDeviceUpgrade(false);
        ISOPENUPDATEDEVICEACTIVITY = false;
        cancelTimer();
        if (mUpdateAppManager != null) {
            mUpdateAppManager.setDownloadWebServiceDevFirmwareInterface(null);
        }
        if (ctrlCenter != null) {
            ctrlCenter.setWriteFirmwareToDeviceInterface(null);
        }
    }
}
