/*
 * Runs the peripheral side of a BLE peer-to-peer link. It advertises a service UUID with a compete
 * value in the scan response, then opens a GATT server whose service is built from a serialized
 * CupP2PInfo.Data. Peers read that data through offset-based reads and write their own data back,
 * either in one write or as a prepared-write sequence that is buffered and parsed on execute.
 * Parsed messages, connection changes and acknowledgements reach the caller through
 * ServerCallBack. The advertise callback and the GATT server wrapper are the shared state: start
 * and open create them, stop and close release them and reset them to null, and a disconnect
 * closes the server.
 */
package com.solvetec.hank.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.os.ParcelUuid;
import android.util.Log;

import com.solvetec.hank.CupP2PInfo;
import com.solvetec.sheldon.bluetooth.BluetoothKit;
import com.solvetec.sheldon.bluetooth.ble.BleServerConnectionListener;
import com.solvetec.sheldon.bluetooth.ble.BluetoothGattServerWrap;
import com.solvetec.sheldon.log.timber.Timber;

public class P2PServer {
    private BluetoothKit mBluetoothKit;
    /**
     * Created lazily by the first startAdvertising and set back to null by stopAdvertising, which
     * must pass this same instance to stop the advertisement it started.
     */
    private AdvertiseCallback mAdvertiseCallback;
    /**
     * Set by openServer and cleared by closeServer; the listeners installed in openServer send
     * every response through this field.
     */
    private BluetoothGattServerWrap mGattServerWrap;

    public P2PServer(BluetoothKit mBluetoothKit) {
        this.mBluetoothKit = mBluetoothKit;
    }

    /**
     * An advertise callback that already exists is reused rather than rebuilt, and the compete
     * value is placed as service data in the scan response.
     */
    public void startAdvertising(byte[] competeValue, final AdvertisingCallback callback) {
        if (mAdvertiseCallback == null) {
            mAdvertiseCallback = new AdvertiseCallback() {
                @Override
                public void onStartSuccess(AdvertiseSettings settingsInEffect) {
                    super.onStartSuccess(settingsInEffect);
                    callback.onStartSuccess("success");
                }

                @Override
                public void onStartFailure(int errorCode) {
                    super.onStartFailure(errorCode);
                    callback.onStartFailure("error");
                }
            };
        }

        startAdvertising(mBluetoothKit.getAdapter().getBluetoothLeAdvertiser(), mAdvertiseCallback, competeValue);
    }

    private void startAdvertising(BluetoothLeAdvertiser leAdvertiser, AdvertiseCallback callback, byte[] competeValue) {
        // Low-latency mode with high transmit power favours quick discovery by nearby scanners
        // over battery use.
        AdvertiseSettings settings = new AdvertiseSettings.Builder().setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY).setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH).build();
        AdvertiseData data = new AdvertiseData.Builder().setIncludeDeviceName(true).setIncludeTxPowerLevel(true).build();
        // The main packet carries only the device name and transmit power; the service UUID and
        // the compete value travel in the scan response, which a scanner receives when it scans
        // actively.
        AdvertiseData scanResponseData = new AdvertiseData.Builder()
                .addServiceUuid(new ParcelUuid(P2PProfile.SERVICE_P2P))
                .addServiceData(new ParcelUuid(P2PProfile.SERVICE_DATA_P2P_COMPETE_VALUE), competeValue).build();
        leAdvertiser.startAdvertising(settings, data, scanResponseData, callback);
    }

    public void stopAdvertising() {
        Timber.tag("P2PServer").d("stopAdvertising");
        // Stopping needs the callback instance the advertisement was started with, so nothing is
        // stopped when none exists; clearing it afterwards makes the next start build a new one.
        if (mAdvertiseCallback != null) {
            mBluetoothKit.getAdapter().getBluetoothLeAdvertiser().stopAdvertising(mAdvertiseCallback);
        }
        mAdvertiseCallback = null;
    }

    public void closeServer() {
        Timber.tag("P2PServer").d("closeServer");
        // Calling this again after the server is closed does nothing, because the field is then
        // null.
        if (mGattServerWrap != null) {
            mGattServerWrap.close();
            mGattServerWrap = null;
        }
    }

    public void openServer(CupP2PInfo.Data data, Context mContext, P2PServer.ServerCallBack callBack) {
        // The data is serialized once, when the server is opened, and those bytes are what the
        // service is built from.
        byte[] infoByte = data.toByteArray();
        //打开server
        mGattServerWrap = mBluetoothKit.openGattServer(mContext, new BleServerConnectionListener() {
            @Override
            public void onConnected(BluetoothDevice bluetoothDevice) {
                callBack.onConnect();
                //连接
                Timber.tag("P2PServer").d("openServer onConnected");
            }

            @Override
            public void onDisConnected(BluetoothDevice bluetoothDevice) {
                //断开连接
                Timber.tag("P2PServer").d("openServer onDisConnected");
                // The server is closed before the caller is told, so after any disconnect
                // openServer must run again to serve another client.
                closeServer();
                callBack.onDisconnect();
            }

            @Override
            public void onError(String s) {
                //报错信息
                callBack.onError(s);
                Log.e("P2PServer", "openGattServer:" + s);
            }
        });
        //加入service
        mGattServerWrap.addService(P2PProfile.createP2PService(infoByte));

        //加入回调，用于处理收到消息的处理
        mGattServerWrap.setListener(new BluetoothGattServerWrap.Listener() {
            // Collects the chunks of a prepared write to the center-info characteristic, in
            // arrival order, until onExecuteWrite parses or drops them and empties it.
            private byte[] result = new byte[]{};

            @Override
            public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic) {
                //读取操作
                Timber.tag("P2PServer").d("len:" + characteristic.getValue().length + ", offset:" + offset);

                // Offset 0 is the first read of a value and returns it whole; a client reading a
                // long value follows up with higher offsets.
                if (offset == 0) {
                    Timber.tag("P2PServer").d("read end");
                    mGattServerWrap.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, characteristic.getValue());
                } else {
                    //复制offset后面的数据，给到client
                    byte[] data = characteristic.getValue();
                    // An offset equal to the length is accepted and returns an empty array, which
                    // tells the client the value is complete; a negative offset or one past the
                    // end gets GATT_INVALID_OFFSET.
                    if (offset < 0 || offset > data.length) {
                        Timber.tag("P2PServer").d("invalid offset = " + offset);
                        mGattServerWrap.sendResponse(device, requestId, BluetoothGatt.GATT_INVALID_OFFSET, offset, new byte[]{});
                        return;
                    }
                    // Returns the tail from offset onward, e.g. a 30-byte value read at offset 22
                    // gives 8 bytes.
                    byte[] result = new byte[data.length - offset];
                    System.arraycopy(data, offset, result, 0, result.length);
                    Timber.tag("P2PServer").d("sendResponse len = " + result.length + " offset = " + offset);
                    mGattServerWrap.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, result);
                }

            }

            @Override
            public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
                Timber.tag("P2PServer").d("onCharacteristicWriteRequest");
                // Characteristics are matched by comparing UUID strings; a write to any other
                // characteristic is only answered, not handled.
                if (P2PProfile.CHARACTERISTIC_P2P_READ_PERIPHERY_INFO_CALLBACK.toString().equals(characteristic.getUuid().toString())) {
                    // The bytes are decoded with the platform default charset and passed on as the
                    // client's acknowledgement text.
                    String callBackResult = new String(value);
                    Timber.tag("P2PServer").d("ack " + callBackResult);
                    callBack.onClientReceive(callBackResult);
                }

                if (P2PProfile.CHARACTERISTIC_P2P_CENTER_INFO.toString().equals(characteristic.getUuid().toString())) {
                    Timber.tag("P2PServer").d("write CHARACTERISTIC_P2P_CENTER_INFO");
                    // Prepared-write chunks are appended in arrival order and their offset is not
                    // used; a plain write holds the whole message and is parsed at once.
                    if (preparedWrite) {
                        Timber.tag("P2PServer").d("preparedWrite");
                        result = addBytes(result, value);
                    } else {
                        writeBleCallBack(value, callBack);
                    }
                }
                // The response echoes the received value and offset, which is what a
                // prepared-write response carries for the client to check.
                if (responseNeeded) {
                    Timber.tag("P2PServer").d("responseNeeded");
                    mGattServerWrap.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
                }
            }

            @Override
            public void onExecuteWrite(BluetoothDevice device, int requestId, boolean execute) {
                // True commits the buffered chunks as one message; false means the client
                // cancelled the queued writes, which is reported as an error.
                if (execute) {
                    Timber.tag("P2PServer").d("onExecuteWrite true");
                    writeBleCallBack(result, callBack);
                    mGattServerWrap.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, result);
                } else {
                    Timber.tag("P2PServer").d("onExecuteWrite false");
                    callBack.onError("onExecuteWrite error");

                }
                // The buffer is emptied in both cases so the next prepared-write sequence starts
                // from nothing.
                result = new byte[]{};
            }
        });
    }

    /**
     * Parses bytes as a CupP2PInfo.Data protobuf message; a parse failure is caught and reported
     * through onError instead of onValue. An empty array parses to a default message, so an
     * execute with nothing buffered still reaches onValue.
     */
    private void writeBleCallBack(byte[] bytes, ServerCallBack callBack) {
        try {
            CupP2PInfo.Data data = CupP2PInfo.Data.parseFrom(bytes);
            callBack.onValue(data);
        } catch (Exception e) {
            e.printStackTrace();
            callBack.onError("protoBuffer data invalid");
            Timber.tag("P2PServer").e("protoBuffer data invalid");
        }
    }


    /**
     * byte数组拼接
     *
     * @param data1 拼接的数据，这个要放在前面
     * @param data2 拼接的数据，放在后面
     * @return
     */
    private byte[] addBytes(byte[] data1, byte[] data2) {
        // Returns a new array with data1 first and data2 after it, e.g. 3 and 2 bytes give 5
        // bytes; neither input is changed.
        byte[] data3 = new byte[data1.length + data2.length];
        System.arraycopy(data1, 0, data3, 0, data1.length);
        System.arraycopy(data2, 0, data3, data1.length, data2.length);
        return data3;
    }

    /**
     * Receives only the fixed strings "success" or "error"; the platform's settings and error code
     * are not passed on.
     */
    public interface AdvertisingCallback {
        void onStartSuccess(String success);

        void onStartFailure(String errorCode);
    }

    /**
     * 外设得到的回调
     */
    public interface ServerCallBack {
        //连接
        void onConnect();

        //断开连接
        void onDisconnect();

        //收到消息
        void onValue(CupP2PInfo.Data data);

        //连接状态报错
        void onError(String error);

        //收到客户端回的消息
        void onClientReceive(String result);
    }
}
