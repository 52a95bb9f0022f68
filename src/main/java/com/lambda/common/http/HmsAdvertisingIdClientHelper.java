/*
 * Reads the Huawei OAID and persists it in shared preferences under the key oaid through a
 * Preference delegate. init returns at once if an id is already stored; otherwise the blocking
 * AdvertisingIdClient call runs on a new thread and setOaid saves the result, with any exception
 * only printed.
 */
package com.lambda.common.http;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.huawei.hms.ads.identifier.AdvertisingIdClient;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

public final class HmsAdvertisingIdClientHelper {

    public final static HmsAdvertisingIdClientHelper INSTANCE = new HmsAdvertisingIdClientHelper();

    public final void init(final @Nullable Context context) {
        if (getOaid().length() > 0) {
            return;
        }
        // Runs off the caller's thread because getAdvertisingIdInfo blocks; when tracking is
        // limited nothing is stored, so a later init tries again.
        final Thread thread = new Thread(() -> {
            try {
                if (context != null) {
                    AdvertisingIdClient.Info advertisingIdInfo =
                            AdvertisingIdClient.getAdvertisingIdInfo(context);
                    // The OAID is only kept when ad tracking is not limited
                    if (!advertisingIdInfo.isLimitAdTrackingEnabled()) {
                        String id = advertisingIdInfo
                                .getId();
                        HmsAdvertisingIdClientHelper.INSTANCE.setOaid(id);
                    }
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        });
        thread.start();
    }

    private HmsAdvertisingIdClientHelper() {
        super();
    }

    /**
     * A null value makes checkNotNullParameter throw; inside init that exception is caught and
     * printed.
     */
    public final void setOaid(@NonNull String value) {
        Intrinsics.checkNotNullParameter(value, "value");
        oaidPreference.setValue(this, delegatedProperties[0], value);
    }

    public final String getOaid() {
        return (String) oaidPreference.getValue(this, delegatedProperties[0]);
    }

    private static final Preference oaidPreference = new Preference("oaid", "");

    // Property metadata handed to the delegate
    static final KProperty[] delegatedProperties = new KProperty[] {Reflection.mutableProperty1(
            new MutablePropertyReference1Impl(HmsAdvertisingIdClientHelper.class, "oaid", "getOaid()Ljava/lang/String;", 0))};
}
