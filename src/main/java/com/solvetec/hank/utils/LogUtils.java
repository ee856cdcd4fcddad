/*
 * Instance wrappers that forward a tag and message to Timber at the level each method is named
 * for: d, i, e, v, w or wtf.
 */
package com.solvetec.hank.utils;

import com.solvetec.sheldon.log.timber.Timber;

public class LogUtils {

    public void d(String tag, String msg) {
        Timber.tag(tag).d(msg);
    }

    public void i(String tag, String msg) {
        Timber.tag(tag).i(msg);
    }

    public void e(String tag, String msg) {
        Timber.tag(tag).e(msg);
    }

    public void v(String tag, String msg) {
        Timber.tag(tag).v(msg);
    }

    public void w(String tag, String msg) {
        Timber.tag(tag).w(msg);
    }

    public void wtf(String tag, String msg) {
        Timber.tag(tag).wtf(msg);
    }
}
