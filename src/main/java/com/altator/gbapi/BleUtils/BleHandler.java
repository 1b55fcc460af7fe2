package com.altator.gbapi.BleUtils;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * 方法处理调用
 */
public class BleHandler extends Handler {
    /**
     * Lazily created under the class lock, so concurrent first calls share one instance.
     */
    public static BleHandler instance;
    public static BleHandler getInstance() {
        synchronized (BleHandler.class) {
            if (instance == null) {
                HandlerThread handlerThread = new HandlerThread("handler thread");
                handlerThread.start();
                // The handler runs on the thread started above, whichever thread makes the first
                // call.
                instance = new BleHandler(handlerThread.getLooper());
            }
            return instance;
        }
    }

    /**
     * Binds to the given looper.
     */
    public BleHandler(Looper looper) {
        super(looper);
    }
}
