/*
 * Stand-in for the cup maker's device SDK (com.solvetec.sheldon), which is not served: one
 * BluetoothManagerWrap for the process, and GATT client connections.
 */
package com.solvetec.sheldon.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.solvetec.sheldon.bluetooth.ble.BleServerConnectionListener;
import com.solvetec.sheldon.bluetooth.ble.BluetoothGattServerWrap;
import com.solvetec.sheldon.bluetooth.ble.BluetoothGattWrap;
import com.solvetec.sheldon.bluetooth.ble.connection.BleConnectCallback;

public class BluetoothKit {
    private static BluetoothKit sInstance;

    private final Context mContext;
    private final BluetoothManagerWrap mManagerWrap;

    private BluetoothKit(Context context) {
        mContext = context;
        mManagerWrap = new BluetoothManagerWrap(context.getSystemService(BluetoothManager.class));
    }

    public static synchronized BluetoothKit getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new BluetoothKit(context.getApplicationContext());
        }
        return sInstance;
    }

    public BluetoothAdapterWrap getAdapter() {
        return mManagerWrap.getAdapter();
    }

    public BluetoothGattServerWrap openGattServer(Context context, BleServerConnectionListener listener) {
        return mManagerWrap.openGattServer(context, listener);
    }

    /**
     * Once connected and its services are discovered: onGattConnected; a disconnect:
     * onGattDisconnected; a failure: onError.
     */
    public void connectGatt(BluetoothDevice device, BleConnectCallback callback) {
        BluetoothGattWrap gattWrap = new BluetoothGattWrap(callback);
        BluetoothGatt gatt = device.connectGatt(mContext, false, gattWrap.getGattCallback(),
                BluetoothDevice.TRANSPORT_LE);
        if (gatt == null) {
            callback.onError("connectGatt failed");
        }
    }
}
