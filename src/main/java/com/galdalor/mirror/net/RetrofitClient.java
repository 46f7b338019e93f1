package com.galdalor.mirror.net;

import com.galdalor.mirror.BuildConfig;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitClient {
    public static final boolean ISDEBUG = BuildConfig.ISDEBUG;
    public static boolean ISUSEINGWEBSERVER = false;     // set once the app info from the server is accepted
    public static boolean ISSTOPUSEPUBLICBETA;
    public static String OSS_SERVICE;                    // file server
    public static String BASE_URL;
    public static String NGINX_SERVICE;                  // requests with the header url_name:game go here
    public static String NGINX_SERVICE_BACKUP;

    private static final String HEADER_URL_NAME = "url_name";
    private static final String URL_NAME_GAME = "game";

    private static RetrofitClient instance;
    private Retrofit retrofit;

    public static synchronized RetrofitClient getInstance() {
        if (instance == null) {
            instance = new RetrofitClient();
        }
        return instance;
    }

    private RetrofitClient() {
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Request request = chain.request();
                        if (!URL_NAME_GAME.equals(request.header(HEADER_URL_NAME))) {
                            return chain.proceed(request);
                        }
                        HttpUrl service = HttpUrl.get(NGINX_SERVICE);
                        HttpUrl url = request.url().newBuilder()
                                .scheme(service.scheme())
                                .host(service.host())
                                .port(service.port())
                                .build();
                        return chain.proceed(request.newBuilder().removeHeader(HEADER_URL_NAME).url(url).build());
                    }
                })
                .build();
        retrofit = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
    }

    public BaseApiService createBaseApi() {
        return retrofit.create(BaseApiService.class);
    }
}
