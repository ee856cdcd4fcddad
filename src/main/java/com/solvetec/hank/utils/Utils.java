/*
 * Static helpers for a short display form of the device MAC and a single app-wide Wi-Fi receiver.
 * Both keep their result in static fields, so the first call that fills them decides what later
 * calls see.
 */
package com.solvetec.hank.utils;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.solvetec.hank.network.broadcast.WifiReceiver;

public class Utils {

    public static String showMac;
    public static WifiReceiver mWifiReceiver;

    public static String getCanShowMac(){
        // Recomputed only while the cached value is empty or "0000". The fifth and sixth groups of
        // the dash-separated MAC are joined and uppercased, so an address ending "-3a-7f" gives
        // "3A7F".
        if(TextUtils.isEmpty(showMac) || TextUtils.equals("0000",showMac)){
            String macAddress = CupBaseInfoManager.getMacAddr();
            String[] addressArray = macAddress.split("-");
            String address1 = addressArray[4];
            String address2 = addressArray[5];
            showMac = address1 + address2;
            showMac = showMac.toUpperCase();

        }
        return showMac;
    }

    public static void registerWifiConnectListener(Context context,WifiReceiver.Listener listener){
        // Registers only once; later calls keep the first receiver and its listener, even when a
        // different listener is passed.
        if (mWifiReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            mWifiReceiver = new WifiReceiver();
            mWifiReceiver.setListener(listener);
            context.registerReceiver(mWifiReceiver, filter);
        }
    }

}
