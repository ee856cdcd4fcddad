/*
 * Does the work behind OKHttpMethodWrapper. It parses the JSON header string into key and value
 * pairs on a request builder and wraps body strings as UTF-8 JSON. It then enqueues the call on
 * the shared client and routes the outcome to OkHttpWrapResponseHelper.
 */
package com.solvetec.hank.network;

import android.text.TextUtils;

import com.solvetec.hank.network.data.Header;
import com.solvetec.hank.network.data.HeaderData;
import com.solvetec.sheldon.log.timber.Timber;
import com.google.gson.Gson;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OKHttpMethodWrapperHelper {
    private final OkHttpClient mOkHttpClient;
    private final OkHttpWrapResponseHelper mResponseHelper;
    private final Gson mGson;
    private String TAG = "OKHttpHelper";

    public OKHttpMethodWrapperHelper(OkHttpClient okHttpClient, OkHttpWrapResponseHelper responseHelper, Gson gson) {
        mOkHttpClient = okHttpClient;
        mResponseHelper = responseHelper;
        mGson = gson;
    }

    /**
     * Returns true only when headerStr parses to a Header with a non-empty list and every pair is
     * added. Empty input, a null or empty list, or any exception returns false.
     */
    public boolean addHeader(final Request.Builder requestBuilder, String headerStr) {
        if (!TextUtils.isEmpty(headerStr)) {
            try {
                Header header = mGson.fromJson(headerStr, Header.class);
                if (header != null && header.getHeaders() != null
                        && header.getHeaders().size() > 0) {
                    for (HeaderData data : header.getHeaders()) {
                        // addHeader appends rather than replaces, so a key listed twice is sent
                        // twice. A null key or value throws, and that exception is caught below
                        // after any earlier pairs were already added.
                        requestBuilder.addHeader(data.getKey(), data.getValue());
                    }
                    return true;
                } else {
                    return false;
                }
            } catch (Exception e) {
                Timber.tag(TAG).d("Error Header Josn: " + headerStr);
                return false;
            }
        }
        return false;
    }

    public RequestBody createRequestBody(String strBody) {
        //创建媒体类型
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        Timber.tag(TAG).d("createRequestBody: " + strBody);
        // The charset parameter makes OkHttp encode the string as UTF-8.
        return RequestBody.create(JSON, strBody);
    }

    public void executeRequest(final Request request, final OKHttpMethodWrapper.CallBack callBack) {
        Call call = mOkHttpClient.newCall(request);

        // enqueue returns immediately. OkHttp invokes these methods on its dispatcher thread, and
        // the response helper moves the results to the main thread.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mResponseHelper.handleFailure(call, e, callBack);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                mResponseHelper.handleResponse(call, response, callBack);
            }

        });
    }

}
