/*
 * Holds one scanned device: the address and scan record fixed at construction, a mutable name and
 * extras, and a connection state that starts disconnected and is read through isConnected and
 * isConnecting.
 */
package com.altator.gbapi.bean;

import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;

/**
 * 扫描到的蓝牙设备及其连接状态（BluetoothProfile 的状态值）。
 */
public class ArtcBleDevice {
    private final String bleAddress;
    private String bleName;
    private String bleAlias;
    private final ScanRecord scanRecord;
    private int deviceType;
    private int rssi;
    private int connectionState = BluetoothProfile.STATE_DISCONNECTED;

    public ArtcBleDevice(String bleAddress, String bleName, ScanRecord scanRecord) {
        this.bleAddress = bleAddress;
        this.bleName = bleName;
        this.scanRecord = scanRecord;
    }

    public String getBleAddress() {
        return bleAddress;
    }

    public String getBleName() {
        return bleName;
    }

    public void setBleName(String bleName) {
        this.bleName = bleName;
    }

    public void setBleAlias(String bleAlias) {
        this.bleAlias = bleAlias;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    /**
     * Expects a BluetoothProfile STATE_ value; STATE_DISCONNECTING or any other value makes both
     * isConnected and isConnecting false.
     */
    public void setConnectionState(int connectionState) {
        this.connectionState = connectionState;
    }

    public boolean isConnected() {
        return connectionState == BluetoothProfile.STATE_CONNECTED;
    }

    /**
     * ArtcObuManger.connect reads this right after connecting to decide whether to keep the
     * device's address.
     */
    public boolean isConnecting() {
        return connectionState == BluetoothProfile.STATE_CONNECTING;
    }
}
