/*
 * Turns OkHttp outcomes into CallBack calls on the Handler's thread. I/O failures become
 * onFailure. Every received response, whether a success or an HTTP error, becomes ResponseData, is
 * serialized to JSON and is delivered through onResponse.
 */
package com.solvetec.hank.network;

import android.os.Handler;

import com.solvetec.hank.network.data.ResponseData;
import com.solvetec.sheldon.log.timber.Timber;
import com.google.gson.Gson;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

public class OkHttpWrapResponseHelper {
    private final Gson mGson;
    private final Handler mHandler;
    private final ResponseDataBuilder mResponseDataBuilder;
    private static final String TAG = "ResponseHelper";

    public OkHttpWrapResponseHelper(Gson gson, Handler handler, ResponseDataBuilder responseDataBuilder) {
        mGson = gson;
        mHandler = handler;
        mResponseDataBuilder = responseDataBuilder;
    }

    /**
     * Reached only for I/O failures, also while `handleResponse` reads a body. HTTP error codes go
     * to `handleResponse`.
     */
    public void handleFailure(Call call, IOException e, final OKHttpMethodWrapper.CallBack callBack) {
        Timber.tag(TAG).d("response url: " + call.request().url() + " IOException:" + e.toString());
        // Posting moves the callback off the OkHttp dispatcher thread onto the Handler's thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                callBack.onFailure();
            }
        });
    }

    public void handleResponse(Call call, Response response, final OKHttpMethodWrapper.CallBack callBack) {
        ResponseData responseData;
        try {
            responseData = mResponseDataBuilder.createResponseData(response);
        } catch (IOException e) {
            handleFailure(call, e, callBack);
            return;
        }
        Timber.tag(TAG).d("response url: " + call.request().url() + " body: " + responseData.getBody());
        // Serialized here on the OkHttp thread, so only the finished string crosses to the Handler
        // thread. For example, a 404 with body x becomes JSON holding body x, code 404 and success
        // flag 0.
        final String result = mGson.toJson(responseData);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                callBack.onResponse(result);
            }
        });
    }
}
