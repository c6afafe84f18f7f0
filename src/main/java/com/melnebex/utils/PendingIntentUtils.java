/*
 * Gives callers that build PendingIntents the immutable flag from one place.
 */
package com.melnebex.utils;

import android.app.PendingIntent;

public class PendingIntentUtils {

    public static int getImmutableFlag() {
        return PendingIntent.FLAG_IMMUTABLE;
    }
}
