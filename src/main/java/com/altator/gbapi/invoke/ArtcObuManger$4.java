package com.altator.gbapi.invoke;

import com.altator.gbapi.ArtcCallBack.BleConnectCallback;
import com.altator.gbapi.ArtcCallBack.BleResponseCallback;

/**
 * Forwards transport failures to a connect callback as disconnects. Successful responses are
 * ignored.
 */
class ArtcObuManger$4 extends BleResponseCallback {
    public final /* synthetic */ BleConnectCallback val$cb;
    
    public ArtcObuManger$4(BleConnectCallback bleConnectCallback) {
        this.val$cb = bleConnectCallback;
    }
    
    @Override
    public final void onResponseResult(int errorCode, byte[] value) {
    }
    
    @Override
    public final void onResponseFail(int error, String errorDesc) {
        super.onResponseFail(error, errorDesc);
        System.out.println(errorDesc);
        // Error 2065 is the only failure that is not forwarded as a disconnect.
        if (error != 2065) {
            this.val$cb.onDisconnect(error);
        }
    }
}
