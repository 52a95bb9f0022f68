/*
 * Looks up the Google Play advertising id and keeps it in shared preferences under the key gaid,
 * and also fetches the Firebase Analytics app instance id into Global. init is the entry point: it
 * runs the blocking AdvertisingIdClient call on a new thread so the caller is not held up, then
 * starts the Firebase request, whose result arrives later in a completion listener. getGaid and
 * setGaid go through the Preference delegate, so a stored id survives restarts.
 */
package com.lambda.common.http;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.firebase.analytics.FirebaseAnalytics;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

/**
 * Firebase 和 GMS 广告 ID（GAID） 相关
 */

public final class GmsAdvertisingIdClientHelper {

    public static final GmsAdvertisingIdClientHelper INSTANCE = new GmsAdvertisingIdClientHelper();

    public final String getGaid() {
        return (String) gaidPreference.getValue(this, delegatedProperties[0]);
    }

    public final void init(final @Nullable Context context) {
        // A non-empty stored id means an earlier lookup succeeded, so init returns at once; this
        // early return also skips the Firebase request below.
        if (getGaid().length() > 0) {
            return;
        }
        // getAdvertisingIdInfo blocks, so it runs off the calling thread; failures are only
        // printed, which leaves the stored value empty so the next init tries again.
        final Thread thread = new Thread(() -> {
            try {
                if (context != null) {
                    String id = AdvertisingIdClient.getAdvertisingIdInfo(context)
                            .getId();
                    if (id != null) {
                        GmsAdvertisingIdClientHelper.INSTANCE.setGaid(id);
                    }
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        });
        thread.start();
        if (context != null) {
            getFbAppInstanceId(context);
        }
    }

    /**
     * 获取Firebase的instanceId
     */
    public final void getFbAppInstanceId(@NonNull Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // Same guard as init: once Global holds an install id, Firebase is not asked again.
        if (Global.INSTANCE.getInstallId().length() > 0) {
            return;
        }
        FirebaseAnalytics mInstance = FirebaseAnalytics.getInstance(context);
        // The listener runs asynchronously, and Global is updated only when the task succeeded
        // with a non-null result.
        mInstance.getAppInstanceId().addOnCompleteListener(task -> {
            if (task.isSuccessful() && task.getResult() != null) {
                String s = task.getResult();
                if (s != null) {
                    Global.INSTANCE.setInstallId(s);
                }
            } else {
                Throwable e = task.getException();
                if (e != null) {
                    e.printStackTrace();
                }
            }
        });
    }

    public final void setGaid(@NonNull String value) {
        Intrinsics.checkNotNullParameter(value, "value");
        gaidPreference.setValue(this, delegatedProperties[0], value);
    }

    private GmsAdvertisingIdClientHelper() {
        super();
    }

    private static final Preference gaidPreference = new Preference("gaid", "");

    // Property metadata handed to the delegate
    static final KProperty[] delegatedProperties = new KProperty[] {Reflection.mutableProperty1(
            new MutablePropertyReference1Impl(GmsAdvertisingIdClientHelper.class, "gaid", "getGaid()Ljava/lang/String;", 0))};
}
