/*
 * Stand-in for the cup maker's device SDK (com.solvetec.sheldon), which is not served: it hands
 * on to Android's BluetoothManager.
 */
package com.solvetec.sheldon.bluetooth;

import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.solvetec.sheldon.bluetooth.ble.BleServerConnectionListener;
import com.solvetec.sheldon.bluetooth.ble.BluetoothGattServerWrap;

public class BluetoothManagerWrap {
    private final BluetoothManager mBluetoothManager;
    private final BluetoothAdapterWrap mAdapterWrap;

    public BluetoothManagerWrap(BluetoothManager bluetoothManager) {
        mBluetoothManager = bluetoothManager;
        mAdapterWrap = new BluetoothAdapterWrap(bluetoothManager.getAdapter());
    }

    public BluetoothAdapterWrap getAdapter() {
        return mAdapterWrap;
    }

    /**
     * listener.onError when Android gives no server; the wrap then does nothing.
     */
    public BluetoothGattServerWrap openGattServer(Context context, BleServerConnectionListener listener) {
        BluetoothGattServerWrap serverWrap = new BluetoothGattServerWrap(listener);
        BluetoothGattServer server = mBluetoothManager.openGattServer(context, serverWrap.getServerCallback());
        if (server == null) {
            listener.onError("Bluetooth gave no GATT server");
        }
        serverWrap.setServer(server);
        return serverWrap;
    }
}
