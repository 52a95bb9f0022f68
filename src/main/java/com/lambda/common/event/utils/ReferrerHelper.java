/*
 * Coordinates reading the install referrer into Global. init starts a Play referrer connection
 * only while the stored referrer is empty, and its listener may then call initHuawei, which
 * connects to the Huawei client only when Event enables it. Listener work goes through runWork,
 * which keeps it off the main thread by posting to one lazily created handler thread.
 */
package com.lambda.common.event.utils;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import kotlin.jvm.internal.Intrinsics;

import com.android.installreferrer.api.InstallReferrerClient;
import com.lambda.common.event.Event;
import com.lambda.common.http.Global;

import kotlin.Lazy;
import kotlin.LazyKt;

public final class ReferrerHelper {
    public static final ReferrerHelper INSTANCE;
    /**
     * The thread is created and started on the first getValue, then reused by every later post.
     */
    private static final Lazy handlerThreadLazy;

    private ReferrerHelper() {
    }

    static {
        INSTANCE = new ReferrerHelper();
        handlerThreadLazy = LazyKt.lazy(HandlerThreadProvider.INSTANCE);
    }

    private HandlerThread getHandlerThread() {
        return (HandlerThread) handlerThreadLazy.getValue();
    }

    // Work posted from the main thread is moved to the background handler thread
    final void runWork(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            (new Handler(getHandlerThread().getLooper())).post(runnable);
        } else {
            // Off the main thread the runnable runs at once on the caller's thread, so the
            // listener waits for it to finish.
            runnable.run();
        }

    }

    public final void init(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // A referrer already in Global means nothing is fetched again.
        if (Global.INSTANCE.getReferrer().length() == 0) {
            InstallReferrerClient client = InstallReferrerClient.newBuilder(context).build();
            client.startConnection(new PlayInstallReferrerListener(client, context));
        }

    }

    public final void initHuawei(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        if (!Event.INSTANCE.getUseHmsInstallReferrer()) {
            return;
        } else {
            try {
                com.huawei.hms.ads.installreferrer.api.InstallReferrerClient installReferrerClient = com.huawei.hms.ads.installreferrer.api.InstallReferrerClient.newBuilder(context).build();
                installReferrerClient.startConnection(new HuaweiInstallReferrerListener(installReferrerClient));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
