/*
 * Unchecked Bluetooth exception that carries an optional message; getCause is final and returns
 * null, so subclasses can never report a cause.
 */
package com.altator.gbapi.Exception;

import java.io.Serializable;

/**
 * 蓝牙异常
 */
public class BleException extends RuntimeException implements Serializable {
    public BleException() {
        super();
    }

    public BleException(String detailMessage) {
        super(detailMessage);
    }

    @Override
    public final Throwable getCause() {
        return null;
    }
}
