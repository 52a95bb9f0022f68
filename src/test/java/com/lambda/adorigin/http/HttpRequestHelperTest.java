/*
 * Checks that the conversion request is sent again after a failed HTTP answer and that the second
 * answer's origin reaches the callback. A local HttpServer answers the first call with 500 and no
 * body and later calls with a successful JSON envelope. SdkInternal is initialised against it, and
 * its event callback records each event name with any reason. The assertions follow sendToServer
 * with no wait, so the test relies on the call and its retry finishing before it returns.
 */
package com.lambda.adorigin.http;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import com.lambda.adorigin.entity.InitParams;
import com.lambda.adorigin.entity.LambdaOrigin;
import com.lambda.adorigin.internal.SdkInternal;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestHelperTest {

    @Test
    public void conversionCallRetriesAfterAFailedAnswer() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        // Port 0 lets the system choose a free port, which is read back for the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean first = requests.incrementAndGet() == 1;
            byte[] body = (first ? "" : "{\"c\":0,\"d\":{\"attributed\":true,\"promo_source\":\"net\"}}")
                    .getBytes(StandardCharsets.UTF_8);
            // A length of -1 sends the headers with no body.
            exchange.sendResponseHeaders(first ? 500 : 200, first ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        List<String> events = new CopyOnWriteArrayList<>();
        AtomicReference<LambdaOrigin> origin = new AtomicReference<>();
        SdkInternal.init(RuntimeEnvironment.getApplication(), new InitParams.Builder()
                .setBaseUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/").setSecretKey("k").build(),
                new SdkInternal.CallBack() {
                    @Override
                    public void event(String name, Bundle bundle) {
                        // Events are kept as name or name:reason in arrival order, in a list that
                        // can be filled from another thread.
                        events.add(name + (bundle.containsKey("reason") ? ":" + bundle.getString("reason") : ""));
                    }

                    @Override
                    public void onLambdaCallBack(LambdaOrigin lambdaOrigin) {
                    }
                });
        try {
            HttpRequestHelper.getInstance().sendToServer("api/v1/conversion", Map.of("rf", ""), new HttpRequestHelper.Callback() {
                @Override
                public void onSuccess(LambdaOrigin lambdaOrigin) {
                    origin.set(lambdaOrigin);
                }

                @Override
                public void onFailed() {
                }
            });
        } finally {
            // Stopped in finally, so a throwing call does not leave the server running.
            server.stop(0);
        }

        assertEquals(2, requests.get());
        assertEquals("net", origin.get().getPromoSource());
        // The failed attempt is reported with reason response_no200, then come the success event
        // and the response time event.
        assertEquals(List.of("conversion_req_fail:response_no200", "conversion_req_suc", "conversion_resp_time"), events);
    }
}
