/*
 * Entry point for HTTP calls. Each of the five methods builds a Request for its verb from a URL
 * and an optional JSON header string. post, put and the second delete also take a JSON body
 * string. Each then hands the request to the helper, which sends it asynchronously. No method
 * returns a result: the outcome arrives later through CallBack on the main thread.
 */
package com.solvetec.hank.network;

import com.solvetec.sheldon.log.timber.Timber;

import okhttp3.Request;
import okhttp3.RequestBody;

public class OKHttpMethodWrapper {
    private static final String TAG = OKHttpMethodWrapper.class.getSimpleName();

    private OKHttpMethodWrapperHelper mOKHttpMethodWrapperHelper;

    public OKHttpMethodWrapper(OKHttpMethodWrapperHelper okHttpMethodWrapperHelper) {
        mOKHttpMethodWrapperHelper = okHttpMethodWrapperHelper;
    }

    public void post(String url, String headerStr, String body, final CallBack callBack) {

        Timber.tag(TAG).d("method: post, url: " + url + ", head: " + headerStr + " body: " + body);
        // The body string is wrapped as UTF-8 JSON by the helper.
        RequestBody requestBody = mOKHttpMethodWrapperHelper.createRequestBody(body);

        Request.Builder requestBuilder = new Request.Builder()
                .url(url)
                .post(requestBody);
        // Headers are added after the verb is set. An empty or unparsable headerStr just leaves
        // the request without extra headers, and NetInterceptor still adds its own.
        mOKHttpMethodWrapperHelper.addHeader(requestBuilder, headerStr);
        Request request = requestBuilder.build();
        // Returns at once; the callback fires later.
        mOKHttpMethodWrapperHelper.executeRequest(request, callBack);
    }

    /**
     * Same flow as post, but sends PUT with the JSON body.
     */
    public void put(String url, String headerStr, String body,
                    CallBack callBack) {
        Timber.tag(TAG).d("method: put, url: " + url + ", head: " + headerStr + " body: " + body);
        RequestBody requestBody = mOKHttpMethodWrapperHelper.createRequestBody(body);
        Request.Builder requestBuilder = new Request.Builder()
                .url(url)
                .put(requestBody);
        mOKHttpMethodWrapperHelper.addHeader(requestBuilder, headerStr);
        Request request = requestBuilder.build();
        mOKHttpMethodWrapperHelper.executeRequest(request, callBack);

    }

    /**
     * No body is built, because a GET carries none.
     */
    public void get(String url, String headerStr, CallBack callBack) {
        Timber.tag(TAG).d("method: get, url: " + url + ", head: " + headerStr);
        Request.Builder requestBuilder = new Request.Builder()
                .url(url)
                .get();
        mOKHttpMethodWrapperHelper.addHeader(requestBuilder, headerStr);
        Request request = requestBuilder.build();
        mOKHttpMethodWrapperHelper.executeRequest(request, callBack);
    }

    /**
     * This overload sends a DELETE with no body; the overload below sends one with a JSON body.
     */
    public void delete(String url, String headerStr, CallBack callBack) {
        Timber.tag(TAG).d("method: delete, url: " + url + ", head: " + headerStr);
        Request.Builder requestBuilder = new Request.Builder()
                .url(url)
                .delete();
        mOKHttpMethodWrapperHelper.addHeader(requestBuilder, headerStr);
        Request request = requestBuilder.build();
        mOKHttpMethodWrapperHelper.executeRequest(request, callBack);
    }

    /**
     * Same as the bodyless delete, but the JSON body goes with the DELETE.
     */
    public void delete(String url, String headerStr, String body, CallBack callBack) {
        Timber.tag(TAG).d("method: delete, url: " + url + ", head: " + headerStr + " body: " + body);
        RequestBody requestBody = mOKHttpMethodWrapperHelper.createRequestBody(body);
        Request.Builder requestBuilder = new Request.Builder()
                .url(url)
                .delete(requestBody);
        mOKHttpMethodWrapperHelper.addHeader(requestBuilder, headerStr);
        Request request = requestBuilder.build();
        mOKHttpMethodWrapperHelper.executeRequest(request, callBack);
    }

    /**
     * onResponse receives a Gson-serialized ResponseData holding the raw body, the HTTP status and
     * a success flag, for any status code, including 4xx and 5xx. onFailure carries no detail and
     * means an I/O error, either while sending or while reading the body.
     */
    public interface CallBack {
        void onResponse(String result);

        void onFailure();
    }
}
