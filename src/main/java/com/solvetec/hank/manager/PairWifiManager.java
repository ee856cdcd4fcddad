/*
 * Drives a connect-to-a-named-network flow and reports progress as integer codes from
 * PairWifiManagerState to a single Callback. initAndOpenWifi must run first: it registers the
 * receiver and connection listener, turns Wi-Fi on, and creates the WifiScanConnectWrap that the
 * later steps use. connectWifi stores the callback and, once Wi-Fi is enabled, startConnectWifi
 * either reports connected at once or scans, checks the password against the network's security,
 * and asks the scan helper to connect. Connected and error outcomes set mCallback to null, so
 * events after them are dropped; close unregisters and discards the scan helper.
 */
package com.solvetec.hank.manager;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.solvetec.sheldon.log.timber.Timber;
import com.solvetec.sheldon.wifi.WifiManagerWrap;

import java.util.List;

/**
 * WIFI连接管理类
 */
public class PairWifiManager {
    private static final String TAG = PairWifiManager.class.getSimpleName();
    /**
     * Used to register and unregister the Wi-Fi receiver, so close must get the same context that
     * initAndOpenWifi used.
     */
    private Context mContext;

    /*
     * 注册WIFI连接监听
     */
    private WifiManagerWrap.ConnectionListener mConnectionListener;
    private WifiManagerWrap mWifiManagerWrap;

    /**
     * Created by initAndOpenWifi and set to null by close; scanning, connecting and the password
     * check all go through it.
     */
    public WifiScanConnectWrap mWifiScanConnectWrap;

    /**
     * WIFI状态监听对应App层状态
     */
    public interface Callback {
        void onStatus(int status);
    }

    /**
     * Set by connectWifi; while it is null, setConnectStateCallback silently drops state reports.
     */
    public Callback mCallback;

    /**
     * Target SSID without quotes, set by startConnectWifi and matched in onConnected so that
     * connecting to some other network reports nothing.
     */
    public String mSSID;

    /**
     * Builds the wrapper from the system WifiManager, taken from the application context.
     */
    public PairWifiManager(Context context) {
       this(context, new WifiManagerWrap((WifiManager) context.getApplicationContext()
               .getSystemService(Context.WIFI_SERVICE)));
    }

    /**
     * Lets the caller supply the wrapper instead of building one from the system service.
     */
    public PairWifiManager(Context context, WifiManagerWrap wifiManagerWrap) {
        mContext = context;
        mWifiManagerWrap = wifiManagerWrap;
    }

    /**
     * 初始化，设置wifi模块的状态及wifi监听广播
     */
    public void initAndOpenWifi() {
        Timber.tag(TAG).i("initAndOpenWifi");
        mConnectionListener = new WifiManagerWrap.ConnectionListener() {
            @Override
            public void onAuthenticating(String ssid) {
                setConnectStateCallback(PairWifiManagerState.WIFI_AUTHING);
            }

            @Override
            public void onAuthError(String ssid) {
                setConnectStateCallback(PairWifiManagerState.WIFI_AUTH_ERROR);
                // Clearing the callback ends this attempt, so events that follow the auth error
                // are not reported.
                mCallback = null;
            }

            @Override
            public void onConnected(WifiInfo wifiInfo) {
                // WifiInfo.getSSID gives the name in double quotes, e.g. "\"Home\"" becomes Home
                // before the comparison.
                String connectedWifiSSID = wifiInfo.getSSID().replace("\"", "");
                // Before any startConnectWifi call mSSID is null, so stringEquals returns false
                // and nothing is reported.
                if (stringEquals(mSSID, connectedWifiSSID)) {
                    setConnectStateCallback(PairWifiManagerState.WIFI_CONNECTED);
                    mCallback = null;
                }
            }

            @Override
            public void onDisConnected(String ssid) {
                // A disconnect keeps the callback, so the attempt can still report a later
                // connection.
                setConnectStateCallback(PairWifiManagerState.WIFI_DISCONNECT);
            }
        };
        // The receiver and listener are registered before setWifiEnabled(true), so they are
        // already in place when the state changes.
        mWifiManagerWrap.registerReceiver(mContext);
        mWifiManagerWrap.registerConnectionListener(mConnectionListener);
        mWifiManagerWrap.setWifiEnabled(true);
        mWifiScanConnectWrap = new WifiScanConnectWrap(mWifiManagerWrap);
    }

    public void close() {
        Timber.tag(TAG).i("close");
        mWifiManagerWrap.unregisterReceiver(mContext);
        // close must follow initAndOpenWifi, since it calls into the scan helper that method
        // created.
        mWifiScanConnectWrap.close();
        mWifiScanConnectWrap = null;
        mConnectionListener = null;
    }

    /**
     * 连接指定wifi，如果wifi未打开，会等待wifi打开后再连接WIFI
     */
    public void connectWifi(final String SSID, final String pwd, Callback callback) {
        // The callback is stored before the first report, so WIFI_SCAN_INIT reaches it.
        mCallback = callback;
        setConnectStateCallback(PairWifiManagerState.WIFI_SCAN_INIT);
        if (mWifiManagerWrap.isWifiEnabled()) {
            Timber.tag(TAG).i("isWifiEnabled");
            startConnectWifi(SSID, pwd);
        } else {
            Timber.tag(TAG).i("isWifiDisabled");
            // When Wi-Fi is off, the state listener resumes the attempt once it turns on, using
            // the SSID and password captured here.
            mWifiManagerWrap.registerWifiStateListener(new WifiManagerWrap.WifiStateListener() {

                @Override
                public void onWifiEnabled() {
                    Timber.tag(TAG).i("onWifiEnabled");
                    startConnectWifi(SSID, pwd);
                }

                @Override
                public void onWifiDisabled() {
                    Timber.tag(TAG).i("onWifiDisabled");
                }
            });
            mWifiManagerWrap.setWifiEnabled(true);
        }
    }

    /**
     * 开始连接WIFI
     */
    public void startConnectWifi(final String SSID, final String pwd) {
        // The target is recorded before the check, so onConnected can match it even when a
        // connection arrives while scanning.
        mSSID = SSID;
        Timber.tag(TAG).i("startConnectWifi: ssid : " + SSID);
        WifiInfo currentWifiInfo = mWifiManagerWrap.getConnectionInfo();
        // Example: current SSID "\"Home\"" and target Home give false, so CONNECTED is reported at
        // once with no scan.
        boolean needconnect = isNeedConnect(currentWifiInfo, SSID);
        if (needconnect) {
            Timber.tag(TAG).i("needconnect");
            setConnectStateCallback(PairWifiManagerState.WIFI_SCANNING);
            startScanWifi(SSID, pwd);
        } else {
            Timber.tag(TAG).i("do not needconnect");
            setConnectStateCallback(PairWifiManagerState.WIFI_CONNECTED);
            mCallback = null;
        }
    }

    /**
     * 开始扫描WIFI
     */
    public void startScanWifi(final String SSID, final String pwd) {
        // A one-element array acts as a flag the callback can change: only the first scan result
        // that contains the SSID goes on to connect, and results without it report nothing.
        final boolean[] isFindSSID = {false};
        Timber.tag(TAG).i("startScanWifi");
        mWifiScanConnectWrap
                .startScan(new WifiScanConnectWrap.ScanResultCallback() {
                    @Override
                    public void onResult(List<String> nameList) {
                        if (nameList.contains(SSID) && !isFindSSID[0]) {
                            Timber.tag(TAG).i("scanned ssid");
                            isFindSSID[0] = true;
                            setConnectStateCallback(PairWifiManagerState.WIFI_SCAN_FINISH);
                            // The check runs after the match because it reads the ScanResult that
                            // processScanResult has just cached.
                            boolean isCanUsePwd = canUsePwd(SSID, pwd);
                            if (isCanUsePwd) {
                                Timber.tag(TAG).i("can use pwd");
                                connectScanedWifi(SSID, pwd);
                            } else {
                                Timber.tag(TAG).i("WIFI_PWD_INVALIDATE");
                                setConnectStateCallback(PairWifiManagerState.WIFI_PWD_INVALIDATE);
                                mCallback = null;
                            }
                        }
                    }

                    @Override
                    public void onError() {
                        Timber.tag(TAG).i("WIFI_START_SCAN_ERROR");
                        setConnectStateCallback(PairWifiManagerState.WIFI_START_SCAN_ERROR);
                        mCallback = null;
                    }
                });
    }

    /**
     * 判断给定的wifi是否与当前连上的wifi不同，不同时需要连接
     */
    public boolean isNeedConnect(final WifiInfo currentWifiInfo, final String wantConnectWifiSSID) {
        String ssid = currentWifiInfo.getSSID();
        ssid = ssid.replace("\"", "");
        return !stringEquals(ssid, wantConnectWifiSSID);
    }

    /**
     * 连接已扫描的WIFI
     */
    public void connectScanedWifi(final String SSID, final String pwd) {
        Timber.tag(TAG).i("connectScanedWifi");
        setConnectStateCallback(PairWifiManagerState.WIFI_CONNECTING);
        // A false result covers an SSID missing from the scan cache as well as a refused request;
        // on true nothing is reported here, and the outcome comes later through the connection
        // listener.
        boolean isSuccess = mWifiScanConnectWrap.connectWifi(SSID, pwd);
        Timber.tag(TAG).i("connectScanedWifi" + isSuccess);
        if (!isSuccess) {
            setConnectStateCallback(PairWifiManagerState.WIFI_CONNECT_ERROR);
            mCallback = null;
        }
    }

    /**
     * Only an empty password on a network that is not open is rejected. Example: pwd "" on a
     * secured network gives isEmpty true and isValidate false, so !(true && true) is false; any
     * non-empty password returns true.
     */
    public boolean canUsePwd(final String ssid, final String pwd) {
        boolean isValidate = mWifiScanConnectWrap.isValidateForEmptyPwd(ssid);
        boolean isEmpty = isEmpty(pwd);
        return !(isEmpty && !isValidate);
    }

    public boolean isEmpty(final String pwd) {
        // Both null and "" count as empty, while a password of spaces does not.
        return pwd == null || "".equals(pwd);
    }

    /**
     * Null-safe equality: two nulls are equal, a single null is not, Strings use equals, and other
     * CharSequences are compared char by char after a length check, e.g. "ab" against a
     * StringBuilder holding ab gives true.
     */
    public boolean stringEquals(final CharSequence a, final CharSequence b) {
        if (a == b) return true;
        int length;
        if (a != null && b != null && (length = a.length()) == b.length()) {
            if (a instanceof String && b instanceof String) {
                return a.equals(b);
            } else {
                for (int i = 0; i < length; i++) {
                    if (a.charAt(i) != b.charAt(i)) return false;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * 设置wifi连接状态，并通知更新
     */
    private void setConnectStateCallback(int state) {
        if (mCallback != null) {
            Timber.tag(TAG).i("ConnectStateCallback:" + state);
            mCallback.onStatus(state);
        }
    }
}
