/*
 * Stand-in for the cup maker's device SDK (com.solvetec.sheldon), which is not served: it hands
 * on to Android's BluetoothGattServer and passes the server's callbacks to a connection listener,
 * a request Listener and the callback of each notification.
 */
package com.solvetec.sheldon.bluetooth.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class BluetoothGattServerWrap {
    private final BleServerConnectionListener mConnectionListener;
    private final Map<BluetoothDevice, NotificationCallback> mNotificationCallbacks = new HashMap<>();
    private BluetoothGattServer mServer;
    private Listener mListener = new Listener();

    private final BluetoothGattServerCallback mServerCallback = new BluetoothGattServerCallback() {
        @Override
        public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mConnectionListener.onConnected(device);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                mConnectionListener.onDisConnected(device);
            }
        }

        @Override
        public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset,
                                                BluetoothGattCharacteristic characteristic) {
            mListener.onCharacteristicReadRequest(device, requestId, offset, characteristic);
        }

        @Override
        public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId,
                                                 BluetoothGattCharacteristic characteristic, boolean preparedWrite,
                                                 boolean responseNeeded, int offset, byte[] value) {
            mListener.onCharacteristicWriteRequest(device, requestId, characteristic, preparedWrite,
                    responseNeeded, offset, value);
        }

        @Override
        public void onExecuteWrite(BluetoothDevice device, int requestId, boolean execute) {
            mListener.onExecuteWrite(device, requestId, execute);
        }

        @Override
        public void onNotificationSent(BluetoothDevice device, int status) {
            NotificationCallback callback;
            synchronized (mNotificationCallbacks) {
                callback = mNotificationCallbacks.remove(device);
            }
            if (callback != null) {
                callback.onNotificationSent(device, status);
            }
        }
    };

    public BluetoothGattServerWrap(BleServerConnectionListener connectionListener) {
        mConnectionListener = connectionListener;
    }

    public BluetoothGattServerCallback getServerCallback() {
        return mServerCallback;
    }

    public void setServer(BluetoothGattServer server) {
        mServer = server;
    }

    public boolean addService(BluetoothGattService service) {
        return mServer != null && mServer.addService(service);
    }

    public BluetoothGattService getService(UUID uuid) {
        return mServer == null ? null : mServer.getService(uuid);
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public boolean sendResponse(BluetoothDevice device, int requestId, int status, int offset, byte[] value) {
        return mServer != null && mServer.sendResponse(device, requestId, status, offset, value);
    }

    /**
     * callback hears the server's onNotificationSent for this device, or GATT_FAILURE at once
     * when the notification can't be sent.
     */
    public void notifyCharacteristicChanged(BluetoothDevice device, BluetoothGattCharacteristic characteristic,
                                            boolean confirm, NotificationCallback callback) {
        synchronized (mNotificationCallbacks) {
            mNotificationCallbacks.put(device, callback);
        }
        if (mServer == null || !mServer.notifyCharacteristicChanged(device, characteristic, confirm)) {
            synchronized (mNotificationCallbacks) {
                mNotificationCallbacks.remove(device);
            }
            callback.onNotificationSent(device, BluetoothGatt.GATT_FAILURE);
        }
    }

    public void close() {
        if (mServer != null) {
            mServer.close();
        }
    }

    /**
     * The requests that reach the server; each does nothing unless overridden.
     */
    public static class Listener {
        public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset,
                                                BluetoothGattCharacteristic characteristic) {
        }

        public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId,
                                                 BluetoothGattCharacteristic characteristic, boolean preparedWrite,
                                                 boolean responseNeeded, int offset, byte[] value) {
        }

        public void onExecuteWrite(BluetoothDevice device, int requestId, boolean execute) {
        }
    }

    public interface NotificationCallback {
        void onNotificationSent(BluetoothDevice device, int status);
    }
}
