/*
 * Connects the views of an UpdateInfoActivity layout to the activity's fields and sends clicks on
 * five of them to the activity's onClick. The constructor looks up each required view by id under
 * the source view. Where a field needs a specific type, it casts the view. For each clickable view
 * it keeps a private reference so the listener can be removed later. unbind undoes all of this: it
 * nulls every bound field on the activity and detaches every listener, and it can run only once.
 */
package com.galdalor.mirror.ui;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.galdalor.mirror.R;

public class UpdateInfoActivity_ViewBinding implements Unbinder {
  /**
   * The activity whose fields are filled in. unbind sets this to null, and a second unbind call
   * detects that.
   */
  private UpdateInfoActivity target;

  /**
   * The back button view, kept only so unbind can remove its click listener. The four View fields
   * below do the same for the other clickable views.
   */
  private View view7f090245;

  private View view7f090232;

  private View view7f09022a;

  private View view7f090224;

  private View view7f090225;

  /**
   * Uses the window's decor view as the search root, so a view anywhere in the activity's window
   * can be found by id.
   */
  public UpdateInfoActivity_ViewBinding(UpdateInfoActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public UpdateInfoActivity_ViewBinding(final UpdateInfoActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the id is not found under source. The description string names
    // the field and method that need the view, for the error message.
    view = Utils.findRequiredView(source, R.id.update_info_back, "field 'updateInfoBack' and method 'onClick'");
    // castView checks that the found view is a LinearLayout and fails with the field's name if it
    // is not.
    target.updateInfoBack = Utils.castView(view, R.id.update_info_back, "field 'updateInfoBack'", LinearLayout.class);
    view7f090245 = view;
    // The debouncing listener ignores a repeat click that arrives before the main thread has moved
    // past the first one, so a fast double tap calls onClick once. The activity tells the five
    // clickable views apart by the id of the view passed in.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.updateInfoAppVersion = Utils.findRequiredViewAsType(source, R.id.update_info_app_version, "field 'updateInfoAppVersion'", TextView.class);
    // The round views are bound as plain View, so no type check or cast is done for them.
    target.updateInfoAppRoundview = Utils.findRequiredView(source, R.id.update_info_app_roundview, "field 'updateInfoAppRoundview'");
    target.updateInfoAppUpdateHint = Utils.findRequiredViewAsType(source, R.id.update_info_app_update_hint, "field 'updateInfoAppUpdateHint'", TextView.class);
    // The same lookup, cast and listener steps are repeated for each remaining clickable view.
    view = Utils.findRequiredView(source, R.id.update_info_app_version_layout, "field 'updateInfoAppVersionLayout' and method 'onClick'");
    target.updateInfoAppVersionLayout = Utils.castView(view, R.id.update_info_app_version_layout, "field 'updateInfoAppVersionLayout'", RelativeLayout.class);
    view7f090232 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.updateInfoFirmwareVersion = Utils.findRequiredViewAsType(source, R.id.update_info_firmware_version, "field 'updateInfoFirmwareVersion'", TextView.class);
    target.updateInfoFirmwareRoundview = Utils.findRequiredView(source, R.id.update_info_firmware_roundview, "field 'updateInfoFirmwareRoundview'");
    target.updateInfoFirmwareUpdateHint = Utils.findRequiredViewAsType(source, R.id.update_info_firmware_update_hint, "field 'updateInfoFirmwareUpdateHint'", TextView.class);
    view = Utils.findRequiredView(source, R.id.update_info_firmware_layout, "field 'updateInfoFirmwareLayout' and method 'onClick'");
    target.updateInfoFirmwareLayout = Utils.castView(view, R.id.update_info_firmware_layout, "field 'updateInfoFirmwareLayout'", RelativeLayout.class);
    view7f09022a = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    // The field name differs from the id name here, and the error strings use the field name.
    view = Utils.findRequiredView(source, R.id.update_info_app_log, "field 'updateAppLogLayout' and method 'onClick'");
    target.updateAppLogLayout = Utils.castView(view, R.id.update_info_app_log, "field 'updateAppLogLayout'", RelativeLayout.class);
    view7f090224 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.update_info_device_log, "field 'updateDeviceLogLayout' and method 'onClick'");
    target.updateDeviceLogLayout = Utils.castView(view, R.id.update_info_device_log, "field 'updateDeviceLogLayout'", RelativeLayout.class);
    view7f090225 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  @Override
  public void unbind() {
    // target also serves as the bound flag. Reading it before nulling it lets a second call throw
    // instead of failing on null fields.
    UpdateInfoActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulls each bound field so the activity no longer refers to these views after unbinding.
    target.updateInfoBack = null;
    target.updateInfoAppVersion = null;
    target.updateInfoAppRoundview = null;
    target.updateInfoAppUpdateHint = null;
    target.updateInfoAppVersionLayout = null;
    target.updateInfoFirmwareVersion = null;
    target.updateInfoFirmwareRoundview = null;
    target.updateInfoFirmwareUpdateHint = null;
    target.updateInfoFirmwareLayout = null;
    target.updateAppLogLayout = null;
    target.updateDeviceLogLayout = null;

    // Each anonymous listener captures target, so removing the listeners breaks the link from the
    // views back to the activity.
    view7f090245.setOnClickListener(null);
    view7f090245 = null;
    view7f090232.setOnClickListener(null);
    view7f090232 = null;
    view7f09022a.setOnClickListener(null);
    view7f09022a = null;
    view7f090224.setOnClickListener(null);
    view7f090224 = null;
    view7f090225.setOnClickListener(null);
    view7f090225 = null;
  }
}
