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
                handlerThread.getLooper();
                // The handler is bound to the looper of the thread making the first call, not to
                // the thread started above.
                instance = new BleHandler();
            }
            return instance;
        }
    }

    /**
     * Binds to the calling thread's looper, so it must be created on a thread that has one.
     */
    public BleHandler() {
        super(Looper.myLooper());
    }
}
