package com.altator.gbapi.BleUtils;

/**
 * 错误码
 */
public class ArtcCode {
    /**
     * 连接超时
     */
    public static final int ARTC_CONNECTION_TIMEOUT_CODE = 2034;
    /**
     * 写入数据后没有收到数据回执
     */
    public static final int ARTC_WRITE_DATA_ERROR_NO_ACK_CODE = 2066;
    /**
     * 接收数据帧长度有误
     */
    public static final int ARTC_RECEIVE_FRAME_ERROR_CODE = 2067;
}
