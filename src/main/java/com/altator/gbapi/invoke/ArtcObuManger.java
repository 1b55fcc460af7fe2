package com.altator.gbapi.invoke;

import android.content.Context;

import com.altator.gbapi.ArtcCallBack.ArtcETCCallback;
import com.altator.gbapi.ArtcCallBack.ArtcInitCallback;
import com.altator.gbapi.ArtcCallBack.ArtcInterface;
import com.altator.gbapi.ArtcCallBack.BleConnectCallback;
import com.altator.gbapi.ArtcCallBack.BleResponseCallback;
import com.altator.gbapi.ArtcCallBack.BleScanCallback;
import com.altator.gbapi.BleUtils.ArtcBleConnect;
import com.altator.gbapi.BleUtils.ArtcBleManage;
import com.altator.gbapi.BleUtils.ArtcBleWrite;
import com.altator.gbapi.bean.ArtcBleDevice;
import com.altator.gbapi.bean.ArtcBleLog;
import com.altator.gbapi.datahandler.HeBeiDataContent;
import com.altator.gbapi.utils.DataTool;

import java.util.Timer;
import java.util.TimerTask;

/**
 * OBU 对外入口：初始化、扫描、连接、断开、设备通道、PICC 与 ESAM 复位。
 * Replies are handled by the nested callbacks below.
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
        ArtcBleConnect.responseCallback = new LinkFailureForwarder(callback);
        ArtcBleConnect.instance.connect(bleDevice, callback);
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
        byte[] frame = new byte[data.length + 2];
        frame[0] = cmd;
        frame[1] = length;
        System.arraycopy(data, 0, frame, 2, data.length);
        return frame;
    }

    /**
     * Disconnect listener that defers reporting to the caller.
     */
    private static class DisconnectListener extends BleConnectCallback {
        private final ArtcInterface.BleDevDisconnectCallBack callback;

        DisconnectListener(ArtcInterface.BleDevDisconnectCallBack bleDevDisconnectCallBack) {
            this.callback = bleDevDisconnectCallBack;
        }

        @Override
        public final void onDisconnect(int status) {
            super.onDisconnect(status);
            // A new Timer is created for each disconnect, so the result reaches the callback 2000 ms
            // later on that timer's thread.
            new Timer().schedule(new DisconnectResultTask(this, status), 2000);
        }
    }

    /**
     * Delivers the disconnect result after the delay set in DisconnectListener.
     */
    private static class DisconnectResultTask extends TimerTask {
        private final int disConnectedStatus;
        private final DisconnectListener listener;

        DisconnectResultTask(DisconnectListener listener, int status) {
            this.listener = listener;
            this.disConnectedStatus = status;
        }

        @Override
        public final void run() {
            switch (this.disConnectedStatus) {
                // Status 0 reports success and then falls into case 4, which stops without a second
                // report.
                case 0:
                	this.listener.callback.onResult(0, "\u4e3b\u52a8\u65ad\u5f00\u6210\u529f");
                // Status 4 produces no callback at all.
                case 4:
                    break;
                default:
                	this.listener.callback.onResult(this.disConnectedStatus, "\u4e3b\u52a8\u65ad\u5f00\u5931\u8d25");
            }
        }
    }

    /**
     * Forwards transport failures to a connect callback as disconnects. Successful responses are
     * ignored.
     */
    private static class LinkFailureForwarder extends BleResponseCallback {
        private final BleConnectCallback connectCallback;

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
            // Error 2065 is the only failure that is not forwarded as a disconnect.
            if (error != 2065) {
                this.connectCallback.onDisconnect(error);
            }
        }
    }

    /**
     * Turns a B5 response into a hex string for SendDevDataCallBack, or into an onFail message that
     * includes the error code.
     */
    private static class DevDataResponse extends BleResponseCallback {
        private final ArtcInterface.SendDevDataCallBack callback;

        DevDataResponse(ArtcInterface.SendDevDataCallBack sendDevDataCallBack) {
            this.callback = sendDevDataCallBack;
        }

        @Override
        public final void onResponseFail(int error, String errorDesc) {
            super.onResponseFail(error, errorDesc);
            this.callback.onFail("[" + error + "]\u4f20\u8f93\u6307\u4ee4\u901a\u9053\u51fa\u9519:" + errorDesc);
        }

        @Override
        public final void onResponseResult(int status, byte[] value) {
            if (status == 0) {
                // parse returns null for a frame it cannot use, which is reported as 4003.
                HeBeiDataContent.B5DataContent b5 = HeBeiDataContent.B5DataContent.parse(value);
                if (b5 == null) {
                    this.callback.onFail("[4003]\u63a5\u6536\u8bbe\u5907\u4fe1\u606f\u6709\u8bef");
                } else if (b5.status == 0) {
                    // The first payload byte is dropped. For example, payload 01 AA BB is delivered as
                    // "AABB".
                    byte[] t = new byte[(b5.payload.length - 1)];
                    System.arraycopy(b5.payload, 1, t, 0, b5.payload.length - 1);
                    this.callback.onSuccess(DataTool.bytesToHex(t));
                } else {
                    this.callback.onFail("[4003]\u63a5\u6536\u8bbe\u5907\u4fe1\u606f\u6709\u8bef:" + DataTool.bytesToHex(new byte[]{b5.status}));
                }
            } else {
                // Any nonzero channel status is a failure, with the status shown in brackets.
                this.callback.onFail("[" + status + "]\u8bbe\u5907\u901a\u9053\u51fa\u9519");
            }
        }
    }

    /**
     * Handles the reply to a PICC reset and mirrors the ESAM handler: 0 means success, 4003 an
     * unparsable frame, and 4004 a nonzero device status.
     */
    private static class PiccResetResponse extends BleResponseCallback {
        private final ArtcETCCallback callback;

        PiccResetResponse(ArtcETCCallback callback) {
            this.callback = callback;
        }

        @Override
        public final void onResponseFail(int error, String errorDesc) {
            super.onResponseFail(error, errorDesc);
            this.callback.onResetInfo(error, "\u590d\u4f4dPICC\u51fa\u9519>>>" + errorDesc);
        }

        @Override
        public final void onResponseResult(int status, byte[] value) {
            if (status == 0) {
                HeBeiDataContent.B9DataContent reply = HeBeiDataContent.B9DataContent.parse(value);
                // A success status without the whole payload is a bad reply too.
                if (reply == null || (reply.status == 0 && reply.payload == null)) {
                    this.callback.onResetInfo(4003, "\u590d\u4f4dPICC\u5931\u8d25");
                } else if (reply.status == 0) {
                    this.callback.onResetInfo(0, DataTool.bytesToHex(reply.payload));
                } else {
                    // The failing status byte is appended as two hex digits.
                    this.callback.onResetInfo(4004, "\u590d\u4f4dPICC\u5931\u8d25\uff1a" + DataTool.bytesToHex(new byte[]{reply.status}));
                }
            } else {
                this.callback.onResetInfo(status, "\u51fa\u9519");
            }
        }
    }

    /**
     * Handles the reply to an ESAM reset and reports every outcome through onResetInfo, with code 0
     * meaning success.
     */
    private static class EsamResetResponse extends BleResponseCallback {
        private final ArtcETCCallback callback;

        EsamResetResponse(ArtcETCCallback callback) {
            this.callback = callback;
        }

        @Override
        public final void onResponseFail(int error, String errorDesc) {
            super.onResponseFail(error, errorDesc);
            this.callback.onResetInfo(error, "\u590d\u4f4dESAM\u51fa\u9519>>>" + errorDesc);
        }

        @Override
        public final void onResponseResult(int status, byte[] value) {
            if (status == 0) {
                ArtcBleLog.i("HeBeiDataContent", "BA OBU ESAM \u590d\u4f4d\u54cd\u5e94\uff1a" + DataTool.bytesToHex(value));
                // BA frame: 0xBA, status byte, payload length, payload
                HeBeiDataContent.BADataContent reply = null;
                // -70 is 0xBA as a signed byte. A frame shorter than two bytes, or with any other
                // first byte, leaves the reply null and is reported as 4003.
                if (value != null && value.length != 0 && value[0] == -70 && value.length >= 2) {
                    reply = new HeBeiDataContent.BADataContent();
                    reply.status = value[1];
                    if (value.length >= 3) {
                        // The length byte is masked so it reads as 0 to 255. For example, 0x80 gives
                        // 128, not -128.
                        int len = value[2] & 0xFF;
                        // When the declared length exceeds the bytes received, payload stays unset and
                        // no copy is made.
                        if (value.length >= len + 3) {
                            reply.payload = new byte[len];
                            System.arraycopy(value, 3, reply.payload, 0, len);
                        }
                    }
                }
                // A success status without the whole payload is a bad reply too.
                if (reply == null || (reply.status == 0 && reply.payload == null)) {
                    this.callback.onResetInfo(4003, "\u590d\u4f4dESAM\u5931\u8d25");
                } else if (reply.status == 0) {
                    this.callback.onResetInfo(0, DataTool.bytesToHex(reply.payload));
                } else {
                    this.callback.onResetInfo(4004, "\u590d\u4f4dESAM\u5931\u8d25\uff1a" + DataTool.bytesToHex(new byte[]{reply.status}));
                }
            } else {
                // A nonzero channel status is passed straight through as the result code.
                this.callback.onResetInfo(status, "\u51fa\u9519");
            }
        }
    }
}
