/*
 * Initialises the SDK from a JSON string with an install referrer already set, and checks the
 * attribution produced by the back end's conversion call. It checks that no event leaves before
 * that call and that the referrer's utm fields become the promo fields. It also checks that
 * cookies and promo data reach the signed common parameters, and how updatePromo treats an origin
 * with the same or a newer timestamp.
 */
package com.lambda.common.event.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.lambda.adorigin.entity.LambdaOrigin;
import com.lambda.common.event.Event;
import com.lambda.common.http.Global;
import com.lambda.common.http.PromoHelperProxy;
import com.lambda.common.http.RequestParam;
import com.lambda.example.Example;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Map;

import backend.BackendServer;

/**
 * Attribution by the back end's conversion call, after an init from a JSON string (its own sandbox,
 * since the SDK starts once per process).
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "sandbox.attribution")
public class AttributionTest {

    /**
     * Given to both the server and init, and used again to build the parameters checked near the
     * end.
     */
    private static final String SECRET = "attribution-secret";

    private BackendServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void conversionCallStoresTheOriginOfTheReferrer() throws Exception {
        server = BackendServer.start(0, SECRET, null);
        // Mapping checked below: net_a becomes the source, spring the campaign, g1 the ad group,
        // ad1 the creative and cpc the network type.
        Global.INSTANCE.setReferrer("utm_source=net_a&utm_medium=cpc&utm_campaign=spring&utm_term=g1&utm_content=ad1");
        Event.init("{\"base_url\":\"" + server.getBaseUrl() + "\",\"secret_key\":\"" + SECRET + "\"}");

        // Until the main thread's next turn has started the conversion call, no event leaves.
        Thread.sleep(2_000);
        assertTrue(server.getEvents().isEmpty());

        assertTrue(Example.waitUntil(() -> AdOriginHelper.INSTANCE.getAttributed(), 20_000));
        assertTrue(Example.waitUntil(() -> server.getEvents().toString().contains("AppInstall"), 10_000));
        // Exactly one conversion call, so nothing was repeated.
        assertEquals(1, server.getRequestCount("api/v1/conversion"));
        assertEquals("net_a", PromoHelperProxy.INSTANCE.getPromoSource());
        assertEquals("spring", PromoHelperProxy.INSTANCE.getPromoCampaign());
        assertEquals("g1", PromoHelperProxy.INSTANCE.getPromoAdgroup());
        assertEquals("ad1", PromoHelperProxy.INSTANCE.getPromoCreative());
        assertEquals("cpc", PromoHelperProxy.INSTANCE.getPromoNetworkType());
        assertTrue(PromoHelperProxy.INSTANCE.sendAppInstall() && PromoHelperProxy.INSTANCE.sendOther());
        // Waits for the cookies the server sets to be stored.
        assertTrue(Example.waitUntil(() -> !Global.INSTANCE.getCookies().isEmpty(), 10_000));
        Map<String, String> params = new RequestParam.Builder().build().buildParam(SECRET);
        assertEquals("net_a", params.get("promo_source"));
        assertEquals("referrer", params.get("attribute_type"));
        // The cookie string is URL-encoded inside the parameters, so sid= appears as sid%3D.
        assertTrue(params.get("cookies").startsWith("sid%3D"));

        long stored = AdOriginHelper.INSTANCE.getPromoSdkTimestamp();
        // An origin whose timestamp equals the stored one is ignored.
        AdOriginHelper.INSTANCE.updatePromo(origin(stored, "same_time"));
        assertEquals("net_a", PromoHelperProxy.INSTANCE.getPromoSource());
        // A newer origin replaces every promo field, so the campaign it lacks becomes empty;
        // attributed stays true even though the new origin says false.
        AdOriginHelper.INSTANCE.updatePromo(origin(stored + 1, "newer"));
        assertEquals("newer", PromoHelperProxy.INSTANCE.getPromoSource());
        assertEquals("", PromoHelperProxy.INSTANCE.getPromoCampaign());
        assertTrue(AdOriginHelper.INSTANCE.getAttributed());
    }

    private static LambdaOrigin origin(long timestamp, String source) {
        return new Gson().fromJson("{\"attributed\":false,\"promo_source\":\"" + source
                + "\",\"promo_srv_timestamp\":" + timestamp + "}", LambdaOrigin.class);
    }
}
