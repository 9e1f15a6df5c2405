package com.telmetor.bingpicture.network;

import com.telmetor.bingpicture.network.bean.BingPicList;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Asks Bing for its list of pictures of the day. The list is fetched on an io thread and handed to
 * the subscriber on the main thread.
 */
public class BingPicService {

    interface Api {
        @GET("HPImageArchive.aspx?format=js&idx=0&n=8")
        Observable<BingPicList> getPicList();
    }

    private static BingPicService instance;
    private final Api api;

    /**
     * Bing's host. The system property "bing.host" points a run at another server.
     */
    public static String host() {
        return System.getProperty("bing.host", "https://www.bing.com");
    }

    private BingPicService() {
        api = new Retrofit.Builder()
                .baseUrl(host() + "/")
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build()
                .create(Api.class);
    }

    public static synchronized BingPicService getInstance() {
        if (instance == null) {
            instance = new BingPicService();
        }
        return instance;
    }

    public void fetchPicList(Subscriber<? super BingPicList> subscriber) {
        api.getPicList()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }
}
