package com.galdalor.mirror.bean;

import java.util.List;

public class UpdateDeviceInfoBean extends ResponseBean {
    private List<DeviceInfoBean> device;

    public List<DeviceInfoBean> getDevice() {
        return device;
    }

    public static class DeviceInfoBean {
        private int vid;
        private int pid;
        private String name;
        private String imageUrl;
        private String imageFileMd5Value;
        private List<String> version;

        public int getVid() {
            return vid;
        }

        public int getPid() {
            return pid;
        }

        public String getName() {
            return name;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public String getImageFileMd5Value() {
            return imageFileMd5Value;
        }

        public List<String> getVersion() {
            return version;
        }
    }
}
