/*
 * Runs as a network interceptor, so it rewrites each request just before it is sent, including
 * retries that GAuthenticator builds. It sets a JSON content type, the stored token, and a
 * User-Agent built from the app version, the Android release and the device name.
 */
package com.solvetec.hank.network;

import android.content.SharedPreferences;
import android.os.Build;

import com.solvetec.sheldon.log.timber.Timber;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class NetInterceptor implements Interceptor {

    private String mAppVersionName;
    private SharedPreferences mSharedPreferences;

    public NetInterceptor(String appVersionName, SharedPreferences sharedPreferences) {
        mAppVersionName = appVersionName;
        mSharedPreferences = sharedPreferences;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();

        // 设置请求头
        String agent = "GululuCupHank" + "/" + mAppVersionName
                + ";Unity" + "/" + Build.VERSION.RELEASE + "/" + Build.DEVICE;

        // header replaces any earlier value rather than appending, so each request carries exactly
        // one token, read from preferences at send time.
        request = request.newBuilder()
                .header("Content-Type", "application/json")
                .header("token", mSharedPreferences.getString("token", "unknown"))
                .header("User-Agent", agent)
                .build();

        Timber.tag("NetInterceptor").d("request token attached");
        return chain.proceed(request);
    }

}
