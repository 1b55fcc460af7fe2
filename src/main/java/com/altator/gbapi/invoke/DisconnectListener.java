/*
 * Turns a disconnect event into a delayed result: each onDisconnect starts a new java.util.Timer
 * that, after 2000 ms of real time, runs DisconnectResultTask with the status.
 */
package com.altator.gbapi.invoke;

import com.altator.gbapi.ArtcCallBack.ArtcInterface;
import com.altator.gbapi.ArtcCallBack.BleConnectCallback;

import java.util.Timer;

class DisconnectListener extends BleConnectCallback {
    final ArtcInterface.BleDevDisconnectCallBack callback;
    
    DisconnectListener(ArtcInterface.BleDevDisconnectCallBack bleDevDisconnectCallBack) {
        this.callback = bleDevDisconnectCallBack;
    }
    
    @Override
    public final void onDisconnect(int status) {
        super.onDisconnect(status);
        new Timer().schedule(new DisconnectResultTask(this, status), 2000);
    }
}
