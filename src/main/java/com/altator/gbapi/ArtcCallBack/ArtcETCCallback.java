package com.altator.gbapi.ArtcCallBack;

/**
 * PICC / ESAM 复位结果，code 为 0 表示成功。
 */
public interface ArtcETCCallback {
    void onResetInfo(int code, String info);
}
