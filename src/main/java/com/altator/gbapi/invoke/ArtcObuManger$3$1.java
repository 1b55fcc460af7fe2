package com.altator.gbapi.invoke;

import java.util.TimerTask;

/**
 * Delivers the disconnect result after the delay set in ArtcObuManger$3.
 */
class ArtcObuManger$3$1 extends TimerTask {
    public final /* synthetic */ int val$disConnectedStatus;
    public final /* synthetic */ ArtcObuManger$3 this$0;
    
    public ArtcObuManger$3$1(ArtcObuManger$3 artcObuManger$3, int i) {
        this.this$0 = artcObuManger$3;
        this.val$disConnectedStatus = i;
    }
    
    @Override
    public final void run() {
        switch (this.val$disConnectedStatus) {
            // Status 0 reports success and then falls into case 4, which stops without a second
            // report.
            case 0:
            	this.this$0.val$callback.onResult(0, "\u4e3b\u52a8\u65ad\u5f00\u6210\u529f");
            // Status 4 produces no callback at all.
            case 4:
                break;
            default:
            	this.this$0.val$callback.onResult(this.val$disConnectedStatus, "\u4e3b\u52a8\u65ad\u5f00\u5931\u8d25");
        }
    }
}
