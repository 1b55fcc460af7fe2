/*
 * Subclasses must handle replies, while failures by default only log "[code]description"; each
 * override here still calls super first.
 */
package com.altator.gbapi.ArtcCallBack;

import com.altator.gbapi.bean.ArtcBleLog;

/**
 * 蓝牙数据发送回调：设备响应或发送失败。
 */
public abstract class BleResponseCallback {

    public abstract void onResponseResult(int status, byte[] value);

    public void onResponseFail(int error, String errorDesc) {
        ArtcBleLog.e("BleResponseCallback", "[" + error + "]" + errorDesc);
    }
}
