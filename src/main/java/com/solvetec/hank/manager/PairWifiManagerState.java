/*
 * Integer state codes passed to PairWifiManager.Callback.onStatus during Wi-Fi pairing; each
 * constant has a distinct value from 1 to 13.
 */
package com.solvetec.hank.manager;

/**
 * WIFI连接状态
 */
public class PairWifiManagerState {
    // wifi开始扫描出错
    public static final int WIFI_START_SCAN_ERROR = 1;

    // wifi密码无效
    public static final int WIFI_PWD_INVALIDATE = 2;

    // wifi连接出错
    public static final int WIFI_CONNECT_ERROR = 3;

    // wifi正在连接
    public static final int WIFI_CONNECTING = 4;

    // wifi正在扫描
    public static final int WIFI_SCANNING = 5;

    // wifi扫描完毕
    public static final int WIFI_SCAN_FINISH = 6;

    // wifi已连接
    public static final int WIFI_CONNECTED = 7;

    // wifi断开连接
    public static final int WIFI_DISCONNECT = 8;
    //wifi正在验证密码
    public static final int WIFI_AUTHING = 9;
    //wifi密码验证失败
    public static final int WIFI_AUTH_ERROR = 10;
    //当前连上了其他的WiFi
    public static final int WIFI_CONNECT_OTHER = 11;
    //当前连上了其他的WiFi，而且密码验证失败
    public static final int WIFI_CONNECT_OTHER_AUTHEN_ERROR = 12;

    /**
     * The first code that every connectWifi attempt reports, sent before checking whether Wi-Fi is
     * enabled.
     */
    public static final int WIFI_SCAN_INIT = 13;

}
