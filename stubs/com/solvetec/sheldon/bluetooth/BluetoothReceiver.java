/*
 * Stand-in for the cup maker's device SDK (com.solvetec.sheldon), which is not served: it hands
 * the adapter's on and off broadcasts to a listener.
 */
package com.solvetec.sheldon.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BluetoothReceiver extends BroadcastReceiver {
    private final StateChangeListener mListener;

    public BluetoothReceiver(StateChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
        if (state == BluetoothAdapter.STATE_ON) {
            mListener.onTurnOn();
        } else if (state == BluetoothAdapter.STATE_OFF) {
            mListener.onTurnOff();
        }
    }

    public interface StateChangeListener {
        void onTurnOn();

        void onTurnOff();
    }
}
