/*
 * Binds the back button, title and list views of UpdateLogInfoActivity to its fields. Back button
 * clicks go to the activity's onClick through a debouncing listener. unbind nulls those fields,
 * removes the listener and throws if called again.
 */
package com.galdalor.mirror.ui;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.galdalor.mirror.R;

public class UpdateLogInfoActivity_ViewBinding implements Unbinder {
  private UpdateLogInfoActivity target;

  /**
   * Kept only so unbind can detach the back button's listener.
   */
  private View view7f090252;

  public UpdateLogInfoActivity_ViewBinding(UpdateLogInfoActivity target) {
    // Searches the whole window's decor view for the ids.
    this(target, target.getWindow().getDecorView());
  }

  public UpdateLogInfoActivity_ViewBinding(final UpdateLogInfoActivity target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.update_log_back, "field 'updateLogBack' and method 'onClick'");
    target.updateLogBack = Utils.castView(view, R.id.update_log_back, "field 'updateLogBack'", LinearLayout.class);
    view7f090252 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.updateLogTitle = Utils.findRequiredViewAsType(source, R.id.update_log_title, "field 'updateLogTitle'", TextView.class);
    // The type check means a view of the wrong class under this id fails here, with the field name
    // in the error.
    target.updateLogRecyclerView = Utils.findRequiredViewAsType(source, R.id.update_log_recyclerView, "field 'updateLogRecyclerView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    UpdateLogInfoActivity target = this.target;
    // target doubles as the bound flag and is nulled on the next line, so a second unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.updateLogBack = null;
    target.updateLogTitle = null;
    target.updateLogRecyclerView = null;

    view7f090252.setOnClickListener(null);
    view7f090252 = null;
  }
}
