package com.lambda.adorigin.utils;

import android.app.Application;

import com.lambda.adorigin.internal.SdkInternal;
import com.lambda.common.http.Global;

/**
 * Values of the conversion request that come from the SDK's stored state.
 */
public final class ParamsHelper {

    private ParamsHelper() {
    }

    public static String getDid() {
        return Global.getDid(true);
    }

    public static String getUid() {
        return Global.getUid();
    }

    public static String getReferrer() {
        return Global.INSTANCE.getReferrer();
    }

    /**
     * The app's first-install time in ms, or 0 when it can't be read.
     */
    public static long getFI() {
        Application application = SdkInternal.application;
        try {
            return application.getPackageManager()
                    .getPackageInfo(application.getPackageName(), 0).firstInstallTime;
        } catch (Exception e) {
            e.printStackTrace();
            return 0L;
        }
    }
}
