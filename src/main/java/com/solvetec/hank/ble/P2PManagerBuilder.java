/*
 * Creates a P2PManager for the given context and registers its result callback before returning
 * it.
 */
package com.solvetec.hank.ble;

import android.content.Context;

public class P2PManagerBuilder {

    public static P2PManager createP2PManager(Context mContext, P2PManager.P2PCallBack mP2PCallBack) {
        P2PManager mP2PManager = new P2PManager(mContext);
        mP2PManager.setP2PcallBack(mP2PCallBack);
        return mP2PManager;
    }
}
