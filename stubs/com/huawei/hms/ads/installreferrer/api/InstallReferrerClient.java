// Stand-in for Huawei HMS's install referrer client (not served here): behaves as on a device
// without HMS Core, so setup finishes with SERVICE_UNAVAILABLE and there is no referrer.
package com.huawei.hms.ads.installreferrer.api;

import android.content.Context;

import java.io.IOException;

public final class InstallReferrerClient {

    public static final int SERVICE_UNAVAILABLE = 1;

    private InstallReferrerClient() {
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(InstallReferrerStateListener listener) {
        listener.onInstallReferrerSetupFinished(SERVICE_UNAVAILABLE);
    }

    public ReferrerDetails getInstallReferrer() throws IOException {
        throw new IOException("HMS Core is not installed");
    }

    public static final class Builder {
        public InstallReferrerClient build() {
            return new InstallReferrerClient();
        }
    }
}
