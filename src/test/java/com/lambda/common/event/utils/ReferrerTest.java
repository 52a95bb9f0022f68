/*
 * Checks that PlayInstallReferrerListener writes the Play install referrer to Global only when the
 * setup reports code 0 and the referrer is not empty. Each step feeds the listener a stub client,
 * then waits for ReferrerHelper's work to reach a marker task before reading the result.
 */
package com.lambda.common.event.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.blankj.utilcode.util.Utils;
import com.lambda.common.http.Global;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ReferrerTest {

    @Test
    public void playReferrerIsStoredOnlyWhenNotEmpty() throws Exception {
        Utils.init(RuntimeEnvironment.getApplication());
        // Starts from an empty referrer so the first store is visible.
        Global.INSTANCE.setReferrer("");

        finish(client("utm_source=play"), 0);
        assertEquals("utm_source=play", Global.INSTANCE.getReferrer());
        // Neither an empty referrer with code 0 nor a non-empty one with a non-zero code replaces
        // the stored value.
        finish(client(""), 0);
        finish(client("utm_source=later"), 2);
        assertEquals("utm_source=play", Global.INSTANCE.getReferrer());
    }

    private static void finish(InstallReferrerClient client, int responseCode) throws InterruptedException {
        new PlayInstallReferrerListener(client, RuntimeEnvironment.getApplication()).onInstallReferrerSetupFinished(responseCode);
        // The latch counts down when runWork reaches it, so the check after finish sees work
        // queued before it; the wait is five seconds at most.
        CountDownLatch done = new CountDownLatch(1);
        ReferrerHelper.INSTANCE.runWork(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    /**
     * A client that is always ready and answers with a referrer bundle holding the given string;
     * its connection calls do nothing.
     */
    private static InstallReferrerClient client(String referrer) {
        Bundle bundle = new Bundle();
        bundle.putString("install_referrer", referrer);
        return new InstallReferrerClient() {
            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void startConnection(InstallReferrerStateListener listener) {
            }

            @Override
            public void endConnection() {
            }

            @Override
            public ReferrerDetails getInstallReferrer() {
                return new ReferrerDetails(bundle);
            }
        };
    }
}
