/*
 * Runs a BLE pairing server through which a client hands over Wi-Fi and pairing details.
 * startPairServer fetches a Wi-Fi MAC asynchronously, then initPair registers a Bluetooth state
 * receiver and either enables the adapter or goes straight to setDeviceNameAndStartAdvertise,
 * which opens the GATT server, sets the adapter name once and advertises. The client writes
 * protobuf PairData to the pair-data characteristic, in one write or as prepared writes joined at
 * execute time; valid data reaches BlePairCallback.onSuccess, while rejections are notified back
 * through the pair-state characteristic. The connected client in mDevice and the isStartPair,
 * isNeedRetry and receiver flags are shared between these callbacks, and closePairServer undoes
 * the setup.
 */
package com.solvetec.hank.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.Log;

import com.solvetec.hank.CupPairInfo;
import com.solvetec.sheldon.bluetooth.BluetoothAdapterWrap;
import com.solvetec.sheldon.bluetooth.BluetoothManagerWrap;
import com.solvetec.sheldon.bluetooth.BluetoothReceiver;
import com.solvetec.sheldon.bluetooth.ble.BleServerConnectionListener;
import com.solvetec.sheldon.bluetooth.ble.BluetoothGattServerWrap;
import com.solvetec.sheldon.log.timber.Timber;

public class BluetoothPairManager {
    private static final String TAG = "BluetoothPairManager";

    private BluetoothManagerWrap mBluetoothManagerWrap;
    private BluetoothGattServerWrap mBluetoothGattServerWrap;
    private BluetoothDevice mDevice;
    private WifiUtils mWifiUtils;

    /**
     * SUCCESS, DISCONNECT and NOTIFY_ERROR are reported through SendPairStateCallBack.onStatus;
     * the negative codes from -2 down are passed to BlePairCallback.onError.
     */
    public static final int SUCCESS = 1;
    public static final int DISCONNECT = 0;
    public static final int NOTIFY_ERROR = -1;
    public static final int SET_BLE_NAME_ERROR = -2;
    public static final int START_ADVERTISE_FAIL = -3;
    public static final int START_BLE_SERVER_FAIL = -4;
    /**
     * Each of these strings is written as the pair-state characteristic value by
     * sendPairState(String, ...) to tell the client why its pair data was rejected.
     */
    public static final String SSID_NULL_ERROR = "SSID_NULL_ERROR";
    public static final String CHILD_SN_NULL_ERROR = "CHILD_SN_NULL_ERROR";
    public static final String PAIR_ACTION_NULL_ERROR = "PAIR_ACTION_NULL_ERROR";
    public static final String PAIR_DATA_INVALIDTE = "PAIR_DATA_INVALIDTE";

    /**
     * Allows exactly one disable/enable retry when setting the adapter name fails; startPairServer
     * sets it and the delayed retry runnable clears it.
     */
    private boolean isNeedRetry;

    /**
     * The no-argument Handler binds to the Looper of the thread that builds this object, so the
     * name-retry runnable runs on that thread.
     */
    Handler handler = new Handler();
    BlePairCallback mBlePairCallback;
    private boolean isregisterBluetoothStateChangeReceiver = false;
    /**
     * Checked when the asynchronous MAC lookup returns, so a closePairServer that happens first
     * keeps initPair from running.
     */
    private boolean isStartPair = false;
    private static final String SET_BLE_NAME_STATUS = "SET_BLE_NAME_STATUS";


    /**
     * This one instance is passed to both startAdvertising and stopAdvertising, which lets the
     * stop call find the advertising set it started; start failures go to whichever callback was
     * stored last.
     */
    private AdvertiseCallback mAdvertiseCallback = new AdvertiseCallback() {
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            super.onStartSuccess(settingsInEffect);
            Log.d(TAG, "Advertise onStartSuccess");
        }

        @Override
        public void onStartFailure(int errorCode) {
            super.onStartFailure(errorCode);
            Log.e(TAG, "Advertise onStartFailure" + errorCode);
            if (mBlePairCallback != null) {
                mBlePairCallback.onError(START_ADVERTISE_FAIL);
            }
        }
    };

    public BluetoothPairManager(Context mContext) {
        BluetoothManager mBluetoothManager = mContext.getSystemService(BluetoothManager.class);
        mBluetoothManagerWrap = new BluetoothManagerWrap(mBluetoothManager);
        mWifiUtils = new WifiUtils(mContext);
    }

    /**
     * Start pair ble server
     */
    public boolean startPairServer(final Context context, final BlePairCallback callback) {
        // Stops any earlier advertising with the shared callback before a new pairing round
        // starts.
        stopAdvertising(context);
        isNeedRetry = true;
        isStartPair = true;
        mWifiUtils.getShowWifiMac(new WifiUtils.GetWifiMacCallBack() {
            @Override
            public void onValue(String showMac) {
                if (isStartPair) {
                    initPair(showMac, context, callback);
                }
            }
        });
        return true;
    }

    private void initPair(String showMac, final Context context, final BlePairCallback callback) {

        // The advertised name is "G" plus the MAC string, so a value of "112233" gives "G112233".
        final String deviceName = "G" + showMac;
        Log.d(TAG, deviceName);
        isregisterBluetoothStateChangeReceiver = true;
        // onTurnOn also serves the retry path: when the adapter is re-enabled after a failed name
        // change, this listener runs the setup again.
        mBluetoothManagerWrap.getAdapter().registerBluetoothStateChangeReceiver(context, new BluetoothReceiver.StateChangeListener() {
            @Override
            public void onTurnOn() {
                setDeviceNameAndStartAdvertise(deviceName, context, callback);
            }

            @Override
            public void onTurnOff() {
                // The server is closed and the client cleared only if a client was connected when
                // Bluetooth went off.
                if (isConnect()) {
                    stopBleServer();
                    mDevice = null;
                }
            }
        });
        if (!isBluetoothEnabled()) {
            mBluetoothManagerWrap.getAdapter().enable();
        } else {
            setDeviceNameAndStartAdvertise(deviceName, context, callback);
        }
    }

    public void setDeviceNameAndStartAdvertise(String deviceName, final Context context, final BlePairCallback callback) {
        // Stored in a field so that the advertise-failure callback, which has no parameter for it,
        // can still report errors.
        mBlePairCallback = callback;
        startBleServer(context, callback);
        // The name is set only once per installation; after a saved success, later rounds
        // advertise at once.
        if (getSetNameStatus(context)) {
            startAdvertising(mBluetoothManagerWrap.getAdapter().getBluetoothLeAdvertiser());
        } else {
            mBluetoothManagerWrap.getAdapter().setName(context, deviceName, new BluetoothAdapterWrap.SetNameCallback() {
                @Override
                public void onLocalNameChange() {
                    Log.d(TAG, "onLocalNameChange");
                    saveSetNameStatus(context);
                    startAdvertising(mBluetoothManagerWrap.getAdapter().getBluetoothLeAdvertiser());
                }

                @Override
                public void onError(String errorMsg) {
                    Log.d(TAG, "onLocalNameChange error");
                    // The adapter is disabled and, 500 ms later, enabled again, which fires the
                    // receiver's onTurnOn and runs this method again. isNeedRetry is cleared in
                    // that same runnable, so a second failure reaches the error branch and reports
                    // SET_BLE_NAME_ERROR.
                    mBluetoothManagerWrap.getAdapter().disable();
                    if (isNeedRetry) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mBluetoothManagerWrap.getAdapter().enable();
                                isNeedRetry = false;
                            }
                        }, 500);
                    } else {
                        callback.onError(SET_BLE_NAME_ERROR);
                    }
                }
            });
        }
    }

    public void closePairServer(Context mContext) {
        mWifiUtils.getShowWifiMac(null);
        stopAdvertising(mContext);
        stopBleServer();
        // The flag keeps the receiver from being unregistered twice, or without ever having been
        // registered.
        if (isregisterBluetoothStateChangeReceiver) {
            mBluetoothManagerWrap.getAdapter().unregisterBluetoothStateChangeReceiver(mContext);
            isregisterBluetoothStateChangeReceiver = false;
        }
        // Clearing this last means any MAC result that arrives afterwards is ignored.
        isStartPair = false;
    }

    /**
     * @return true if bluetooth is enabled
     */
    public boolean isBluetoothEnabled() {
        return mBluetoothManagerWrap.getAdapter().isEnabled();
    }

    /**
     * (un)enable bluetooth
     */
    public void setBluetoothEnabled(Context context, boolean isEnable) {
        if (isEnable) mBluetoothManagerWrap.getAdapter().enable();
        else mBluetoothManagerWrap.getAdapter().disable();
    }

    public boolean isConnect() {
        // mDevice is set and cleared only by the GATT server's connection listener and by
        // onTurnOff.
        return mDevice != null;
    }

    private void stopBleServer() {
        if (mBluetoothGattServerWrap != null) mBluetoothGattServerWrap.close();
    }

    /**
     * Start pair server and set characteristic response function
     *
     * @return true if starts successfully, otherwise false
     */
    private boolean startBleServer(Context context, final BlePairCallback callback) {
        // The result reflects only addService; failures to open the server arrive separately
        // through the listener's onError as START_BLE_SERVER_FAIL.
        boolean ret = false;
        // Any earlier server is closed first, so repeated setup rounds keep only one server open.
        stopBleServer();
        mBluetoothGattServerWrap = mBluetoothManagerWrap.openGattServer(context, new BleServerConnectionListener() {
            @Override
            public void onConnected(BluetoothDevice device) {
                mDevice = device;
            }

            @Override
            public void onDisConnected(BluetoothDevice device) {
                mDevice = null;
            }

            @Override
            public void onError(String errorMsg) {
                callback.onError(START_BLE_SERVER_FAIL);
            }
        });

        ret = mBluetoothGattServerWrap.addService(GululuProfile.createPairService());

        mBluetoothGattServerWrap.setListener(new BluetoothGattServerWrap.Listener() {

            // Collects prepared-write chunks in the order the requests arrive until
            // onExecuteWrite; for example, chunks of 3 and 2 bytes give a 5-byte buffer.
            private byte[] result = new byte[0];

            @Override
            public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId,
                                                     BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
                // UUIDs are compared as strings; writes to any other characteristic are still
                // acknowledged below but are not parsed.
                if (GululuProfile.CHARACTERISTIC_PAIR_DATA.toString().equals(characteristic.getUuid()
                        .toString())) {
                    Log.d(TAG, "write CHARACTERISTIC_PAIR_DATA");
                    if (preparedWrite) {
                        Log.d(TAG, "preparedWrite");
                        result = addBytes(result, value);
                    } else {
                        writeBleCallBack(value, callback);
                    }
                }
                if (responseNeeded) {
                    // The value and offset are sent back unchanged, which is what a client checks
                    // against for a prepared write.
                    mBluetoothGattServerWrap.sendResponse(device, requestId,
                            BluetoothGatt.GATT_SUCCESS, offset, value);
                }
            }

            @Override
            public void onExecuteWrite(BluetoothDevice device, int requestId, boolean execute) {
                if (execute) {
                    Log.d(TAG, "onExecuteWrite true");
                    writeBleCallBack(result, callback);
                    mBluetoothGattServerWrap.sendResponse(device, requestId,
                            BluetoothGatt.GATT_SUCCESS, 0, result);
                } else {
                    Log.d(TAG, "onExecuteWrite false");
                }
                // The buffer is reset whether the transaction was executed or cancelled, so the
                // next one starts empty.
                result = new byte[0];
            }

        });
        return ret;
    }

    private void writeBleCallBack(byte[] bytes, BlePairCallback callback) {
        // Everything, including the client's onSuccess, runs inside this try block, so any
        // exception reports PAIR_DATA_INVALIDTE to the client.
        try {
            Log.d(TAG, "bytes leng:" + bytes.length);
            CupPairInfo.PairData pairData = CupPairInfo.PairData.parseFrom(bytes);
            Log.d(TAG, " ssid:" + pairData.getWifiSsid()
                    + " childSn:" + pairData.getChildSn()
                    + " pariAction:" + pairData.getPairAction());
            // validPairData has already notified the client of the specific missing field, so only
            // a return is needed here.
            if (!validPairData(pairData)) {
                Timber.tag(TAG).w("Pair data is invalidate");
                return;
            }
            String pairInfo = new StringBuilder()
                    .append("PairInfo")
                    .append(" wifi ssid: ").append(pairData.getWifiSsid())
                    .append(" child_sn:").append(pairData.getChildSn())
                    .append(" pair action:").append(pairData.getPairAction())
                    .toString();
            Timber.tag(TAG).i(pairInfo);
            // The Wi-Fi password is passed on without being checked, so it may be empty.
            callback.onSuccess(pairData.getWifiSsid(), pairData.getWifiPwd(),
                    pairData.getChildSn(), pairData.getPairAction());
        } catch (Exception e) {
            e.printStackTrace();
            sendPairState(PAIR_DATA_INVALIDTE, new SendPairStateCallBack() {
                @Override
                public void onStatus(int status) {
                    Log.e(TAG, "send pair invalidate data status: " + status);
                }
            });
            Timber.tag(TAG).e("protoBuffer data invalid");
            Log.e(TAG, "protoBuffer data invalid");
        }
    }

    /**
     * The checks run in a fixed order and stop at the first failure, so only one error string is
     * sent; for example, empty SSID and empty child SN give SSID_NULL_ERROR alone.
     */
    public boolean validPairData(CupPairInfo.PairData pairData) {
        if (pairData.getWifiSsid() == null || "".equals(pairData.getWifiSsid())) {
            sendPairState(SSID_NULL_ERROR, new SendPairStateCallBack() {
                @Override
                public void onStatus(int status) {
                    Timber.tag(TAG).d("send pair invalidate data status: " + status);
                }
            });
            return false;
        } else if (pairData.getChildSn() == null || "".equals(pairData.getChildSn())) {
            sendPairState(CHILD_SN_NULL_ERROR, new SendPairStateCallBack() {
                @Override
                public void onStatus(int status) {
                    Timber.tag(TAG).d("send pair invalidate data status: " + status);
                }
            });
            return false;
        } else if (pairData.getPairAction() == null || "".equals(pairData.getPairAction())) {
            sendPairState(PAIR_ACTION_NULL_ERROR, new SendPairStateCallBack() {
                @Override
                public void onStatus(int status) {
                    Timber.tag(TAG).d("send pair invalidate data status: " + status);
                }
            });
            return false;
        }
        return true;
    }

    private byte[] addBytes(byte[] data1, byte[] data2) {
        // Builds a new array holding data1 followed by data2, so [1,2] and [3] give [1,2,3];
        // neither input is changed.
        byte[] data3 = new byte[data1.length + data2.length];
        System.arraycopy(data1, 0, data3, 0, data1.length);
        System.arraycopy(data2, 0, data3, data1.length, data2.length);
        return data3;
    }

    /**
     * Stop send advertising
     */
    public void stopAdvertising(Context context) {
        Timber.tag(TAG).d("stopBLE");
        // The advertiser can be null, for example while Bluetooth is off, so the stop is skipped
        // in that case.
        BluetoothLeAdvertiser mBluetoothLeAdvertiser = mBluetoothManagerWrap.getAdapter()
                .getBluetoothLeAdvertiser();
        if (mBluetoothLeAdvertiser != null)
            mBluetoothLeAdvertiser.stopAdvertising(mAdvertiseCallback);
        else Timber.tag(TAG).i("mBluetoothLeAdvertiser == null");
    }

    /**
     * Start send bluetooth advertising
     */
    private void startAdvertising(BluetoothLeAdvertiser bluetoothLeAdvertiser) {
        AdvertiseSettings advertiseSettings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)//广播模式: 低功耗，平衡，低延迟
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)//发射功率级别: 极低，低，中，高
                .build();

        AdvertiseData advertiseData = new AdvertiseData.Builder()
                .setIncludeDeviceName(true)//广播数据中是否包含设备名称
                .setIncludeTxPowerLevel(true)//广播数据中是否包含发射功率级别
                .build();

        // The pair-service UUID goes in the scan response, while the device name and TX power go
        // in the main advertisement.
        AdvertiseData scanResponseData = new AdvertiseData.Builder()
                .addServiceUuid(new ParcelUuid(GululuProfile.SERVICE_PAIR))//Service Uuid
                .build();
        // When the adapter is off nothing is started here; the onTurnOn path starts advertising
        // once Bluetooth comes up.
        if (isBluetoothEnabled()) {
            Timber.tag(TAG).d("startAdvertising");
            bluetoothLeAdvertiser.startAdvertising(advertiseSettings, advertiseData, scanResponseData, mAdvertiseCallback);
        }
    }


    /**
     * Save set bluetooth a name status
     */
    private void saveSetNameStatus(Context mContext) {
        // Preferences live in a private file named after the package; commit writes synchronously,
        // so the flag is saved before advertising starts.
        SharedPreferences preferences = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(SET_BLE_NAME_STATUS, true);
        editor.commit();
    }


    /**
     * Get set bluetooth name status
     */
    private boolean getSetNameStatus(Context mContext) {
        SharedPreferences preferences = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
        return preferences.getBoolean(SET_BLE_NAME_STATUS, false);
    }

    /**
     * Send to app pair wifi status
     * bluetooth notify
     *
     * @param isSuccess true: success, false: error
     */
    public void sendPairState(boolean isSuccess, final SendPairStateCallBack callBack) {
        Timber.tag(TAG).d("<setPairState>");
        // The characteristic value is "true" on success and "error" otherwise, and it is set even
        // when no client is connected.
        BluetoothGattCharacteristic characteristic = mBluetoothGattServerWrap
                .getService(GululuProfile.SERVICE_PAIR)
                .getCharacteristic(GululuProfile.CHARACTERISTIC_PAIR_STATE);
        if (isSuccess) {
            characteristic.setValue(String.valueOf(true));
        } else {
            characteristic.setValue("error");
        }

        if (mDevice != null) {
            mBluetoothGattServerWrap.notifyCharacteristicChanged(mDevice, characteristic, true, new BluetoothGattServerWrap.NotificationCallback() {
                @Override
                public void onNotificationSent(BluetoothDevice device, int status) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        callBack.onStatus(SUCCESS);
                        Log.d(TAG, "notify succeed");
                    } else {
                        callBack.onStatus(NOTIFY_ERROR);
                        Log.e(TAG, "notify error");
                    }
                }
            });
        } else callBack.onStatus(DISCONNECT);
    }

    /**
     * Send to app error code
     * bluetooth notify
     */
    public void sendPairState(String errorString, final SendPairStateCallBack callBack) {
        Log.d(TAG, "<setPairState>");
        // Works like the boolean overload but writes the given string, such as SSID_NULL_ERROR, as
        // the value.
        BluetoothGattCharacteristic characteristic = mBluetoothGattServerWrap
                .getService(GululuProfile.SERVICE_PAIR)
                .getCharacteristic(GululuProfile.CHARACTERISTIC_PAIR_STATE);
        characteristic.setValue(errorString);

        if (mDevice != null) {
            mBluetoothGattServerWrap.notifyCharacteristicChanged(mDevice, characteristic,true, new BluetoothGattServerWrap.NotificationCallback() {
                @Override
                public void onNotificationSent(BluetoothDevice bluetoothDevice, int status) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        callBack.onStatus(SUCCESS);
                        Log.d(TAG, "notify succeed");
                    } else {
                        callBack.onStatus(NOTIFY_ERROR);
                        Log.e(TAG, "notify error");
                    }
                }
            });
        } else callBack.onStatus(DISCONNECT);
    }

    /**
     * Gets SUCCESS, NOTIFY_ERROR or DISCONNECT after each pair-state notification.
     */
    public interface SendPairStateCallBack {
        void onStatus(int status);
    }

    /**
     * onSuccess receives the validated PairData fields; onError receives the negative codes from
     * this class.
     */
    public interface BlePairCallback {
        void onSuccess(String ssid, String ssidPwd, String childSn, String pairAction);

        void onError(int errorCode);
    }
}
