/*
 * Dialog-style screen for a forced device update that can't be dismissed by touching outside it or
 * by pressing Back. Its cancel button closes it, and its update button opens DeviceUpgradeActivity
 * and then closes it.
 */
package com.galdalor.mirror.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.galdalor.mirror.R;
import com.galdalor.mirror.base.BaseActivity;
import com.galdalor.mirror.manager.DeviceUpdateManage;

public class DevForceUpdateDialogActivity extends BaseActivity {
    @BindView(R.id.textview)
    TextView textview;
    @BindView(R.id.force_update_dev_cancel_btn)
    Button forceUpdateDevCancelBtn;
    @BindView(R.id.find_up_dialog_btn_layout)
    LinearLayout findUpDialogBtnLayout;
    @BindView(R.id.force_update_dev_update_btn)
    Button forceUpdateDevUpdateBtn;

    private DeviceUpdateManage deviceInfoManage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is added, so this comes before
        // super.onCreate.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);//无标题
        super.onCreate(savedInstanceState);
        // Binding runs after super.onCreate so the layout's views already exist.
        ButterKnife.bind(this);
        setFinishOnTouchOutside(false);// 点击空白区域不可dismiss
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_force_update_dev_dialog;
    }

    @Override
    public void initView() {
        deviceInfoManage = DeviceUpdateManage.getInstance();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:// 屏蔽返回键
                // Consuming Back keeps the dialog open; other keys get default handling.
                return true;
        }
        return super.onKeyDown(keyCode, event);

    }
    @OnClick({R.id.force_update_dev_cancel_btn, R.id.force_update_dev_update_btn})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.force_update_dev_cancel_btn:
                finish();
                break;
            case R.id.force_update_dev_update_btn:
                // Finishing after the launch keeps the dialog out of the back stack.
                startActivity(new Intent(DevForceUpdateDialogActivity.this, DeviceUpgradeActivity.class));
                finish();
                break;
            default:
                break;
        }
    }
}
