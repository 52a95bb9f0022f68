package com.lambda.adorigin.utils;

import android.util.Log;

import com.lambda.adorigin.entity.InitParams;
import com.lambda.adorigin.internal.SdkInternal;

/**
 * Logcat output of the conversion call, only when its InitParams ask for debug.
 */
public final class ALog {

    private static final String TAG = "AdOrigin";

    private ALog() {
    }

    public static void d(String message) {
        InitParams params = SdkInternal.params;
        if (params != null && params.isDebug()) {
            Log.d(TAG, message);
        }
    }
}
