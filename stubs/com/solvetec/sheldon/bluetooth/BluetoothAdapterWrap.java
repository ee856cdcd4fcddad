/*
 * Stand-in for the cup maker's device SDK (com.solvetec.sheldon), which is not served: it hands
 * on to Android's BluetoothAdapter and turns the adapter's broadcasts into callbacks.
 */
package com.solvetec.sheldon.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.solvetec.sheldon.bluetooth.ble.BluetoothLeScannerWrap;

public class BluetoothAdapterWrap {
    private final BluetoothAdapter mAdapter;
    private final BluetoothLeScannerWrap mScannerWrap;
    private BluetoothReceiver mStateReceiver;

    public BluetoothAdapterWrap(BluetoothAdapter adapter) {
        mAdapter = adapter;
        mScannerWrap = new BluetoothLeScannerWrap(adapter);
    }

    public boolean isEnabled() {
        return mAdapter.isEnabled();
    }

    public boolean enable() {
        return mAdapter.enable();
    }

    public boolean disable() {
        return mAdapter.disable();
    }

    /**
     * Null while Bluetooth is off.
     */
    public BluetoothLeAdvertiser getBluetoothLeAdvertiser() {
        return mAdapter.getBluetoothLeAdvertiser();
    }

    public BluetoothLeScannerWrap getBluetoothLeScanner() {
        return mScannerWrap;
    }

    /**
     * onLocalNameChange comes when the adapter's local-name-changed broadcast carries the new
     * name; onError when Android refuses it.
     */
    public void setName(Context context, final String name, final SetNameCallback callback) {
        final Context appContext = context.getApplicationContext();
        BroadcastReceiver nameReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                if (name.equals(intent.getStringExtra(BluetoothAdapter.EXTRA_LOCAL_NAME))) {
                    appContext.unregisterReceiver(this);
                    callback.onLocalNameChange();
                }
            }
        };
        appContext.registerReceiver(nameReceiver, new IntentFilter(BluetoothAdapter.ACTION_LOCAL_NAME_CHANGED));
        if (!mAdapter.setName(name)) {
            appContext.unregisterReceiver(nameReceiver);
            callback.onError("Bluetooth refused the name " + name);
        }
    }

    /**
     * One listener at a time: a new one replaces the one before.
     */
    public void registerBluetoothStateChangeReceiver(Context context, BluetoothReceiver.StateChangeListener listener) {
        unregisterBluetoothStateChangeReceiver(context);
        mStateReceiver = new BluetoothReceiver(listener);
        context.getApplicationContext().registerReceiver(mStateReceiver,
                new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    public void unregisterBluetoothStateChangeReceiver(Context context) {
        if (mStateReceiver != null) {
            context.getApplicationContext().unregisterReceiver(mStateReceiver);
            mStateReceiver = null;
        }
    }

    public interface SetNameCallback {
        void onLocalNameChange();

        void onError(String errorMsg);
    }
}
