/*
 * OkHttp calls authenticate when a response challenges a request. It fetches a new token through
 * the helper and tries to save it. It then returns a copy of the failed request with that token in
 * the header, which OkHttp retries.
 */
package com.solvetec.hank.network;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.solvetec.sheldon.log.timber.Timber;

import java.io.IOException;

import okhttp3.Authenticator;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

public class GAuthenticator implements Authenticator {
    private static final String TAG = GAuthenticator.class.getSimpleName();

    private GAuthenticatorHelper mGAuthenticatorHelper;

    public GAuthenticator(GAuthenticatorHelper gAuthenticatorHelper) {
        mGAuthenticatorHelper = gAuthenticatorHelper;
    }

    @Nullable
    @Override
    public Request authenticate(@NonNull Route route, @NonNull Response response) throws IOException {
        Timber.tag(TAG).i("start request token");
        String token = mGAuthenticatorHelper.requestToken();
        if (token != null) {
            Timber.tag(TAG).i("request token succeed");
            boolean saveSucceed = mGAuthenticatorHelper.saveToken(token);
            if (!saveSucceed) {
                // A failed save is only logged. This retry still carries the new token, but
                // NetInterceptor reads the stored value on later sends.
                Timber.tag(TAG).w("save token failed");
            }
            return response.request().newBuilder()
                    .header("token", token)
                    .build();
        }
        // Returning null tells OkHttp not to retry, so the caller receives the challenged
        // response.
        return null;
    }
}
