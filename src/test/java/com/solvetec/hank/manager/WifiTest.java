/*
 * Robolectric tests drive PairWifiManager, WifiUtils and Utils against a shadowed WifiManager,
 * checking the values their listeners put into heard. Each test fakes Wi-Fi state, network state
 * or supplicant broadcasts, then runs the main looper so queued callbacks arrive before the
 * asserts. setUp builds a fresh activity and gives the shadow a fixed MAC and two scan results, a
 * WPA2 network "home" and an open "open". It also resets Utils' static fields. The helpers join,
 * wifiState and networkState each act or broadcast and then idle the looper.
 */
package com.solvetec.hank.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.solvetec.hank.MainActivity;
import com.solvetec.hank.ble.WifiUtils;
import com.solvetec.hank.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.solvetec.hank.manager.PairWifiManagerState.*;

@RunWith(RobolectricTestRunner.class)
public class WifiTest {
    /**
     * Every value handed to a listener lands here in arrival order; tests compare the whole list,
     * so it must be cleared before each new step.
     */
    private final List<Object> heard = new ArrayList<>();
    private Context context;
    private WifiManager wifiManager;
    private ShadowWifiManager wifi;
    private WifiInfo wifiInfo;
    private PairWifiManager pairWifiManager;

    @Before
    public void setUp() {
        context = Robolectric.buildActivity(MainActivity.class).setup().get().getApplicationContext();
        wifiManager = context.getSystemService(WifiManager.class);
        wifi = shadowOf(wifiManager);
        wifiInfo = ShadowWifiInfo.newInstance();
        // The MAC gives the MAC test its expected strings: "EEFF" is the last two octets without
        // separator, and "aa-bb-cc-dd-ee-ff" is the same address with dashes.
        shadowOf(wifiInfo).setMacAddress("aa:bb:cc:dd:ee:ff");
        wifi.setConnectionInfo(wifiInfo);
        wifi.setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("home", "00:00:00:00:00:01", "[WPA2-PSK-CCMP][ESS]", -50, 2412),
                ShadowScanResult.newInstance("open", "00:00:00:00:00:02", "[ESS]", -60, 2412)));
        // Utils keeps these as static fields, so they are set to null before each test to keep one
        // test's MAC or receiver out of the next.
        Utils.showMac = null;
        Utils.mWifiReceiver = null;
        pairWifiManager = new PairWifiManager(context);
    }

    @Test
    public void joinsTheNetworkOnceWifiIsOn() {
        // Wi-Fi is switched off again after initAndOpenWifi, so connectWifi itself must turn it
        // on; the assert below checks that, and the WIFI_STATE_ENABLED broadcast then lets the
        // join go on.
        wifiManager.setWifiEnabled(false);
        pairWifiManager.initAndOpenWifi();
        wifiManager.setWifiEnabled(false);
        pairWifiManager.connectWifi("home", "secret", heard::add);
        assertTrue(wifiManager.isWifiEnabled());
        wifiState(WifiManager.WIFI_STATE_ENABLED);

        // The saved configuration holds SSID and key wrapped in double quotes, the form
        // WifiConfiguration uses for text SSIDs and passphrases.
        WifiConfiguration joined = wifiManager.getConfiguredNetworks().get(0);
        assertEquals("\"home\"", joined.SSID);
        assertEquals("\"secret\"", joined.preSharedKey);
        assertTrue(wifi.isNetworkEnabled(0));
        // The connection info reports the quoted SSID before the CONNECTED broadcast is sent; the
        // expected list then ends in WIFI_CONNECTED.
        shadowOf(wifiInfo).setSSID("\"home\"");
        networkState(NetworkInfo.State.CONNECTED);
        assertEquals(Arrays.asList(WIFI_SCAN_INIT, WIFI_SCANNING, WIFI_SCAN_FINISH, WIFI_CONNECTING, WIFI_CONNECTED), heard);

        // A second connect to the network already joined gives only WIFI_SCAN_INIT then
        // WIFI_CONNECTED, with no scan steps.
        heard.clear();
        pairWifiManager.connectWifi("home", "secret", heard::add);
        assertEquals(Arrays.asList(WIFI_SCAN_INIT, WIFI_CONNECTED), heard);
        pairWifiManager.close();
    }

    @Test
    public void joinErrorsEndTheSession() {
        pairWifiManager.initAndOpenWifi();
        // An empty password on the WPA2 network stops after the scan with WIFI_PWD_INVALIDATE. A
        // wrong one still reaches WIFI_CONNECTING, because the failure only shows in the later
        // supplicant broadcast.
        assertEquals(Arrays.asList(WIFI_SCAN_INIT, WIFI_SCANNING, WIFI_SCAN_FINISH, WIFI_PWD_INVALIDATE), join("home", ""));
        assertEquals(Arrays.asList(WIFI_SCAN_INIT, WIFI_SCANNING, WIFI_SCAN_FINISH, WIFI_CONNECTING), join("home", "wrong"));
        // A DISCONNECTED supplicant state carrying ERROR_AUTHENTICATING must leave WIFI_AUTH_ERROR
        // as the last value heard.
        Intent authError = new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NEW_STATE, (android.os.Parcelable) SupplicantState.DISCONNECTED)
                .putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, WifiManager.ERROR_AUTHENTICATING);
        context.sendBroadcast(authError);
        idle();
        assertEquals(WIFI_AUTH_ERROR, heard.get(heard.size() - 1));

        // A failed addNetwork gives WIFI_CONNECT_ERROR after WIFI_CONNECTING. A failed startScan
        // then ends the join at WIFI_START_SCAN_ERROR, before any network is added.
        wifi.setAddNetworkFailure();
        assertEquals(Arrays.asList(WIFI_SCAN_INIT, WIFI_SCANNING, WIFI_SCAN_FINISH, WIFI_CONNECTING, WIFI_CONNECT_ERROR),
                join("home", "secret"));
        wifi.setStartScanSucceeds(false);
        assertEquals(Arrays.asList(WIFI_SCAN_INIT, WIFI_SCANNING, WIFI_START_SCAN_ERROR), join("home", "secret"));
    }

    @Test
    public void emptyPasswordIsAllowedOnlyOnOpenNetworks() {
        pairWifiManager.initAndOpenWifi();
        // The scan results are fed in directly so that canUsePwd knows which networks are secured:
        // "open" ("[ESS]") accepts "", while "home" (WPA2) needs a non-empty password.
        pairWifiManager.mWifiScanConnectWrap.processScanResult(wifiManager.getScanResults());
        assertTrue(pairWifiManager.canUsePwd("open", ""));
        assertFalse(pairWifiManager.canUsePwd("home", ""));
        assertTrue(pairWifiManager.canUsePwd("home", "abc"));
    }

    @Test
    public void macIsGivenOnceWifiIsOn() {
        // getShowWifiMac answers at once with "EEFF". getWifiMac, called with Wi-Fi off, turns
        // Wi-Fi on and answers only after the WIFI_STATE_ENABLED broadcast.
        WifiUtils wifiUtils = new WifiUtils(context);
        wifiUtils.getShowWifiMac(heard::add);
        idle();
        wifiManager.setWifiEnabled(false);
        wifiUtils.getWifiMac(heard::add);
        idle();
        assertEquals(Arrays.asList("EEFF"), heard);
        assertTrue(wifiManager.isWifiEnabled());

        wifiState(WifiManager.WIFI_STATE_ENABLED);
        assertEquals(Arrays.asList("EEFF", "aa-bb-cc-dd-ee-ff"), heard);
    }

    @Test
    public void connectionChangesReachTheFirstListener() {
        // Two listeners are registered, but only the first one's values appear. CONNECTED gives 1,
        // DISCONNECTED gives 0 and CONNECTING gives nothing.
        Utils.registerWifiConnectListener(context, heard::add);
        Utils.registerWifiConnectListener(context, status -> heard.add("second"));
        networkState(NetworkInfo.State.CONNECTED);
        networkState(NetworkInfo.State.CONNECTING);
        networkState(NetworkInfo.State.DISCONNECTED);
        assertEquals(Arrays.asList(1, 0), heard);
    }

    /**
     * Returns a copy, so a later heard.clear() cannot change the list a test is comparing.
     */
    private List<Object> join(String ssid, String pwd) {
        heard.clear();
        pairWifiManager.connectWifi(ssid, pwd, heard::add);
        idle();
        return new ArrayList<>(heard);
    }

    private void wifiState(int state) {
        context.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, state));
        idle();
    }

    private void networkState(NetworkInfo.State state) {
        // A wifi-type, available NetworkInfo in the given state; the first argument, the detailed
        // state, is left null.
        NetworkInfo info = ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, state);
        context.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
        idle();
    }

    private static void idle() {
        // Runs every task queued on the main looper, including broadcast delivery, so asserts see
        // the receivers' effects.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
