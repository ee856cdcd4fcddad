/*
 * Relays screen on and off broadcasts to one listener as the strings "ACTION_SCREEN_ON" or
 * "ACTION_SCREEN_OFF". Other actions, and broadcasts that arrive with no listener set, are
 * ignored.
 */
package com.solvetec.hank.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ScreenReceiver extends BroadcastReceiver {
    public ScreenStatusListener listener;

    public interface ScreenStatusListener {
        void onStatus(String status);
    }

    /**
     * Stores a single listener; a later call replaces the earlier one.
     */
    public void addListener(ScreenStatusListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (listener != null) {
            switch (action) {
                case Intent.ACTION_SCREEN_ON:
                    listener.onStatus("ACTION_SCREEN_ON");
                    break;
                case Intent.ACTION_SCREEN_OFF:
                    listener.onStatus("ACTION_SCREEN_OFF");
                    break;
            }
        }
    }
}
