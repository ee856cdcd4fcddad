/*
 * Turns Wi-Fi network state broadcasts into a simple connected or disconnected code for one
 * listener. onReceive reads the NetworkInfo extra from NETWORK_STATE_CHANGED_ACTION intents and
 * reports CONNECTED (1) or DISCONNECTED (0). Intermediate states and other actions produce no
 * callback.
 */
package com.solvetec.hank.network.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

public class WifiReceiver extends BroadcastReceiver {

    public static int CONNECTED = 1,DISCONNECTED = 0;
    /**
     * Single listener; setListener replaces any earlier one, and events that arrive while it is
     * null are dropped.
     */
    private Listener mListener;

    @Override
    public void onReceive(Context context, Intent intent) {
        if(WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())){
            NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            if(info.getState().equals(NetworkInfo.State.DISCONNECTED)){
                if (mListener != null) {
                    mListener.onConnectChange(DISCONNECTED);
                }
            }else if(info.getState().equals(NetworkInfo.State.CONNECTED)){
                if (mListener != null) {
                    mListener.onConnectChange(CONNECTED);
                }
            }

        }
    }

    public void setListener(Listener listener){
        this.mListener = listener;
    }

    public interface Listener{
        void onConnectChange(int status);
    }
}
