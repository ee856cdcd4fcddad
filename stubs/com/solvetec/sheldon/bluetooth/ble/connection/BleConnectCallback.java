/*
 * Stand-in for the cup maker's device SDK (com.solvetec.sheldon), which is not served: what a
 * GATT client hears of its connection.
 */
package com.solvetec.sheldon.bluetooth.ble.connection;

import com.solvetec.sheldon.bluetooth.ble.BluetoothGattWrap;

public interface BleConnectCallback {
    void onGattConnected(BluetoothGattWrap bluetoothGattWrap);

    void onGattDisconnected(BluetoothGattWrap bluetoothGattWrap);

    void onError(String errorMsg);
}
