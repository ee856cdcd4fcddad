/*
 * Stand-in for the cup maker's device SDK (com.solvetec.sheldon), which is not served: it hands
 * on to Android's WifiManager, and one receiver turns the Wi-Fi broadcasts into the listeners'
 * callbacks.
 */
package com.solvetec.sheldon.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

public class WifiManagerWrap {
    public static final int SECURITY_NONE = 0;
    public static final int SECURITY_WEP = 1;
    public static final int SECURITY_PSK = 2;
    public static final int SECURITY_EAP = 3;

    private final WifiManager mWifiManager;
    private WifiStateListener mWifiStateListener;
    private ConnectionListener mConnectionListener;
    private ScanCallback mScanCallback;
    private boolean mRegistered;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                onWifiState(intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN));
            } else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
                onScanDone(intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, true));
            } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                onNetworkState(info == null ? null : info.getState());
            } else if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)) {
                onSupplicantState((SupplicantState) intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE),
                        intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, 0));
            }
        }
    };

    public WifiManagerWrap(WifiManager wifiManager) {
        mWifiManager = wifiManager;
    }

    public boolean isWifiEnabled() {
        return mWifiManager.isWifiEnabled();
    }

    public boolean setWifiEnabled(boolean enabled) {
        return mWifiManager.setWifiEnabled(enabled);
    }

    public WifiInfo getConnectionInfo() {
        return mWifiManager.getConnectionInfo();
    }

    public boolean disconnect() {
        return mWifiManager.disconnect();
    }

    public void registerReceiver(Context context) {
        if (mRegistered) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        context.getApplicationContext().registerReceiver(mReceiver, filter);
        mRegistered = true;
    }

    public void unregisterReceiver(Context context) {
        if (mRegistered) {
            context.getApplicationContext().unregisterReceiver(mReceiver);
            mRegistered = false;
        }
    }

    public void registerWifiStateListener(WifiStateListener listener) {
        mWifiStateListener = listener;
    }

    public void registerConnectionListener(ConnectionListener listener) {
        mConnectionListener = listener;
    }

    /**
     * Results come from the scan-results broadcast; a refused or failed scan gives onScanFailed.
     */
    public boolean startScan(ScanCallback callback) {
        mScanCallback = callback;
        if (mWifiManager.startScan()) {
            return true;
        }
        mScanCallback = null;
        callback.onScanFailed();
        return false;
    }

    /**
     * Adds a network configured for the result's security with pwd, and enables it.
     */
    public boolean connectWifi(ScanResult scanResult, String pwd) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = quote(scanResult.SSID);
        switch (getSecurity(scanResult)) {
            case SECURITY_WEP:
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                config.wepKeys[0] = quote(pwd);
                config.wepTxKeyIndex = 0;
                break;
            case SECURITY_PSK:
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                config.preSharedKey = quote(pwd);
                break;
            case SECURITY_EAP:
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
                config.enterpriseConfig.setPassword(pwd);
                break;
            default:
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
        int networkId = mWifiManager.addNetwork(config);
        return networkId != -1 && mWifiManager.enableNetwork(networkId, true);
    }

    /**
     * SECURITY_NONE for an open network, else WEP, PSK or EAP as its capabilities say.
     */
    public static int getSecurity(ScanResult scanResult) {
        String capabilities = scanResult.capabilities == null ? "" : scanResult.capabilities;
        if (capabilities.contains("WEP")) {
            return SECURITY_WEP;
        } else if (capabilities.contains("PSK")) {
            return SECURITY_PSK;
        } else if (capabilities.contains("EAP")) {
            return SECURITY_EAP;
        }
        return SECURITY_NONE;
    }

    private static String quote(String text) {
        return "\"" + text + "\"";
    }

    private String currentSsid() {
        return mWifiManager.getConnectionInfo().getSSID().replace("\"", "");
    }

    private void onWifiState(int state) {
        if (mWifiStateListener == null) {
            return;
        }
        if (state == WifiManager.WIFI_STATE_ENABLED) {
            mWifiStateListener.onWifiEnabled();
        } else if (state == WifiManager.WIFI_STATE_DISABLED) {
            mWifiStateListener.onWifiDisabled();
        }
    }

    private void onScanDone(boolean updated) {
        ScanCallback callback = mScanCallback;
        if (callback == null) {
            return;
        }
        if (updated) {
            callback.onScanResults(mWifiManager.getScanResults());
        } else {
            mScanCallback = null;
            callback.onScanFailed();
        }
    }

    private void onNetworkState(NetworkInfo.State state) {
        if (mConnectionListener == null) {
            return;
        }
        if (state == NetworkInfo.State.CONNECTED) {
            mConnectionListener.onConnected(mWifiManager.getConnectionInfo());
        } else if (state == NetworkInfo.State.DISCONNECTED) {
            mConnectionListener.onDisConnected(currentSsid());
        }
    }

    private void onSupplicantState(SupplicantState state, int error) {
        if (mConnectionListener == null) {
            return;
        }
        if (error == WifiManager.ERROR_AUTHENTICATING) {
            mConnectionListener.onAuthError(currentSsid());
        } else if (state == SupplicantState.AUTHENTICATING) {
            mConnectionListener.onAuthenticating(currentSsid());
        }
    }

    public interface WifiStateListener {
        void onWifiEnabled();

        void onWifiDisabled();
    }

    public interface ConnectionListener {
        void onAuthenticating(String ssid);

        void onAuthError(String ssid);

        void onConnected(WifiInfo wifiInfo);

        void onDisConnected(String ssid);
    }

    public interface ScanCallback {
        void onScanResults(List<ScanResult> results);

        void onScanFailed();
    }
}
