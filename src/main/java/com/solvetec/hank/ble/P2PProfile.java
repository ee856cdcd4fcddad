/*
 * Holds the UUIDs shared by both pairing roles and builds a primary GATT service with the three
 * P2P characteristics.
 */
package com.solvetec.hank.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

public class P2PProfile {
    /**
     * Scanning filters on this service UUID, and the client addresses all three characteristics
     * under it.
     */
    public static final UUID SERVICE_P2P = UUID.fromString("7cb0a21c-d112-11e8-a8d5-f2801f1b9fd1");
    public static final UUID CHARACTERISTIC_P2P_CENTER_INFO = UUID.fromString("e9974574-d113-11e8-a8d5-f2801f1b9fd1");
    public static final UUID CHARACTERISTIC_P2P_PERIPHERY_INFO = UUID.fromString("e997501e-d113-11e8-a8d5-f2801f1b9fd1");

    /**
     * Key under which P2PClient looks for the 8-byte compete value in a scanned advertisement's
     * service data.
     */
    public static final UUID SERVICE_DATA_P2P_COMPETE_VALUE = UUID.fromString("0000e6b0-0000-1000-8000-00805F9B34FB");

    public static final UUID CHARACTERISTIC_P2P_READ_PERIPHERY_INFO_CALLBACK = UUID.fromString("f20bd137-d5a3-4f3d-b47f-4e347682722e");

    /**
     * value is preset on the readable periphery-info characteristic, which P2PClient reads and
     * parses as CupP2PInfo.Data. The two writable characteristics take the center's message and
     * its acknowledgement. No characteristic has a notify property, so the client gets data only
     * by reading.
     */
    public static BluetoothGattService createP2PService(byte[] value) {
        BluetoothGattService mP2PService = new BluetoothGattService(SERVICE_P2P, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic centerInfo = new BluetoothGattCharacteristic(
                CHARACTERISTIC_P2P_CENTER_INFO,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE
        );

        BluetoothGattCharacteristic peripheryInfo = new BluetoothGattCharacteristic(
                CHARACTERISTIC_P2P_PERIPHERY_INFO,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ
        );

        BluetoothGattCharacteristic centerInfoCallBack = new BluetoothGattCharacteristic(
                CHARACTERISTIC_P2P_READ_PERIPHERY_INFO_CALLBACK,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE
        );
        peripheryInfo.setValue(value);
        mP2PService.addCharacteristic(centerInfo);
        mP2PService.addCharacteristic(peripheryInfo);
        mP2PService.addCharacteristic(centerInfoCallBack);

        return mP2PService;
    }


}
