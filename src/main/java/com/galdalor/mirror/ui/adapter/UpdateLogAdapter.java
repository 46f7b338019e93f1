/*
 * Shows a list of update log entries, one row each with version, update time and description. The
 * adapter reads the list passed to it by reference, so changes the owner makes appear after a
 * notify call. The isLandscape flag, fixed at construction, picks both the row layout and the time
 * format string. The divider line is hidden on the last row.
 */
package com.galdalor.mirror.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galdalor.mirror.R;
import com.galdalor.mirror.bean.UpdateLogBean;

import java.util.List;

public class UpdateLogAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    private Context context;

    private boolean isLandscape;

    /**
     * Not copied; the caller's list is read directly on every count and bind.
     */
    private List<UpdateLogBean.UpdateLogInfoBean> mUpdateLogList;

    public UpdateLogAdapter(Context context, boolean isLandscape, List<UpdateLogBean.UpdateLogInfoBean> mUpdateLogList) {
        this.context = context;
        this.mUpdateLogList = mUpdateLogList;
        this.isLandscape = isLandscape;
    }

    @Override
    public int getItemCount() {
        return mUpdateLogList.size();
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view;
        if(isLandscape){
            view = inflate(viewGroup, R.layout.land_update_log_item);
        }else{
            view = inflate(viewGroup, R.layout.update_log_item);
        }

        return new ChildHolder(view);
    }

    private View inflate(ViewGroup parent, int layoutId) {
        // attachToRoot is false because RecyclerView adds the row itself. The parent is still
        // passed so the row's layout params are resolved against it.
        return LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        UpdateLogBean.UpdateLogInfoBean updateLogBean = mUpdateLogList.get(position);
        ChildHolder item = (ChildHolder) holder;
        // Both branches set visibility because holders are reused. Without them, a holder that
        // once showed the last row would keep its line hidden.
        if(position == getItemCount() - 1){
            item.line.setVisibility(View.GONE);
        }else{
            item.line.setVisibility(View.VISIBLE);
        }
        // For example, a file version of 1.2.3 shows as v1.2.3.
        item.updateVersionTxt.setText("v" + updateLogBean.getFileVersion());
        // The update time must be a day part and a time part separated by a single space, with the
        // time split into three parts by colons, or the indexing below throws. For example, "day
        // 08:30:15" gives time[0] = "day" and timeSplit = {08, 30, 15}.
        String[] time = updateLogBean.getUpdateTime().split(" ");
        String[] timeSplit = time[1].split(":");
        if(isLandscape){
            // Both format strings take four arguments in this order: day part, hour, minute,
            // second.
            String format = String.format(context.getResources().getString(R.string.land_update_time_str),
                    time[0], timeSplit[0], timeSplit[1], timeSplit[2]);
            item.updateTimeTxt.setText(format);
        }else{
            String format = String.format(context.getResources().getString(R.string.update_time_str),
                    time[0], timeSplit[0], timeSplit[1], timeSplit[2]);
            item.updateTimeTxt.setText(format);
        }
        item.updateDescribeTxt.setText(updateLogBean.getVersionDescribe());
    }

    /**
     * Finds the row's child views once per holder, so binding does not search for them again.
     */
    static class ChildHolder extends RecyclerView.ViewHolder {
        TextView updateVersionTxt;
        TextView updateTimeTxt;
        TextView updateDescribeTxt;

        View line;
        public ChildHolder(View itemView) {
            super(itemView);
            updateVersionTxt = itemView.findViewById(R.id.update_log_item_version);
            updateTimeTxt = itemView.findViewById(R.id.update_log_item_time);
            updateDescribeTxt = itemView.findViewById(R.id.update_log_item_describe);
            line = itemView.findViewById(R.id.update_log_item_line);

        }
    }
}
