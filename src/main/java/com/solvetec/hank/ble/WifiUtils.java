/*
 * Delivers a MAC address string to a callback, switching Wi-Fi on first when it is off. Both
 * public methods run their work on the main thread through a Handler. When Wi-Fi is on they answer
 * at once; otherwise they register a broadcast receiver and a state listener on the shared
 * WifiManagerWrap, turn Wi-Fi on, answer from the enabled event and then unregister. The two
 * methods differ only in where the address comes from.
 */
package com.solvetec.hank.ble;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.solvetec.hank.utils.CupBaseInfoManager;
import com.solvetec.hank.utils.Utils;
import com.solvetec.sheldon.log.timber.Timber;
import com.solvetec.sheldon.wifi.WifiManagerWrap;

/**
 * 判断wifi状态的类，切换wifi状态
 */
public class WifiUtils {
    private Context mContext;
    private WifiManagerWrap mWifiManagerWrap;
    /**
     * Bound to the main looper, so the work and the callbacks run on the main thread whatever
     * thread calls in.
     */
    private Handler mHandler;

    public WifiUtils(Context mContext) {
        this.mHandler = new Handler(Looper.getMainLooper());
        this.mContext = mContext;
        WifiManager wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        mWifiManagerWrap = new WifiManagerWrap(wifiManager);
    }

    /**
     * Gets the address from Utils.getCanShowMac; a null callback is allowed and is simply skipped.
     */
    public void getShowWifiMac(WifiUtils.GetWifiMacCallBack callBack) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Timber.tag("WifiUtils").d("getShowWifiMac");
                if (mWifiManagerWrap.isWifiEnabled()) {
                    String mac = Utils.getCanShowMac();
                    if (null != callBack) {
                        callBack.onValue(mac);
                    }
                    Timber.tag("WifiUtils").d("getShowWifiMac enable");

                } else {
                    // The receiver and listener are registered before setWifiEnabled so the state
                    // change it triggers reaches the listener.
                    mWifiManagerWrap.registerReceiver(mContext);
                    mWifiManagerWrap.registerWifiStateListener(new WifiManagerWrap.WifiStateListener() {
                        @Override
                        public void onWifiEnabled() {
                            Timber.tag("WifiUtils").d("getShowWifiMac onWifiEnabled");
                            String mac = Utils.getCanShowMac();
                            if (null != callBack) {
                                callBack.onValue(mac);
                            }
                            // The receiver is unregistered only after Wi-Fi comes on; a disabled
                            // event leaves it registered and waiting.
                            mWifiManagerWrap.unregisterReceiver(mContext);
                        }

                        @Override
                        public void onWifiDisabled() {
                            Timber.tag("WifiUtils").d("getShowWifiMac onWifiDisabled");
                        }
                    });
                    Timber.tag("WifiUtils").d("getShowWifiMac disable");

                    mWifiManagerWrap.setWifiEnabled(true);
                }
            }
        });
    }

    /**
     * Same flow as getShowWifiMac, but the address comes from CupBaseInfoManager.getMacAddr.
     */
    public void getWifiMac(GetWifiMacCallBack callBack) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Timber.tag("WifiUtils").d("getWifiMac");
                if (mWifiManagerWrap.isWifiEnabled()) {
                    String mac = CupBaseInfoManager.getMacAddr();
                    if (null != callBack) {
                        callBack.onValue(mac);
                    }
                    Timber.tag("WifiUtils").d("getWifiMac enable");
                } else {
                    mWifiManagerWrap.registerReceiver(mContext);
                    mWifiManagerWrap.registerWifiStateListener(new WifiManagerWrap.WifiStateListener() {
                        @Override
                        public void onWifiEnabled() {
                            Timber.tag("WifiUtils").d("getWifiMac onWifiEnabled");
                            String mac = CupBaseInfoManager.getMacAddr();
                            if (null != callBack) {
                                callBack.onValue(mac);
                            }
                            // Unregistering here pairs with the registerReceiver call above, so
                            // each off-to-on request releases its own receiver.
                            mWifiManagerWrap.unregisterReceiver(mContext);
                        }

                        @Override
                        public void onWifiDisabled() {
                            Timber.tag("WifiUtils").d("getWifiMac onWifiDisabled");
                        }
                    });
                    mWifiManagerWrap.setWifiEnabled(true);
                    Timber.tag("WifiUtils").d("getWifiMac disable");
                }
            }
        });
    }

    /**
     * Called on the main thread with the address string, either at once or after Wi-Fi has been
     * switched on.
     */
    public interface GetWifiMacCallBack {
        public void onValue(String mac);
    }
}
