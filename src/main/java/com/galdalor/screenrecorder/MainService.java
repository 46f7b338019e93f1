/*
 * Android foreground service that keeps the app running and reacts to connection changes reported
 * by CtrlCenter. onCreate sets up the notification channel, enters the foreground, and prepares a
 * looping silent MediaPlayer. It also hands the USB manager to UsbHelper and registers the service
 * as the I/O listener. onConnected and onDisconnected start or pause playback, show or drop the
 * foreground notification, and broadcast a view-state action. onDestroy undoes this setup and
 * starts the service again.
 */
package com.galdalor.screenrecorder;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.usb.UsbManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.galdalor.screenrecorder.util.PhoneScreenUtil;

public class MainService extends Service implements CtrlCenter.OnIOStateListener {

	private NotificationManager notificationManager;
	public CtrlCenter ctrlCenter = null;
	/**
	 * Static so getServiceContext can reach the running instance; it is null before onCreate and
	 * after onDestroy.
	 */
	private static volatile Context context;
	private MediaPlayer mMediaPlayer;
	static String channelId = "channelId";
	private String channelName = "channelName";
	/**
	 * The process id serves as the id of the first, blank foreground notification;
	 * sendNotification later uses id 100 for the visible one.
	 */
	private static final int NOTIFICATION_ID = android.os.Process.myPid();

	@Override
	public boolean onUnbind(Intent intent) {
		SGLog.msg("on mirroring service unbind");
		return super.onUnbind(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new Binder();
	}
	
	private Notification getNotification() {

		Notification.Builder builder = new Notification.Builder(this);

		// Android 8.0以上需要设置通知渠道
		if (Build.VERSION.SDK_INT >= 26) {

			builder.setChannelId(channelId);
		}
		return builder.build();
	}

	public void onCreate() {
		super.onCreate();
		SGLog.msg("On mirror service start.");
		context = this;
		//通知栏
		notificationManager = (NotificationManager)this. getSystemService (Context. NOTIFICATION_SERVICE );
		if(Build. VERSION.SDK_INT >= 26) {
			NotificationChannel channel = new NotificationChannel( channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
			notificationManager.createNotificationChannel(channel);
		}
		// The notification built here uses channelId on API 26 and up, so the channel has to be
		// created first, as done above.
		startForeground(NOTIFICATION_ID, getNotification());

		// 循环播放的无声音乐，连接时开始播放
		mMediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.silent);
		mMediaPlayer.setLooping(true);
		//初始化usb状态
		UsbHelper.getInstance().setUsbManager((UsbManager) getSystemService(Context.USB_SERVICE));
		// 注册连接状态监听
		ctrlCenter = CtrlCenter.getInstance();
		// Registering last means connection callbacks can only arrive once the media player and
		// USB state are ready.
		ctrlCenter.registerIOStateListener(this);


	}
	//开始播放无声音乐
	private void startPlayMusic() {
		if( mMediaPlayer != null) {
			mMediaPlayer.start();
		}
	}
	//停止播放无声音乐
	private void stopPlayMusic() {
		if( mMediaPlayer != null) {
			mMediaPlayer.pause();
		}

	}

	public static Context getServiceContext() {
		return context;
	}
	public void onDestroy() {
		super.onDestroy();
		context = null;
		SGLog.msg("on mirroring service destroy.");

		stopPlayMusic();
		// stopPlayMusic only pauses, so release is still needed to free the player; it must come
		// before the field is cleared.
		mMediaPlayer.release();
		mMediaPlayer = null;
		ctrlCenter.unregisterIOStateListener(this);
		// 服务被销毁后重新启动自身
		Intent intent=new Intent(getApplicationContext(),MainService.class);
		if (Build.VERSION.SDK_INT >= 26){
			startForegroundService(intent);
		} else
			startService(intent);
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		// 返回 sticky，服务被系统杀死后会重新创建
		return START_STICKY;
	}

	@Override
	public void onConnected() {
		SGLog.msg("connect device ok.");
		SGLog.msg("make sure RecordingActivity alive.");
		//连接上手机时启动app,并发送广播通知链接上手机
		Intent intent = new Intent(context, RecordingActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// A service is not an activity context, which is why FLAG_ACTIVITY_NEW_TASK is set above.
		this.startActivity(intent);
		startPlayMusic();//开始播放音乐
		sendNotification();//发送通知
		Intent intent1 = new Intent(MirrorPreferenceHelper.CHANGEVIEWSTATEACTION);
		this.sendBroadcast(intent1);
	
	}

	@Override
	public void onDisconnected() {
		
		SGLog.msg("Service on disconnected.");
		// Passing true also removes the notification posted on connect.
		stopForeground(true);
		stopPlayMusic();//停止播放音乐
		MirrorPreferenceHelper.isFirmwareUpdate=false;
		Intent intent1 = new Intent(MirrorPreferenceHelper.CHANGEVIEWSTATEACTION);
		this.sendBroadcast(intent1);

	}

	private void sendNotification() {
		// 前台服务需要通知才能工作
		Notification.Builder builder = new Notification.Builder(this);
		builder.setOngoing(true);
		builder.setPriority(Notification.PRIORITY_MAX);

		// 小图标必须设置 否则会报错
		builder.setSmallIcon(R.drawable.logo_icon);
		builder.setContentTitle(getString(R.string.recordering));
		Intent intent = new Intent(this, RecordingActivity.class);
		// Request code 0 and no flags; tapping the notification opens RecordingActivity.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, // context 
				0, // requestcode
				intent, // intent
				0); // flags
		builder.setContentIntent(pendingIntent);
		if (Build.VERSION.SDK_INT >= 26)
			builder.setChannelId(channelId);

		int version = Build.VERSION.SDK_INT;

		// Below API 16 the older getNotification call is used instead of build.
		Notification notification = version >= 16 ? builder.build() : builder.getNotification();
		startForeground(100, notification);
		Intent intent_start = new Intent(this, MyReceiver.class);
		intent_start.setAction(MyReceiver.NOTIFY_START);
		sendBroadcast(intent_start);//the same notification, with its pause/start toggle
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
        // The screen angle is forwarded to CtrlCenter on every configuration change; nothing is
        // sent if ctrlCenter has not been set.
        int angle= PhoneScreenUtil.getScreenAngle();
		SGLog.msg("onConfigurationChanged  angle=========="+angle);

		// 手机横竖屏切换
		if(ctrlCenter!=null){
           ctrlCenter.statrtSwitchScreen(angle);
		}
	}

}
