/*
 * Reads the heartbeat URL from the default SharedPreferences and sends a GET to it through the
 * OKHttpMethodWrapper built for the saved renew-token URL. It reports the end of each attempt
 * through one static HeartBeatDoneCallBack, which is state shared by every call.
 * setHeartDoneCallBack must run before onHeartBeatStart for the finish to be heard, and a later
 * set replaces the earlier listener.
 */
package com.solvetec.hank;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.solvetec.hank.network.OKHttpMethodWrapper;
import com.solvetec.hank.network.OKHttpMethodWrapperBuilder;
import com.solvetec.sheldon.log.timber.Timber;

/**
 * Sends one heartbeat to the cup's server. Both URLs are settings in the default
 * SharedPreferences, beside "token".
 */
public class HeartBeatManager {
    private static final String TAG = "HeartBeatManager";
    public static final String KEY_HEARTBEAT_URL = "heartbeat_url";
    public static final String KEY_RENEW_TOKEN_URL = "renew_token_url";

    /**
     * Holds a single listener; while it is null, finishes are dropped silently.
     */
    private static HeartBeatDoneCallBack sHeartBeatDoneCallBack;

    public static void setHeartDoneCallBack(HeartBeatDoneCallBack heartBeatDoneCallBack) {
        sHeartBeatDoneCallBack = heartBeatDoneCallBack;
    }

    /**
     * The done callback runs once, when the answer or the failure arrives, or at once when no
     * heartbeat URL is saved.
     */
    public static void onHeartBeatStart() {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(MainActivity.getGlobalContext());
        String heartbeatUrl = preferences.getString(KEY_HEARTBEAT_URL, null);
        // An empty string is treated the same as a missing setting.
        if (TextUtils.isEmpty(heartbeatUrl)) {
            Timber.tag(TAG).w("no heartbeat url");
            // Finishing on this path too means a caller that waits for onFinish is never left
            // waiting.
            onHeartBeatDone();
            return;
        }
        // The renew-token URL is passed as stored, possibly null, and the null second argument
        // sends no extra headers.
        OKHttpMethodWrapperBuilder.getOkHttpMethodWrapper(preferences.getString(KEY_RENEW_TOKEN_URL, null))
                .get(heartbeatUrl, null, new OKHttpMethodWrapper.CallBack() {
                    @Override
                    public void onResponse(String result) {
                        Timber.tag(TAG).i("heartbeat " + result);
                        onHeartBeatDone();
                    }

                    @Override
                    public void onFailure() {
                        Timber.tag(TAG).w("heartbeat failed");
                        onHeartBeatDone();
                    }
                });
    }

    private static void onHeartBeatDone() {
        // Guards against onHeartBeatStart running before any listener is set.
        if (sHeartBeatDoneCallBack != null) {
            sHeartBeatDoneCallBack.onFinish();
        }
    }

    public interface HeartBeatDoneCallBack {
        void onFinish();
    }
}
