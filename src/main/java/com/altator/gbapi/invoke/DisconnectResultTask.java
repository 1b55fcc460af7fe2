/*
 * Maps the disconnect status to at most one onResult call.
 */
package com.altator.gbapi.invoke;

import java.util.TimerTask;

/**
 * Delivers the disconnect result after the delay set in DisconnectListener.
 */
class DisconnectResultTask extends TimerTask {
    final int disConnectedStatus;
    final DisconnectListener listener;
    
    DisconnectResultTask(DisconnectListener listener, int status) {
        this.listener = listener;
        this.disConnectedStatus = status;
    }
    
    @Override
    public final void run() {
        // Status 0 gives code 0 and falls through into case 4's break, so it reports once; status
        // 4 reports nothing; any other status reports itself with a second text.
        switch (this.disConnectedStatus) {
            case 0:
            	this.listener.callback.onResult(0, "\u4e3b\u52a8\u65ad\u5f00\u6210\u529f");
            case 4:
                break;
            default:
            	this.listener.callback.onResult(this.disConnectedStatus, "\u4e3b\u52a8\u65ad\u5f00\u5931\u8d25");
        }
    }
}
