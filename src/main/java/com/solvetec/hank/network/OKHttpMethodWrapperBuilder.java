/*
 * Wires up the HTTP stack and returns a new wrapper on each call. One SharedPreferences and one
 * Gson are shared across the parts. It builds an OkHttpClient with the header interceptor, the
 * token authenticator and 15-second timeouts, plus a response helper that posts results to the
 * main looper. Each call creates a fresh client.
 */
package com.solvetec.hank.network;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.solvetec.hank.MainActivity;
import com.solvetec.hank.utils.CupBaseInfoManager;
import com.google.gson.Gson;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class OKHttpMethodWrapperBuilder {

    public static OKHttpMethodWrapper getOkHttpMethodWrapper(String renewTokenUrl) {
        SharedPreferences sharedPreferences = PreferenceManager.
                getDefaultSharedPreferences(MainActivity.getGlobalContext());

        Gson gson = new Gson();
        GAuthenticatorHelper gAuthenticatorHelper = new GAuthenticatorHelper(sharedPreferences, gson);
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .addNetworkInterceptor(new NetInterceptor(
                        CupBaseInfoManager.getAppVersionName(MainActivity.getGlobalContext()), sharedPreferences))
                .authenticator(new GAuthenticator(gAuthenticatorHelper))
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .build();
        // The helper needs the finished client, which already holds the authenticator, so the two
        // are linked after build. As a result, the renewal POST also passes through
        // NetInterceptor.
        gAuthenticatorHelper.setRenewTokenUrl(renewTokenUrl);
        gAuthenticatorHelper.setOkHttpClient(okHttpClient);

        // A Handler on the main looper makes every CallBack run on the UI thread.
        OkHttpWrapResponseHelper httpWrapResponseHelper = new OkHttpWrapResponseHelper(
                gson, new Handler(Looper.getMainLooper()), new ResponseDataBuilder());

        OKHttpMethodWrapperHelper helper = new OKHttpMethodWrapperHelper(okHttpClient, httpWrapResponseHelper, gson);

        return new OKHttpMethodWrapper(helper);
    }

}
