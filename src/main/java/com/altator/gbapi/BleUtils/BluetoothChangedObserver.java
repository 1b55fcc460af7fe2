/*
 * Listens for Bluetooth adapter state broadcasts and only logs the new state; nothing else here
 * reacts to the change.
 */
package com.altator.gbapi.BleUtils;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.altator.gbapi.bean.ArtcBleLog;

/**
 * 蓝牙开关状态监听，由 ArtcBleManage 注册，释放资源时注销。
 */
public class BluetoothChangedObserver {
    public final Context context;
    /**
     * Left null by the constructor and set from outside.
     */
    public BleReceiver receiver;

    public BluetoothChangedObserver(Context context) {
        this.context = context;
    }

    public static class BleReceiver extends BroadcastReceiver {
        public final BluetoothChangedObserver observer;

        public BleReceiver(BluetoothChangedObserver observer) {
            this.observer = observer;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without EXTRA_STATE logs BluetoothAdapter.ERROR in place of a state.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            ArtcBleLog.i("BluetoothChangedObserver", "蓝牙状态：" + state);
        }
    }
}
