/*
 * Static holder filled by init with the application, the InitParams and the callback, which the
 * conversion call's helpers read later from other threads. logEvent writes each event to the debug
 * log and forwards it to the callback when one is set.
 */
package com.lambda.adorigin.internal;

import android.app.Application;
import android.os.Bundle;

import com.lambda.adorigin.entity.InitParams;
import com.lambda.adorigin.entity.LambdaOrigin;
import com.lambda.adorigin.utils.ALog;

/**
 * State that AdOriginSdk.init hands to the conversion call.
 */
public final class SdkInternal {

    /**
     * Volatile, so the conversion thread sees the values that init stored on the caller's thread.
     */
    public static volatile Application application;
    public static volatile InitParams params;
    private static volatile CallBack callBack;

    private SdkInternal() {
    }

    public static void init(Application application, InitParams params, CallBack callBack) {
        SdkInternal.application = application;
        SdkInternal.params = params;
        SdkInternal.callBack = callBack;
    }

    /**
     * Hands one of the SDK's own events to the app's callback.
     */
    public static void logEvent(String name, Bundle bundle) {
        ALog.d("event " + name + " " + bundle);
        // A local copy, so that a concurrent init cannot swap in another callback between the null
        // check and the call.
        CallBack current = callBack;
        if (current != null) {
            current.event(name, bundle);
        }
    }

    public interface CallBack {
        void event(String name, Bundle bundle);

        void onLambdaCallBack(LambdaOrigin origin);
    }
}
