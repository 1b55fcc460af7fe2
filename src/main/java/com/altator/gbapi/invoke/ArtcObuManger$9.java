package com.altator.gbapi.invoke;

import com.altator.gbapi.ArtcCallBack.ArtcETCCallback;
import com.altator.gbapi.ArtcCallBack.BleResponseCallback;
import com.altator.gbapi.datahandler.HeBeiDataContent;
import com.altator.gbapi.utils.DataTool;

/**
 * Handles the reply to a PICC reset and mirrors the ESAM handler: 0 means success, 4003 an
 * unparsable frame, and 4004 a nonzero device status.
 */
class ArtcObuManger$9 extends BleResponseCallback {
    public final /* synthetic */ ArtcETCCallback val$callback;
    
    public ArtcObuManger$9(ArtcETCCallback callback) {
        this.val$callback = callback;
    }
    
    @Override
    public final void onResponseFail(int error, String errorDesc) {
        super.onResponseFail(error, errorDesc);
        this.val$callback.onResetInfo(error, "\u590d\u4f4dPICC\u51fa\u9519>>>" + errorDesc);
    }
    
    @Override
    public final void onResponseResult(int status, byte[] value) {
        if (status == 0) {
            HeBeiDataContent.B9DataContent chx = HeBeiDataContent.B9DataContent.parse(value);
            // A success status without the whole payload is a bad reply too.
            if (chx == null || (chx.status == 0 && chx.payload == null)) {
                this.val$callback.onResetInfo(4003, "\u590d\u4f4dPICC\u5931\u8d25");
            } else if (chx.status == 0) {
                this.val$callback.onResetInfo(0, DataTool.bytesToHex(chx.payload));
            } else {
                // The failing status byte is appended as two hex digits.
                this.val$callback.onResetInfo(4004, "\u590d\u4f4dPICC\u5931\u8d25\uff1a" + DataTool.bytesToHex(new byte[]{chx.status}));
            }
        } else {
            this.val$callback.onResetInfo(status, "\u51fa\u9519");
        }
    }
}
