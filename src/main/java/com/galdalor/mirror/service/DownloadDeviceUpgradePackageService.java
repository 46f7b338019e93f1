/*
 * Downloads a device upgrade file through the system DownloadManager and reports progress to a
 * single listener. A client binds with an intent carrying the URL, folder and file name extras,
 * gets the service from DownloadBinder, sets an OnProgressListener and then calls
 * downloadUpdateFile. The first change seen by the content observer on the downloads provider
 * starts a single-thread executor that polls the job every 200 ms. Each poll posts bytes, total
 * and status to downLoadHandler, which forwards them to the listener. A completion broadcast
 * triggers checkDownloadStatus, which stops polling and reports success or failure, and onDestroy
 * stops polling and unregisters both callbacks.
 */
package com.galdalor.mirror.service;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import com.galdalor.mirror.R;
import com.galdalor.screenrecorder.SGLog;
import com.galdalor.screenrecorder.util.ToastUtil;

import java.io.File;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class DownloadDeviceUpgradePackageService extends Service {
    private static final String TAG = DownloadDeviceUpgradePackageService.class.getSimpleName();
    /**
     * Message.what used for the progress messages that updateProgress posts and downLoadHandler
     * accepts.
     */
    public static final int HANDLE_DOWNLOAD = 1;//下载更新消息
    /**
     * Passed as the progress argument on success, so it is 2 rather than a fraction in 0..1, which
     * lets a listener tell completion apart from a running ratio.
     */
    public static final float UNBIND_SERVICE = 2f;//解除服务绑定

    /**
     * Intent extra keys read in onBind; callers must use these exact keys.
     */
    public static final String BUNDLE_KEY_DOWNLOAD_URL = "download_url";//下载地址

    public static final String BUNDLE_KEY_DOWNLOAD_FOLDERPATH = "download_folderpath";//保存文件夹目录
    public static final String BUNDLE_KEY_DOWNLOAD_FILENAME = "download_filename";//文件名

    private DownloadBinder binder;
    private String downloadUrl;
    private String downloadFolderPath;
    private String downloadFileName;

    private DownloadChangeObserver downloadObserver;
    private ScheduledExecutorService scheduledExecutorService;
    private DownloadManager downloadManager;
    /**
     * Set by enqueue; until then it is 0, and every query filters by this id.
     */
    private long downloadId;
    private BroadcastReceiver downLoadBroadcast;

    /**
     * Last values read from DownloadManager; the failure report sends currentDownloadSize and
     * totalSize as they stand from the last poll.
     */
    private int currentDownloadSize;//当前数据大小
    private int totalSize;//数据总大小
    private int downloadStatus;//下载状态

    private Activity activity;

    @Override
    public void onCreate() {
        super.onCreate();
        // Created once, so every bind returns the same binder and therefore the same service
        // instance.
        binder = new DownloadDeviceUpgradePackageService.DownloadBinder();
    }

    /**
     * Lets same-process clients call the service's public methods directly.
     */
    public class DownloadBinder extends Binder {
        public DownloadDeviceUpgradePackageService getService(){
            return DownloadDeviceUpgradePackageService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind overwrites the three download parameters from its intent; a missing extra
        // leaves the field null, so they must all be present before downloadUpdateFile runs.
        downloadFolderPath = intent.getStringExtra(BUNDLE_KEY_DOWNLOAD_FOLDERPATH);
        downloadFileName = intent.getStringExtra(BUNDLE_KEY_DOWNLOAD_FILENAME);
        downloadUrl = intent.getStringExtra(BUNDLE_KEY_DOWNLOAD_URL);
        SGLog.msg(TAG + "  download url=" + downloadUrl);
        SGLog.msg(TAG + "  download FolderPath=" + downloadFolderPath);
        SGLog.msg(TAG + "  download FileName =" + downloadFileName);
        return binder;
    }

    public void downloadUpdateFile(){
        try {
            //创建下载任务,downloadUrl就是下载链接
            downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            // Constructing the observer also creates the polling executor, which downLoadHandler
            // and close rely on being non-null once a download has started.
            downloadObserver = new DownloadChangeObserver();
            registerContentObserver();
            registerBroadcast();

            //删除之前的更新文件
            deleteFile();

            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));
            //指定下载网络类型  WIFI或者移动网络
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
            //设置是否允许漫游
            request.setAllowedOverRoaming(false);

            // 不在下载界面和通知栏中显示
            request.setVisibleInDownloadsUi(false);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
            // The file lands at folder plus name, e.g. folder "/sdcard/up" with name "fw.img"
            // gives /sdcard/up/fw.img.
            request.setDestinationUri(Uri.fromFile(new File(downloadFolderPath,downloadFileName)));

            //将下载请求加入下载队列,加入下载队列后会给该任务返回一个long型的id，
            //通过该id可以取消任务，重启任务、获取下载的文件等等
            downloadId = downloadManager.enqueue(request);
        }catch (Exception e){
            // A SecurityException also shows a toast asking the user to grant file access.
            if(e instanceof SecurityException){
                ToastUtil.getInstance().threadToastMyView(getString(R.string.grant_access_file));
            }

            if(onProgressListener != null){
                // Any failure to start is reported as sizes 0/0, progress 0 and STATUS_FAILED.
                onProgressListener.onProgress(0,0,0f,DownloadManager.STATUS_FAILED);
            }
        }

    }

    /**
     * 删除下载目录中之前的更新文件
     *
     */
    public void deleteFile() {
        try {
            String suffix = "";
            // The suffix is picked with contains, not endsWith, and ".gz" is checked first, so
            // "a.img.gz" counts as ".gz".
            if (downloadFileName.contains(".gz")) {
                suffix = ".gz";
            } else if (downloadFileName.contains(".img")) {
                suffix = ".img";
            }

            // A name with neither suffix is only logged, and no file is deleted.
            if (TextUtils.isEmpty(suffix)) {
                SGLog.msg(TAG + "  downloadFileName is error  ==" + downloadFileName);
                return;
            }

            File dir = new File(downloadFolderPath);
            if (dir.isDirectory()) {
                File[] files = dir.listFiles();
                // listFiles returns null if the folder can't be read, so nothing is deleted then.
                if (files != null) {
                    for (int i = 0; i < files.length; i++) {
                        File path = files[i];
                        // .gz 包删除目录下所有文件，其他只删除同后缀文件
                        if (suffix.equals(".gz")) {
                            path.delete();
                        } else {
                            if (path.getName().endsWith(suffix)) {
                                path.delete();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            SGLog.msg(TAG + " file delete is error.." + e.getMessage());
            SGLog.exception(e);
        }
    }

    /**
     * Both completion and notification-click broadcasts lead to checkDownloadStatus.
     */
    private void registerBroadcast() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        filter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);

        downLoadBroadcast = new DownLoadBroadcast();
        registerReceiver(downLoadBroadcast, filter);
    }

    /**
     * The field is nulled so that a second call does nothing.
     */
    private void unregisterBroadcast() {
        if (downLoadBroadcast != null) {
            unregisterReceiver(downLoadBroadcast);
            downLoadBroadcast = null;
        }
    }

    /**
     * Watches the app's downloads URI without descendants. The observer exists only after
     * downloadUpdateFile, so this does nothing earlier.
     */
    private void registerContentObserver() {
        if (downloadObserver != null) {
            getContentResolver().registerContentObserver(Uri.parse("content://downloads/my_downloads"), false, downloadObserver);
        }
    }

    private void unregisterContentObserver() {
        if (downloadObserver != null) {
            getContentResolver().unregisterContentObserver(downloadObserver);
        }
    }

    /**
     * Bound to the looper of the thread that builds the service. The observer also dispatches
     * onChange through this handler.
     */
    public Handler downLoadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            //获取下载进度状态
            if (onProgressListener != null){
                // Only progress messages with a known total pass, e.g. arg1=512 and arg2=2048 give
                // progress 0.25. The defaults -1/-1 and a total still at -1 are dropped, as are
                // messages sent after polling was shut down.
                if(HANDLE_DOWNLOAD == msg.what && msg.arg1 >= 0 && msg.arg2 > 0 && !scheduledExecutorService.isShutdown()){
                    onProgressListener.onProgress(msg.arg1,msg.arg2, (float) msg.arg1 / msg.arg2,(Integer) msg.obj);
                }
            }
        }
    };

    /**
     * shutdown stops further polls, and removing queued handler messages keeps stale progress from
     * reaching the listener after the final report.
     */
    private void close() {
        if (scheduledExecutorService != null && !scheduledExecutorService.isShutdown()) {
            scheduledExecutorService.shutdown();
        }
        if (downLoadHandler != null) {
            downLoadHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Runs on the executor thread and hands the query results to the handler thread, boxing the
     * status into obj.
     */
    private void updateProgress() {
        int[] bytesAndStatus = getBytesAndStatus(downloadId);
        downLoadHandler.sendMessage(downLoadHandler.obtainMessage(HANDLE_DOWNLOAD, bytesAndStatus[0], bytesAndStatus[1], bytesAndStatus[2]));
    }

    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() { updateProgress(); }
    };

    private class DownloadChangeObserver extends ContentObserver {
        /**
         * Guards against starting more than one fixed-rate poll, since the provider reports many
         * changes per download.
         */
        private boolean isProgressScheduled = false;
        public DownloadChangeObserver() {
            super(downLoadHandler);
            scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        }

        @Override
        public void onChange(boolean selfChange) {
            if(!isProgressScheduled && scheduledExecutorService!=null &&!scheduledExecutorService.isShutdown()) {
                isProgressScheduled = true;
                //200毫秒
                scheduledExecutorService.scheduleAtFixedRate(progressRunnable, 0, 200, TimeUnit.MILLISECONDS);
            }
        }
    }

    private class DownLoadBroadcast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkDownloadStatus();
        }
    }

    /**
     * Returns {bytes, total, status}, or {-1, -1, 0} when no row matches the id, and also copies
     * found values into the size and status fields.
     */
    private int[] getBytesAndStatus(long downloadId){
        int bytesAndStatus[] = new int[]{-1, -1,0};
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
        Cursor c = null;
        try {
            c = downloadManager.query(query);
            if (c != null && c.moveToFirst()) {
                //已经下载的字节数
                bytesAndStatus[0] = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                currentDownloadSize = bytesAndStatus[0];
                //总需下载的字节数
                bytesAndStatus[1] = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                totalSize = bytesAndStatus[1];
                //获取当前下载的状态
                bytesAndStatus[2] = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                downloadStatus = bytesAndStatus[2];
            }
        } finally{
            if (c != null) {
                c.close();
            }
        }
        return bytesAndStatus;

    }

    public void setTargetActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Called from the receiver. Paused, pending and running states are ignored, so only a finished
     * job stops polling and notifies the listener.
     */
    private void checkDownloadStatus() {
        try {
            DownloadManager.Query query = new DownloadManager.Query();
            //通过下载的id查找
            query.setFilterById(downloadId);
            Cursor c = downloadManager.query(query);
            if (c.moveToFirst()) {
                int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                switch (status) {
                    case DownloadManager.STATUS_PAUSED:
                    case DownloadManager.STATUS_PENDING:
                    case DownloadManager.STATUS_RUNNING:
                        //正在下载，不做任何事情
                        break;
                    case DownloadManager.STATUS_SUCCESSFUL:
                        //完成
                        close();
                        if (onProgressListener != null){
                            //获取已经下载的字节数
                            currentDownloadSize = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                            //获取需下载的总字节数
                            totalSize = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                            //获取当前下载的状态
                            downloadStatus = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                            onProgressListener.onProgress(currentDownloadSize,totalSize,UNBIND_SERVICE,downloadStatus);
                        }

                        break;
                    case DownloadManager.STATUS_FAILED:
                        close();
                        //通知调用方下载失败
                        if (onProgressListener != null){
                            // Failure reports the sizes from the last poll with progress 0.
                            onProgressListener.onProgress(currentDownloadSize,totalSize,0f,DownloadManager.STATUS_FAILED);
                        }
                        break;

                    default:

                        break;
                }
            }
            c.close();
        } catch (Exception e) {
            // Query errors are only logged, so the listener gets no report in that case.
            SGLog.exception(e);
        }
    }

    /**
     * Holds only one listener; each set replaces the previous one.
     */
    private OnProgressListener onProgressListener;
    public void setOnProgressListener(OnProgressListener onProgressListener) {
        this.onProgressListener = onProgressListener;
    }

    /**
     * progress is a 0..1 fraction while downloading, UNBIND_SERVICE (2) on success and 0 on
     * failure; downloadStatus is a DownloadManager status code.
     */
    public interface OnProgressListener {
        void onProgress(int currentSize,int totalSize,float progress,int downloadStatus);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each cleanup step checks for null, so destroying the service before any download started
        // only logs.
        close();
        unregisterBroadcast();
        unregisterContentObserver();
        SGLog.msg(TAG + "下载任务服务销毁");
    }
}
