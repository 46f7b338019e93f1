/*
 * Shows either the app update log or the device update log as a vertical list, chosen by a string
 * extra in the launching intent. initView reads the extra and attaches an UpdateLogAdapter backed
 * by mUpdateLogList. It then takes the update log held by MainManager's update manager, copies the
 * matching entries into that same list and notifies the adapter. The back button finishes the
 * activity.
 */
package com.galdalor.mirror.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.galdalor.mirror.R;
import com.galdalor.mirror.base.BaseActivity;
import com.galdalor.mirror.bean.UpdateLogBean;
import com.galdalor.mirror.manager.MainManager;
import com.galdalor.mirror.manager.UpdateInfoManager;
import com.galdalor.mirror.ui.adapter.UpdateLogAdapter;
import com.galdalor.screenrecorder.util.StatusBarUtil;

import java.util.ArrayList;
import java.util.List;

public class UpdateLogInfoActivity extends BaseActivity {
    /**
     * Intent extra key. Its value selects the log: UPDATEAPPLOG or UPDATEDEVICELOG.
     */
    public static final String UPDATETYPE = "updateType";
    public static final String UPDATEAPPLOG = "applog";
    public static final String UPDATEDEVICELOG = "devicelog";

    @BindView(R.id.update_log_back)
    LinearLayout updateLogBack;
    @BindView(R.id.update_log_title)
    TextView updateLogTitle;
    @BindView(R.id.update_log_recyclerView)
    RecyclerView updateLogRecyclerView;
    private UpdateLogAdapter logAdapter;

    /**
     * Empty default, replaced in initView by the intent extra.
     */
    private String updateType = "";


    /**
     * The adapter gets this same list object, so entries added here show once notifyDataSetChanged
     * is called.
     */
    private List<UpdateLogBean.UpdateLogInfoBean> mUpdateLogList = new ArrayList<>();
    @Override
    public int getLayoutId() {
        return R.layout.activity_update_log_list;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fills the @BindView fields and registers the back click handler.
        ButterKnife.bind(this);
        StatusBarUtil.setTransparent(this);
    }

    @Override
    public void initView() {
        // Callers must put UPDATETYPE in the intent. A missing extra gives null here, and the
        // equals calls below need a non-null value.
        updateType = getIntent().getStringExtra(UPDATETYPE);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        updateLogRecyclerView.setLayoutManager(layoutManager);
        // false selects the portrait row layout and time format in the adapter.
        logAdapter = new UpdateLogAdapter(this, false, mUpdateLogList);
        updateLogRecyclerView.setAdapter(logAdapter);
        UpdateInfoManager updateAppManager = MainManager.instance().getUpdateAppManager();
        // If the manager or its log is not available, the list stays empty and the title keeps its
        // value from the layout.
        if(updateAppManager != null){
            UpdateLogBean updateLogBean = updateAppManager.getUpdateLogBean();
            if(updateLogBean != null){
                // Any other type value leaves the list empty and the title unchanged.
                if(updateType.equals(UPDATEAPPLOG)){
                    updateLogTitle.setText(getString(R.string.update_app_log));
                    List<UpdateLogBean.UpdateLogInfoBean> apps = updateLogBean.getApps().getData();
                    // Entries are added and the adapter notified only when the data list is
                    // non-empty. A null or empty list leaves just the title showing.
                    if(apps != null && apps.size() > 0){
                        mUpdateLogList.addAll(apps);
                        logAdapter.notifyDataSetChanged();
                    }
                }else if(updateType.equals(UPDATEDEVICELOG)){
                    updateLogTitle.setText(getString(R.string.update_device_log));
                    List<UpdateLogBean.UpdateLogInfoBean> devices = updateLogBean.getDevices().getData();
                    if(devices != null && devices.size() > 0){
                        mUpdateLogList.addAll(devices);
                        logAdapter.notifyDataSetChanged();
                    }
                }

            }
        }
    }

    @OnClick({R.id.update_log_back})
    public void onClick(View view) {
        // Dispatches on the clicked view's id. Only the back view is registered, and it closes the
        // screen.
        switch (view.getId()) {
            case R.id.update_log_back:
                finish();
                break;
        }
    }
}
