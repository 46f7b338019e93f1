/*
 * Connects a DeviceUpgradeActivity to the views of its firmware upgrade screen and later
 * disconnects them. The constructor looks up each view by its R.id under a source view, casts it
 * to the declared type and stores it in the matching field of the target. Six of those views also
 * get a click listener that forwards to target.onClick: the back button, the update text button
 * and the four help texts. Those six are kept in this object's own View fields so unbind can
 * detach their listeners after clearing every target field. The constructor must run after the
 * activity's layout is in place, and unbind may run only once.
 */
package com.galdalor.mirror.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.galdalor.mirror.R;
import com.galdalor.mirror.ui.myview.HalfProgressBar;

public class DeviceUpgradeActivity_ViewBinding implements Unbinder {
    /**
     * Activity whose fields receive the views; unbind sets this to null, which is how a second
     * unbind call is detected.
     */
    private DeviceUpgradeActivity target;

    /**
     * The six views that carry a click listener, kept only so unbind can remove those listeners;
     * each is assigned from the view bound just before it in the constructor, for example
     * view7f070064 from the back button.
     */
    private View view7f070064;
    private View view7f0700a0;
    private View view7f07006d;
    private View view7f07005b;
    private View view7f070072;
    private View view7f070077;

    /**
     * Binds against the window's decor view, so the lookups search the whole window; the content
     * view must already be set or every required lookup fails.
     */
    public DeviceUpgradeActivity_ViewBinding(DeviceUpgradeActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    /**
     * findRequiredView throws an IllegalStateException when an id is absent, naming the field and
     * method given in the description string; castView throws when the view is not of the given
     * class. A layout change that drops or retypes any of these ids therefore fails here rather
     * than later as a null field.
     */
    public DeviceUpgradeActivity_ViewBinding(final DeviceUpgradeActivity target, View source) {
        this.target = target;

        View view;
        // The back button is both a field and a click source, so it is fetched untyped first, then
        // cast, and the same View object gets the listener.
        view = Utils.findRequiredView(source, R.id.dev_firmware_update_back, "field 'backBtn' and method 'onClick'");
        target.backBtn = Utils.castView(view, R.id.dev_firmware_update_back, "field 'backBtn'", LinearLayout.class);
        view7f070064 = view;
        // DebouncingOnClickListener suppresses repeat clicks that arrive in quick succession, so a
        // fast double tap reaches target.onClick once; the tapped view is passed on so onClick can
        // tell which of the six views it came from.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        // Views without a click handler are found and cast in one step with
        // findRequiredViewAsType.
        target.myProgressView = Utils.findRequiredViewAsType(source, R.id.dev_firmware_update_progress, "field 'myProgressView'", HalfProgressBar.class);
        target.progressNumTxt = Utils.findRequiredViewAsType(source, R.id.dev_firmware_update_progress_num, "field 'progressNumTxt'", TextView.class);
        target.progressNumLayout = Utils.findRequiredViewAsType(source, R.id.dev_firmware_update_progress_layout, "field 'progressNumLayout'", LinearLayout.class);
        view = Utils.findRequiredView(source, R.id.land_dev_firmware_update_text, "field 'firmwareUpdateTxtBtn' and method 'onClick'");
        target.firmwareUpdateTxtBtn = Utils.castView(view, R.id.land_dev_firmware_update_text, "field 'firmwareUpdateTxtBtn'", TextView.class);
        view7f0700a0 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        target.firmwareUpdateStateTxt = Utils.findRequiredViewAsType(source, R.id.dev_firmware_update_state_txt, "field 'firmwareUpdateStateTxt'", TextView.class);
        target.usbStateImg = Utils.findRequiredViewAsType(source, R.id.dev_firmware_usb_state_img, "field 'usbStateImg'", ImageView.class);
        target.downloadStateImg = Utils.findRequiredViewAsType(source, R.id.dev_firmware_download_state_img, "field 'downloadStateImg'", ImageView.class);
        target.firmwareWriteStateImg = Utils.findRequiredViewAsType(source, R.id.dev_firmware_write_state_img, "field 'firmwareWriteStateImg'", ImageView.class);
        target.firmwareUpgradeStateImg = Utils.findRequiredViewAsType(source, R.id.dev_firmware_upgrade_state_img, "field 'firmwareUpgradeStateImg'", ImageView.class);
        target.firmwareFinishStateImg = Utils.findRequiredViewAsType(source, R.id.dev_firmware_finish_state_img, "field 'firmwareFinishStateImg'", ImageView.class);
        target.devFirmwareUsbTitleTxt = Utils.findRequiredViewAsType(source, R.id.dev_firmware_usb_title_txt, "field 'devFirmwareUsbTitleTxt'", TextView.class);
        target.devFirmwareUsbHintTxt = Utils.findRequiredViewAsType(source, R.id.dev_firmware_usb_hint_txt, "field 'devFirmwareUsbHintTxt'", TextView.class);
        target.devFirmwareDownloadTitleTxt = Utils.findRequiredViewAsType(source, R.id.dev_firmware_download_title_txt, "field 'devFirmwareDownloadTitleTxt'", TextView.class);
        target.devFirmwareDownloadHintTxt = Utils.findRequiredViewAsType(source, R.id.dev_firmware_download_hint_txt, "field 'devFirmwareDownloadHintTxt'", TextView.class);
        target.devFirmwareWriteTitleTxt = Utils.findRequiredViewAsType(source, R.id.dev_firmware_write_title_txt, "field 'devFirmwareWriteTitleTxt'", TextView.class);
        target.devFirmwareWriteHintTxt = Utils.findRequiredViewAsType(source, R.id.dev_firmware_write_hint_txt, "field 'devFirmwareWriteHintTxt'", TextView.class);
        target.devFirmwareUpgradeTitleTxt = Utils.findRequiredViewAsType(source, R.id.dev_firmware_upgrade_title_txt, "field 'devFirmwareUpgradeTitleTxt'", TextView.class);
        target.devFirmwareUpgradeHintTxt = Utils.findRequiredViewAsType(source, R.id.dev_firmware_upgrade_hint_txt, "field 'devFirmwareUpgradeHintTxt'", TextView.class);
        target.devFirmwareFinishTitleTxt = Utils.findRequiredViewAsType(source, R.id.dev_firmware_finish_title_txt, "field 'devFirmwareFinishTitleTxt'", TextView.class);
        target.devFirmwareBackImg = Utils.findRequiredViewAsType(source, R.id.dev_firmware_update_back_img, "field 'devFirmwareBackImg'", ImageView.class);
        target.devFirmwareBackText = Utils.findRequiredViewAsType(source, R.id.dev_firmware_update_back_text, "field 'devFirmwareBackText'", TextView.class);
        // The four help texts are bound the same way as the back button and all share
        // target.onClick, which has only the view id to tell them apart.
        view = Utils.findRequiredView(source, R.id.dev_firmware_usb_help_txt, "field 'devFirmwareUsbHelpTxt' and method 'onClick'");
        target.devFirmwareUsbHelpTxt = Utils.castView(view, R.id.dev_firmware_usb_help_txt, "field 'devFirmwareUsbHelpTxt'", TextView.class);
        view7f070072 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.dev_firmware_download_help_txt, "field 'devFirmwareDownloadHelpTxt' and method 'onClick'");
        target.devFirmwareDownloadHelpTxt = Utils.castView(view, R.id.dev_firmware_download_help_txt, "field 'devFirmwareDownloadHelpTxt'", TextView.class);
        view7f07005b = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.dev_firmware_write_help_txt, "field 'devFirmwareWriteHelpTxt' and method 'onClick'");
        target.devFirmwareWriteHelpTxt = Utils.castView(view, R.id.dev_firmware_write_help_txt, "field 'devFirmwareWriteHelpTxt'", TextView.class);
        view7f070077 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.dev_firmware_upgrade_help_txt, "field 'devFirmwareUpgradeHelpTxt' and method 'onClick'");
        target.devFirmwareUpgradeHelpTxt = Utils.castView(view, R.id.dev_firmware_upgrade_help_txt, "field 'devFirmwareUpgradeHelpTxt'", TextView.class);
        view7f07006d = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        // The scroll view and the five step layouts come last; each lookup is independent, so
        // their order does not matter.
        target.devFirmwareScrollview = Utils.findRequiredViewAsType(source, R.id.dev_firmware_scrollview, "field 'devFirmwareScrollview'", ScrollView.class);
        target.devUpgradeUsbLayout = Utils.findRequiredViewAsType(source, R.id.dev_firmware_usb_layout, "field 'devUpgradeUsbLayout'", LinearLayout.class);
        target.devUpgradeDownloadLayout = Utils.findRequiredViewAsType(source, R.id.dev_firmware_download_layout, "field 'devUpgradeDownloadLayout'", LinearLayout.class);
        target.devUpgradeWriteLayout = Utils.findRequiredViewAsType(source, R.id.dev_firmware_write_layout, "field 'devUpgradeWriteLayout'", LinearLayout.class);
        target.devUpgradeInProgressLayout = Utils.findRequiredViewAsType(source, R.id.dev_firmware_upgrade_layout, "field 'devUpgradeInProgressLayout'", LinearLayout.class);
        target.devUpgradeFinishLayout = Utils.findRequiredViewAsType(source, R.id.dev_firmware_finish_layout, "field 'devUpgradeFinishLayout'", LinearLayout.class);
    }

    /**
     * Reads target into a local and nulls the field before clearing anything, so a second call
     * throws "Bindings already cleared." instead of touching the views again.
     */
    @Override
    public void unbind() {
        DeviceUpgradeActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Clearing every field means the activity no longer holds its views after unbind.
        target.backBtn = null;
        target.myProgressView = null;
        target.progressNumTxt = null;
        target.progressNumLayout = null;
        target.firmwareUpdateTxtBtn = null;
        target.firmwareUpdateStateTxt = null;
        target.usbStateImg = null;
        target.downloadStateImg = null;
        target.firmwareWriteStateImg = null;
        target.firmwareUpgradeStateImg = null;
        target.firmwareFinishStateImg = null;
        target.devFirmwareUsbTitleTxt = null;
        target.devFirmwareUsbHintTxt = null;
        target.devFirmwareDownloadTitleTxt = null;
        target.devFirmwareDownloadHintTxt = null;
        target.devFirmwareWriteTitleTxt = null;
        target.devFirmwareWriteHintTxt = null;
        target.devFirmwareUpgradeTitleTxt = null;
        target.devFirmwareUpgradeHintTxt = null;
        target.devFirmwareFinishTitleTxt = null;
        target.devFirmwareBackImg = null;
        target.devFirmwareBackText = null;
        target.devFirmwareUsbHelpTxt = null;
        target.devFirmwareDownloadHelpTxt = null;
        target.devFirmwareWriteHelpTxt = null;
        target.devFirmwareUpgradeHelpTxt = null;
        target.devFirmwareScrollview = null;
        target.devUpgradeUsbLayout = null;
        target.devUpgradeDownloadLayout = null;
        target.devUpgradeWriteLayout = null;
        target.devUpgradeInProgressLayout = null;
        target.devUpgradeFinishLayout = null;

        // Listeners are removed as well because each anonymous listener holds target; a view kept
        // alive elsewhere would otherwise keep the activity reachable and still forward clicks to
        // it.
        view7f070064.setOnClickListener(null);
        view7f070064 = null;
        view7f0700a0.setOnClickListener(null);
        view7f0700a0 = null;
        view7f070072.setOnClickListener(null);
        view7f070072 = null;
        view7f07005b.setOnClickListener(null);
        view7f07005b = null;
        view7f070077.setOnClickListener(null);
        view7f070077 = null;
        view7f07006d.setOnClickListener(null);
        view7f07006d = null;
    }
}
