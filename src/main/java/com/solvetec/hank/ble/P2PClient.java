/*
 * Runs the central side of a Bluetooth LE pairing between two cups. It scans for peers that
 * advertise the P2P service and decodes each peer's 8-byte compete value from the advertisement's
 * service data. It then connects over GATT, writes the local info, reads the peer's info and
 * writes an acknowledgement. Results leave only through the nested callback interfaces, which are
 * called from the Bluetooth callbacks. Between calls it keeps two pieces of state: the scan
 * callback, so stopScan can cancel what scanCup started, and the connected GATT wrapper, so
 * closeConnect can release what connectDevice opened.
 */
package com.solvetec.hank.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.ParcelUuid;
import android.util.Log;

import com.solvetec.hank.CupP2PInfo;
import com.solvetec.sheldon.bluetooth.BluetoothKit;
import com.solvetec.sheldon.bluetooth.ble.BluetoothGattWrap;
import com.solvetec.sheldon.bluetooth.ble.BluetoothLeScannerWrap;
import com.solvetec.sheldon.bluetooth.ble.connection.BleConnectCallback;
import com.solvetec.sheldon.log.timber.Timber;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.List;

public class P2PClient {
    private BluetoothKit mBluetoothKit;
    /**
     * Set by scanCup and kept so stopScan can pass the same callback object; stopScan does nothing
     * before the first scanCup.
     */
    private BluetoothLeScannerWrap.Callback mBleScanCallback;
    /**
     * Set when connectDevice succeeds and cleared by closeConnect.
     */
    private BluetoothGattWrap mBluetoothGattWrap;

    public P2PClient(BluetoothKit bluetoothKit) {
        this.mBluetoothKit = bluetoothKit;
    }

    /**
     * Forwards only peers whose advertisement carries at least 8 bytes of service data under the
     * compete-value key; shorter or missing data is dropped silently. Failure and finish events
     * pass straight through. timeOut goes unchanged to the scanner wrapper. A second call replaces
     * the stored callback, so stopScan can then stop only the newer scan.
     */
    public void scanCup(ScanCallBack matchCallback, int timeOut) {
        mBleScanCallback = new BluetoothLeScannerWrap.Callback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                ScanRecord record = result.getScanRecord();
                if (null != record) {
                    byte[] bytes = record.getServiceData(new ParcelUuid(P2PProfile.SERVICE_DATA_P2P_COMPETE_VALUE));
                    // Only the first 8 bytes are used; longer data is accepted and the rest is
                    // ignored.
                    if (bytes != null && bytes.length >= 8) {
                        long competeValue = bytesToLong(bytes);
                        matchCallback.onScanResult(result, competeValue);
                    }
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                matchCallback.onScanFailed(errorCode);
            }

            @Override
            public void onScanFinished() {
                matchCallback.onScanFinished();
            }
        };
        startScanBle(mBleScanCallback, timeOut);
    }

    public void stopScan() {
        if (null != mBleScanCallback) {
            mBluetoothKit.getAdapter()
                    .getBluetoothLeScanner()
                    .stopScan(mBleScanCallback);
        }
    }

    /**
     * Filtering on the P2P service UUID means only peers advertising that service are reported.
     * Low-latency scanning with aggressive matching trades battery for faster discovery within the
     * timeout.
     */
    private void startScanBle(BluetoothLeScannerWrap.Callback callback, int timeOut) {
        List<ScanFilter> scanFilters = new ArrayList<>();
        ScanFilter filter = new ScanFilter.Builder()
                .setServiceUuid(new ParcelUuid(P2PProfile.SERVICE_P2P))
                .build();
        scanFilters.add(filter);
        ScanSettings scanSettings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                .build();
        mBluetoothKit
                .getAdapter()
                .getBluetoothLeScanner()
                .startScan(scanFilters, scanSettings, timeOut, callback);
    }

    /**
     * Relays connection events to callBack. On connect the wrapper is stored before callBack runs,
     * so callBack may already call closeConnect.
     */
    public void connectDevice(BluetoothDevice device, ConnectCallBack callBack) {
        Timber.tag("P2PClient").d("connectDevice");
        mBluetoothKit.connectGatt(device, new BleConnectCallback() {
            @Override
            public void onGattConnected(BluetoothGattWrap bluetoothGattWrap) {
                Timber.tag("P2PClient").d("onGattConnected");
                // The MTU result is only logged; callBack is told of the connection right away,
                // without waiting for onMtuChanged.
                bluetoothGattWrap.requestMtu(512, new BluetoothGattCallback() {
                    @Override
                    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                        Timber.tag("P2PClient").d("onMtuChanged mtu = " + mtu);
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            Timber.tag("P2PClient").d("requestMtu succeed");
                        } else {
                            Timber.tag("P2PClient").d("requestMtu error");
                        }


                    }
                });
                mBluetoothGattWrap = bluetoothGattWrap;
                callBack.onGattConnected(bluetoothGattWrap);
            }

            @Override
            public void onGattDisconnected(BluetoothGattWrap bluetoothGattWrap) {
                Timber.tag("P2PClient").d("onGattDisconnected");
                callBack.onGattDisconnected(bluetoothGattWrap);
            }

            @Override
            public void onError(String s) {
                Timber.tag("P2PClient").d("onError:" + s);
                callBack.onError(s);
            }
        });
    }

    /**
     * 通过BluetoothGattWrap向P2P对端发送数据
     */
    public void writeP2PCenterInfoCharacteristic(BluetoothGattWrap bluetoothGattWrap, CupP2PInfo.Data data, WriteCharacteristicCallBack callBack) {
        // Serializes the protobuf message and writes it to the center-info characteristic.
        // callBack gets onSuccess only on GATT_SUCCESS and onError for any other status.
        bluetoothGattWrap.writeCharacteristic(P2PProfile.SERVICE_P2P, P2PProfile.CHARACTERISTIC_P2P_CENTER_INFO, data.toByteArray(), new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                if (BluetoothGatt.GATT_SUCCESS == status) {
                    callBack.onSuccess();
                    Timber.tag("P2PClient").d("onCharacteristicWrite success");
                } else {
                    callBack.onError();
                    Timber.tag("P2PClient").d("onCharacteristicWrite error");
                }
            }
        });
    }

    /**
     * Parses the characteristic's bytes as CupP2PInfo.Data. A failed read and unparsable bytes
     * both reach onError, each with its own message.
     */
    public void readP2PPeripheryInfo(BluetoothGattWrap bluetoothGattWrap, ReadCharacteristicCallBack callBack) {
        bluetoothGattWrap.readCharacteristic(P2PProfile.SERVICE_P2P, P2PProfile.CHARACTERISTIC_P2P_PERIPHERY_INFO, new BluetoothGattCallback() {
            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                if (BluetoothGatt.GATT_SUCCESS == status) {
                    Timber.tag("P2PClient").d("Read remote data success");
                    try {
                        CupP2PInfo.Data data = CupP2PInfo.Data.parseFrom(characteristic.getValue());
                        callBack.onSuccess(data);
                    } catch (InvalidProtocolBufferException e) {
                        e.printStackTrace();
                        callBack.onError("InvalidProtocolBufferException");
                    }
                } else {
                    Timber.tag("P2PClient").e("Read remote data error");
                    callBack.onError("Read remote data error");
                }
            }
        });
    }

    /**
     * readP2PPeripheryInfo 读取的回调结果。
     */
    public void writeP2PReadPeripheryCharacteristicCallback(BluetoothGattWrap bluetoothGattWrap, byte[] result, ReadCharacteristicCallBack callBack) {
        // result must be non-null, because its length is read here before the write.
        Timber.tag("P2PClient").d("result len:" + result.length);
        // Writes the raw bytes to the acknowledgement characteristic. A write returns no data, so
        // onSuccess receives null.
        bluetoothGattWrap.writeCharacteristic(P2PProfile.SERVICE_P2P, P2PProfile.CHARACTERISTIC_P2P_READ_PERIPHERY_INFO_CALLBACK, result, new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                if (BluetoothGatt.GATT_SUCCESS == status) {
                    callBack.onSuccess(null);
                } else {
                    Log.e("P2PManager", "onCharacteristicWrite error");
                    callBack.onError("onCharacteristicWrite error");
                }
            }
        });
    }

    /**
     * Clearing the stored wrapper makes a second call, or a call before any connection, do
     * nothing.
     */
    public void closeConnect() {
        if (mBluetoothGattWrap != null) {
            mBluetoothGattWrap.close();
            mBluetoothGattWrap = null;
        }
    }

    /**
     * Reverses P2PManager.longToBytes. Each of the first seven bytes is ORed in and then the value
     * is shifted left by 8, so byte 0 ends up 56 bits up; byte 7 is ORed in last with no shift.
     * Example: 00 00 00 00 00 00 01 02 gives 0x0102 = 258. The & 0xff keeps a negative byte's sign
     * extension from setting the high bits.
     */
    private long bytesToLong(byte[] bytes) {
        long values = 0;
        for (int i = 0; i < 7; i++) {
            // 按大端序把前8个字节拼成long
            values |= (bytes[i] & 0xff);
            values <<= 8;
        }
        values |= (bytes[7] & 0xff);
        return values;
    }

    public interface ConnectCallBack {
        void onGattConnected(BluetoothGattWrap bluetoothGattWrap);

        void onGattDisconnected(BluetoothGattWrap bluetoothGattWrap);

        void onError(String s);
    }

    /**
     * competeValue is the big-endian value decoded from the peer's service data.
     */
    public interface ScanCallBack {
        void onScanResult(ScanResult scanResult, long competeValue);

        void onScanFailed(int errorCode);

        void onScanFinished();
    }

    /**
     * For reads, onSuccess gets the parsed message; the acknowledgement write reuses this
     * interface and passes null.
     */
    public interface ReadCharacteristicCallBack {
        void onSuccess(CupP2PInfo.Data data);

        void onError(String s);

    }

    public interface WriteCharacteristicCallBack {
        void onSuccess();

        void onError();
    }
}
