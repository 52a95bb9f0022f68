/*
 * Reads a string from the application meta-data in the app's own manifest. It returns null when
 * the bundle is absent, the key is missing or the package lookup fails, and EventUtil treats that
 * null as not configured.
 */
package com.lambda.util.cocos;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public final class MateData {

    public static final MateData INSTANCE = new MateData();

    private MateData() {
    }

    public final String getStringByKey(Context context, String key) {
        try {
            PackageManager packageManager = context.getPackageManager();
            // Without GET_META_DATA, metaData is left null.
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = applicationInfo.metaData;
            if (bundle != null) {
                return bundle.getString(key);
            }
            return null;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }
}
