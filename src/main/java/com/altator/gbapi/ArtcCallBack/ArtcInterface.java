/*
 * Holds the callbacks for device-channel replies, a hex string or failure text, and disconnect
 * results.
 */
package com.altator.gbapi.ArtcCallBack;

/**
 * 对外接口回调
 */
public interface ArtcInterface {

    interface SendDevDataCallBack {
        void onSuccess(String data);

        void onFail(String errorMsg);
    }

    interface BleDevDisconnectCallBack {
        void onResult(int code, String msg);
    }
}
