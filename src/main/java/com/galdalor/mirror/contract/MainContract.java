/*
 * Model-view-presenter contract for the online update requests: app update info, device update
 * info, device version history and update logs. The Presenter issues each request and the Model
 * exposes each as an RxJava Flowable of its response bean. The View receives every result through
 * a single onSuccess that takes the ResponseBean base type, so an implementer such as MainManager
 * tells results apart with instanceof.
 */
package com.galdalor.mirror.contract;

import com.galdalor.mirror.base.BaseView;
import com.galdalor.mirror.bean.HistoryDevVerBean;
import com.galdalor.mirror.bean.ResponseBean;
import com.galdalor.mirror.bean.UpdateAppInfoBean;
import com.galdalor.mirror.bean.UpdateDeviceInfoBean;
import com.galdalor.mirror.bean.UpdateLogBean;

import io.reactivex.Flowable;

public interface MainContract {
    /**
     * Redeclares showLoading, hideLoading and onError from BaseView with unchanged signatures.
     */
    interface View extends BaseView {

        void showLoading();

        void hideLoading();

        /**
         * 请求数据成功
         */
        void onSuccess(ResponseBean result, String deviceId, String version1, String version2);

        /**
         * 请求数据失败
         */
        void onError(Throwable e);
    }

    interface Presenter {

        /**
         * 获取应用在线升级信息
         */
        void getUpdateAppInfo();

        /**
         * 获取终端在线升级信息
         */
        void getUpdateDeviceInfo();

        /**
         * 获取终端升级历史版本信息
         */
        void getHistoryDevVer();

        /**
         * 获取终端在线升级日志
         */
        void getUpdateLog();

    }

    interface Model {

        /**
         * 获取应用在线升级信息
         */
        Flowable<UpdateAppInfoBean> getUpdateAppInfo();

        /**
         * 获取终端在线升级信息
         */
        Flowable<UpdateDeviceInfoBean> getUpdateDeviceInfo();

        /**
         * 获取终端版本历史版本信息
         */
        Flowable<HistoryDevVerBean> getHistoryDevVer();
        /**
         * 获取终端在线升级日志
         */
        Flowable<UpdateLogBean> getUpdateLog();
    }
}
