// Stand-in for Huawei HMS's install referrer details (not served here).
package com.huawei.hms.ads.installreferrer.api;

public final class ReferrerDetails {

    private final String installReferrer;

    private ReferrerDetails(String installReferrer) {
        this.installReferrer = installReferrer;
    }

    public String getInstallReferrer() {
        return installReferrer;
    }
}
