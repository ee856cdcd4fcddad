/*
 * Defines the pairing service and its two characteristic UUIDs, and builds the GATT service that
 * BluetoothPairManager adds to its server and names in its scan response. Clients read, write and
 * get notifications from the pair-state characteristic, and can only write to the pair-data
 * characteristic.
 */
package com.solvetec.hank.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

public class GululuProfile {

    public static final UUID SERVICE_PAIR = UUID.fromString("a5704a97-1ede-425a-b9b2-060b26a314bc");
    public static final UUID CHARACTERISTIC_PAIR_STATE = UUID.fromString("22dfd0d3-57db-428f-b0f9-8daf4877e655");
    public static final UUID CHARACTERISTIC_PAIR_DATA = UUID.fromString("2091bba2-50d8-4dd3-b4a8-bd83546fdce5");

    // Read, Notify, Write
    public static BluetoothGattService createPairService() {
        // Each call builds a new service object, so every server start gets its own fresh copy.
        BluetoothGattService service = new BluetoothGattService(SERVICE_PAIR, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic statusC = new BluetoothGattCharacteristic(
                CHARACTERISTIC_PAIR_STATE, BluetoothGattCharacteristic.PROPERTY_READ
                | BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);

        // Write-only, because this is where clients send the protobuf pair data in one write or as
        // prepared writes.
        BluetoothGattCharacteristic desC = new BluetoothGattCharacteristic(CHARACTERISTIC_PAIR_DATA,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);

        service.addCharacteristic(statusC);
        service.addCharacteristic(desC);
        return service;
    }

}
