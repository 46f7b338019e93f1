/*
 * Connects the main view to MainModel. Each presenter method subscribes to the matching model
 * Flowable composed with RxScheduler.Flo_io_main(). A result goes to mView.onSuccess with three
 * empty strings, and a failure goes to mView.onError. Only getUpdateLog checks the
 * RetrofitClient.ISUSEINGWEBSERVER flag and isViewAttached() first; the other three subscribe
 * unconditionally. Every call starts a new request, and results are not cached.
 */
package com.galdalor.mirror.presenter;

import com.galdalor.mirror.base.BasePresenter;
import com.galdalor.mirror.bean.HistoryDevVerBean;
import com.galdalor.mirror.bean.UpdateAppInfoBean;
import com.galdalor.mirror.bean.UpdateDeviceInfoBean;
import com.galdalor.mirror.bean.UpdateLogBean;
import com.galdalor.mirror.contract.MainContract;
import com.galdalor.mirror.model.MainModel;
import com.galdalor.mirror.net.RetrofitClient;
import com.galdalor.mirror.net.RxScheduler;

import io.reactivex.functions.Consumer;

public class MainPresenter extends BasePresenter<MainContract.View> implements MainContract.Presenter {


    /**
     * The presenter owns one model instance, created in the constructor, so it is ready before any
     * request method runs.
     */
    private MainContract.Model model;

    public MainPresenter() {
        model = new MainModel();
    }

    @Override
    public void getUpdateAppInfo() {

        // A value or an error comes back through exactly one of the two consumers, never both.
        model.getUpdateAppInfo().compose(RxScheduler.Flo_io_main()).subscribe(new Consumer<UpdateAppInfoBean>() {
            @Override
            public void accept(UpdateAppInfoBean updateAppInfoBean) throws Exception {
                // The three empty strings fill the extra parameters of onSuccess, which none of
                // these requests use.
                mView.onSuccess(updateAppInfoBean, "", "", "");
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                mView.onError(throwable);
            }
        });
    }

    @Override
    public void getUpdateDeviceInfo() {

        model.getUpdateDeviceInfo().compose(RxScheduler.Flo_io_main()).subscribe(new Consumer<UpdateDeviceInfoBean>() {
            @Override
            public void accept(UpdateDeviceInfoBean updateDeviceInfoBean) throws Exception {
                mView.onSuccess(updateDeviceInfoBean, "", "", "");
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                mView.onError(throwable);
            }
        });

    }

    @Override
    public void getHistoryDevVer() {

        model.getHistoryDevVer().compose(RxScheduler.Flo_io_main()).subscribe(new Consumer<HistoryDevVerBean>() {
            @Override
            public void accept(HistoryDevVerBean historyDevVerBean) throws Exception {
                mView.onSuccess(historyDevVerBean, "", "", "");
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                mView.onError(throwable);
            }
        });

    }

    @Override
    public void getUpdateLog() {
        // When the flag is false the method returns without calling the view, so no success or
        // error callback follows.
        if (!RetrofitClient.ISUSEINGWEBSERVER) {
            return;
        }
        // Attachment is checked only before the request starts, not when the result arrives.
        if (!isViewAttached()) {
            return;
        }
        model.getUpdateLog().compose(RxScheduler.Flo_io_main()).subscribe(new Consumer<UpdateLogBean>() {
            @Override
            public void accept(UpdateLogBean updateLogBean) throws Exception {
                mView.onSuccess(updateLogBean, "", "", "");
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                mView.onError(throwable);
            }
        });

    }
}
