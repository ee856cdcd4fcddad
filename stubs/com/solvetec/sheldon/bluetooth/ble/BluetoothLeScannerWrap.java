/*
 * Stand-in for the cup maker's device SDK (com.solvetec.sheldon), which is not served: a BLE
 * scan on Android's BluetoothLeScanner that stops by itself after its time-out.
 */
package com.solvetec.sheldon.bluetooth.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BluetoothLeScannerWrap {
    private final BluetoothAdapter mAdapter;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<Callback, Scan> mScans = new HashMap<>();

    public BluetoothLeScannerWrap(BluetoothAdapter adapter) {
        mAdapter = adapter;
    }

    /**
     * After timeOutMs the scan stops and callback.onScanFinished() follows.
     */
    public void startScan(List<ScanFilter> filters, ScanSettings settings, int timeOutMs, final Callback callback) {
        BluetoothLeScanner scanner = mAdapter.getBluetoothLeScanner();
        if (scanner == null) {
            callback.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
            return;
        }
        stopScan(callback);
        Scan scan = new Scan(scanner, callback);
        mScans.put(callback, scan);
        scanner.startScan(filters, settings, scan);
        mHandler.postDelayed(scan, timeOutMs);
    }

    /**
     * Stops the scan without onScanFinished.
     */
    public void stopScan(Callback callback) {
        Scan scan = mScans.remove(callback);
        if (scan != null) {
            mHandler.removeCallbacks(scan);
            scan.scanner.stopScan(scan);
        }
    }

    private class Scan extends ScanCallback implements Runnable {
        final BluetoothLeScanner scanner;
        final Callback callback;

        Scan(BluetoothLeScanner scanner, Callback callback) {
            this.scanner = scanner;
            this.callback = callback;
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            callback.onScanResult(callbackType, result);
        }

        @Override
        public void onScanFailed(int errorCode) {
            stopScan(callback);
            callback.onScanFailed(errorCode);
        }

        @Override
        public void run() {
            stopScan(callback);
            callback.onScanFinished();
        }
    }

    public interface Callback {
        void onScanResult(int callbackType, ScanResult result);

        void onScanFailed(int errorCode);

        void onScanFinished();
    }
}
