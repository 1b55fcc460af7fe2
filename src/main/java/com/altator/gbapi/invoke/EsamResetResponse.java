package com.altator.gbapi.invoke;

import com.altator.gbapi.ArtcCallBack.ArtcETCCallback;
import com.altator.gbapi.ArtcCallBack.BleResponseCallback;
import com.altator.gbapi.bean.ArtcBleLog;
import com.altator.gbapi.datahandler.HeBeiDataContent;
import com.altator.gbapi.utils.DataTool;

/**
 * Handles the reply to an ESAM reset and reports every outcome through onResetInfo, with code 0
 * meaning success.
 */
class EsamResetResponse extends BleResponseCallback {
    final ArtcETCCallback callback;
    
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
