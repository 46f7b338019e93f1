/*
 * Keeps log and capture files in one directory under external storage. cacheLog buffers
 * timestamped lines in memory and writes them to a new text file once msgcount lines have
 * accumulated. Before each write the oldest files are deleted, so the directory tree holds at most
 * fileNum files afterwards. Other helpers zip every non-zip entry into an archive, delete the
 * whole directory tree, and append raw byte blocks to a capture file capped near 1 GiB. Each
 * written file is announced to the media scanner through a broadcast.
 */
package com.galdalor.screenrecorder.util;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.galdalor.screenrecorder.MirrorPreferenceHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class MirrFileUtil {

    public static final String APK_FILE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath()+ File.separator+"ONEBIT"+File.separator+"Logcat";
    /**
     * Newest line last; cacheLog trims it from the front once it holds more than msgcount lines.
     */
    private static List<String> cacheLogList = new ArrayList<>();
    /**
     * Lines added since the last automatic write; reaching msgcount triggers one.
     */
    private static int newLogCount = 0;
    private static int msgcount = 5000;

    private static SimpleDateFormat formatter = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");
    private static SimpleDateFormat formatter2 = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

    /**
     * Upper bound on the files left in the directory tree after a log write, counting the new
     * file.
     */
    private static int fileNum = 10;

    /**
     * 缓存一条带时间戳的日志，每累计msgcount条写入一次文件
     */
    public static synchronized void cacheLog(String msg) {

        newLogCount++;

        Date curDate = new Date(System.currentTimeMillis());
        String str = formatter.format(curDate);
        cacheLogList.add(str + "  " + msg);
        // The counter and the list are reset together, so the list only grows past msgcount after
        // cacheLogWriteToFile was called directly, which writes without clearing.
        if (cacheLogList.size() > msgcount) {
            cacheLogList.remove(0);
        }

        if (newLogCount >= msgcount) {
            cacheLogWriteToFile();
            newLogCount = 0;
            cacheLogList.clear();
        }
    }


    /**
     * True when the directory exists and lists at least one entry, file or subdirectory; any
     * exception, including one from a null listing, gives false.
     */
    public static boolean logFileIsExists() {
        try {
            String path = APK_FILE_PATH;
            File file = new File(path);
            if (file.exists()) {
                File[] files = file.listFiles();
                if (files.length > 0) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static synchronized String getZipFilePath() {
        try {
            String path = APK_FILE_PATH;
            String[] logs = new File(path).list();

            // Earlier archives are deleted first, so they are neither kept nor packed into the new
            // one.
            for (String fileName : logs) {
                if (fileName.matches(".*.zip")) {
                    File zipTemp = new File(path, fileName);
                    zipTemp.delete();
                }
            }

            Date curDate = new Date(System.currentTimeMillis());
            String str = formatter2.format(curDate);

            // The name joins the value from MirrorPreferenceHelper.getDeviceBLEMac(), a timestamp
            // down to the second, and "log.zip".
            String name = MirrorPreferenceHelper.getDeviceBLEMac()+"-" + str + "-" + "log.zip";
            String fileName = path + File.separator + name;

            // Listed again after the deletions; subdirectory entries are passed to the zipper by
            // path along with files.
            String[] filesName = new File(path).list();
            List<String> fileList = new ArrayList<>();
            for (String file : filesName) {

                if (!file.matches(".*.zip")) {
                    fileList.add(path + File.separator + file);
                }
            }
            ZipUtils.zipMoreFiles(fileName, fileList);
            notifySystemToScan(new File(fileName));


            return fileName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any exception yields an empty string instead of a path.
        return "";
    }

    public static synchronized void cacheLogWriteToFile() {
        writeLogToFile();
    }

    // 将日志写入本地文件
    private static synchronized void writeLogToFile() {
        try {

            String path = APK_FILE_PATH;
            File fileDir = new File(path);
            if (!fileDir.exists()) {
                fileDir.mkdirs();
            }

            // Sorted newest first across all subdirectories, so the oldest files sit at the end of
            // the list.
            List<File> fileList = getFileSort(path);
            int fileCount = fileList.size();

            // Both branches delete count + 1 files from the end. With 12 files, count is 2 and the
            // loop deletes the three oldest, leaving 9 plus the new file, 10 in all; with exactly
            // 10 files, one is deleted.
            if (fileCount >= fileNum) {
                int count = fileCount - fileNum;
                if (count == 0) {
                    fileCount--;
                    fileList.get(fileCount).delete();
                } else {
                    for (int i = 0; i <= count; i++) {
                        fileCount--;
                        fileList.get(fileCount).delete();
                    }
                }
            }

            Date curDate = new Date(System.currentTimeMillis());
            String str = formatter2.format(curDate);

            // The name only has second resolution and FileWriter truncates, so two writes in the
            // same second share one file and the later one replaces it.
            String fileName = "ErrorLog---" + str + "-" + "log.txt";
            File file = new File(path, fileName);
            FileWriter writer = new FileWriter(file);
            for (String log : cacheLogList) {
                writer.write(log);
                // Lines are separated by CRLF.
                writer.write("\r\n");
            }
            writer.flush();
            writer.close();
            notifySystemToScan(file);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Deletes the directory itself as well as its contents. Returns false when it does not exist
     * or could not be removed.
     */
    public static boolean deleteAllLogFile() {
        try {
            String path = APK_FILE_PATH;
            File fileDir = new File(path);
            return deletefile(fileDir);
        } catch (Exception e) {
            Log.e("MirrFileUtil", e.getMessage());
        }
        return false;
    }

    /**
     * Children are deleted first and their results ignored. The return value only reports whether
     * delFile itself was removed, which fails for a directory that still holds anything.
     */
    public static boolean deletefile(File delFile) {
        if (!delFile.exists()) {
            return false;
        }
        if (delFile.isDirectory()) {
            File[] files = delFile.listFiles();
            for (File file : files) {
                deletefile(file);
            }
        }
        return delFile.delete();
    }

    /**
     * 通知系统媒体扫描该文件
     */
    public static void notifySystemToScan(File file) {
        // Uses the context from MirrorPreferenceHelper to broadcast a scan request for the file's
        // URI.
        Uri uri = Uri.fromFile(file);
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
        MirrorPreferenceHelper.getContext().sendBroadcast(intent);
    }


    public static void saveMirror(byte[] data) {
        try {

            String path = APK_FILE_PATH;
            File fileDir = new File(path);
            if (!fileDir.exists()) {
                fileDir.mkdirs();
            }

            String fileName = "mirror.raw";
            File file = new File(path, fileName);

            // The size is checked before appending, so the file can pass 1 GiB (1073741824 bytes)
            // by up to one data block; after that, calls return without writing. A missing file
            // has length 0, so the first call always writes.
            if (file.length() >= 1024 * 1024 * 1024) {
                return;
            }
            FileOutputStream writer = new FileOutputStream(file, true);
            writer.write(data);
            writer.close();
            notifySystemToScan(file);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static void saveMirror(byte[] data,String deviceName) {
        try {

            String path = APK_FILE_PATH;
            File fileDir = new File(path);
            if (!fileDir.exists()) {
                fileDir.mkdirs();
            }

            // deviceName is used directly as the file name inside the log directory.
            File file = new File(path, deviceName);

            if (file.length() >= 1024 * 1024 * 1024) {
                return;
            }
            FileOutputStream writer = new FileOutputStream(file, true);
            writer.write(data);
            writer.close();
            notifySystemToScan(file);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    //对folder中的文件按最后修改时间的先后来排序返回
    public static List<File> getFileSort(String folder) {
        List<File> fileList = getFiles(folder, new ArrayList<File>());
        if (fileList != null && fileList.size() > 0) {
            // Returns 1 when the first file is older, which sorts by descending modification time,
            // newest first.
            Collections.sort(fileList, new Comparator<File>() {
                public int compare(File file, File newFile) {
                    if (file.lastModified() < newFile.lastModified()) {
                        return 1;
                    } else if (file.lastModified() == newFile.lastModified()) {
                        return 0;
                    } else {
                        return -1;
                    }

                }
            });

        }

        return fileList;
    }

    /**
     * 获取目录下所有文件
     */
    public static List<File> getFiles(String realpath, List<File> files) {
        // Walks subdirectories recursively, adding only regular files to the given list and
        // returning it. A path that is not a directory leaves the list unchanged.
        File realFile = new File(realpath);
        if (realFile.isDirectory()) {
            File[] subfiles = realFile.listFiles();
            for (File file : subfiles) {
                if (file.isDirectory()) {
                    getFiles(file.getAbsolutePath(), files);
                } else {
                    files.add(file);
                }
            }
        }
        return files;
    }
}
