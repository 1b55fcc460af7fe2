/*
 * Reports the result of init: success, or an error code and message.
 */
package com.altator.gbapi.ArtcCallBack;

/**
 * 初始化回调
 */
public interface ArtcInitCallback {
    void onSuccess();

    void onFail(int errorCode, String errorMsg);
}
