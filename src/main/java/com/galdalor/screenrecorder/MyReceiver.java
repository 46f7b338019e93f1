/*
 * Rebuilds and reposts the recording notification when its button broadcasts a pause or start
 * action, so the button toggles between the two states. Pause shows the stopped title with a start
 * icon whose click sends NOTIFY_START, and start shows the recording title with a pause icon that
 * sends NOTIFY_PAUSE. Each post uses id 100, so it replaces the notification shown before it.
 */
package com.galdalor.screenrecorder;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

public class MyReceiver extends BroadcastReceiver {
    public static final String NOTIFY_PAUSE = "_notifi_pause";
    public static final String NOTIFY_START = "_notifi_start";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Actions other than the two constants are ignored.
		if (NOTIFY_PAUSE.equals(action)) {
            sendNotification(false, context);
		}
		if (NOTIFY_START.equals(action)) {
            sendNotification(true, context);
		}
	}
	
	/**
	 * 发送通知
	 */
	@SuppressLint("NewApi") 
	private void sendNotification(boolean isOn,Context context) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification;
		Notification.Builder mBuilder = new Notification.Builder(context);
		mBuilder.setOngoing(true);  
		mBuilder.setPriority(Notification.PRIORITY_MAX);
		// On API 26 and later a notification needs a channel; MainService.channelId is used.
		if (Build.VERSION.SDK_INT >= 26) {
			mBuilder.setChannelId(MainService.channelId);
		}
		
		//通知
		RemoteViews contentView = new RemoteViews(context.getPackageName(),R.layout.notification);
        if(isOn){
            contentView.setTextViewText(R.id.notifi_title, context.getResources().getString(R.string.recordering));
            contentView.setImageViewResource(R.id.notifi_pause, R.drawable.notifi_pause);
            //暂停
            Intent buttonIntent = new Intent(context, MyReceiver.class);
            buttonIntent.setAction(MyReceiver.NOTIFY_PAUSE);
            // Both branches use request code 0, and the PendingIntents stay distinct only because
            // their actions differ.
            PendingIntent intent_paly = PendingIntent.getBroadcast(context, 0, buttonIntent, 0);
            contentView.setOnClickPendingIntent(R.id.notifi_pause, intent_paly);
        }else{
            contentView.setTextViewText(R.id.notifi_title, context.getResources().getString(R.string.stop_recorder));
            contentView.setImageViewResource(R.id.notifi_pause, R.drawable.notifi_start);
            //开始
            Intent buttonIntent = new Intent(context, MyReceiver.class);
            buttonIntent.setAction(MyReceiver.NOTIFY_START);
            PendingIntent intent_paly = PendingIntent.getBroadcast(context, 0, buttonIntent, 0);
            contentView.setOnClickPendingIntent(R.id.notifi_pause, intent_paly);
        }
		mBuilder.setSmallIcon(R.drawable.logo_icon);
        Intent resultIntent = new Intent(context, RecordingActivity.class);  
        PendingIntent pendingIntent =  
              PendingIntent.getActivity(  
              context,  
              0,  
              resultIntent,  
              0 
            );  
        mBuilder.setContentIntent(pendingIntent); 
		// API 16 and later build() the notification and also set the expanded view; older versions
		// use getNotification.
		if (Build.VERSION.SDK_INT >= 16) {
			notification = mBuilder.build();
			notification.bigContentView = contentView;
		} else {
			notification = mBuilder.getNotification();
		}
		notification.contentView = contentView;
		// The fixed id 100 replaces this app's earlier notification with the same id instead of
		// adding a new one.
		manager.notify(100, notification);	
	}

}
