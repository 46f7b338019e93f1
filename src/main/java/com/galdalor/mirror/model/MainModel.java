/*
 * Builds the requests behind the main screen's remote data and returns each as an unsubscribed
 * Retrofit Flowable, so no network work starts until the caller subscribes. Three methods only
 * pass a fixed relative path that BaseApiService takes as @Url. getUpdateLog instead assembles a
 * JSON command object with the command name, platform, language, paging and the screen size in
 * landscape order. It then percent-encodes that text and hands it over as the already-encoded
 * "json" query value.
 */
package com.galdalor.mirror.model;

import android.annotation.SuppressLint;

import com.galdalor.mirror.bean.HistoryDevVerBean;
import com.galdalor.mirror.bean.UpdateAppInfoBean;
import com.galdalor.mirror.bean.UpdateDeviceInfoBean;
import com.galdalor.mirror.bean.UpdateLogBean;
import com.galdalor.mirror.contract.MainContract;
import com.galdalor.mirror.net.RetrofitClient;
import com.galdalor.screenrecorder.SGLog;
import com.galdalor.screenrecorder.util.PhoneScreenUtil;

import io.reactivex.Flowable;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MainModel implements MainContract.Model {

    @Override
    public Flowable<UpdateAppInfoBean> getUpdateAppInfo() {

        // A relative @Url with no scheme is resolved by Retrofit against the client's base URL,
        // replacing the method-level path.
        return RetrofitClient.getInstance().createBaseApi().
                getUpdateAppInfo("mirror.fr/update/android-update.json");

    }

    @Override
    public Flowable<UpdateDeviceInfoBean> getUpdateDeviceInfo() {

        return RetrofitClient.getInstance().createBaseApi().getUpdateDeviceInfo("mirror.fr/update/dev-update.json");

    }

    @Override
    public Flowable<HistoryDevVerBean> getHistoryDevVer() {
        return RetrofitClient.getInstance().createBaseApi().getHistoryDevVer("mirror.fr/update/dev-history.json");
    }

    @SuppressLint("CheckResult")
    @Override
    public Flowable<UpdateLogBean> getUpdateLog() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(JSON_KEY.cmd, JSON_VALUE.cmd_getUpdateLog);
            jsonObject.put(JSON_KEY.platform, "android");
            // Only the language code "zh" maps to "zh_CN"; every other language, for example "fr"
            // or "ja", is sent as "en_US".
            jsonObject.put(JSON_KEY.lang, Locale.getDefault().getLanguage().equals("zh") ? "zh_CN" : "en_US");
            // Requests the first page with at most 20 entries.
            jsonObject.put(JSON_KEY.limit, 20);
            jsonObject.put(JSON_KEY.page, 1);
            checkedScreen(jsonObject);
        } catch (JSONException e) {
            // The JSONException is rethrown unchecked so the method needs no throws clause; the
            // keys are non-null constants and the values are strings or ints.
            throw new IllegalStateException();
        }
        // Encoding is done here because BaseApiService marks the query as encoded=true, so
        // Retrofit will not encode it again; for example {"cmd":... becomes %7B%22cmd%22%3A...
        String jsonData = toUTF8(jsonObject.toString());

        return RetrofitClient.getInstance().createBaseApi().getUpdateLog(jsonData);
    }

    /**
     * Logs the raw JSON, then applies URLEncoder's form encoding (spaces become "+") with the
     * UTF-8 charset.
     */
    private String toUTF8(String json) {
        SGLog.msg("json==" + json);
        String utf8 = null;
        try {
            utf8 = URLEncoder.encode(json, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return utf8;
    }

    /**
     * Adds the screen size with width always the larger side; a portrait 1080x2340 screen is sent
     * as width 2340, height 1080, and a square screen is left the same.
     */
    private void checkedScreen(JSONObject jsonObject) {

        try {
            int width = PhoneScreenUtil.getScreenWidth();
            int height = PhoneScreenUtil.getScreenHeight();
            if (width <= height) {
                int temp;
                temp = height;
                height = width;
                width = temp;
            }
            jsonObject.put(JSON_KEY.width, width);
            jsonObject.put(JSON_KEY.height, height);
        } catch (JSONException e) {
            throw new IllegalStateException();
        }
    }

    /**
     * Field names used in the getUpdateLog JSON sent to the server.
     */
    interface JSON_KEY {
        String cmd = "cmd";
        String platform = "platform";
        String lang = "lang";
        String width = "width";
        String height = "height";
        String limit = "limit";
        String page = "page";
    }

    interface JSON_VALUE {
        String cmd_getUpdateLog = "getUpdateLog";
    }
}
