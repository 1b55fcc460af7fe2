/*
 * Stand-in for androidx.core's HandlerCompat (androidx.core is not served here): only the member
 * that the library calls, done through the Android API. Compiled against, left out of the jar; an
 * app brings the real androidx.core.
 */
package androidx.core.os;

import android.os.Handler;

public final class HandlerCompat {
    private HandlerCompat() {
    }

    /** Posts r after delayMillis, removable with Handler.removeCallbacksAndMessages(token). */
    public static boolean postDelayed(Handler handler, Runnable r, Object token, long delayMillis) {
        return handler.postDelayed(r, token, delayMillis);
    }
}
