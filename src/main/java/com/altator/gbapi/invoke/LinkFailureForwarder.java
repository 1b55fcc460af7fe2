/*
 * Acts as the connection-wide response callback, ignoring replies and passing transport failures
 * on to the connect callback's onDisconnect.
 */
package com.altator.gbapi.invoke;

import com.altator.gbapi.ArtcCallBack.BleConnectCallback;
import com.altator.gbapi.ArtcCallBack.BleResponseCallback;

class LinkFailureForwarder extends BleResponseCallback {
    final BleConnectCallback connectCallback;
    
    LinkFailureForwarder(BleConnectCallback bleConnectCallback) {
        this.connectCallback = bleConnectCallback;
    }
    
    @Override
    public final void onResponseResult(int errorCode, byte[] value) {
    }
    
    @Override
    public final void onResponseFail(int error, String errorDesc) {
        super.onResponseFail(error, errorDesc);
        System.out.println(errorDesc);
        // Error 2065 is logged but never forwarded; every other code becomes the onDisconnect
        // status.
        if (error != 2065) {
            this.connectCallback.onDisconnect(error);
        }
    }
}
