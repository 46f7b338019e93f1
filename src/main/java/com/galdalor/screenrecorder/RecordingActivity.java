/*
 * Hosts the screen-mirroring control screen. On creation it binds MainService, registers recorder
 * and device-state listeners with the CtrlCenter singleton, and registers two broadcast receivers.
 * It also asks for storage permissions, requests a MediaProjection and, two seconds later, asks
 * for an exemption from battery optimization. The granted projection is handed to CtrlCenter in
 * onActivityResult, and CtrlCenter can ask for another one through a callback set here. Mode,
 * quality and output-resolution dialogs save the choice through MirrorPreferenceHelper and push it
 * through CtrlCenter only when it changed, and each of those controls first requires active
 * mirroring.
 */
package com.galdalor.screenrecorder;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.hardware.usb.UsbAccessory;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.hjq.permissions.OnPermission;
import com.hjq.permissions.XXPermissions;
import com.galdalor.screenrecorder.util.PhoneScreenUtil;
import com.galdalor.screenrecorder.util.StatusBarUtil;
import com.galdalor.screenrecorder.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class RecordingActivity extends AppCompatActivity implements View.OnClickListener, ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Static flag that onCreate sets true and onDestroy sets false; it is public, so it can be
     * read without a reference to the activity.
     */
    public static boolean fStart;
    /**
     * Static hook shared by all instances and set through setUmengEventInterface. It may stay
     * null, and every call site checks for null before notifying it after a setting changes.
     */
    private static UmengEventInterface umengEventInterface;
    /**
     * Request code for the screen-capture intent, used both by requestProjection and by the
     * CtrlCenter request callback.
     */
    private static final int REQUEST_CODE = 101;
    private Toast onCloseWarning = null;
    private MediaProjection mediaProjection = null;
    private CtrlCenter ctrlCenter = null;
    /**
     * Counts capture requests made through requestProjection since onCreate. Launching happens
     * only while the incremented count is below 3, which caps automatic attempts at two per
     * activity creation.
     */
    private int requestCount = 0;
    /**
     * Storage permissions requested through XXPermissions in onCreate.
     */
    protected String[] needPermissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
    };
    private ImageView stateImg;
    private TextView stateTxt;
    private TextView definitionTxt, dpiTxt, mirrorQualityTxt;
    private TextView resetSetTxt;
    private Switch forceLandscapeSwitch;
    private RelativeLayout forceLandscapeSwitchLayout;
    private LinearLayout updateLayout;
    private View updateRoundView;
    private TextView updateInfoTxt;
    /**
     * True while a capture prompt launched by the CtrlCenter callback is pending, so repeated
     * callbacks do not stack several prompts. onActivityResult clears it so a later callback can
     * prompt again.
     */
    private boolean isOpenRequestProjection = false;
    private Handler handler = new Handler();
    private MediaProjectionManager mMediaProjectionManager;
    private CtrlCenter.OnIOStateListener ioStateListener;
    private CtrlCenter.OnRecorderStateListener recorderStateListener;
    private MyReceiver myReceiver;
    private MyUpdateReceiver myUpdateReceiver;
    private String definitionHint;
    private String dpiHint;
    private String qualityHint;
    private String[] definitions;
    private String[] qualityNames;
    private Dialog dialog;
    private Dialog definitionDialog;
    private Dialog cancleMirrorDialog;
    private Dialog qualityDialog;
    /**
     * Mode chosen in the mode dialog. changeModeRadionView seeds it from the saved definition, and
     * the radio listener updates it before OK saves it.
     */
    private CtrlCenter.VideoLevel curModeVideoLevel;
    /**
     * Mode radio buttons added in the same order as the CtrlCenter.VideoLevel values, so a
     * button's list position is the ordinal it selects; the list is rebuilt each time the dialog
     * opens.
     */
    private List<RadioButton> radioModeBtns = new ArrayList<RadioButton>();
    /**
     * Quality radio buttons whose list position, 0 to 3, is both the saved quality value and the
     * index into qualityNames.
     */
    private List<RadioButton> radioQualityBtns = new ArrayList<RadioButton>();
    /**
     * Quality index chosen in the quality dialog, seeded from the saved value before the dialog
     * shows.
     */
    private int curQuality = 0;
    /**
     * Resolution chosen in the resolution dialog, where only 720p60 and 1080p60 are offered.
     */
    private DPIresIdx curDpIresIdx;
    private Context mContext;
    MirroringServiceConnection serviceConnection;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SGLog.msg("onRecordingActivity.");
        super.onCreate(savedInstanceState);
        fStart = true;
        requestCount = 0;
        // BIND_AUTO_CREATE starts MainService if it is not running. onServiceConnected runs later
        // and asynchronously, and the binding is released in onDestroy.
        serviceConnection = new MirroringServiceConnection(this);
        boolean ret = bindService(new Intent(this, MainService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        SGLog.msg("bind ret: " + ret);
        setContentView(R.layout.activity_mirror);
        StatusBarUtil.setTransparent(this);
        mContext = this;
        ctrlCenter = CtrlCenter.getInstance();
        // On recorder start the status view switches to the recording state, and while a device
        // upgrade is flagged the whole task is also moved to the background; stop is ignored here.
        recorderStateListener = new CtrlCenter.OnRecorderStateListener() {
            @Override
            public void onStart() {
                setRecorderState(true);
                if (MirrorPreferenceHelper.IsDeviceUpgradeing) {
                    moveTaskToBack(true);
                }

            }

            @Override
            public void onStop() {
            }
        };
        ctrlCenter.registerRecorderStateListener(recorderStateListener);

        // Kept for both createScreenCaptureIntent and getMediaProjection, so it must be set before
        // any capture request below.
        mMediaProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        initView();
        SGLog.msg("on RecordingActivity create.");
        //注册设备的状态监听
        ioStateListener = new CtrlCenter.OnIOStateListener() {

            @Override
            public void onConnected() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }

            // The firmware-update flag is cleared before the change-view broadcast goes out, so
            // MyUpdateReceiver, which this activity registers for that action, recomputes the
            // update dot without it; the status view then shows the disconnected state.
            @Override
            public void onDisconnected() {
                SGLog.msg("ioStateListener onDisconnected....");
                MirrorPreferenceHelper.isFirmwareUpdate = false;
                sendBroadcast(new Intent(MirrorPreferenceHelper.CHANGEVIEWSTATEACTION));
                setRecorderState(false);
            }
        };
        ctrlCenter.registerIOStateListener(ioStateListener);

        // MyReceiver refreshes every setting label and the status view whenever the
        // DEVICESTATEACTION broadcast arrives.
        myReceiver = new MyReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(MirrorPreferenceHelper.DEVICESTATEACTION);
        registerReceiver(myReceiver, filter);

        // Listens for the change-view broadcast that this activity itself sends from
        // setRecorderState and onDisconnected, and redraws the update-available dot.
        myUpdateReceiver = new RecordingActivity.MyUpdateReceiver();
        IntentFilter updateFilter = new IntentFilter();
        updateFilter.addAction(MirrorPreferenceHelper.CHANGEVIEWSTATEACTION);
        registerReceiver(myUpdateReceiver, updateFilter);
        // Both permission callbacks only log, so the rest of onCreate proceeds whether or not
        // storage access is granted.
        XXPermissions.with(this)
                // 可设置被拒绝后继续申请，直到用户授权或者永久拒绝
                .constantRequest()
                .permission(needPermissions)
                .request(new OnPermission() {
                    @Override
                    public void hasPermission(List<String> granted, boolean isAll) {
                        SGLog.msg("hasPermission ...........");
                    }

                    @Override
                    public void noPermission(List<String> denied, boolean quick) {
                        if (quick) {
                            SGLog.msg("quick   noPermission ...........");
                        } else {
                            SGLog.msg("quick   noPermission ...........");
                        }
                    }
                });

        // The first capture request is made only when CtrlCenter holds no projection yet, and it
        // goes through requestProjection so it counts toward the attempt cap.
        if (!ctrlCenter.haveProjection()) {
            requestProjection();
        }
        // CtrlCenter can later ask for a fresh projection through this callback. It bypasses
        // requestCount and is guarded only by isOpenRequestProjection.
        ctrlCenter.setRequestProjectionInterface(new CtrlCenter.RequestProjectionInterface() {
            @Override
            public void requestProjection() {
                if (!isOpenRequestProjection) {
                    isOpenRequestProjection = true;
                    Intent captureIntent = mMediaProjectionManager.createScreenCaptureIntent();
                    startActivityForResult(captureIntent, REQUEST_CODE);
                }
            }
        });
        //判断此应用电池优化是否已经加入白名单，如果没有，则弹出对话，让用户选择允许
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs 2000 ms after onCreate on the main-thread Handler, after the capture and
                // permission prompts have already been launched.
                ignoreBatteryOptimization();
            }
        }, 2000);
    }

    // 忽略电池优化
    public void ignoreBatteryOptimization() {
        // The exemption API exists from API 23 on, so older devices skip this entirely. A
        // non-exempt app first tries the per-app request screen with a package: URI, then the
        // general optimization settings list, and only logs when neither resolves. resolveActivity
        // is checked first because startActivity throws for an intent that no activity handles.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            String packageName = MirrorPreferenceHelper.getContext().getPackageName();
            boolean hasIgnored = powerManager.isIgnoringBatteryOptimizations(packageName);
            SGLog.msg("ignoreBatteryOptimization---hasIgnored====" + hasIgnored);
            if (!hasIgnored) {
                Intent _intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                _intent.setData(Uri.parse("package:" + packageName));
                if (_intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(_intent);
                } else {
                    SGLog.msg("ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS  is null..........");
                    _intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                    if (_intent.resolveActivity(getPackageManager()) != null) {
                        startActivity(_intent);
                    } else {
                        SGLog.msg("ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS  is null..........");
                    }
                }
            }
        }
    }


    /**
     * Shows the dot when either a firmware update or an app update is flagged. It is called on
     * resume and from MyUpdateReceiver.
     */
    private void setFirmwareUpdateViewState() {
        if (MirrorPreferenceHelper.isFirmwareUpdate || MirrorPreferenceHelper.isUpdateApp) {
            updateRoundView.setVisibility(View.VISIBLE);
        } else {
            updateRoundView.setVisibility(View.GONE);
        }
    }


    /**
     * Binds the views, routes the label and update clicks to onClick, builds the display-name
     * arrays and triggers the app-update check. Array order matters: definitions is indexed by
     * VideoLevel ordinal and qualityNames by the saved quality integer.
     */
    private void initView() {
        stateImg = (ImageView) findViewById(R.id.mirror_state_img);
        stateTxt = (TextView) findViewById(R.id.mirror_state_txt);
        definitionTxt = (TextView) findViewById(R.id.mirror_definition);
        dpiTxt = (TextView) findViewById(R.id.mirror_dpi);
        mirrorQualityTxt = (TextView) findViewById(R.id.mirror_quality);
        resetSetTxt = (TextView) findViewById(R.id.mirror_reset_def_set);
        forceLandscapeSwitch = (Switch) findViewById(R.id.mirror_force_landscape_switch);
        forceLandscapeSwitchLayout = (RelativeLayout) findViewById(R.id.mirror_force_landscape_switch_layout);
        updateLayout = (LinearLayout) findViewById(R.id.mirror_update_info_layout);
        updateRoundView = findViewById(R.id.mirror_update_info_roundview);
        updateInfoTxt = (TextView) findViewById(R.id.mirror_update_info_txt);
        definitionTxt.setOnClickListener(this);
        dpiTxt.setOnClickListener(this);
        mirrorQualityTxt.setOnClickListener(this);
        resetSetTxt.setOnClickListener(this);
        updateLayout.setOnClickListener(this);
        forceLandscapeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // isPressed filters out changes caused by setForceLandscapeSwitchState calling
                // setChecked, so only a user touch sends a command. When not mirroring, the switch
                // is put back to the saved flag and a hint is shown, so it never displays an
                // unsent value.
                if (!compoundButton.isPressed()) {
                    return;
                } else {
                    if (ctrlCenter.isMirroring()) {
                        ctrlCenter.sendIsForceLandscape(isChecked);
                    } else {
                        setForceLandscapeSwitchState();
                        showToast(getString(R.string.device_link_hint));
                    }
                }

            }
        });
        definitionHint = getString(R.string.mirror_mode_txt);
        dpiHint = getString(R.string.dpi_txt);
        qualityHint = getString(R.string.quality_title_txt);
        definitions = new String[]{
                getString(R.string.mode_rush),
                getString(R.string.mode_game),
                getString(R.string.mode_theatre),
        };
        qualityNames = new String[]{
                getString(R.string.quality_smooth),
                getString(R.string.quality_standard),
                getString(R.string.quality_high),
                getString(R.string.quality_ultra_high),
        };

		//检测是否存在新版本
        if (ctrlCenter.getBackHomeActivityInterface() != null) {
            ctrlCenter.getBackHomeActivityInterface().checkAppUpdate(this);
        }
    }

    /**
     * Refreshes labels from saved preferences: the VideoLevel ordinal and the quality integer pick
     * the display names, for example quality 2 shows the quality_high string. The status view
     * follows the current mirroring state.
     */
    private void setViewVaule() {
        CtrlCenter.VideoLevel videoLevel = MirrorPreferenceHelper.getDefinition();
        definitionTxt.setText(definitionHint + " : " + definitions[videoLevel.ordinal()]);
        int quality = MirrorPreferenceHelper.getQuality();
        mirrorQualityTxt.setText(qualityHint + " : " + qualityNames[quality]);

        setRecorderState(ctrlCenter.isMirroring());
        setForceLandscapeSwitchState();
    }


    /**
     * Every return to the foreground re-reads the preferences and update flags, so values changed
     * while the activity was hidden show up.
     */
    @Override
    protected void onResume() {
        super.onResume();
        setViewVaule();
        setFirmwareUpdateViewState();
    }

    /**
     * Copies the saved isForceLandscape flag into the switch; the switch listener ignores this
     * change because it is not a press.
     */
    private void setForceLandscapeSwitchState() {
        if (forceLandscapeSwitch != null) {
            if (MirrorPreferenceHelper.isForceLandscape) {
                forceLandscapeSwitch.setChecked(true);
            } else {
                forceLandscapeSwitch.setChecked(false);
            }

        }
    }


    /**
     * Each setting control requires active mirroring and otherwise only shows the device-link
     * hint. The update entry needs no connection but does need the back-home interface.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.mirror_definition) {
            if (ctrlCenter.isMirroring()) {
                showDefinitionDialog();
            } else {
                showToast(getString(R.string.device_link_hint));
            }
        } else if (id == R.id.mirror_quality) {
            if (ctrlCenter.isMirroring()) {
                showQualityDialog();
            } else {
                showToast(getString(R.string.device_link_hint));
            }
        } else if (id == R.id.mirror_dpi) {
            if (ctrlCenter.isMirroring()) {
                openDipDialog();
            } else {
                showToast(getString(R.string.device_link_hint));
            }
        } else if (id == R.id.mirror_reset_def_set) {
            // Reset restores the defaults: quality 1 (standard), VideoLevel.high_definition,
            // resolution index 4 (1080p60) and the device status icon shown. Only the resolution
            // is sent to the device here; mode and quality are saved and relabelled but not sent.
            // The notice dialog opens first, and the values are written while it shows.
            if (ctrlCenter.isMirroring()) {
                showNormalDialog(getString(R.string.msg_reset_set));
                MirrorPreferenceHelper.saveQuality(1);
                mirrorQualityTxt.setText(qualityHint + " : " + qualityNames[1]);
                CtrlCenter.VideoLevel videoLevel = CtrlCenter.VideoLevel.high_definition;
                MirrorPreferenceHelper.saveDefinition(videoLevel);
                definitionTxt.setText(definitionHint + " : " + definitions[videoLevel.ordinal()]);
                MirrorPreferenceHelper.saveResolutionIndex(DPIresIdx.VIDEO_HD1080_60P.index);
                //set是否显示设备状态图标
                MirrorPreferenceHelper.saveIsShowUI(1);
                MirrorPreferenceHelper.isShowDevStatIcon = true;
                ctrlCenter.sendVideoOutputResolution(DPIresIdx.VIDEO_HD1080_60P.index);
            } else {
                showToast(getString(R.string.device_link_hint));
            }
        } else if (id == R.id.mirror_update_info_layout) {
            if (ctrlCenter.getBackHomeActivityInterface() != null) {
                ctrlCenter.getBackHomeActivityInterface().openUpdateInfo(this);
            }
        }
    }

    private void showToast(String str) {
        ToastUtil.getInstance().threadToastMyView(str);
    }

    /**
     * Rebuilds the resolution dialog on every open and dismisses any earlier one. The preselected
     * button comes from the saved index, where only 0 (720p60) and 4 (1080p60) match a button.
     */
    private void openDipDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = new Dialog(mContext, R.style.MyDialog);
        dialog.setContentView(R.layout.dpi_dialog);
        RadioGroup radioGroup = (RadioGroup) dialog.findViewById(R.id.dpi_radioGroup);
        final RadioButton radio720pBtn = (RadioButton) dialog.findViewById(R.id.dpi_720p);
        final RadioButton radio1080pBtn = (RadioButton) dialog.findViewById(R.id.dpi_1080p);
        int index = MirrorPreferenceHelper.getResolutionIndex();
        if (index == DPIresIdx.VIDEO_HD720_60P.index) {
            radio720pBtn.setChecked(true);
            curDpIresIdx = DPIresIdx.VIDEO_HD720_60P;
        } else if (index == DPIresIdx.VIDEO_HD1080_60P.index) {
            radio1080pBtn.setChecked(true);
            curDpIresIdx = DPIresIdx.VIDEO_HD1080_60P;
        }
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                if (radio720pBtn.getId() == checkedId) {
                    curDpIresIdx = DPIresIdx.VIDEO_HD720_60P;
                } else if (radio1080pBtn.getId() == checkedId) {
                    curDpIresIdx = DPIresIdx.VIDEO_HD1080_60P;
                }
            }
        });


        Button ok = (Button) dialog.findViewById(R.id.dpi_ok_btn);
        Button cancel = (Button) dialog.findViewById(R.id.dpi_cancel_btn);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }

                // The old index is read before saving so the comparison still sees the previous
                // value; the choice is saved even when it did not change. Example: saved 4, user
                // picks 720p, so 4 differs from 0, the reboot prompt appears and index 0 is sent.
                int oldIndex = MirrorPreferenceHelper.getResolutionIndex();
                MirrorPreferenceHelper.saveResolutionIndex(curDpIresIdx.index);

                /**
                 * 设置分辨率弹框做提示,提示有以下操作
                 * 1.立即重启，执行重启设备
                 * 2.不重启
                 */
                if (oldIndex != curDpIresIdx.index) {
                    showRebootDialog(getString(R.string.msg_switch_dpi));
                    SGLog.msg("setOutputResolution  index===" + curDpIresIdx.index);
                    //设置分辨率后，立即发送到服务端
                    ctrlCenter.sendVideoOutputResolution(curDpIresIdx.index);
                    if (umengEventInterface != null) {
                        umengEventInterface.outputResolution(mContext);
                    }
                    SGLog.msg("####switch dpi###" + curDpIresIdx + "###");
                }


            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }

            }
        });
        dialog.show();
    }

    // 切换模式
    private void showDefinitionDialog() {
        // Builds a fresh mode dialog. radioModeBtns is cleared first so buttons from a previous
        // dialog are not matched by id.
        if (definitionDialog != null) {
            definitionDialog.dismiss();
            definitionDialog = null;
        }
        radioModeBtns.clear();
        definitionDialog = new Dialog(mContext, R.style.MyDialog);
        definitionDialog.setContentView(R.layout.popup_mirror_mode);
        RadioGroup radioGroup = (RadioGroup) definitionDialog.findViewById(R.id.mirror_mode_radioGroup);
        final RadioButton mirror_mode_rush = (RadioButton) definitionDialog.findViewById(R.id.mirror_mode_rush);
        final RadioButton mirror_mode_game = (RadioButton) definitionDialog.findViewById(R.id.mirror_mode_game);
        final RadioButton mirror_mode_theatre = (RadioButton) definitionDialog.findViewById(R.id.mirror_mode_theatre);
        Button ok = (Button) definitionDialog.findViewById(R.id.mirror_mode_ok_btn);
        Button cancel = (Button) definitionDialog.findViewById(R.id.mirror_mode_cancel_btn);
        radioModeBtns.add(mirror_mode_rush);
        radioModeBtns.add(mirror_mode_game);
        radioModeBtns.add(mirror_mode_theatre);
        changeModeRadionView();
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // Maps the checked button id back to its list position and takes that as the
                // VideoLevel ordinal, which relies on the list being filled in enum order.
                for (int j = 0; j < radioModeBtns.size(); j++) {
                    if (radioModeBtns.get(j).getId() == checkedId) {
                        curModeVideoLevel = CtrlCenter.VideoLevel.values()[j];
                    }
                }
            }
        });

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The saved level is read before saveDefinition overwrites it. Only a real change
                // calls sendDefinition with the new ordinal and the current saved quality, shows
                // the notice and fires the hook.
                CtrlCenter.VideoLevel curVideoLevel = MirrorPreferenceHelper.getDefinition();
                definitionTxt.setText(definitionHint + " : " + definitions[curModeVideoLevel.ordinal()]);
                MirrorPreferenceHelper.saveDefinition(curModeVideoLevel);
                if (curModeVideoLevel != curVideoLevel) {
                    //切换镜像模式
                    ctrlCenter.sendDefinition(curModeVideoLevel.ordinal(), MirrorPreferenceHelper.getQuality());
                    // 切换模式后，弹出
                    showNormalDialog(getString(R.string.msg_switch_resolution));
                    if (umengEventInterface != null) {
                        umengEventInterface.mirrorCode(mContext);
                    }
                    SGLog.msg("####switch Definition###" + MirrorPreferenceHelper.getDefinition() + "###");
                }
                if (definitionDialog != null) {
                    definitionDialog.dismiss();
                    definitionDialog = null;
                }
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (definitionDialog != null) {
                    definitionDialog.dismiss();
                    definitionDialog = null;
                }
            }
        });
        definitionDialog.show();
    }

    /**
     * Seeds curModeVideoLevel from preferences, so pressing OK without touching the radios saves
     * the same level and sends nothing.
     */
    private void changeModeRadionView() {
        CtrlCenter.VideoLevel videoLevel = MirrorPreferenceHelper.getDefinition();
        curModeVideoLevel = videoLevel;
        if (radioModeBtns != null && radioModeBtns.size() > 0) {
            for (int i = 0; i < radioModeBtns.size(); i++) {
                if (i == videoLevel.ordinal()) {
                    radioModeBtns.get(i).setChecked(true);
                } else {
                    radioModeBtns.get(i).setChecked(false);
                }

            }

        }
    }

    /**
     * Same build pattern as the mode dialog, with four quality buttons whose positions 0 to 3 are
     * the saved quality values.
     */
    private void showQualityDialog() {
        if (qualityDialog != null) {
            qualityDialog.dismiss();
            qualityDialog = null;
        }
        radioQualityBtns.clear();
        qualityDialog = new Dialog(mContext, R.style.MyDialog);
        qualityDialog.setContentView(R.layout.popup_quality);
        MutilRadioGroup mutilRadioGroup = (MutilRadioGroup) qualityDialog.findViewById(R.id.quality_radioGroup);
        final RadioButton quality_smooth = (RadioButton) qualityDialog.findViewById(R.id.quality_smooth);
        final RadioButton quality_standard = (RadioButton) qualityDialog.findViewById(R.id.quality_standard);
        final RadioButton quality_high = (RadioButton) qualityDialog.findViewById(R.id.quality_high);
        final RadioButton quality_ultra_high = (RadioButton) qualityDialog.findViewById(R.id.quality_ultra_high);
        Button ok = (Button) qualityDialog.findViewById(R.id.quality_ok_btn);
        Button cancel = (Button) qualityDialog.findViewById(R.id.quality_cancel_btn);
        radioQualityBtns.add(quality_smooth);
        radioQualityBtns.add(quality_standard);
        radioQualityBtns.add(quality_high);
        radioQualityBtns.add(quality_ultra_high);
        changeQualitysView();
        mutilRadioGroup.setOnCheckedChangeListener(new MutilRadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(MutilRadioGroup mutilRadioGroup, int checkedId) {
                for (int j = 0; j < radioQualityBtns.size(); j++) {
                    if (radioQualityBtns.get(j).getId() == checkedId) {
                        curQuality = j;
                    }
                }
            }
        });

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // oldQuality is captured before saving. On a change the saved mode is resent
                // together with the new quality, because sendDefinition carries both. Example:
                // mode ordinal 1 and quality changed from 1 to 3 gives sendDefinition(1, 3).
                int oldQuality = MirrorPreferenceHelper.getQuality();

                mirrorQualityTxt.setText(qualityHint + " : " + qualityNames[curQuality]);
                MirrorPreferenceHelper.saveQuality(curQuality);
                if (curQuality != oldQuality) {
                    CtrlCenter.VideoLevel curVideoLevel = MirrorPreferenceHelper.getDefinition();
                    ctrlCenter.sendDefinition(curVideoLevel.ordinal(), curQuality);
                    showNormalDialog(getString(R.string.msg_switch_quality));
                    if (umengEventInterface != null) {
                        umengEventInterface.qualityLevel(mContext);
                    }
                    SGLog.msg("####switch quality###" + MirrorPreferenceHelper.getQuality() + "###");
                }

                if (qualityDialog != null) {
                    qualityDialog.dismiss();
                    qualityDialog = null;
                }
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (qualityDialog != null) {
                    qualityDialog.dismiss();
                    qualityDialog = null;
                }
            }
        });
        qualityDialog.show();
    }

    /**
     * Seeds curQuality from preferences, so an untouched OK leaves quality unchanged and sends
     * nothing.
     */
    private void changeQualitysView() {
        int quality = MirrorPreferenceHelper.getQuality();
        curQuality = quality;
        if (radioQualityBtns != null && radioQualityBtns.size() > 0) {
            for (int i = 0; i < radioQualityBtns.size(); i++) {
                if (i == quality) {
                    radioQualityBtns.get(i).setChecked(true);
                } else {
                    radioQualityBtns.get(i).setChecked(false);
                }

            }

        }
    }

    /**
     * Asks whether to restart now. The positive button sends a reboot command through CtrlCenter
     * and the negative one only dismisses. The new resolution has already been sent before this
     * dialog appears.
     */
    private void showRebootDialog(String msg) {
        AlertDialog.Builder normalDialog = new AlertDialog.Builder(this);
        normalDialog.setTitle(getString(R.string.warning));
        normalDialog.setIcon(android.R.drawable.ic_dialog_alert);
        normalDialog.setMessage(msg);
        normalDialog.setPositiveButton(getString(R.string.auto_reboot),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 执行重启设备
                        ctrlCenter.sendRebootDevice();
                        dialog.dismiss();
                    }
                });

        normalDialog.setNegativeButton(getString(R.string.no_auto_device),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 不重启，什么都不需要执行
                        dialog.dismiss();
                    }
                });
        // 显示
        normalDialog.create().show();
    }

    /**
     * Single-button notice used after mode, quality or reset changes; its title is a fixed English
     * string, not a resource.
     */
    private void showNormalDialog(String msg) {
        AlertDialog.Builder normalDialog = new AlertDialog.Builder(this);
        normalDialog.setTitle("Warning");
        normalDialog.setIcon(android.R.drawable.ic_dialog_alert);
        normalDialog.setMessage(msg);
        normalDialog.setPositiveButton(getString(R.string.btn_confirm),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        // 显示
        normalDialog.create().show();
    }


    /**
     * Wrapped in runOnUiThread because it is reached from CtrlCenter listener callbacks as well as
     * from the main thread. The start branch also sends the change-view broadcast, so
     * MyUpdateReceiver redraws the update dot.
     */
    private void setRecorderState(final boolean start) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (start) {
                    SGLog.msg("set start mirroring.");
                    sendBroadcast(new Intent(MirrorPreferenceHelper.CHANGEVIEWSTATEACTION));
                    stateTxt.setText(getResources().getString(R.string.recordering));
                    stateImg.setImageResource(R.drawable.dev_connect);
                } else {
                    SGLog.msg("set stop mirroring.");
                    stateTxt.setText(getResources().getString(R.string.dev_disconnect));
                    stateImg.setImageResource(R.drawable.dev_disconnect);
                }

            }
        });
    }

    /**
     * Increments requestCount first and launches only while it is below 3. Trace: onCreate resets
     * it to 0. The first call makes 1 and launches, and a failed result calls again, making 2 and
     * launching. A second failure makes 3, the call returns false and onActivityResult finishes
     * the activity.
     */
    private boolean requestProjection() {
        requestCount++;
        if (requestCount < 3) {
            startActivityForResult(mMediaProjectionManager.createScreenCaptureIntent(), REQUEST_CODE);
            return true;
        }
        return false;
    }


    /**
     * Replaces the hook for every instance at once; passing null stops the notifications.
     */
    public static void setUmengEventInterface(UmengEventInterface umengEventInterface){
        RecordingActivity.umengEventInterface=umengEventInterface;
    }


    /**
     * Handles any result, and clears the pending flag first so the CtrlCenter callback can prompt
     * again. A null projection leads to a counted retry, and the activity finishes once the cap is
     * hit. A valid projection is registered with CtrlCenter and unregistered in onDestroy.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        isOpenRequestProjection = false;

        this.mediaProjection = mMediaProjectionManager.getMediaProjection(resultCode, data);
        SGLog.msg("mediaProjection ==" + mediaProjection + ", requestCode= " + requestCode + ", resultCode= " + resultCode + ", data==" + data);
        if (this.mediaProjection == null) {
            SGLog.msg("media projection is null");
            if (!requestProjection()) {
                SGLog.msg("media projection  finish....");
                finish();
            }
            return;
        } else {
            // 将申请到的MediaProjection传递给核心控制模块
            ctrlCenter.registerProjection(this.mediaProjection);

        }


    }


    /**
     * Non-cancelable dialog with two exits: cancel_yes_btn finishes the activity, and
     * cancel_mirror_btn retries the capture through the counted requestProjection.
     */
    private void showCancleMirrorDialog() {
        if (cancleMirrorDialog != null) {
            cancleMirrorDialog.dismiss();
        }
        cancleMirrorDialog = new Dialog(mContext, R.style.MyDialog);
        cancleMirrorDialog.setContentView(R.layout.cancel_mirror_dialog);
        TextView title = (TextView) cancleMirrorDialog.findViewById(R.id.cancel_dialog_title);
        Button continueMirror = (Button) cancleMirrorDialog.findViewById(R.id.cancel_yes_btn);
        Button cancelMirror = (Button) cancleMirrorDialog.findViewById(R.id.cancel_mirror_btn);
        cancleMirrorDialog.setCanceledOnTouchOutside(false);
        cancleMirrorDialog.setCancelable(false);
        continueMirror.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (cancleMirrorDialog != null) {
                    cancleMirrorDialog.dismiss();
                    cancleMirrorDialog = null;
                }
                finish();
            }
        });


        cancelMirror.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (cancleMirrorDialog != null) {
                    cancleMirrorDialog.dismiss();
                    cancleMirrorDialog = null;
                }
                requestProjection();
            }
        });

        cancleMirrorDialog.show();
    }

    /**
     * Releases what onCreate registered: the CtrlCenter listeners and projection, the service
     * binding, and then both receivers, which are unregistered after super.onDestroy.
     */
    @Override
    protected void onDestroy() {
        fStart = false;
        if (ctrlCenter != null) {
            ctrlCenter.unregisterRecorderStateListener(recorderStateListener);
            ctrlCenter.unregisterProjection();
            ctrlCenter.unregisterIOStateListener(ioStateListener);
        }
        if (serviceConnection != null) {
            unbindService(serviceConnection);
        }
        super.onDestroy();
        SGLog.msg("on mirroring onDestroy.");
        if (myReceiver != null) {
            unregisterReceiver(myReceiver);
        }
        if (myUpdateReceiver != null) {
            unregisterReceiver(myUpdateReceiver);
        }

    }

    //监听返回键
    @Override
    public void onBackPressed() {
        closeActivity();
    }

    /**
     * Back never finishes the activity while mirroring. It moves the task to the background if the
     * back-home interface exists, and otherwise starts the package's launch activity. When not
     * mirroring, back simply finishes.
     */
    private void closeActivity() {
        //是否镜像中，镜像中，则退出回退到后台
        if (ctrlCenter.isMirroring()) {
            if (ctrlCenter.getBackHomeActivityInterface() != null) {
                moveTaskToBack(true);
            } else {
                openApp();
            }
        } else {
            finish();
        }
    }

    /**
     * Starts this package's launch intent in a new task, and only logs and returns when the
     * package has no launch entry.
     */
    private void openApp() {
        String pkgName = getPackageName();
        Intent intent = getPackageManager().getLaunchIntentForPackage(pkgName);
        if (intent == null) {
            SGLog.msg("  Can't launch ApkGame: " + pkgName);
            return;
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * registerReceiver without a Handler delivers on the main thread, so setViewVaule can touch
     * views directly here.
     */
    class MyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            setViewVaule();

        }
    }

    class MyUpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            setFirmwareUpdateViewState();
        }
    }

    /**
     * Connection for the MainService binding. On connect, PhoneScreenUtil.isOpenRndis is called
     * when AOA mirroring is flagged; disconnect does nothing.
     */
    class MirroringServiceConnection implements ServiceConnection {

        private Activity activity;

        public MirroringServiceConnection(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            UsbAccessory accessory = (UsbAccessory) RecordingActivity.this.getIntent().getParcelableExtra("accessory");
            if (MirrorPreferenceHelper.isAoAMirror) {
                PhoneScreenUtil.isOpenRndis();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    }

    /**
     * Resolution codes passed to sendVideoOutputResolution and stored with saveResolutionIndex.
     * Each index equals the constant's ordinal, 0 to 8, and this screen offers only 0 and 4.
     */
    public static enum DPIresIdx {
        VIDEO_HD720_60P(0),
        VIDEO_HD720_50P(1),
        VIDEO_HD1080_24P(2),
        VIDEO_HD1080_50P(3),
        VIDEO_HD1080_60P(4),
        VIDEO_HD2160_24P(5),
        VIDEO_HD2160_25P(6),
        VIDEO_HD2160_30P(7),
        VIDEO_HD4096_2160_24P(8);
        public int index;

        DPIresIdx(int idx) {
            index = idx;
        }
    }

    /**
     * Hooks fired only after a setting actually changes: mirrorCode after a mode switch,
     * outputResolution after a resolution switch and qualityLevel after a quality switch, each
     * given the activity context.
     */
    public interface UmengEventInterface{

        //切换镜像模式
        void mirrorCode(Context mContext);

        //分辨率切换
        void outputResolution(Context mContext);

        //画质切换
        void qualityLevel(Context mContext);

        void swicthShowMapper(Context mContext);
    }
}
