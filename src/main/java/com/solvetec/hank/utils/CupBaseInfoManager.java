package com.solvetec.hank.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import com.solvetec.hank.MainActivity;
import com.solvetec.sheldon.log.timber.Timber;

/**
 * The cup's own facts: its Wi-Fi MAC, the app's version and the channel meta-data.
 */
public class CupBaseInfoManager {
    private static final String TAG = "CupBaseInfoManager";

    /**
     * The Wi-Fi MAC as six hex pairs joined by '-', e.g. "aa-bb-cc-dd-ee-ff".
     */
    public static String getMacAddr() {
        WifiManager wifiManager = (WifiManager) MainActivity.getGlobalContext()
                .getSystemService(Context.WIFI_SERVICE);
        return wifiManager.getConnectionInfo().getMacAddress().replace(':', '-');
    }

    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Timber.tag(TAG).e(e);
            return null;
        }
    }

    /**
     * The string meta-data under key in packageName's application tag, null when absent.
     */
    public static String getChannel(Context context, String packageName, String key) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            return metaData == null ? null : metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            Timber.tag(TAG).e(e);
            return null;
        }
    }
}
