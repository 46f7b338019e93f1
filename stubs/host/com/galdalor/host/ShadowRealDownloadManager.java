// Stands in for Android's DownloadManager under Robolectric (whose shadow downloads nothing):
// enqueue really downloads the request's URL to its destination on another thread; query reports
// bytes so far, total and status; it notifies content://downloads/my_downloads and broadcasts
// ACTION_DOWNLOAD_COMPLETE with EXTRA_DOWNLOAD_ID; getUriForDownloadedFile gives the file's Uri.
// Use: @Config(shadows = ShadowRealDownloadManager.class).
package com.galdalor.host;

import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

@Implements(DownloadManager.class)
public class ShadowRealDownloadManager {
    private static final Uri MY_DOWNLOADS = Uri.parse("content://downloads/my_downloads");
    private static final AtomicLong NEXT_ID = new AtomicLong(1);
    private static final Map<Long, Download> DOWNLOADS = new ConcurrentHashMap<>();

    static class Download {
        File file;
        volatile long soFar, total = -1;
        volatile int status = DownloadManager.STATUS_PENDING;
    }

    @Implementation
    protected long enqueue(DownloadManager.Request request) {
        long id = NEXT_ID.getAndIncrement();
        Download d = new Download();
        Uri source = ReflectionHelpers.getField(request, "mUri");
        d.file = new File(((Uri) ReflectionHelpers.getField(request, "mDestinationUri")).getPath());
        DOWNLOADS.put(id, d);
        new Thread(() -> fetch(id, d, source.toString()), "download-" + id).start();
        return id;
    }

    private static void fetch(long id, Download d, String url) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            if (c.getResponseCode() != 200) throw new java.io.IOException("HTTP " + c.getResponseCode());
            d.total = c.getContentLengthLong();
            d.status = DownloadManager.STATUS_RUNNING;
            notifyChange();
            d.file.getParentFile().mkdirs();
            try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(d.file)) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; d.soFar += n) out.write(buf, 0, n);
            }
            d.status = DownloadManager.STATUS_SUCCESSFUL;
        } catch (Exception e) {
            d.status = DownloadManager.STATUS_FAILED;
        }
        notifyChange();
        new Handler(Looper.getMainLooper()).post(() -> RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id)));
    }

    private static void notifyChange() {
        new Handler(Looper.getMainLooper()).post(() ->
                RuntimeEnvironment.getApplication().getContentResolver().notifyChange(MY_DOWNLOADS, null));
    }

    @Implementation
    protected Cursor query(DownloadManager.Query query) {
        MatrixCursor cursor = new MatrixCursor(new String[]{DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS,
                DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_LOCAL_URI});
        long[] ids = ReflectionHelpers.getField(query, "mIds");
        for (Map.Entry<Long, Download> e : DOWNLOADS.entrySet()) {
            if (ids != null && !contains(ids, e.getKey())) continue;
            Download d = e.getValue();
            cursor.addRow(new Object[]{e.getKey(), d.status, d.soFar, d.total, Uri.fromFile(d.file).toString()});
        }
        return cursor;
    }

    private static boolean contains(long[] ids, long id) {
        for (long i : ids) if (i == id) return true;
        return false;
    }

    @Implementation
    protected Uri getUriForDownloadedFile(long id) {
        Download d = DOWNLOADS.get(id);
        return d != null && d.status == DownloadManager.STATUS_SUCCESSFUL ? Uri.fromFile(d.file) : null;
    }
}
