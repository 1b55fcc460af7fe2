/*
 * Holds tunable settings as public mutable fields that callers change directly, as ArtcBleLogTest
 * sets debug through ArtcBleManage.getConfig() before init.
 */
package com.altator.gbapi.BleUtils;

import java.util.UUID;

/**
 * 蓝牙配置：超时（毫秒）、日志、OBU 服务与特征值 UUID、设备与协议类型。
 * 默认值即可连接 OBU：协议类型与设备类型 2（0x50 帧）。
 */
public class ArtcBleConfig {
    /**
     * 连接超时
     */
    public long connectTimeout = 10000;
    /**
     * 接收响应超时
     */
    public long responseTimeout = 5000;
    /**
     * 扫描时长
     */
    public long scanTimeout = 5000;
    /**
     * 是否打印并保存日志
     */
    public boolean debug = false;
    /**
     * 日志标签，为空时使用默认标签
     */
    public String tag;
    /**
     * The three UUIDs are 16-bit Bluetooth values (fee7, fec7, fec8) written out in full with the
     * standard Bluetooth base UUID.
     */
    public UUID serviceUuid = UUID.fromString("0000fee7-0000-1000-8000-00805f9b34fb");
    public UUID writeUuid = UUID.fromString("0000fec7-0000-1000-8000-00805f9b34fb");
    public UUID readUuid = UUID.fromString("0000fec8-0000-1000-8000-00805f9b34fb");
    /**
     * 接收数据的解析类型，见 DataAnalysis.handleFrame
     */
    public int deviceType = 2;
    /**
     * 发送数据的组帧类型，见 ArtcBleWrite.sendData
     */
    public int protocolType = 2;
    /**
     * 最大连接数
     */
    public int maxConnectCount = 5;
}
