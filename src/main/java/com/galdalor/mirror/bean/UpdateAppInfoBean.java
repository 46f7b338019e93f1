package com.galdalor.mirror.bean;

import java.util.List;

public class UpdateAppInfoBean extends ResponseBean {
    private List<AppInfoBean> android;

    public List<AppInfoBean> getAndroid() {
        return android;
    }

    public static class AppInfoBean {
        private String clientName;
        private AppDataBean data;

        public String getClientName() {
            return clientName;
        }

        public AppDataBean getData() {
            return data;
        }

        public static class AppDataBean {
            private String version;
            private int versionCode;
            private String url;
            private String updateInfo;
            private int minServiceSupportVersion;
            private List<SupportDeviceInfoBean> minSupportDevice;

            public String getVersion() {
                return version;
            }

            public int getVersionCode() {
                return versionCode;
            }

            public String getUrl() {
                return url;
            }

            public String getUpdateInfo() {
                return updateInfo;
            }

            public int getMinServiceSupportVersion() {
                return minServiceSupportVersion;
            }

            public List<SupportDeviceInfoBean> getMinSupportDevice() {
                return minSupportDevice;
            }

            public static class SupportDeviceInfoBean {
                private int vid;
                private int pid;
                private String version;

                public int getVid() {
                    return vid;
                }

                public int getPid() {
                    return pid;
                }

                public String getVersion() {
                    return version;
                }
            }
        }
    }
}
