/*
 * Receives either a scan error code or the list of devices found.
 */
package com.altator.gbapi.ArtcCallBack;

import com.altator.gbapi.bean.ArtcBleDevice;

import java.util.ArrayList;

/**
 * 扫描回调
 */
public interface BleScanCallback {
    void onScanFailed(int errorCode);

    void onLeScan(ArrayList<ArtcBleDevice> devices);
}
