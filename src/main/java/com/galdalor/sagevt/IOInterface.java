package com.galdalor.sagevt;

public interface IOInterface {

    /**
     * 清除旧的进程
     */
    public int cleanOld();

    int getVersion();
    /**
     * 发送触屏坐标事件
     */
    public int sendTouch(String devName, int x, int y, boolean down);
}
