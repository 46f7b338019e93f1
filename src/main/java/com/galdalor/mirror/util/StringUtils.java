package com.galdalor.mirror.util;

import android.text.TextUtils;

import java.text.DecimalFormat;

public class StringUtils {
    /**
     * 获得url中的主机名
     */
    public static String getHostName(String url) {
        int index = url.indexOf("://");
        String pre = "";
        if (index != -1) {
            pre = url.substring(0, index + 3);
            url = url.substring(index + 3);
        }
        index = url.indexOf("/");
        if (index != -1) {
            url = url.substring(0, index + 1);
        }
        return pre + url;
    }

    /**
     * 根据字节数显示友好的值 1024->1K
     */
    public static String getDataSize(long size) {
        DecimalFormat formatter = new DecimalFormat("###.00");
        if (size < 1024) {
            return size + "bytes";
        }
        else if (size < (1024 * 1024)) {
            float kb = size / (float) 1024;
            return formatter.format(kb) + "KB";
        } else if (size < (1024 * 1024 * 1024)) {
            float mb = size / (float) (1024 * 1024);
            return formatter.format(mb) + "MB";
        } else if (size < (1024L * 1024 * 1024 * 1024)) {
            float gb = size / (float) (1024 * 1024 * 1024);
            return formatter.format(gb) + "GB";
        } else {
            return "error";
        }
    }

    public static String parseSharedCommand(String cmd) {
        if (TextUtils.isEmpty(cmd)) {
            return null;
        }
        String value = null;
        // 取最后两个分隔符之间的内容
        String flag = "\u03b4";
        int endIndex = cmd.lastIndexOf(flag.toCharArray()[0]);
        if (endIndex != -1) {
            String startStr = cmd.substring(0, endIndex);
            int startIndex = startStr.lastIndexOf(flag.toCharArray()[0]);
            if (startIndex != -1) {
                value = startStr.substring(startIndex + 1);
            }
        }
        return value;
    }

}
