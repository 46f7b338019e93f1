/*
 * Shows a help screen for a failed firmware upgrade step, choosing its message from an integer
 * extra that is read when the view is initialised.
 */
package com.galdalor.mirror.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.galdalor.mirror.R;
import com.galdalor.mirror.base.BaseActivity;

public class DeviceUpgradeHelpActivity extends BaseActivity {


    /**
     * Help type codes compared against the HELPTYPE extra in initView.
     */
    public static final int HELP_BLE_ERROR = 1;
    public static final int HELP_USB_ERROR = 2;
    public static final int HELP_DOWNLOAD_ERROR = 3;
    public static final int HELP_WRITE_ERROR = 4;
    public static final int HELP_INSTALL_ERROR = 5;
    public static String HELPTYPE = "helpType";
    @BindView(R.id.dev_firmware_upgrade_help_back)
    LinearLayout helpBackBtn;
    @BindView(R.id.dev_firmware_upgrade_help_msg_txt)
    TextView helpMsgTxt;

    private int currentHelpType = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ButterKnife.bind(this);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_dev_firmware_upgrade_help;
    }

    @Override
    public void initView() {

        // A missing extra falls back to HELP_BLE_ERROR. Only HELP_USB_ERROR replaces the message,
        // so any other code, including that default, leaves helpMsgTxt untouched.
        currentHelpType = getIntent().getIntExtra(HELPTYPE, HELP_BLE_ERROR);

        if (currentHelpType == HELP_USB_ERROR) {

            setHelpUSBView();
        }

    }

    private void setHelpUSBView() {

        String msgStr = getString(R.string.dev_firmware_help_usb_txt);

        helpMsgTxt.setText(msgStr);
    }

    @OnClick(R.id.dev_firmware_upgrade_help_back)
    public void onClick(View view) {

        int id = view.getId();
        // The back row closes this screen and returns to the activity below it in the back stack.
        if (id == R.id.dev_firmware_upgrade_help_back) {
            finish();
        }
    }
}
