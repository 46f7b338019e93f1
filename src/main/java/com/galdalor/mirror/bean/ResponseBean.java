package com.galdalor.mirror.bean;

public class ResponseBean {
    private int code;
    private String errmsg;

    public int getCode() {
        return code;
    }

    public String getErrmsg() {
        return errmsg;
    }
}
