/*
 * Fronts the library for an app: init and scanning pass to ArtcBleManage, connect and disconnect
 * to ArtcBleConnect.instance, and the three channel requests build a command, length, data frame
 * sent by ArtcBleWrite.sendData with a reply adapter made per call. The one shared state is
 * macAddress, set by connect and used as the destination of every request, so requests go to
 * whichever device the last accepted connect named.
 */
package com.altator.gbapi.invoke;

import android.content.Context;

import com.altator.gbapi.ArtcCallBack.ArtcETCCallback;
import com.altator.gbapi.ArtcCallBack.ArtcInitCallback;
import com.altator.gbapi.ArtcCallBack.ArtcInterface;
import com.altator.gbapi.ArtcCallBack.BleConnectCallback;
import com.altator.gbapi.ArtcCallBack.BleScanCallback;
import com.altator.gbapi.BleUtils.ArtcBleConnect;
import com.altator.gbapi.BleUtils.ArtcBleManage;
import com.altator.gbapi.BleUtils.ArtcBleWrite;
import com.altator.gbapi.bean.ArtcBleDevice;
import com.altator.gbapi.datahandler.HeBeiDataContent;
import com.altator.gbapi.utils.DataTool;

/**
 * OBU 对外入口：初始化、扫描、连接、断开、设备通道、PICC 与 ESAM 复位。
 * Replies are handled by DisconnectListener, LinkFailureForwarder, DevDataResponse, PiccResetResponse
 * and EsamResetResponse in this package.
 */
public class ArtcObuManger {
    /**
     * 单例
     */
    public static volatile ArtcObuManger instance;
    /**
     * 已连接设备的地址
     */
    public String macAddress;

    /**
     * Double-checked locking: the volatile field lets the unlocked read see a fully built
     * instance, and the second null check inside the lock stops two threads from each creating
     * one.
     */
    public static ArtcObuManger getInstance() {
        if (instance == null) {
            synchronized (ArtcObuManger.class) {
                if (instance == null) instance = new ArtcObuManger();
            }
        }
        return instance;
    }

    public final void init(Context context, ArtcInitCallback callback) {
        ArtcBleManage.init(context, callback);
    }

    public final void startScan(BleScanCallback callback) {
        ArtcBleManage.getInstance().startScan(callback);
    }

    public final void stopScan() {
        ArtcBleManage.getInstance().stopScan();
    }

    /**
     * Between requests, transport failures reach callback.onDisconnect through LinkFailureForwarder.
     * The address is taken only once connect has accepted the device, so a refused connect leaves
     * requests with the device already connected.
     */
    public final void connect(ArtcBleDevice bleDevice, BleConnectCallback callback) {
        // Stored in a static field, so each connect replaces the forwarder installed by the
        // previous one.
        ArtcBleConnect.responseCallback = new LinkFailureForwarder(callback);
        ArtcBleConnect.instance.connect(bleDevice, callback);
        // If connect did not move the device to connecting, macAddress keeps its earlier value.
        if (bleDevice.isConnecting()) macAddress = bleDevice.getBleAddress();
    }

    /**
     * 主动断开，结果在 2000 ms 后回调
     */
    public final void disconnect(String address, ArtcInterface.BleDevDisconnectCallBack callback) {
        ArtcBleConnect.instance.disconnectWithCallback(address, new DisconnectListener(callback));
    }

    /**
     * 设备通道：A5 帧，响应 B5
     */
    public final void sendDevData(String hexData, ArtcInterface.SendDevDataCallBack callback) {
        byte[] data = DataTool.hexToBytes(hexData);
        // Example: "0100112233" gives five data bytes, so the frame is A5, the length byte from
        // A5DataContent, then 01 00 11 22 33.
        byte[] frame = command((byte) 0xA5, new HeBeiDataContent.A5DataContent(data).length, data);
        ArtcBleWrite.sendData(macAddress, frame, new DevDataResponse(callback));
    }

    /**
     * PICC 复位：A9 帧，响应 B9
     */
    public final void resetPICC(String hexData, ArtcETCCallback callback) {
        byte[] data = DataTool.hexToBytes(hexData);
        byte[] frame = command((byte) 0xA9, new HeBeiDataContent.A9DataContent(data).length, data);
        ArtcBleWrite.sendData(macAddress, frame, new PiccResetResponse(callback));
    }

    /**
     * ESAM 复位：AA 00，响应 BA
     */
    public final void resetESAM(ArtcETCCallback callback) {
        ArtcBleWrite.sendData(macAddress, command((byte) 0xAA, (byte) 0, new byte[0]), new EsamResetResponse(callback));
    }

    // 帧：命令字、长度、数据
    private static byte[] command(byte cmd, byte length, byte[] data) {
        // Two header bytes precede the data: for A9 with 3B 8F 80 01 the frame is six bytes long.
        byte[] frame = new byte[data.length + 2];
        frame[0] = cmd;
        frame[1] = length;
        System.arraycopy(data, 0, frame, 2, data.length);
        return frame;
    }
}
