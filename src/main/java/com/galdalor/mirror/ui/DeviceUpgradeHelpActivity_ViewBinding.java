/*
 * Binds the help screen's back row and message text into a DeviceUpgradeHelpActivity and releases
 * them in unbind, which may be called only once.
 */
package com.galdalor.mirror.ui;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.galdalor.mirror.R;

public class DeviceUpgradeHelpActivity_ViewBinding implements Unbinder {
    private DeviceUpgradeHelpActivity target;

    private View view7f07006b;

    /**
     * Searches the activity's whole window, so the layout must already be set.
     */
    public DeviceUpgradeHelpActivity_ViewBinding(DeviceUpgradeHelpActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    public DeviceUpgradeHelpActivity_ViewBinding(final DeviceUpgradeHelpActivity target, View source) {
        this.target = target;

        View view;
        // A missing or wrongly typed view throws here; the back row's listener forwards debounced
        // clicks to target.onClick along with the tapped view.
        view = Utils.findRequiredView(source, R.id.dev_firmware_upgrade_help_back, "field 'helpBackBtn' and method 'onClick'");
        target.helpBackBtn = Utils.castView(view, R.id.dev_firmware_upgrade_help_back, "field 'helpBackBtn'", LinearLayout.class);
        view7f07006b = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        target.helpMsgTxt = Utils.findRequiredViewAsType(source, R.id.dev_firmware_upgrade_help_msg_txt, "field 'helpMsgTxt'", TextView.class);
    }

    @Override
    public void unbind() {
        // Nulling target first makes a repeat call throw; the listener is removed because it holds
        // target.
        DeviceUpgradeHelpActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.helpBackBtn = null;
        target.helpMsgTxt = null;

        view7f07006b.setOnClickListener(null);
        view7f07006b = null;
    }
}
