/*
 * Drives BluetoothPairManager through Robolectric's Bluetooth shadows: enabling the adapter,
 * setting its name, advertising, then taking pair data that a phone writes to a GATT server. The
 * tests send the adapter broadcasts themselves and idle the main looper after each one, since
 * broadcasts are delivered there. The GATT server and its characteristics are reached by
 * reflection through the manager's mBluetoothGattServerWrap and its mServer. Renaming either field
 * breaks server(). The callback records each success or error as a string in events, so one list
 * assert checks both content and order.
 */
package com.solvetec.hank.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.solvetec.hank.CupPairInfo;
import com.solvetec.hank.MainActivity;
import com.solvetec.hank.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGattServer;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BluetoothPairManagerTest {
    private final BluetoothDevice phone = ShadowBluetoothDevice.newInstance("11:22:33:44:55:66");
    private final List<String> events = new ArrayList<>();
    /**
     * Joins the four pair fields with '/' so one string compare checks all of them.
     */
    private final BluetoothPairManager.BlePairCallback callback = new BluetoothPairManager.BlePairCallback() {
        @Override
        public void onSuccess(String ssid, String ssidPwd, String childSn, String pairAction) {
            events.add(ssid + "/" + ssidPwd + "/" + childSn + "/" + pairAction);
        }

        @Override
        public void onError(int errorCode) {
            events.add("error " + errorCode);
        }
    };
    private Context context;
    private BluetoothAdapter adapter;
    private BluetoothPairManager manager;

    @Before
    public void setUp() {
        context = Robolectric.buildActivity(MainActivity.class).setup().get().getApplicationContext();
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        // Gives the Wi-Fi connection a known MAC for every test.
        shadowOf(wifiInfo).setMacAddress("aa:bb:cc:dd:ee:ff");
        shadowOf(context.getSystemService(WifiManager.class)).setConnectionInfo(wifiInfo);
        // Clears this static field, so no value is left over from an earlier test.
        Utils.showMac = null;
        adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        manager = new BluetoothPairManager(context);
    }

    @Test
    public void phoneHandsTheCupItsPairData() {
        manager.startPairServer(context, callback);
        idle();
        // startPairServer is expected to turn the adapter on when it is off.
        assertTrue(adapter.isEnabled());
        // STATE_ON moves the manager to its next step, after which the adapter name is expected to
        // be set.
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idle();
        assertEquals("GEEFF", adapter.getName());
        // The name-changed broadcast carrying that name is expected to start exactly one
        // advertisement.
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_LOCAL_NAME_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_LOCAL_NAME, "GEEFF"));
        idle();
        assertEquals(1, shadowOf(adapter.getBluetoothLeAdvertiser()).getAdvertisementRequestCount());

        ShadowBluetoothGattServer server = shadowOf(server());
        server.notifyConnection(phone);
        // The payload goes over as two prepared writes, at offsets 0 and half. For a 30-byte
        // payload that is 15 bytes at 0 and 15 at 15; onExecuteWrite then commits them.
        byte[] data = pairData("home", "secret", "child-1", "bind").toByteArray();
        int half = data.length / 2;
        BluetoothGattCharacteristic pairData = pairCharacteristic(GululuProfile.CHARACTERISTIC_PAIR_DATA);
        server.notifyOnCharacteristicWriteRequest(phone, 1, pairData, true, true, 0, Arrays.copyOf(data, half));
        server.notifyOnCharacteristicWriteRequest(phone, 2, pairData, true, true, half, Arrays.copyOfRange(data, half, data.length));
        server.getGattServerCallback().onExecuteWrite(phone, 3, true);

        // Exactly one success, reported only after the execute-write, carrying all four fields.
        assertEquals(Arrays.asList("home/secret/child-1/bind"), events);
        // The third response, the one to the execute-write, is expected to hold the whole joined
        // payload.
        assertArrayEquals(data, server.getResponses().get(2));

        // Closing the pair server is expected to close the GATT server it opened.
        manager.closePairServer(context);
        assertTrue(server.isClosed());
    }

    @Test
    public void invalidPairDataIsNotifiedToThePhone() {
        // Starts with the name already set, so a phone can connect straight away.
        startWithNameSet();
        shadowOf(server()).notifyConnection(phone);
        // Each write is a single request. Cases in order: empty SSID, empty child SN, empty pair
        // action, and two bytes expected to fail parsing as PairData.
        String[] notified = {
                write(pairData("", "p", "child-1", "bind").toByteArray()),
                write(pairData("home", "p", "", "bind").toByteArray()),
                write(pairData("home", "p", "child-1", "").toByteArray()),
                write(new byte[]{(byte) 0xff, 1})};

        assertArrayEquals(new String[]{BluetoothPairManager.SSID_NULL_ERROR, BluetoothPairManager.CHILD_SN_NULL_ERROR,
                BluetoothPairManager.PAIR_ACTION_NULL_ERROR, BluetoothPairManager.PAIR_DATA_INVALIDTE}, notified);
        // Invalid data reaches the phone only through the pair-state characteristic, never through
        // the callback.
        assertTrue(events.isEmpty());
    }

    @Test
    public void sendPairStateNotifiesTheConnectedPhoneUntilBluetoothTurnsOff() {
        startWithNameSet();
        List<Integer> statuses = new ArrayList<>();
        // With no phone connected, the call is expected to report DISCONNECT.
        manager.sendPairState(true, statuses::add);
        assertFalse(manager.isConnect());

        BluetoothGattServer server = server();
        shadowOf(server).notifyConnection(phone);
        assertTrue(manager.isConnect());
        // Connected now, the value is written to the pair-state characteristic even though the
        // statuses below show this notify reports NOTIFY_ERROR.
        manager.sendPairState(true, statuses::add);
        assertEquals("true", pairCharacteristic(GululuProfile.CHARACTERISTIC_PAIR_STATE).getStringValue(0));

        // With mServerIf set, the next notify goes through; its SUCCESS comes only once
        // onNotificationSent reports GATT_SUCCESS.
        ReflectionHelpers.setField(server, "mServerIf", 1);
        // sendPairState accepts a String as well as a boolean.
        manager.sendPairState("wifi failed", statuses::add);
        shadowOf(server).getGattServerCallback().onNotificationSent(phone, BluetoothGatt.GATT_SUCCESS);
        assertEquals("wifi failed", pairCharacteristic(GululuProfile.CHARACTERISTIC_PAIR_STATE).getStringValue(0));

        assertEquals(Arrays.asList(BluetoothPairManager.DISCONNECT, BluetoothPairManager.NOTIFY_ERROR,
                BluetoothPairManager.SUCCESS), statuses);

        // Turning Bluetooth off is expected to drop the connection and close the server.
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        idle();
        assertFalse(manager.isConnect());
        assertTrue(shadowOf(server).isClosed());
    }

    @Test
    @Config(shadows = RefusingNameAdapter.class)
    public void refusedNameRetriesOnceThenReportsError() {
        adapter.enable();
        manager.startPairServer(context, callback);
        idle();
        // A refused name makes the manager turn the adapter off, and 500 ms later it is on again
        // with no error yet.
        assertFalse(adapter.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(adapter.isEnabled());
        assertTrue(events.isEmpty());

        // Coming back on, the manager tries the name a second time; when that fails too, exactly
        // one SET_BLE_NAME_ERROR follows.
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idle();
        assertEquals(Arrays.asList("error " + BluetoothPairManager.SET_BLE_NAME_ERROR), events);
    }

    /** Android refusing every adapter name. */
    @Implements(BluetoothAdapter.class)
    public static class RefusingNameAdapter extends ShadowBluetoothAdapter {
        @Implementation
        protected boolean setName(String name) {
            return false;
        }
    }

    private void startWithNameSet() {
        // With the adapter already on, no STATE_ON broadcast is needed; only the name-changed
        // broadcast is sent.
        adapter.enable();
        manager.startPairServer(context, callback);
        idle();
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_LOCAL_NAME_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_LOCAL_NAME, "GEEFF"));
        idle();
    }

    /** Writes value to the pair-data characteristic and gives what the pair state then holds. */
    private String write(byte[] value) {
        // A single non-prepared write at offset 0 with no response requested, so the check is made
        // on the pair-state value alone.
        shadowOf(server()).notifyOnCharacteristicWriteRequest(phone, 1,
                pairCharacteristic(GululuProfile.CHARACTERISTIC_PAIR_DATA), false, false, 0, value);
        return pairCharacteristic(GululuProfile.CHARACTERISTIC_PAIR_STATE).getStringValue(0);
    }

    private BluetoothGattServer server() {
        // Reads private fields by reflection, so it breaks if either field is renamed.
        Object wrap = ReflectionHelpers.getField(manager, "mBluetoothGattServerWrap");
        return ReflectionHelpers.getField(wrap, "mServer");
    }

    private BluetoothGattCharacteristic pairCharacteristic(java.util.UUID uuid) {
        // Both the pair-data and pair-state characteristics live in SERVICE_PAIR.
        return server().getService(GululuProfile.SERVICE_PAIR).getCharacteristic(uuid);
    }

    private static CupPairInfo.PairData pairData(String ssid, String pwd, String childSn, String action) {
        return CupPairInfo.PairData.newBuilder().setWifiSsid(ssid).setWifiPwd(pwd)
                .setChildSn(childSn).setPairAction(action).build();
    }

    private static void idle() {
        // Runs every task now due on the main looper without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
