/*
 * Stand-in for the cup maker's device SDK (com.solvetec.sheldon), which is not served: what a
 * GATT server hears of its connections.
 */
package com.solvetec.sheldon.bluetooth.ble;

import android.bluetooth.BluetoothDevice;

public interface BleServerConnectionListener {
    void onConnected(BluetoothDevice device);

    void onDisConnected(BluetoothDevice device);

    void onError(String errorMsg);
}
