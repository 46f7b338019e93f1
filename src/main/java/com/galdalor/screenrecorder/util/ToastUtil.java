/*
 * Shows toasts with a custom centred layout, posted through a Handler so that callers on any
 * thread can request one. A repeat of the same text shown less than 2 seconds earlier is dropped.
 * showToast instead shows a plain short toast directly on the calling thread.
 */
package com.galdalor.screenrecorder.util;

import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.galdalor.screenrecorder.MirrorPreferenceHelper;
import com.galdalor.screenrecorder.R;

public class ToastUtil {

    private static  ToastUtil instance;

    public static ToastUtil getInstance(){
        if (instance==null){
            instance = new ToastUtil();
        }
        return instance;
    }

    /**
     * Replaces any existing instance, so the new instance's Handler binds to the calling thread's
     * Looper.
     */
    public static void init() {
        instance = new ToastUtil();
    }

    private final int VIEWMSG = 2;

    private String lastMsg = "";
    private long lastTime = 0;

    public ToastUtil(){

        // The no-argument Handler uses the Looper of the thread running the constructor, so
        // construction must happen on a thread with a Looper, and handleMessage runs on that
        // thread.
        handler= new Handler() {
            public void handleMessage(Message msg) {
                if (msg.what == VIEWMSG) {
                    String showMsg = msg.obj.toString();
                    long currentTime = System.currentTimeMillis();
                    // The same text sent at 0 ms and again at 1500 ms is shown once; sent again at
                    // 2000 ms it is shown. lastTime moves only when a toast is actually shown.
                    if (!lastMsg.equals(showMsg) || currentTime - lastTime >= 2000) {

                        showView(showMsg);
                        lastMsg = showMsg;
                        lastTime = currentTime;
                    }

                }
            }
        };
    }

    private Handler handler;

    public  void threadToastMyView(String msg) {
        Message message = new Message();
        message.obj = msg;
        message.what = VIEWMSG;
        handler.sendMessage(message);
    }

    /**
     * 展示的自定义Toast
     */
    private void showView(String msg) {

        // 获取LayoutInflater对象
        LayoutInflater inflater = LayoutInflater.from(MirrorPreferenceHelper.getContext());
        // 由layout文件创建一个View对象
        View layout = inflater.inflate(R.layout.toast_view, null);
        // 实例化TextView对象
        TextView mTextView = (TextView) layout.findViewById(R.id.text_id);

        mTextView.setText(msg);

        // 创建Toast对象
        Toast toast = new Toast(MirrorPreferenceHelper.getContext());
        //设置Toast显示的位置
        toast.setGravity(Gravity.CENTER, 0, 0);
        //设置显示时长
        toast.setDuration(Toast.LENGTH_SHORT);
        //将 view显示出来
        toast.setView(layout);
        toast.show();
    }

    public  void showToast(String text){
        Toast.makeText(MirrorPreferenceHelper.getContext(), text, Toast.LENGTH_SHORT).show();
    }
}
