/*
 * Turns the B9 reply to a PICC reset into one onResetInfo call: the transport status on a failed
 * exchange, 4003 for an unparsable or payload-less success, 4004 with the status byte for a
 * refusal, or 0 with the payload as hex.
 */
package com.altator.gbapi.invoke;

import com.altator.gbapi.ArtcCallBack.ArtcETCCallback;
import com.altator.gbapi.ArtcCallBack.BleResponseCallback;
import com.altator.gbapi.datahandler.HeBeiDataContent;
import com.altator.gbapi.utils.DataTool;

class PiccResetResponse extends BleResponseCallback {
    final ArtcETCCallback callback;
    
    PiccResetResponse(ArtcETCCallback callback) {
        this.callback = callback;
    }
    
    @Override
    public final void onResponseFail(int error, String errorDesc) {
        // Logs through super, then reports the transport error code itself with its description
        // appended.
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
                // Example: a payload 3B 8F reaches the caller as code 0 and the hex text of those
                // two bytes.
                this.callback.onResetInfo(0, DataTool.bytesToHex(reply.payload));
            } else {
                this.callback.onResetInfo(4004, "\u590d\u4f4dPICC\u5931\u8d25\uff1a" + DataTool.bytesToHex(new byte[]{reply.status}));
            }
        } else {
            this.callback.onResetInfo(status, "\u51fa\u9519");
        }
    }
}
