/*
 * Wraps the Flurry analytics agent in static helpers for session, user and event reporting. init
 * must run first, because it chooses the API key from the COOPERATION channel value and builds the
 * agent. Every forwarding call runs inside a catch of Throwable, so an analytics failure never
 * reaches the caller. Only init logs the error; the rest swallow it silently.
 */
package com.solvetec.hank.utils;

import android.content.Context;
import android.text.TextUtils;

import com.solvetec.sheldon.log.timber.Timber;
import com.flurry.android.Constants;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * 页面统计
 */
public class FlurryUtils {
    public static void init(Context application) {
        try {
            String flurry_key;
            // The channel value selects between two API keys; any value other than "GULULU",
            // including null, takes the second key.
            String cooperation_info = CupBaseInfoManager.getChannel(application,application.getPackageName(),"COOPERATION");
            if (TextUtils.equals(cooperation_info,"GULULU")) {
                flurry_key = "FLURRY_API_KEY_PLACEHOLDER_1";
            } else {
                flurry_key = "FLURRY_API_KEY_PLACEHOLDER_2";
            }
            // Logging is on, uncaught exceptions are not captured by the agent, and the
            // continue-session window is set to 10 milliseconds.
            new FlurryAgent.Builder().withLogEnabled(true).withCaptureUncaughtExceptions(false).withContinueSessionMillis(10)
                    .build(application, flurry_key);
        } catch (Throwable t) {
            Timber.tag("INITFLURRY").e(t.toString());
        }

    }

    public static void onStartSession(Context application) {
        try {
            FlurryAgent.onStartSession(application);
        } catch (Throwable e) {
        }

    }

    public static void setUserId(String userId) {
        try {
            FlurryAgent.setUserId(userId);
        } catch (Throwable e) {
        }
    }

    public static void onEndSession(Context application) {
        try {
            FlurryAgent.onEndSession(application);
        } catch (Throwable e) {
        }
    }

    public static void onEvent(String event) {
        try {
            // Sends the event with an empty parameter map rather than no map.
            Map<String, String> params = new HashMap<String, String>();
            FlurryAgent.logEvent(event, params);
        } catch (Throwable e) {
        }
    }

    public static void onEvent(String event, String keyOld) {

        try {
            HashMap<String, String> hash = new HashMap<String, String>();
            // The event name doubles as the only parameter key, so keyOld arrives as the value
            // under the event's own name.
            hash.put(event, keyOld);
            FlurryAgent.logEvent(event, hash);
        } catch (Throwable e) {
        }

    }

    public static void onEventUseMap(String event, Map<String, String> map) {
        try {
            FlurryAgent.logEvent(event, map);
        } catch (Throwable e) {
        }

    }

    public static void logTimeEvent(String eventID, String key) {
        // As in onEvent(event, keyOld), the event id is also the parameter key. Passing true marks
        // the event as timed; endTimedEvent must later be called with the same eventID to close
        // it.
        HashMap<String, String> parms = new HashMap<>();
        parms.put(eventID, key);
        try {
            FlurryAgent.logEvent(eventID, parms, true);
        } catch (Throwable e) {
        }
    }

    public static void endTimedEvent(String eventID) {
        try {
            FlurryAgent.endTimedEvent(eventID);
        } catch (Throwable e) {
        }
    }

    public static void setAge(int age) {
        try {
            FlurryAgent.setAge(age);
        } catch (Throwable e) {
        }
    }

    /**
     * Gender is sent as Constants.MALE for male and Constants.FEMALE otherwise.
     */
    public static void setGender(boolean isMan) {
        try {
            if (isMan)
                FlurryAgent.setGender(Constants.MALE);
            else
                FlurryAgent.setGender(Constants.FEMALE);
        } catch (Throwable e) {
        }

    }

    /**
     * Unlike the two-argument overload, the caller chooses the parameter key, giving one key and
     * value pair per event.
     */
    public static void onEvent(String eventID, String oldKey, String oldValue) {
        try {
            Map<String, String> params = new HashMap<String, String>();
            params.put(oldKey, oldValue);
            FlurryAgent.logEvent(eventID, params);
        } catch (Throwable e) {
        }

    }
}
