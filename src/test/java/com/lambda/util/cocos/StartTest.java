package com.lambda.util.cocos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;

import com.blankj.utilcode.util.Utils;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lambda.common.event.Event;
import com.lambda.common.event.core.SessionInfo;
import com.lambda.common.http.Global;
import com.lambda.common.http.GmsAdvertisingIdClientHelper;
import com.lambda.example.Example;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import backend.BackendServer;

/**
 * The process start from the manifest, then the calls of an app and of the Cocos engine (its own
 * sandbox, since the SDK starts once per process).
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "sandbox.start")
public class StartTest {

    private static final String SECRET = "start-secret";

    private BackendServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void startsFromTheManifestAndUploadsEveryEvent() throws Exception {
        server = BackendServer.start(0, SECRET, null);
        Utils.init(RuntimeEnvironment.getApplication());
        SessionInfo former = new SessionInfo();
        former.setSessionStartTime(System.currentTimeMillis() - 7_200_000L);
        former.setSessionLastEventTime(System.currentTimeMillis() - 3_600_000L);
        former.writeSessionToDisk();
        List<String> seen = new CopyOnWriteArrayList<>();

        Example.startProcess(RuntimeEnvironment.getApplication(), server.getBaseUrl(), SECRET, "", "utm_source=net_a");
        Event.setAction((name, bundle) -> seen.add(name));
        Bundle level = new Bundle();
        level.putString("level", "3");
        Event.logEvent("level_up", level);
        Event.logEvent("purchase", "{\"item\":\"sword\"}");
        Event.onAdRevenuePaid("{\"revenue\":0.5,\"network_name\":\"net\",\"precision_type\":2}");
        CocosUtil.logEvent("cocos_event", "{\"stage\":\"boss\"}");
        Robolectric.buildActivity(Activity.class).create().start().resume().pause();
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(Map.of("flag", true, "count", 3_000_000_000L, "text", "hi"));

        assertFalse(Event.INSTANCE.getUseHmsInstallReferrer());
        assertEquals(List.of("level_up", "purchase", "AdRevenue", "cocos_event"), seen);
        assertTrue(CocosUtil.getFirebaseConfigBool("flag"));
        assertEquals(0, CocosUtil.getFirebaseConfigLong("count"));
        assertEquals("hi", CocosUtil.getFirebaseConfigString("text"));
        List<String> expected = List.of("AppInstall", "SessionEnd", "SessionStart", "ScreenView", "level_up",
                "purchase", "AdRevenue", "cocos_event");
        assertTrue(Example.waitUntil(() -> names().containsAll(expected), 30_000));
        assertEquals(expected.size(), names().size());
        assertEquals(former.getSessionId().toString(), data("SessionEnd").get("session_id").getAsString());
        assertEquals(0.5, data("AdRevenue").get("revenue").getAsDouble(), 0.0);
        assertEquals("applovin_max_sdk", data("AdRevenue").get("source").getAsString());
        assertEquals(2, data("AdRevenue").get("precision_type").getAsInt());
        assertEquals("Activity", data("ScreenView").get("screen_name").getAsString());
        assertTrue(Example.waitUntil(() -> !Global.INSTANCE.getInstallId().isEmpty(), 5_000));
        assertEquals("", GmsAdvertisingIdClientHelper.INSTANCE.getGaid());
        assertEquals("huawei", Global.getDidType(false));
        assertEquals("utm_source=net_a", Global.INSTANCE.getReferrer());
    }

    private List<JsonObject> uploaded() {
        List<JsonObject> events = new ArrayList<>();
        for (String batch : server.getEvents()) {
            for (JsonElement event : JsonParser.parseString(batch).getAsJsonArray()) {
                events.add(event.getAsJsonObject());
            }
        }
        return events;
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        uploaded().forEach(event -> names.add(event.get("event").getAsString()));
        return names;
    }

    private JsonObject data(String name) {
        return uploaded().stream().filter(e -> e.get("event").getAsString().equals(name)).findFirst()
                .orElseThrow().getAsJsonObject("data");
    }
}
