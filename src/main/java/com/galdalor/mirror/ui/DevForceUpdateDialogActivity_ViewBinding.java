/*
 * Connects DevForceUpdateDialogActivity's fields to its layout views. Each required view is looked
 * up by id, cast and assigned, and clicks on the update and cancel buttons are routed to the
 * activity's onClick. unbind clears the fields and the click listeners, and it may run only once.
 */
package com.galdalor.mirror.ui;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.galdalor.mirror.R;

public class DevForceUpdateDialogActivity_ViewBinding implements Unbinder {
  private DevForceUpdateDialogActivity target;

  private View view7f070091;

  private View view7f07008f;

  public DevForceUpdateDialogActivity_ViewBinding(DevForceUpdateDialogActivity target) {
    // Uses the window's decor view as the root, so the content view must already be set.
    this(target, target.getWindow().getDecorView());
  }

  public DevForceUpdateDialogActivity_ViewBinding(final DevForceUpdateDialogActivity target,
      View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the id is absent, with the quoted text naming the field and
    // method in the message.
    view = Utils.findRequiredView(source, R.id.force_update_dev_update_btn, "field 'forceUpdateDevUpdateBtn' and method 'onClick'");
    target.forceUpdateDevUpdateBtn = Utils.castView(view, R.id.force_update_dev_update_btn, "field 'forceUpdateDevUpdateBtn'", Button.class);
    // The button is kept so unbind can detach its listener.
    view7f070091 = view;
    // The debouncing listener filters rapid repeat clicks before calling onClick.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    target.textview = Utils.findRequiredViewAsType(source, R.id.textview, "field 'textview'", TextView.class);
    view = Utils.findRequiredView(source, R.id.force_update_dev_cancel_btn, "field 'forceUpdateDevCancelBtn' and method 'onClick'");
    target.forceUpdateDevCancelBtn = Utils.castView(view, R.id.force_update_dev_cancel_btn, "field 'forceUpdateDevCancelBtn'", Button.class);
    view7f07008f = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    target.findUpDialogBtnLayout = Utils.findRequiredViewAsType(source, R.id.find_up_dialog_btn_layout, "field 'findUpDialogBtnLayout'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    DevForceUpdateDialogActivity target = this.target;
    // A second unbind throws, because target was cleared by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.forceUpdateDevUpdateBtn = null;
    target.textview = null;
    target.forceUpdateDevCancelBtn = null;
    target.findUpDialogBtnLayout = null;

    // Removing the listeners stops the buttons from holding a reference to the activity.
    view7f070091.setOnClickListener(null);
    view7f070091 = null;
    view7f07008f.setOnClickListener(null);
    view7f07008f = null;
  }
}
