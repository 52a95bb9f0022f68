/*
 * Callback for the Google Play install-referrer connection that ReferrerHelper.init creates. When
 * setup finishes it runs off the main thread through runWork and stores a non-empty referrer in
 * Global; otherwise it may hand over to the Huawei client through ReferrerHelper.initHuawei.
 */
package com.lambda.common.event.utils;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.lambda.common.http.Global;

public final class PlayInstallReferrerListener implements InstallReferrerStateListener {
    final InstallReferrerClient client;
    final Context context;

    PlayInstallReferrerListener(InstallReferrerClient client, Context context) {
        this.client = client;
        this.context = context;
    }

    @Override
    public void onInstallReferrerServiceDisconnected() {
    }

    @Override
    public void onInstallReferrerSetupFinished(int responseCode) {
        ReferrerHelper.INSTANCE.runWork(() -> {
            Intrinsics.checkNotNullParameter(context, "context");

            // A non-zero response code skips reading entirely and goes straight to the Huawei call
            // below.
            if (responseCode == 0) {
                try {
                    if (client.getInstallReferrer() != null && client.getInstallReferrer().getInstallReferrer() != null) {
                        CharSequence referrer = client.getInstallReferrer().getInstallReferrer();
                        Intrinsics.checkNotNullExpressionValue(referrer, "installReferrer.installReferrer");
                        // An empty referrer is handled like a null one: the method returns without
                        // storing anything and without trying Huawei.
                        if (referrer.length() > 0) {
                            Global.INSTANCE.setReferrer(client.getInstallReferrer().getInstallReferrer());
                            return;
                        }
                    }
                    // Both returns still run the finally block, which ends the connection; only an
                    // exception lets control reach the Huawei call below.
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // The referrer has been read, so the service binding is released.
                    client.endConnection();
                }
            }

            // Fall back to the Huawei referrer when the Play referrer is unavailable
            ReferrerHelper.INSTANCE.initHuawei(this.context);

        });
    }


}
