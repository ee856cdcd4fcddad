/*
 * Wraps the scanning and connecting of WifiManagerWrap around a cache of scan results keyed by
 * SSID. startScan passes each result batch through processScanResult, which strips quotes from the
 * names, returns them to the caller and caches the first ScanResult seen for each name.
 * connectWifi, getWifiScanResultByName and isValidateForEmptyPwd read that cache, so they only
 * work for names found by an earlier scan; close clears the cache and drops the wrapper.
 */
package com.solvetec.hank.manager;

import android.net.wifi.ScanResult;

import com.solvetec.sheldon.wifi.WifiManagerWrap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * WIFI连接工具类
 */
public class WifiScanConnectWrap {

    public WifiManagerWrap mWifiManagerWrap;


    /*
     * 保存扫描结果
     */
    public Map<String, ScanResult> mScanResultMap = new HashMap<>();

    public interface ScanResultCallback {
        void onResult(List<String> nameList);

        void onError();
    }

    public WifiScanConnectWrap(WifiManagerWrap wifiManagerWrap){
        mWifiManagerWrap = wifiManagerWrap;
    }

    /**
     * 开始扫描WIFI
     */
    public boolean startScan(final ScanResultCallback mScanResultCallback) {
        // Returns the wrapper's startScan result unchanged; scan results and failures arrive later
        // through the callback.
        return mWifiManagerWrap.startScan(new WifiManagerWrap.ScanCallback() {
            @Override
            public void onScanResults(List<ScanResult> list) {
                List<String> namelist = processScanResult(list);
                mScanResultCallback.onResult(namelist);
            }
            @Override
            public void onScanFailed() {
                mScanResultCallback.onError();
            }
        });
    }

    /**
     * 连接已扫描的WIFI
     */
    public boolean connectWifi(final String SSID, final String pwd) {
        if (!mScanResultMap.containsKey(SSID)) {
            return false;
        }
        ScanResult scanResult = mScanResultMap.get(SSID);
        return mWifiManagerWrap.connectWifi(scanResult, pwd);
    }

    /**
     * 根据wifi名字获取扫描结果
     */
    public ScanResult getWifiScanResultByName(final String SSID) {
        if (!mScanResultMap.containsKey(SSID)) {
            return null;
        }
        return mScanResultMap.get(SSID);
    }

    /**
     * 获取人性化的WIFI名字，并保存扫描结果
     */
    public List<String> processScanResult(List<ScanResult> results) {
        // A null or empty batch yields a new empty list and leaves the cache untouched.
        if (results == null || results.size() == 0) {
            return new ArrayList<>();
        }

        List<String> ssidNameList = new ArrayList<>();
        Iterator<ScanResult> iterator = results.iterator();

        while (iterator.hasNext()) {
            ScanResult result = iterator.next();
            // Results with a null SSID are left out of both the list and the cache.
            if (result.SSID == null) {
                continue;
            }
            String resultName = result.SSID.replace("\"", "");
            ssidNameList.add(resultName);
            // The first result per name is kept: two results named Office put Office in the list
            // twice, while the cache still holds the earlier one.
            if (!mScanResultMap.containsKey(resultName)) {
                mScanResultMap.put(resultName, result);
            }
        }

        return ssidNameList;
    }

    /**
     * 判断将要连接的wifi是否可以通过空密码连接
     */
    public boolean isValidateForEmptyPwd(final String SSID) {
        // An SSID not in the cache counts as not open, so an empty password is rejected for it.
        if (!mScanResultMap.containsKey(SSID)) {
            return false;
        }
        ScanResult scanResult = mScanResultMap.get(SSID);
        int type = WifiManagerWrap.getSecurity(scanResult);
        // Only an open network allows an empty password.
        if (type == WifiManagerWrap.SECURITY_NONE) {
            return true;
        }
        return false;
    }

    //断开wifi
    public boolean disconnectWifi(){
        return  mWifiManagerWrap.disconnect();
    }


    public void close(){
        mScanResultMap.clear();
        // Once the wrapper is null, startScan, connectWifi and disconnectWifi can no longer be
        // used on this instance.
        mWifiManagerWrap = null;
    }

}
