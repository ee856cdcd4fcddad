/*
 * Coordinates one pairing run in which both devices advertise and scan at the same time and then
 * decide which one acts as center. startP2P makes sure Bluetooth is on, then starts advertising
 * and a timed scan. When the scan finishes, the side whose compete value is not lower than the
 * peer's connects as GATT client, and the other side opens a GATT server and waits. Either path
 * stores the peer's CupP2PInfo.Data in receivedData, which notifyResult turns into a
 * P2PReceiveInfo for the registered callback. A delayed cancelWait bounds the wait, and closeP2P
 * tears everything down, including the state receiver.
 */
package com.solvetec.hank.ble;

import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.solvetec.hank.CupP2PInfo;
import com.solvetec.sheldon.bluetooth.BluetoothKit;
import com.solvetec.sheldon.bluetooth.BluetoothReceiver;
import com.solvetec.sheldon.bluetooth.ble.BluetoothGattWrap;
import com.solvetec.sheldon.log.timber.Timber;

import java.nio.charset.StandardCharsets;

public class P2PManager {
    BluetoothKit mBluetoothKit;
    Context mContext;
    /**
     * Built with no looper argument, so it posts to the looper of the thread that constructs
     * P2PManager, and that thread must have one.
     */
    Handler handler = new Handler();
    P2PServer mP2PServer;
    P2PClient mP2PClient;
    private P2PCallBack mP2PCallBack;
    /**
     * p2p 协商获得的结果
     */
    private CupP2PInfo.Data receivedData;
    /**
     * Last peer reported by the scan; handleClientAction connects to its device.
     */
    private ScanResult mScanResult;
    /**
     * True when this side connects as GATT client. It decides which teardown closeP2P runs and
     * which role notifyResult reports.
     */
    boolean isCenter;
    /**
     * Wall-clock milliseconds taken in startP2P and compared against the peer's value in
     * startScanCup.
     */
    long localCompeteValue;
    /**
     * 等待超时后通知结果并关闭P2P
     */
    Runnable cancelWait = new Runnable() {
        @Override
        public void run() {
            notifyResult();
            closeP2P();
        }
    };

    public P2PManager(Context context) {
        this.mContext = context;
        this.mBluetoothKit = BluetoothKit.getInstance(context);
    }

    public void setP2PcallBack(P2PCallBack mP2PcallBack) {
        this.mP2PCallBack = mP2PcallBack;
    }

    public boolean isBluetoothEnabled() {
        return this.mBluetoothKit.getAdapter().isEnabled();
    }

    public void setBluetoothEnabled(boolean isEnable) {
        if (isEnable) {
            this.mBluetoothKit.getAdapter().enable();
        } else {
            this.mBluetoothKit.getAdapter().disable();
        }
    }

    /**
     * Results reach only a callback set before the run ends; notifyResult clears it after one
     * report, so each run needs setP2PcallBack again. The state receiver is registered in both
     * branches. If Bluetooth is off, enabling it leads onTurnOn to start the run. If it is on, the
     * run starts here, and a later off-then-on cycle starts it again through onTurnOn, until
     * closeP2P unregisters the receiver.
     */
    public void startP2P(String childsn, String cupSn, String currentPetType, int scanTimeOut, int waitTimeOut) {
        // A new run forgets the role and the data of the last one.
        isCenter = false;
        receivedData = null;

        CupP2PInfo.Data.Builder dataBuilder = CupP2PInfo.Data.newBuilder();
        dataBuilder.setCupSn(cupSn);
        dataBuilder.setChildSn(childsn);
        dataBuilder.setCurrentPetType(currentPetType);
        CupP2PInfo.Data data = dataBuilder.build();

        // Values grow with start time, so the device that starts later sends the larger value,
        // encoded as 8 big-endian bytes for advertising.
        localCompeteValue = generateCompeteValue();
        byte[] competeValue = longToBytes(localCompeteValue);
        mP2PServer = new P2PServer(this.mBluetoothKit);
        mP2PClient = new P2PClient(this.mBluetoothKit);
        this.mBluetoothKit.getAdapter().registerBluetoothStateChangeReceiver(this.mContext, new BluetoothReceiver.StateChangeListener() {
            @Override
            public void onTurnOn() {
                Timber.tag("P2PManager").d("StateChangeListener onTurnOn");
                startAdvertisingAndScanCup(competeValue, data, scanTimeOut, waitTimeOut);
            }

            @Override
            public void onTurnOff() {
                Timber.tag("P2PManager").d("StateChangeListener onTurnOff");
            }
        });
        if (isBluetoothEnabled()) {
            Timber.tag("P2PManager").d("isBluetoothEnabled true");
            startAdvertisingAndScanCup(competeValue, data, scanTimeOut, waitTimeOut);
        } else {
            Timber.tag("P2PManager").d("isBluetoothEnabled false");
            this.setBluetoothEnabled(true);
        }
    }

    private void startAdvertisingAndScanCup(byte[] competeValue, CupP2PInfo.Data data, int scanTimeOut, int waitTimeOut) {

        // Advertising success or failure is only logged; the scan starts either way.
        mP2PServer.startAdvertising(competeValue, new P2PServer.AdvertisingCallback() {
            @Override
            public void onStartSuccess(String info) {
                Timber.tag("P2PManager").d("onStartSuccess");
            }

            @Override
            public void onStartFailure(String errorInfo) {
                Timber.tag("P2PManager").d("onStartFailure");
            }
        });

        // Uses the field value set in startP2P.
        startScanCup(localCompeteValue, data, scanTimeOut, waitTimeOut);

    }

    /**
     * Example: this device starts at 1000 ms and the peer at 1500 ms. Here 1000 < 1500, so
     * isCenter is false and this side serves, while the peer sees 1500 >= 1000 and becomes center.
     * Each result overwrites mScanResult and isCenter, so when several peers are reported, the
     * last one decides.
     */
    private void startScanCup(long localCompeteValue, CupP2PInfo.Data data, int scanTimeOut, int waitTimeOut) {
        Timber.tag("P2PManager").d("startScanCup");
        mP2PClient.scanCup(new P2PClient.ScanCallBack() {
            @Override
            public void onScanResult(ScanResult result, long competeValue) {
                mScanResult = result;
                Timber.tag("P2PManager").d("competeValue:" + competeValue + "localCompeteValue:" + localCompeteValue + "device name:" + result.getDevice().getName());

                // Equal values also make this side center. If no result arrives, isCenter stays
                // false, as startP2P set it, and the server path runs.
                if (localCompeteValue < competeValue) {
                    /**
                     * i am not the center
                     */
                    Timber.tag("P2PManager").d("isServer");
                    isCenter = false;
                } else {
                    Timber.tag("P2PManager").d("isClient");
                    isCenter = true;
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                // A failed scan only arms the timeout and starts no role path, so the run ends
                // when cancelWait fires and reports failure.
                handler.postDelayed(cancelWait, waitTimeOut);
                Timber.tag("P2PManager").d("onScanFailed" + errorCode);
            }

            @Override
            public void onScanFinished() {
                // The timeout is armed before the role path starts, so it also bounds the
                // connection and the data exchange.
                handler.postDelayed(cancelWait, waitTimeOut);

                if (isCenter) {
                    // isCenter becomes true only in onScanResult, right after mScanResult is
                    // stored, so mScanResult is non-null on this path.
                    handleClientAction(data);
                } else {
                    handleServerAction(data);
                }
                Timber.tag("P2PManager").d("onScanFinished");
            }
        }, scanTimeOut);
    }

    /**
     * Waits as GATT server with the local data. The peer's message arrives through onValue, and
     * the run ends when the peer disconnects or cancelWait fires. Errors are only logged.
     */
    private void handleServerAction(CupP2PInfo.Data data) {
        mP2PServer.openServer(data, mContext.getApplicationContext(), new P2PServer.ServerCallBack() {
            @Override
            public void onValue(CupP2PInfo.Data receiveData) {
                receivedData = receiveData;
                Timber.tag("P2PManager").d("openServer onValue" + receiveData.getChildSn() + "<>" + receiveData.getCupSn());
            }

            @Override
            public void onError(String errInfo) {
                Timber.tag("P2PManager").d("openServer errInfo:" + errInfo);
            }

            @Override
            public void onConnect() {
                Timber.tag("P2PManager").d("openServer onConnect");
            }

            @Override
            public void onDisconnect() {
                Timber.tag("P2PManager").d("openServer onDisconnect");
                // Teardown removes cancelWait first, so only this report is delivered; if no
                // onValue came, it reports failure.
                closeP2P();
                notifyResult();
            }

            @Override
            public void onClientReceive(String result) {
                Timber.tag("P2PManager").d("openServer onClientReceive");
            }
        });
    }

    /**
     * Stops advertising, then connects to the chosen peer, writes the local data, reads the peer's
     * data and writes the acknowledgement. Any error is only logged, which leaves cancelWait to
     * end the run.
     */
    private void handleClientAction(CupP2PInfo.Data data) {
        Timber.tag("P2PManager").d("handleClientAction");
        /**
         * i am the center
         */
        mP2PServer.stopAdvertising();

        mP2PClient.connectDevice(mScanResult.getDevice(), new P2PClient.ConnectCallBack() {
            @Override
            public void onGattConnected(BluetoothGattWrap bluetoothGattWrap) {
                Timber.tag("P2PManager").d("handleClientAction onGattConnected");
                mP2PClient.writeP2PCenterInfoCharacteristic(bluetoothGattWrap, data, new P2PClient.WriteCharacteristicCallBack() {
                    @Override
                    public void onSuccess() {
                        Timber.tag("P2PManager").d("writeP2PCenterInfoCharacteristic onSuccess");
                    }

                    @Override
                    public void onError() {
                        Log.e("P2PManager", "writeP2PCenterInfoCharacteristic onError");
                    }
                });

                // The read is issued right after the write, without waiting for the write's
                // callback.
                mP2PClient.readP2PPeripheryInfo(bluetoothGattWrap, new P2PClient.ReadCharacteristicCallBack() {
                    @Override
                    public void onSuccess(CupP2PInfo.Data data) {
                        receivedData = data;
                        Timber.tag("P2PManager").d("readP2PPeripheryInfo onSuccess");

                        /**
                         * 告诉客户端，结果我已经收到了
                         */
                        // The "OK" acknowledgement is written as UTF-8. If this write fails,
                        // nothing happens here and cancelWait later reports the result.
                        mP2PClient.writeP2PReadPeripheryCharacteristicCallback(bluetoothGattWrap, "OK".getBytes(StandardCharsets.UTF_8), new P2PClient.ReadCharacteristicCallBack() {
                            @Override
                            public void onSuccess(CupP2PInfo.Data data) {
                                /**
                                 * 发送成功了。
                                 */
                                mP2PClient.closeConnect();
                                // closeP2P also calls closeConnect because isCenter is true, but
                                // the call above has already cleared the connection, so that one
                                // does nothing.
                                closeP2P();
                                notifyResult();
                            }

                            @Override
                            public void onError(String s) {

                            }
                        });

                    }

                    @Override
                    public void onError(String s) {
                        Log.e("P2PManager", "readP2PPeripheryInfo onError " + s);
                    }
                });
            }

            @Override
            public void onGattDisconnected(BluetoothGattWrap bluetoothGattWrap) {
                Timber.tag("P2PManager").d("onGattDisconnected");
            }

            @Override
            public void onError(String s) {
                Log.e("P2PManager", "connectDevice onError+" + s);
            }
        });
    }

    /**
     * notify p2p result
     */
    public void notifyResult() {
        // Success requires receivedData; the role is "1" on the center side and "0" otherwise. The
        // callback is cleared either way, so a second call in the same run reports nothing.
        if (mP2PCallBack != null) {
            if (receivedData != null) {
                P2PReceiveInfo p2PReceiveInfo = new P2PReceiveInfo.Builder()
                        .setChild_sn(receivedData.getChildSn())
                        .setCup_sn(receivedData.getCupSn())
                        .setPet_type(receivedData.getCurrentPetType()).build();
                if(isCenter){
                    p2PReceiveInfo.setRole("1");
                }else{
                    p2PReceiveInfo.setRole("0");
                }
                mP2PCallBack.onSuccess(p2PReceiveInfo);
                Timber.tag("P2PManager").d("p2p Success");
            } else {
                mP2PCallBack.onFail();
                Timber.tag("P2PManager").d("p2p fail");
            }
        }

        mP2PCallBack = null;
    }

    /**
     * 关闭P2P连接，释放资源
     */
    public void closeP2P() {
        /**
         * i am the center, so i am the client, i will close the client
         */
        if (isCenter) {
            if (mP2PClient != null) {
                mP2PClient.closeConnect();
            }
        } else {
            if (mP2PServer != null) {
                mP2PServer.closeServer();
                mP2PServer.stopAdvertising();
            }
        }

        // Advertising is stopped on both role paths, including the center, which already stopped
        // it in handleClientAction.
        if (mP2PServer != null) {
            mP2PServer.stopAdvertising();
        }

        if (mP2PClient != null) {
            mP2PClient.stopScan();
        }

        // Removing cancelWait stops a pending timeout from reporting again after this teardown.
        handler.removeCallbacks(cancelWait);

        this.mBluetoothKit.getAdapter().unregisterBluetoothStateChangeReceiver(mContext);

        // startP2P creates fresh instances for each run; a repeated closeP2P finds both null and
        // skips their teardown.
        mP2PClient = null;
        mP2PServer = null;

    }

    public interface P2PCallBack {
        void onSuccess(P2PReceiveInfo p2PReceiveInfo);

        void onFail();
    }

    private long generateCompeteValue() {
        return System.currentTimeMillis();
    }

    /**
     * Writes the low byte into index 7 and shifts right by 8 at each step, giving big-endian order
     * that P2PClient.bytesToLong reads back. Example: 258 gives 00 00 00 00 00 00 01 02.
     */
    private byte[] longToBytes(long number) {
        byte[] values = new byte[8];
        for (int i = 7; i >= 0; i--) {
            values[i] = (byte) (number & 0xff);
            number >>= 8;
        }
        return values;
    }
}
