/*
 * Callback for the Huawei install-referrer connection: when setup finishes, it moves to the
 * referrer worker through runWork, reads the referrer and stores it in Global.
 */
package com.lambda.common.event.utils;

import com.huawei.hms.ads.installreferrer.api.InstallReferrerClient;
import com.huawei.hms.ads.installreferrer.api.InstallReferrerStateListener;
import com.lambda.common.http.Global;

public final class HuaweiInstallReferrerListener implements InstallReferrerStateListener {
    final InstallReferrerClient installReferrerClient;

    HuaweiInstallReferrerListener(InstallReferrerClient client) {
        this.installReferrerClient = client;
    }

    @Override
    public void onInstallReferrerServiceDisconnected() {
    }

    @Override
    public void onInstallReferrerSetupFinished(int responseCode) {
        ReferrerHelper.INSTANCE.runWork(() -> {
            try {
                // Only response code 0 goes on to read; any other code, or a null referrer object
                // or string, ends the work with Global unchanged, and exceptions are printed.
                if (responseCode != 0 || installReferrerClient.getInstallReferrer() == null || installReferrerClient.getInstallReferrer().getInstallReferrer() == null) {
                    return;
                }
                Global.INSTANCE.setReferrer(installReferrerClient.getInstallReferrer().getInstallReferrer());
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

}
