/*
 * Every method has an empty body, so subclasses such as DisconnectListener override only the
 * events they need.
 */
package com.altator.gbapi.ArtcCallBack;

import com.altator.gbapi.bean.ArtcBleDevice;

/**
 * 蓝牙连接回调：连接失败、连接状态变化、断开结果。
 */
public class BleConnectCallback {

    public void onConnectFailed(ArtcBleDevice bleDevice, int errorCode) {
    }

    public void onConnectionChanged(ArtcBleDevice bleDevice) {
    }

    public void onDisconnect(int status) {
    }
}
