/*
 * Starts the SDK through Example with an Adjust key and checks that attribution comes from Adjust
 * rather than from the back end's conversion call. A log callback collects Adjust's log lines, and
 * an attribution listener collects the bundles Adjust reports. The assertions then cover the
 * attribution type, when install and other events may be sent, and an ad revenue event showing up
 * in Adjust's logs.
 */
package com.lambda.common.event.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.lambda.common.event.Event;
import com.lambda.common.http.PromoHelperProxy;
import com.lambda.example.Example;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import backend.BackendServer;

/**
 * A start with an Adjust key: Adjust's server stand-in answers the attribution, the events follow it,
 * and Adjust's log lines reach the app (its own sandbox, since the SDK starts once per process).
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "sandbox.adjust")
public class AdjustTest {

    private BackendServer server;

    /**
     * Clears the log callback and stops the server after the run, so neither carries past this
     * test.
     */
    @After
    public void stopServer() {
        Event.INSTANCE.setLogAdjustEvent(null);
        server.stop();
    }

    @Test
    public void adjustKeyStartsAdjustInsteadOfTheConversionCall() throws Exception {
        server = BackendServer.start(0, "adjust-secret", null);
        List<String> lines = new CopyOnWriteArrayList<>();
        Event.INSTANCE.setLogAdjustEvent((level, message) -> lines.add(level + " " + message));
        List<Bundle> attributions = new CopyOnWriteArrayList<>();
        AdjustHelper.INSTANCE.setAttributionListener(attribution -> {
            attributions.add(attribution);
            return null;
        });

        Example.startProcess(RuntimeEnvironment.getApplication(), server.getBaseUrl(), "adjust-secret", "abcdefghijkl", "");
        Event.onAdRevenuePaid("applovin_max_sdk", 0.2, "USD");

        assertTrue(AdjustHelper.INSTANCE.isAdjustAvailable());
        assertEquals("adjust-sdk", PromoHelperProxy.INSTANCE.getAttributedType());
        // Checked right after the start, before waiting for attribution, so neither other nor
        // install events may be sent yet.
        assertFalse(PromoHelperProxy.INSTANCE.sendOther());
        assertFalse(PromoHelperProxy.INSTANCE.sendAppInstall());
        // Waits up to ten seconds for the first attribution, which reports Organic as its source.
        assertTrue(Example.waitUntil(() -> !attributions.isEmpty(), 10_000));
        assertEquals("Organic", attributions.get(0).getString("promo_source"));
        // Once attributed, the install event is allowed and reaches the server.
        assertTrue(PromoHelperProxy.INSTANCE.sendAppInstall());
        assertTrue(Example.waitUntil(() -> server.getEvents().toString().contains("AppInstall"), 10_000));
        assertTrue(Example.waitUntil(() -> lines.stream().anyMatch(line -> line.contains("(ad_revenue)")), 10_000));
        // With Adjust attributing, the conversion endpoint is never called.
        assertEquals(0, server.getRequestCount("api/v1/conversion"));
    }
}
