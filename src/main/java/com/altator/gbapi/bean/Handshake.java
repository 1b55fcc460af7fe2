/*
 * Mutable holder for a handshake record: four single-byte fields plus a byte array, set and read
 * through plain accessors. The setter stores the given array itself and the getter returns it, so
 * changes made by the caller show through.
 */
package com.altator.gbapi.bean;

import java.util.Arrays;

public class Handshake {

    private byte status;
    private byte rLen;
    private byte deviceType;
    private byte packageLen;
    private byte[] data;

    public byte getStatus() {
        return status;
    }

    public void setStatus(byte status) {
        this.status = status;
    }

    public byte getrLen() {
        return rLen;
    }

    public void setrLen(byte rLen) {
        this.rLen = rLen;
    }

    public byte getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(byte deviceType) {
        this.deviceType = deviceType;
    }

    public byte getPackageLen() {
        return packageLen;
    }

    public void setPackageLen(byte packageLen) {
        this.packageLen = packageLen;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    @Override
    public String toString() {
        // Bytes print as signed decimals, so a byte of 0xFE shows as -2, and the array prints in
        // the form [1, -2].
        return "Handshake{" +
                "status=" + status +
                ", rLen=" + rLen +
                ", deviceType=" + deviceType +
                ", packageLen=" + packageLen +
                ", data=" + Arrays.toString(data) +
                '}';
    }
}
