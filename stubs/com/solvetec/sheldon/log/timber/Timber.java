/*
 * Stand-in for the cup maker's device SDK (com.solvetec.sheldon), which is not served: a small
 * tagged logger that writes every line to android.util.Log.
 */
package com.solvetec.sheldon.log.timber;

import android.util.Log;

public final class Timber {

    private Timber() {
    }

    public static Tree tag(String tag) {
        return new Tree(tag);
    }

    /**
     * Writes each level to android.util.Log under its tag.
     */
    public static final class Tree {
        private final String tag;

        Tree(String tag) {
            this.tag = tag;
        }

        public void v(String message) {
            Log.v(tag, message);
        }

        public void d(String message) {
            Log.d(tag, message);
        }

        public void i(String message) {
            Log.i(tag, message);
        }

        public void w(String message) {
            Log.w(tag, message);
        }

        public void e(String message) {
            Log.e(tag, message);
        }

        public void e(Throwable t) {
            Log.e(tag, Log.getStackTraceString(t));
        }

        public void wtf(String message) {
            Log.wtf(tag, message);
        }
    }
}
