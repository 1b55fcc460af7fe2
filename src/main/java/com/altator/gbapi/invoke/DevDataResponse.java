/*
 * Turns the reply to an A5 device-channel request into a SendDevDataCallBack result: a transport
 * failure or non-zero transport status, an unparsable B5 frame, or a non-zero B5 status all end in
 * onFail, and a good reply ends in onSuccess.
 */
package com.altator.gbapi.invoke;

import com.altator.gbapi.ArtcCallBack.ArtcInterface;
import com.altator.gbapi.ArtcCallBack.BleResponseCallback;
import com.altator.gbapi.datahandler.HeBeiDataContent;
import com.altator.gbapi.utils.DataTool;

class DevDataResponse extends BleResponseCallback {
    final ArtcInterface.SendDevDataCallBack callback;
    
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
            HeBeiDataContent.B5DataContent b5 = HeBeiDataContent.B5DataContent.parse(value);
            if (b5 == null) {
                this.callback.onFail("[4003]\u63a5\u6536\u8bbe\u5907\u4fe1\u606f\u6709\u8bef");
            } else if (b5.status == 0) {
                // Drops the first payload byte: a payload 01 AB CD reaches onSuccess as the hex of
                // AB CD.
                byte[] t = new byte[(b5.payload.length - 1)];
                System.arraycopy(b5.payload, 1, t, 0, b5.payload.length - 1);
                this.callback.onSuccess(DataTool.bytesToHex(t));
            } else {
                // The B5 status byte is appended as hex, so status 0x12 gives a message ending in
                // 12.
                this.callback.onFail("[4003]\u63a5\u6536\u8bbe\u5907\u4fe1\u606f\u6709\u8bef:" + DataTool.bytesToHex(new byte[]{b5.status}));
            }
        } else {
            this.callback.onFail("[" + status + "]\u8bbe\u5907\u901a\u9053\u51fa\u9519");
        }
    }
}
