/*
 * Fetches and stores the session token. requestToken makes a blocking POST of the device serial as
 * JSON to the renew URL and reads the token from the reply. getToken and saveToken read and write
 * that token under the key token in SharedPreferences. Call setRenewTokenUrl and setOkHttpClient
 * before requestToken, because the constructor leaves both unset.
 */
package com.solvetec.hank.network;

import android.content.SharedPreferences;
import android.os.Build;

import com.solvetec.hank.network.data.RenewTokenRequestData;
import com.solvetec.hank.network.data.TokenResponseData;
import com.solvetec.sheldon.log.timber.Timber;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class GAuthenticatorHelper {
    private static String TAG = GAuthenticatorHelper.class.getSimpleName();

    private SharedPreferences mSharedPreferences;
    private String mRenewTokenUrl;
    private OkHttpClient mOkHttpClient;
    private Gson mGson;

    public GAuthenticatorHelper(SharedPreferences sharedPreferences, Gson gson) {
        mSharedPreferences = sharedPreferences;
        mGson = gson;
    }

    public void setRenewTokenUrl(String renewTokenUrl) {
        mRenewTokenUrl = renewTokenUrl;
    }

    public void setOkHttpClient(OkHttpClient okHttpClient) {
        mOkHttpClient = okHttpClient;
    }

    /**
     * Runs synchronously on the OkHttp thread handling the 401. Returns null on a non-200 code, a
     * missing body, a body that is not a token's JSON, or an IOException.
     */
    public String requestToken() {
        // request token
        String cupSN = Build.SERIAL;
        RenewTokenRequestData renewTokenRequestData = new RenewTokenRequestData();
        // The request body carries only this serial, taken from Build.SERIAL.
        renewTokenRequestData.setAccess_cup(cupSN);
        final MediaType JSON = MediaType.parse("application/json");
        RequestBody body
                = RequestBody.create(JSON, new Gson().toJson(renewTokenRequestData));
        Request request = new Request.Builder()
                .url(mRenewTokenUrl)
                .post(body)
                .build();
        // Try-with-resources closes the response, and its body stream with it, on every return
        // path, including the early null return.
        try (Response rsp = mOkHttpClient.newCall(request).execute()) {

            ResponseBody responseBody = rsp.body();
            if (rsp.code() != 200 || responseBody == null) {
                return null;
            }

            String strBody = responseBody.string();
            Timber.tag(TAG).i("renewtoken response body received");
            TokenResponseData data = mGson.fromJson(strBody, TokenResponseData.class);
            Timber.tag(TAG).i("token received");
            // Gson returns null for an empty body, which is why data is checked before getToken is
            // called.
            return data == null ? null : data.getToken();
        } catch (IOException | JsonParseException e) {
            Timber.tag(TAG).e(e);
            return null;
        }
    }

    public String getToken() {
        String token = mSharedPreferences
                .getString("token", "unknown");
        Timber.tag(TAG).d("getToken");
        return token;
    }

    public boolean saveToken(String token) {
        // commit writes synchronously and returns whether the write succeeded, and GAuthenticator
        // checks that result.
        return mSharedPreferences
                .edit()
                .putString("token", token)
                .commit();
    }
}
