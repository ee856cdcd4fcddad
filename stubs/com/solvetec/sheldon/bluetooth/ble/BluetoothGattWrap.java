/*
 * Stand-in for the cup maker's device SDK (com.solvetec.sheldon), which is not served: a GATT
 * client connection on Android's BluetoothGatt. Android allows one outstanding operation, so
 * operations run one at a time in the order asked, and each result reaches the callback given
 * with its operation.
 */
package com.solvetec.sheldon.bluetooth.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.solvetec.sheldon.bluetooth.ble.connection.BleConnectCallback;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.UUID;
import java.util.function.Consumer;

public class BluetoothGattWrap {
    private final BleConnectCallback mConnectCallback;
    private final Queue<Operation> mOperations = new ArrayDeque<>();
    private Operation mCurrent;
    private BluetoothGatt mGatt;

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            mGatt = gatt;
            if (status != BluetoothGatt.GATT_SUCCESS) {
                mConnectCallback.onError("connection state error " + status);
            } else if (newState == BluetoothProfile.STATE_CONNECTED) {
                if (!gatt.discoverServices()) {
                    mConnectCallback.onError("discoverServices failed");
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                mConnectCallback.onGattDisconnected(BluetoothGattWrap.this);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mConnectCallback.onGattConnected(BluetoothGattWrap.this);
            } else {
                mConnectCallback.onError("service discovery error " + status);
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            complete(callback -> callback.onMtuChanged(gatt, mtu, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            complete(callback -> callback.onCharacteristicWrite(gatt, characteristic, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            complete(callback -> callback.onCharacteristicRead(gatt, characteristic, status));
        }
    };

    public BluetoothGattWrap(BleConnectCallback connectCallback) {
        mConnectCallback = connectCallback;
    }

    public BluetoothGattCallback getGattCallback() {
        return mGattCallback;
    }

    public void requestMtu(final int mtu, final BluetoothGattCallback callback) {
        enqueue(new Operation(callback) {
            @Override
            boolean start() {
                return mGatt.requestMtu(mtu);
            }

            @Override
            void fail() {
                callback.onMtuChanged(mGatt, mtu, BluetoothGatt.GATT_FAILURE);
            }
        });
    }

    public void writeCharacteristic(final UUID service, final UUID characteristic, final byte[] value,
                                    final BluetoothGattCallback callback) {
        enqueue(new Operation(callback) {
            @Override
            boolean start() {
                target = find(service, characteristic);
                return target != null && target.setValue(value) && mGatt.writeCharacteristic(target);
            }

            @Override
            void fail() {
                callback.onCharacteristicWrite(mGatt, target, BluetoothGatt.GATT_FAILURE);
            }
        });
    }

    public void readCharacteristic(final UUID service, final UUID characteristic, final BluetoothGattCallback callback) {
        enqueue(new Operation(callback) {
            @Override
            boolean start() {
                target = find(service, characteristic);
                return target != null && mGatt.readCharacteristic(target);
            }

            @Override
            void fail() {
                callback.onCharacteristicRead(mGatt, target, BluetoothGatt.GATT_FAILURE);
            }
        });
    }

    public void close() {
        synchronized (this) {
            mOperations.clear();
            mCurrent = null;
        }
        if (mGatt != null) {
            mGatt.close();
        }
    }

    private BluetoothGattCharacteristic find(UUID service, UUID characteristic) {
        BluetoothGattService gattService = mGatt.getService(service);
        return gattService == null ? null : gattService.getCharacteristic(characteristic);
    }

    private synchronized void enqueue(Operation operation) {
        mOperations.add(operation);
        if (mCurrent == null) {
            next();
        }
    }

    /**
     * Hands the outstanding operation's result to its callback, then starts the next one.
     */
    private synchronized void complete(Consumer<BluetoothGattCallback> result) {
        Operation done = mCurrent;
        mCurrent = null;
        if (done != null) {
            result.accept(done.callback);
        }
        next();
    }

    /**
     * Starts the next operation unless one is outstanding; one that can't start fails at once.
     */
    private synchronized void next() {
        while (mCurrent == null && !mOperations.isEmpty()) {
            Operation operation = mOperations.poll();
            mCurrent = operation;
            if (!operation.start()) {
                if (mCurrent == operation) {
                    mCurrent = null;
                }
                operation.fail();
            }
        }
    }

    private abstract static class Operation {
        final BluetoothGattCallback callback;
        BluetoothGattCharacteristic target;

        Operation(BluetoothGattCallback callback) {
            this.callback = callback;
        }

        abstract boolean start();

        abstract void fail();
    }
}
