package com.lambda.remoteconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.blankj.utilcode.util.Utils;
import com.lambda.example.Example;
import com.lambda.remoteconfig.internal.LambdaRemoteConfigSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {

    private static final List<String> KEYS = List.of("welcome_text", "max_level", "show_ads");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private BackendServer server;

    @Before
    public void startUtils() {
        Utils.init(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void fetchActivatesServedValuesOncePerInterval() throws Exception {
        CountDownLatch complete = new CountDownLatch(1);
        CountDownLatch changed = new CountDownLatch(1);
        LambdaRemoteConfig config = startConfig("config-secret", "config-secret", complete, changed);

        config.fetchAndActivate(KEYS);

        assertTrue(changed.await(10, TimeUnit.SECONDS));
        assertTrue(complete.await(10, TimeUnit.SECONDS));
        assertEquals("hello from the server", config.getString("welcome_text"));
        assertEquals(Long.valueOf(42), config.getLong("max_level"));
        assertEquals(Boolean.FALSE, config.getBoolean("show_ads"));
        assertNull(config.getString("not_a_key"));
        config.fetchAndActivate(KEYS);
        Thread.sleep(500);
        assertEquals(1, server.getRequestCount("api/v1/remote_config"));
    }

    @Test
    public void refusedFetchKeepsTheDefaults() throws Exception {
        CountDownLatch changed = new CountDownLatch(1);
        LambdaRemoteConfig config = startConfig("config-secret", "wrong-secret", new CountDownLatch(1), changed);

        config.fetchAndActivate(KEYS);

        assertTrue(Example.waitUntil(() -> server.getRequestCount("api/v1/remote_config") == 1, 10_000));
        assertFalse(changed.await(500, TimeUnit.MILLISECONDS));
        assertEquals("hello from defaults", config.getString("welcome_text"));
        assertEquals(Long.valueOf(10), config.getLong("max_level"));
    }

    private LambdaRemoteConfig startConfig(String serverSecret, String clientSecret, CountDownLatch complete,
                                           CountDownLatch changed) throws Exception {
        Path file = folder.newFile("config.json").toPath();
        Files.writeString(file, "{\"welcome_text\":\"hello from the server\",\"max_level\":42,\"show_ads\":null}");
        server = BackendServer.start(0, serverSecret, file);
        Application app = RuntimeEnvironment.getApplication();
        LambdaRemoteConfig config = new LambdaRemoteConfig(app);
        config.setConfigSettingsAsync(new LambdaRemoteConfigSettings(server.getBaseUrl(), clientSecret, 3600L));
        config.addOnCompleteListener(complete::countDown);
        config.addOnChangeListener(changed::countDown);
        config.setDefaultsAsync(app.getResources().getIdentifier("remote_config_defaults", "xml", app.getPackageName()));
        assertTrue(Example.waitUntil(() -> "hello from defaults".equals(config.getString("welcome_text")), 5_000));
        return config;
    }
}
