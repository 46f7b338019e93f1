/*
 * Retrofit service interface used by MainModel. Three GET methods take their whole request path
 * from the caller through @Url. getUpdateLog has a fixed path, adds a "url_name" header and
 * carries its payload in one query parameter.
 */
package com.galdalor.mirror.net;

import com.galdalor.mirror.bean.HistoryDevVerBean;
import com.galdalor.mirror.bean.UpdateAppInfoBean;
import com.galdalor.mirror.bean.UpdateDeviceInfoBean;
import com.galdalor.mirror.bean.UpdateLogBean;

import io.reactivex.Flowable;

import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface BaseApiService {

    @GET
    Flowable<UpdateAppInfoBean> getUpdateAppInfo(@Url String url);

    @GET
    Flowable<UpdateDeviceInfoBean> getUpdateDeviceInfo(@Url String url);

    @GET
    Flowable<HistoryDevVerBean> getHistoryDevVer(@Url String url);

    /**
     * The "json" value is inserted without further encoding, so callers must pass it already
     * percent-encoded, as MainModel.toUTF8 does.
     */
    @GET("gamectrllist/data")
    @Headers({"url_name:game"})
    Flowable<UpdateLogBean> getUpdateLog(@Query(value = "json", encoded = true) String body);

}
