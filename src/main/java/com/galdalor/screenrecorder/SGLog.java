/*
 * Static logging facade: printf, msg and err forward to one LogInterface backend, and msg and err
 * also pass the tag-prefixed text to MirrFileUtil.cacheLog. dump and exception format byte arrays
 * and stack traces and route them through msg and err.
 */
package com.galdalor.screenrecorder;

import android.util.Log;

import com.galdalor.screenrecorder.util.MirrFileUtil;
import com.galdalor.screenrecorder.util.StorageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;

public abstract class SGLog {
	private interface LogInterface
	{
		public void printf(String fmt, Object...args);
		public void err(String msg);
		public void msg(String msg);
	}
	
	private static class AndroidLog implements LogInterface {
		public void printf(String fmt, Object...args) {
			Log.i(TAG, String.format(fmt, args));
		}

		@Override
		public void err(String msg) {
			Log.e(TAG, msg);
		}

		@Override
		public void msg(String msg) {
			Log.i(TAG, msg);
		}
	}
	
	private static class WindowLog implements LogInterface {
		public void printf(String fmt, Object...args) {
			System.out.println(String.format(fmt, args));
		}

		@Override
		public void err(String msg) {
			System.err.println(msg);
		}

		@Override
		public void msg(String msg) {
			System.out.println(msg);					
		}
	}
	
	private static String TAG = "SGMirr";
	
	private static LogInterface logger = null;
	
	/**
	 * The backend is chosen once at class load and is always AndroidLog; WindowLog, which writes
	 * to standard output, is not selected here.
	 */
	static
	{
		System.out.println("this is not window.");
		logger = new AndroidLog();
	}
	
	public static void printf(String fmt, Object...args) {
		logger.printf(fmt, args);
	}

	public static void err(String msg) {
		logger.err(msg);
		MirrFileUtil.cacheLog(TAG+": "+msg);
	}
	
	public static void msg(String msg) {
		logger.msg(msg);
		MirrFileUtil.cacheLog(TAG+": "+msg);
	}
	
	/**
	 * Appends one line shaped "[yyyy-MM-dd HH:mm:ss level/tag] : message" to Logcat/mylog.txt
	 * under StorageUtils.APK_FILE_PATH, creating the directory and file first; I/O failures go
	 * only to logcat.
	 */
	public static void saveLogToSDCard( String logLevel, String tag, String message) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    try {
	        String path =  StorageUtils.APK_FILE_PATH + File.separator + "Logcat";
	        File dir = new File(path);
	        if (!dir.exists()) {
	            dir.mkdirs();
	        }
	        File file = new File(path,"mylog.txt");
	        if (!file.exists()) {
	            file.createNewFile();
	        }
	        OutputStream fout = new FileOutputStream(file, true);
	        String log = "[" + formatter.format(System.currentTimeMillis()) + " "
	        + logLevel + "/" + tag + "] : " + message + "\n";
	        fout.write(log.getBytes());
	        fout.close();
	    } catch (IOException e) {
	        Log.e(TAG, "" + Log.getStackTraceString(e));
	        e.printStackTrace();
	    }
	}
	
	public static void dump(byte[] data, int offset, int len) {
		dump("", data, offset, len);
	}
	
	/**
	 * Builds one line of two-digit hex bytes, each followed by a space; for example, key "k" with
	 * bytes 0x0a, 0xff gives "k: 0a ff ". An out-of-range index logs the exception, and the bytes
	 * collected so far are still logged.
	 */
	public static void dump(String key, byte[] data, int offset, int len) {
		String tmp = key;
		if (!key.equals("")) tmp += ": ";
		
		try {
			for (int i = 0; i < len; i++) {
				tmp += String.format("%02x ", data[offset + i]);
			}
		}
		catch(Exception e) {
			exception(e);
		}
		msg(tmp);		
	}
	
	/**
	 * The stack trace goes through err, so it also reaches the cached log.
	 */
	public static void exception(Exception e) {
		StringWriter writer = new StringWriter();
		e.printStackTrace(new PrintWriter(writer));
		
		SGLog.err(writer.toString() + "\n");
	}
}
