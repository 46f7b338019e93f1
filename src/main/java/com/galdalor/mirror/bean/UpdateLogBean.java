/*
 * Response carrying update-log entries, split into an app list and a device list. Both lists share
 * one shape: a count plus a list of UpdateLogInfoBean records. MainManager stores it in
 * UpdateInfoManager only when getCode equals MirrorPreferenceHelper.CODE_SUCCESS, and otherwise
 * logs getErrmsg.
 */
package com.galdalor.mirror.bean;

import java.util.List;

public class UpdateLogBean extends ResponseBean {
    /**
     * Either holder stays null when it was never set.
     */
    private UpdateLogListBean apps;
    private UpdateLogListBean devices;

    public UpdateLogListBean getApps() {
        return apps;
    }

    public void setApps(UpdateLogListBean apps) {
        this.apps = apps;
    }

    public UpdateLogListBean getDevices() {
        return devices;
    }

    public void setDevices(UpdateLogListBean devices) {
        this.devices = devices;
    }

    /**
     * count is stored separately from data, and nothing here keeps it equal to data.size().
     */
    public class UpdateLogListBean {
        private int count;
        private List<UpdateLogInfoBean> data;

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public List<UpdateLogInfoBean> getData() {
            return data;
        }

        public void setData(List<UpdateLogInfoBean> data) {
            this.data = data;
        }

    }

    /**
     * Every field, including the time and the status, is kept as an unparsed string; no conversion
     * or ordering happens here. Like UpdateLogListBean it is a non-static inner class, so it needs
     * an enclosing UpdateLogBean instance.
     */
    public class UpdateLogInfoBean {
        private String fileType;
        private String fileVersion;
        private String updateTime;
        private String versionDescribe;
        private String fileStatus;

        public String getFileType() {
            return fileType;
        }

        public void setFileType(String fileType) {
            this.fileType = fileType;
        }

        public String getFileVersion() {
            return fileVersion;
        }

        public void setFileVersion(String fileVersion) {
            this.fileVersion = fileVersion;
        }

        public String getVersionDescribe() {
            return versionDescribe;
        }

        public void setVersionDescribe(String versionDescribe) {
            this.versionDescribe = versionDescribe;
        }

        public String getFileStatus() {
            return fileStatus;
        }

        public void setFileStatus(String fileStatus) {
            this.fileStatus = fileStatus;
        }

        public String getUpdateTime() {
            return updateTime;
        }

        public void setUpdateTime(String updateTime) {
            this.updateTime = updateTime;
        }
    }

}
