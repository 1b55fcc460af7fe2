/*
 * Unchecked BleException subtype, built with or without a detail message.
 */
package com.altator.gbapi.Exception;

public class BleWriteException extends BleException {

    public BleWriteException() {
    }

    public BleWriteException(String detailMessage) {
        super(detailMessage);
    }
}
