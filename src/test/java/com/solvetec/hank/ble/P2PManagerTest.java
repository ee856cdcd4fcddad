/*
 * Tests P2PManager's exchange of cup, child and pet data between two cups over BLE. After a scan,
 * the local cup either connects to the peer as a client or serves its own data from a GATT server.
 * The compete value in the peer's advertisement decides which: the tests use 1 for the connecting
 * path and Long.MAX_VALUE for the serving path. Each test resets BluetoothKit's singleton and
 * starts P2P with a 3000 ms scan and a 10000 ms wait. Time then moves only through idleFor on the
 * main looper, and each result or "fail" is logged as a string.
 */
package com.solvetec.hank.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Looper;

import com.solvetec.hank.CupP2PInfo;
import com.solvetec.sheldon.bluetooth.BluetoothKit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGattServer;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class P2PManagerTest {
    /**
     * Passed to startP2P and used again as idleFor spans, so the timers fire exactly at the bounds
     * the tests check.
     */
    private static final int SCAN_TIME_OUT = 3000;
    private static final int WAIT_TIME_OUT = 10000;

    private final BluetoothDevice peer = ShadowBluetoothDevice.newInstance("AA:BB:CC:00:11:22");
    /**
     * The data the peer cup holds, the values every success here is expected to report.
     */
    private final CupP2PInfo.Data peerData = CupP2PInfo.Data.newBuilder()
            .setCupSn("cup-B").setChildSn("child-B").setCurrentPetType("dog").build();
    private final List<String> results = new ArrayList<>();
    private final P2PManager.P2PCallBack callBack = new P2PManager.P2PCallBack() {
        @Override
        public void onSuccess(P2PReceiveInfo info) {
            // Role is printed as the tests expect it: 1 after connecting to the peer, 0 after
            // serving.
            results.add(info.getRole() + " " + info.getCup_sn() + " " + info.getChild_sn() + " " + info.getPet_type());
        }

        @Override
        public void onFail() {
            results.add("fail");
        }
    };
    private Context context;
    private BluetoothAdapter adapter;
    private P2PManager manager;

    @Before
    public void setUp() {
        // Clears the static instance, so every test builds a fresh BluetoothKit with no state
        // carried over.
        ReflectionHelpers.setStaticField(BluetoothKit.class, "sInstance", null);
        context = RuntimeEnvironment.getApplication();
        adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        // The adapter is on before startP2P, so the scan can begin at once.
        adapter.enable();
        manager = P2PManagerBuilder.createP2PManager(context, callBack);
        manager.startP2P("child-A", "cup-A", "cat", SCAN_TIME_OUT, WAIT_TIME_OUT);
    }

    @Test
    public void centerConnectsWritesReadsAndAcknowledgesThenStartsAfresh() {
        // A compete value of 1 is expected to make the manager open a GATT connection to the peer.
        seePeer(1);
        BluetoothGatt gatt = shadowOf(peer).getBluetoothGatts().get(0);
        BluetoothGattService peerService = P2PProfile.createP2PService(peerData.toByteArray());
        // The service must be discoverable before the connected event, since discovery follows the
        // connection.
        shadowOf(gatt).addDiscoverableService(peerService);
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);

        // The manager is expected to write its local data to CENTER_INFO and "OK" to the
        // read-callback characteristic after reading the peer's info.
        assertArrayEquals(localData().toByteArray(),
                peerService.getCharacteristic(P2PProfile.CHARACTERISTIC_P2P_CENTER_INFO).getValue());
        assertEquals("OK", new String(peerService.getCharacteristic(
                P2PProfile.CHARACTERISTIC_P2P_READ_PERIPHERY_INFO_CALLBACK).getValue(), StandardCharsets.UTF_8));
        assertEquals(Arrays.asList("1 cup-B child-B dog"), results);
        // The connection is expected to be closed once the exchange is done.
        assertTrue(shadowOf(gatt).isClosed());

        // Started again, the manager sees no peer: it neither reconnects nor reports the old data.
        manager.setP2PcallBack(callBack);
        manager.startP2P("child-A", "cup-A", "cat", SCAN_TIME_OUT, WAIT_TIME_OUT);
        // A full scan plus wait with no new advertisement: no second GATT is opened, and exactly
        // one "fail" is added.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SCAN_TIME_OUT + WAIT_TIME_OUT));
        assertEquals(1, shadowOf(peer).getBluetoothGatts().size());
        assertEquals(Arrays.asList("1 cup-B child-B dog", "fail"), results);
    }

    @Test
    public void serverServesItsDataAndTakesTheCentersWrite() throws Exception {
        // Long.MAX_VALUE takes the serving path, whose periphery-info characteristic holds the
        // local data.
        seePeer(Long.MAX_VALUE);
        BluetoothGattServer server = server();
        assertEquals(localData(), CupP2PInfo.Data.parseFrom(characteristic(P2PProfile.CHARACTERISTIC_P2P_PERIPHERY_INFO).getValue()));

        ShadowBluetoothGattServer shadowServer = shadowOf(server);
        shadowServer.notifyConnection(peer);
        byte[] data = peerData.toByteArray();
        BluetoothGattCharacteristic centerInfo = characteristic(P2PProfile.CHARACTERISTIC_P2P_CENTER_INFO);
        // Two prepared writes split at byte 5, then an execute-write; a 27-byte payload, for
        // example, goes over as 5 bytes plus 22.
        shadowServer.notifyOnCharacteristicWriteRequest(peer, 1, centerInfo, true, true, 0, Arrays.copyOf(data, 5));
        shadowServer.notifyOnCharacteristicWriteRequest(peer, 2, centerInfo, true, true, 5, Arrays.copyOfRange(data, 5, data.length));
        shadowServer.getGattServerCallback().onExecuteWrite(peer, 3, true);
        shadowServer.notifyDisconnection(peer);

        // Role 0 with the peer's data, and the server closed after the peer disconnects.
        assertEquals(Arrays.asList("0 cup-B child-B dog"), results);
        assertTrue(shadowServer.isClosed());
    }

    @Test
    public void noPeerFailsOnceAfterTheWait() {
        // After the scan and one millisecond short of the wait, no result yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SCAN_TIME_OUT));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(WAIT_TIME_OUT - 1));
        assertTrue(results.isEmpty());

        // Idling two more waits still yields exactly one "fail", so the failure is not repeated.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2 * WAIT_TIME_OUT));
        assertEquals(Arrays.asList("fail"), results);
    }

    @Test
    @Config(shadows = StatusRecordingServer.class)
    public void peripheryInfoIsReadByOffset() {
        // Reads the periphery-info characteristic at three offsets, using each offset as the
        // request id too.
        seePeer(Long.MAX_VALUE);
        BluetoothGattServer server = server();
        BluetoothGattCharacteristic info = characteristic(P2PProfile.CHARACTERISTIC_P2P_PERIPHERY_INFO);
        byte[] value = info.getValue();
        // Offsets 0 and 4 are inside the value; length + 1 is past its end.
        for (int offset : new int[]{0, 4, value.length + 1}) {
            shadowOf(server).getGattServerCallback().onCharacteristicReadRequest(peer, offset, offset, info);
        }

        List<byte[]> responses = shadowOf(server).getResponses();
        assertArrayEquals(value, responses.get(0));
        // For a 20-byte value, offset 4 returns the last 16 bytes.
        assertArrayEquals(Arrays.copyOfRange(value, 4, value.length), responses.get(1));
        // An offset past the end gets an empty response with GATT_INVALID_OFFSET.
        assertEquals(0, responses.get(2).length);
        assertEquals(Arrays.asList(BluetoothGatt.GATT_SUCCESS, BluetoothGatt.GATT_SUCCESS, BluetoothGatt.GATT_INVALID_OFFSET),
                ((StatusRecordingServer) Shadow.extract(server)).statuses);
    }

    /** Keeps the status of each response that the server sends. */
    @Implements(BluetoothGattServer.class)
    public static class StatusRecordingServer extends ShadowBluetoothGattServer {
        /**
         * One status per response, in sending order.
         */
        final List<Integer> statuses = new ArrayList<>();

        @Implementation
        protected boolean sendResponse(BluetoothDevice device, int requestId, int status, int offset, byte[] value) {
            statuses.add(status);
            // Calling super keeps the base shadow's responses list filled for the asserts.
            return super.sendResponse(device, requestId, status, offset, value);
        }
    }

    /** The peer's advertisement reaches the scan, then the scan runs out. */
    private void seePeer(long competeValue) {
        // A 12-byte record: four leading bytes, then competeValue as an 8-byte long.
        byte[] record = ByteBuffer.allocate(12).put((byte) 11).put((byte) 0x16).put((byte) 0xb0).put((byte) 0xe6)
                .putLong(competeValue).array();
        ScanResult result = new ScanResult(peer, ScanRecord.parseFromBytes(record), -40, 0);
        // Every scan callback the manager registered gets the same result.
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(1, result);
        }
        // Running out the scan timeout is expected to stop the scan, leaving no callbacks
        // registered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SCAN_TIME_OUT));
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    private CupP2PInfo.Data localData() {
        return CupP2PInfo.Data.newBuilder().setCupSn("cup-A").setChildSn("child-A").setCurrentPetType("cat").build();
    }

    private BluetoothGattServer server() {
        // mP2PServer is read directly; the fields inside it are private and reached by reflection.
        Object wrap = ReflectionHelpers.getField(manager.mP2PServer, "mGattServerWrap");
        return ReflectionHelpers.getField(wrap, "mServer");
    }

    private BluetoothGattCharacteristic characteristic(java.util.UUID uuid) {
        return server().getService(P2PProfile.SERVICE_P2P).getCharacteristic(uuid);
    }
}
