/*
 * Bound service that downloads an APK through the system DownloadManager and opens the package
 * installer once it is done. A client binds with intent extras for folder, file name and URL, gets
 * the instance through DownloadBinder, sets an OnProgressListener and then calls downloadApk. A
 * content observer on the downloads table starts a 200 ms poll on a single-thread executor; each
 * poll reads bytes and status, and downLoadHandler forwards them to the listener. The completion
 * broadcast runs checkDownloadStatus, which stops polling, sends a final report and launches
 * installation. onDestroy shuts the executor down and unregisters the receiver and observer.
 */
package com.galdalor.mirror.service;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.galdalor.mirror.R;
import com.galdalor.screenrecorder.SGLog;
import com.galdalor.screenrecorder.util.ToastUtil;

import java.io.File;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class DownloadAppService extends Service {

    public static final String BUNDLE_KEY_DOWNLOAD_FOLDERPATH = "download_folderpath";
    public static final String BUNDLE_KEY_DOWNLOAD_FILENAME = "download_filename";
    public static final String BUNDLE_KEY_DOWNLOAD_URL = "download_url";
    /**
     * Passed as the progress value in the final success report; being outside the 0 to 1 range of
     * normal progress lets a listener tell that report apart.
     */
    public static final float UNBIND_SERVICE = 2.0f;
    public static final int HANDLE_DOWNLOAD = 1;
    private static final String TAG = DownloadAppService.class.getSimpleName();
    private DownloadManager downloadManager;
    /**
     * Id returned by enqueue in downloadApk; polling and the completion check both filter on it,
     * and it is 0 until downloadApk succeeds.
     */
    private long downloadId;
    private DownloadBinder binder;
    private String downloadUrl;
    private String downloadFolderPath;
    private String downloadFileName;
    /**
     * The sizes and downloadStatus cache the latest poll result, so the failure report in
     * checkDownloadStatus reuses the last known sizes.
     */
    private int currentDownloadSize;
    private int totalSize;
    private DownloadChangeObserver downloadObserver;
    private ScheduledExecutorService scheduledExecutorService;
    private OnProgressListener onProgressListener;
    private BroadcastReceiver downLoadBroadcast;
    private Activity activity;
    private int downloadStatus;

    /**
     * Created without a Looper argument, so it is tied to the thread that constructs the service.
     * It turns poll messages into listener calls on that thread.
     */
    public Handler downLoadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (onProgressListener != null) {
                if (HANDLE_DOWNLOAD == msg.what) {
                    // Drops reports where the total is unknown (-1 when no row matched) or 0,
                    // which also avoids dividing by zero; 512000 of 1024000 bytes gives progress
                    // 0.5, and obj carries the boxed status.
                    if (msg.arg1 >= 0 && msg.arg2 > 0) {
                        onProgressListener.onProgress(msg.arg1, msg.arg2, msg.arg1 / (float) msg.arg2, (Integer) msg.obj);
                    }
                }
            }
        }
    };
    /**
     * Runs on the scheduled executor thread, not on the handler's thread.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            updateProgress();
        }
    };

    /**
     * Hands the service instance itself to clients, so they can call downloadApk and the setters
     * directly.
     */
    public class DownloadBinder extends Binder {
        public DownloadAppService getService() {
            return DownloadAppService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        binder = new DownloadBinder();

    }

    @Override
    public IBinder onBind(Intent intent) {
        // downloadApk depends on these three fields, so the download can only be started after a
        // bind has delivered them.
        downloadFolderPath = intent.getStringExtra(BUNDLE_KEY_DOWNLOAD_FOLDERPATH);
        downloadFileName = intent.getStringExtra(BUNDLE_KEY_DOWNLOAD_FILENAME);
        downloadUrl = intent.getStringExtra(BUNDLE_KEY_DOWNLOAD_URL);
        SGLog.msg(TAG + "download url=" + downloadUrl);
        SGLog.msg(TAG + "download FolderPath=" + downloadFolderPath);
        SGLog.msg(TAG + "download FileName =" + downloadFileName);
        return binder;
    }


    public void downloadApk() {
        try {
            downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            downloadObserver = new DownloadChangeObserver();
            // The observer and receiver are registered before enqueue, so neither the first change
            // nor the completion event can be missed.
            registerContentObserver();
            registerBroadcast();


            try {
                // Removes a file left at the target path before the new request is given the same
                // destination.
                File file = new File(downloadFolderPath, downloadFileName);
                if (file.exists()) {
                    file.delete();
                }
            } catch (Exception e) {
                SGLog.msg(TAG + " file delete is error.." + e.getMessage());
            }

            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));
            // Allows mobile and Wi-Fi networks but not roaming, and keeps the download visible in
            // the system downloads UI.
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
            request.setAllowedOverRoaming(false);
            request.setVisibleInDownloadsUi(true);
            //下载中和下载完后都显示通知栏
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

            // The destination is the same folder and name that the fallback in checkDownloadStatus
            // rebuilds when it retries installation.
            request.setDestinationUri(Uri.fromFile(new File(downloadFolderPath, downloadFileName)));
            downloadId = downloadManager.enqueue(request);


        } catch (Exception e) {
            // A SecurityException, for example a destination that is not writable, also shows the
            // storage-access toast; every caught failure reaches the listener as STATUS_FAILED
            // with zero sizes and progress.
            if (e instanceof SecurityException) {
                ToastUtil.getInstance().threadToastMyView(getString(R.string.grant_access_file));
            }
            if (onProgressListener != null) {
                onProgressListener.onProgress(0, 0, 0f, DownloadManager.STATUS_FAILED);
            }
        }

    }


    /**
     * Both the completion and the notification-click actions lead to checkDownloadStatus; a click
     * during a running download falls into its no-op cases.
     */
    private void registerBroadcast() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        intentFilter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
        downLoadBroadcast = new DownLoadBroadcast();
        registerReceiver(downLoadBroadcast, intentFilter);
    }

    private void unregisterBroadcast() {
        if (null != downLoadBroadcast) {
            unregisterReceiver(downLoadBroadcast);
            downLoadBroadcast = null;
        }
    }


    private void registerContentObserver() {

        if (downloadObserver != null) {
            // The second argument, false, means that only changes to this exact URI trigger
            // onChange, not changes to its descendants.
            getContentResolver().registerContentObserver(Uri.parse("content://downloads/my_downloads"), false, downloadObserver);
        }

    }

    private void unregisterContentObserver() {

        if (downloadObserver != null) {
            getContentResolver().unregisterContentObserver(downloadObserver);
        }
    }


    /**
     * Shutting the executor down cancels the periodic poll, and clearing the handler drops queued
     * progress reports, so no stale progress arrives after the final report.
     */
    private void close() {
        if (scheduledExecutorService != null && !scheduledExecutorService.isShutdown()) {
            scheduledExecutorService.shutdown();
        }
        if (downLoadHandler != null) {
            downLoadHandler.removeCallbacksAndMessages(null);
        }

    }


    private void updateProgress() {
        // Bytes so far and total bytes go in arg1 and arg2, and the status is autoboxed into obj
        // for handleMessage to unbox.
        int[] bytesAndStatus = getBytesAndStatus(downloadId);
        downLoadHandler.sendMessage(downLoadHandler.obtainMessage(HANDLE_DOWNLOAD, bytesAndStatus[0], bytesAndStatus[1], bytesAndStatus[2]));
    }

    /**
     * Returns {-1, -1, 0} when no row matches the id. As a side effect it updates the cached size
     * and status fields whenever a row is found.
     */
    private int[] getBytesAndStatus(long downloadId) {
        int[] bytesAndStatus = new int[]{-1, -1, 0};
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
        Cursor cursor = null;
        try {
            cursor = downloadManager.query(query);
            if (cursor != null && cursor.moveToFirst()) {
                bytesAndStatus[0] = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                currentDownloadSize = bytesAndStatus[0];
                bytesAndStatus[1] = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                totalSize = bytesAndStatus[1];
                bytesAndStatus[2] = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                downloadStatus = bytesAndStatus[2];
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return bytesAndStatus;
    }

    public void setTargetActivity(Activity activity) {
        this.activity = activity;
    }


    /**
     * Runs on the receiver's thread for each broadcast. Paused, pending and running downloads are
     * ignored, success reports and installs, and failure only reports.
     */
    private void checkDownloadStatus(Context context) {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor c = downloadManager.query(query);
        if (c.moveToFirst()) {
            int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            switch (status) {
                case DownloadManager.STATUS_PAUSED:
                case DownloadManager.STATUS_PENDING:
                case DownloadManager.STATUS_RUNNING:
                    break;
                case DownloadManager.STATUS_SUCCESSFUL:
                    Uri uri = null;
                    try {
                        // If the system cannot give a URI for the file, the download is treated as
                        // failed, although the success case still goes on to send its report.
                        uri = downloadManager.getUriForDownloadedFile(downloadId);
                    } catch (Exception e) {
                        SGLog.msg(TAG + "  downIdUri is error ...........");
                        downloadStatus = DownloadManager.STATUS_FAILED;
                    }
                    // Polling stops before the final report so that no progress message can follow
                    // it.
                    close();
                    if (onProgressListener != null) {
                        currentDownloadSize = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        totalSize = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                        // The reported status is STATUS_FAILED when no URI was obtained and the
                        // real row status otherwise.
                        downloadStatus = uri == null ? DownloadManager.STATUS_FAILED : c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        onProgressListener.onProgress(currentDownloadSize, totalSize, UNBIND_SERVICE, downloadStatus);
                    }

                    if (uri != null) {
                        try {
                            SGLog.msg(TAG + "广播监听下载完成，APK存储路径为 ：" + uri.getPath());
                            installApk(context, uri);
                        } catch (ActivityNotFoundException anfe) {
                            Uri newUri = Uri.parse("file://" + new File(downloadFolderPath, downloadFileName).getAbsolutePath());
                            SGLog.msg(TAG + "广播监听下载完成，APK存储路径为 ：" + newUri.getPath());
                            installApk(context, newUri);
                        } catch (Exception e) {
                            SGLog.exception(e);
                        }
                    }
                    break;
                case DownloadManager.STATUS_FAILED:
                    close();
                    if (onProgressListener != null) {
                        onProgressListener.onProgress(currentDownloadSize, totalSize, 0f, DownloadManager.STATUS_FAILED);
                    }
                    break;
            }
        }
        c.close();
    }

    /**
     * On API 24 and above the URI is first resolved to a filesystem path and wrapped by the
     * FileProvider whose authority is the package name plus ".provider", with temporary read
     * permission granted. Older versions pass the URI as it is. FLAG_ACTIVITY_NEW_TASK is needed
     * because the activity is started from a service.
     */
    private void installApk(Context context, Uri uri) {
        Intent installIntent = new Intent(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= 24) {
            String path = getFilePath(context, uri);
            // Without a resolvable path no installer is launched, and the only sign of it is the
            // log line.
            if (TextUtils.isEmpty(path)) {
                SGLog.msg(TAG + "  installApk  path is null.......");
                return;
            }
            Uri contentUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", new File(path));
            installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            installIntent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        } else {
            installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
        }
        startActivity(installIntent);
    }

    public static String getFilePath(final Context context, final Uri uri) {
        if (null == uri) {
            return null;
        }
        String data = null;
        String scheme = uri.getScheme();
        if (scheme == null) {
            data = uri.getPath();
        } else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            data = uri.getPath();
        } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                    if (index > -1) {
                        data = cursor.getString(index);
                    }
                }
                cursor.close();
            }
        }

        return data;
    }

    private class DownLoadBroadcast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkDownloadStatus(context);
        }
    }

    /**
     * Receives onChange through downLoadHandler. Its constructor creates the poll executor, so the
     * executor exists only after downloadApk has run.
     */
    private class DownloadChangeObserver extends ContentObserver {
        private boolean isProgressScheduled = false;


        public DownloadChangeObserver() {
            super(downLoadHandler);
            scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        }

        @Override
        public void onChange(boolean selfChange) {
            // The download table changes many times per download; the flag makes sure only one
            // repeating task is scheduled, starting at once and then every 200 ms.
            if (!isProgressScheduled && scheduledExecutorService != null && !scheduledExecutorService.isShutdown()) {
                isProgressScheduled = true;
                scheduledExecutorService.scheduleAtFixedRate(progressRunnable, 0, 200, TimeUnit.MILLISECONDS);
            }

        }

    }

    public void setOnProgressListener(OnProgressListener onProgressListener) {
        this.onProgressListener = onProgressListener;
    }

    /**
     * progress is 0 to 1 while downloading, UNBIND_SERVICE on success and 0 on failure;
     * downloadStatus is a DownloadManager STATUS_ value.
     */
    public interface OnProgressListener {
        void onProgress(int downloadedSize, int totalSize, float progress, int downloadStatus);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops polling first, then removes the receiver and observer, so no callback can reach
        // the service after it is destroyed.
        close();
        unregisterBroadcast();
        unregisterContentObserver();
        SGLog.msg(TAG + "下载任务服务销毁");
    }
}
