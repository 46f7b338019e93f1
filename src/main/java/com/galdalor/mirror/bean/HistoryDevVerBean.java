/*
 * Response holding earlier device firmware versions, which MainManager passes to UpdateInfoManager
 * without checking the response code. Each HistoryDevInfoBean carries vid, pid, a version string,
 * image and patch download addresses, and an MD5 string for each file. All fields are plain
 * get/set pairs with no validation.
 */
package com.galdalor.mirror.bean;

import java.io.Serializable;
import java.util.List;

public class HistoryDevVerBean extends ResponseBean {
    /**
     * Null until set; nothing here substitutes an empty list, so readers must check it before
     * iterating.
     */
    private List<HistoryDevInfoBean> historyVer;

    public List<HistoryDevInfoBean> getHistoryVer() {
        return historyVer;
    }

    public void setHistoryVer(List<HistoryDevInfoBean> historyVer) {
        this.historyVer = historyVer;
    }

    /**
     * An inner, non-static class, so each instance holds a reference to an enclosing
     * HistoryDevVerBean and can only be constructed through one.
     */
    public class HistoryDevInfoBean implements Serializable {

        private int vid;
        private int pid;
        private String ver;
        private String imageUrl;
        private String patchUrl;
        /**
         * Kept as text only; no hashing or comparison happens in this class.
         */
        private String imageFileMd5Value;
        private String patchFileMd5Value;

        public int getVid() {
            return vid;
        }

        public void setVid(int vid) {
            this.vid = vid;
        }

        public int getPid() {
            return pid;
        }

        public void setPid(int pid) {
            this.pid = pid;
        }

        public String getVer() {
            return ver;
        }

        public void setVer(String ver) {
            this.ver = ver;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        public String getPatchUrl() {
            return patchUrl;
        }

        public void setPatchUrl(String patchUrl) {
            this.patchUrl = patchUrl;
        }

        public String getImageFileMd5Value() {
            return imageFileMd5Value;
        }

        public void setImageFileMd5Value(String imageFileMd5Value) {
            this.imageFileMd5Value = imageFileMd5Value;
        }

        public String getPatchFileMd5Value() {
            return patchFileMd5Value;
        }

        public void setPatchFileMd5Value(String patchFileMd5Value) {
            this.patchFileMd5Value = patchFileMd5Value;
        }
    }
}
