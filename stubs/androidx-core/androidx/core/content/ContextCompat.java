/*
 * Stand-in for androidx.core's ContextCompat (androidx.core is not served here): only the member
 * that the library calls, done through the Android API. Compiled against, left out of the jar; an
 * app brings the real androidx.core.
 */
package androidx.core.content;

import android.content.Context;

public final class ContextCompat {
    private ContextCompat() {
    }

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
