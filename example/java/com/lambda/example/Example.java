/*
 * Runs one Robolectric test that plays both the Android host and the app. First it starts the SDK
 * the way a process start would: startProcess fills the manifest meta-data, points Adjust at the
 * back end, installs a Play Store that answers the install referrer, and creates each declared
 * content provider. Then run logs events, drives an activity, calls CocosUtil's private statics by
 * reflection, fetches remote config and prints the attribution and ids. Background work finishes
 * on the main looper, so idle and waitUntil must pump it between steps that rely on posted work.
 */
package com.lambda.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Bundle;
import android.os.Looper;

import com.adjust.sdk.AdjustFactory;
import com.blankj.utilcode.util.Utils;
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.lambda.common.event.Event;
import com.lambda.common.event.utils.AdjustHelper;
import com.lambda.common.http.Global;
import com.lambda.common.http.GmsAdvertisingIdClientHelper;
import com.lambda.common.http.PromoHelperProxy;
import com.lambda.common.http.RequestParam;
import com.lambda.remoteconfig.LambdaRemoteConfig;
import com.lambda.remoteconfig.internal.LambdaRemoteConfigSettings;
import com.lambda.util.cocos.CocosUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import backend.AdjustServer;

/**
 * The host's part, run under Robolectric: an app whose manifest meta-data point the SDK at the
 * back-end stand-in, its process start (the providers that the manifest declares), and the calls
 * that an app and the Cocos engine make. Settings: -Dbackend.url, -Dbackend.secret, -Dadjust.key.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * The install referrer that the Play Store service returns; startProcess polls until Global
     * reports this exact string.
     */
    private static final String REFERRER =
            "utm_source=example_network&utm_medium=cpc&utm_campaign=winter&utm_term=group1&utm_content=banner1";

    @Test
    public void run() throws Exception {
        String baseUrl = System.getProperty("backend.url", "http://localhost:8765/");
        String secret = System.getProperty("backend.secret", "example-secret");
        String adjustKey = System.getProperty("adjust.key", "");
        Application app = RuntimeEnvironment.getApplication();
        // Both listeners are set before startProcess, so Adjust output and attribution produced
        // while the providers start are printed too.
        Event.INSTANCE.setLogAdjustEvent((level, message) -> {
            System.out.println("adjust " + level + ": " + message);
            return null;
        });
        AdjustHelper.INSTANCE.setAttributionListener(attribution -> {
            System.out.println("adjust attribution " + attribution);
            return null;
        });
        // Must come before any Event call, since the providers' start is what gives the SDK its
        // base URL, secret and optional Adjust key.
        startProcess(app, baseUrl, secret, adjustKey, REFERRER);
        System.out.println("process started: the manifest's providers are created");

        // The action is installed first so that each event logged below is echoed as it is logged.
        Event.setAction((name, bundle) -> System.out.println("action saw event " + name + " " + bundle));
        // Shows the Bundle form of logEvent; the next call passes the same kind of parameters as a
        // JSON string.
        Bundle level = new Bundle();
        level.putString("level", "3");
        level.putLong("score", 1200L);
        Event.logEvent("level_up", level);
        Event.logEvent("purchase", "{\"item\":\"sword\",\"price\":9.99}");
        // The JSON keys match the ad fields that EventHelper.onAdRevenuePaid puts into its
        // AdRevenue event.
        Event.onAdRevenuePaid("{\"revenue\":0.012,\"network_name\":\"example_ads\",\"ad_unit_id\":\"unit1\","
                + "\"placement\":\"home\",\"ad_format\":\"BANNER\"}");
        // Resume and pause are the lifecycle steps EventHelper's callbacks act on: resume starts
        // or continues a session, and pause logs the screen view.
        Robolectric.buildActivity(Activity.class).create().start().resume().pause().stop();

        // The defaults are set before the Cocos getters below read these three keys.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(Map.of("cocos_flag", true, "cocos_count", 7, "cocos_text", "hi"));
        // callCocos makes the non-public method callable, and invoking with null as the target
        // works only because these methods are static.
        callCocos("d", String.class, String.class).invoke(null, "Example", "hello from the engine");
        System.out.println("cocos bool=" + callCocos("getFirebaseConfigBool", String.class).invoke(null, "cocos_flag")
                + " long=" + callCocos("getFirebaseConfigLong", String.class).invoke(null, "cocos_count")
                + " string=" + callCocos("getFirebaseConfigString", String.class).invoke(null, "cocos_text"));
        callCocos("logEvent", String.class, String.class).invoke(null, "cocos_event", "{\"stage\":\"boss\"}");

        LambdaRemoteConfig config = LambdaRemoteConfig.Companion.getInstance(app);
        // One count, released by the change listener; await returns false after 10 seconds if no
        // change was signalled, and the test goes on either way.
        CountDownLatch fetched = new CountDownLatch(1);
        config.setConfigSettingsAsync(new LambdaRemoteConfigSettings(baseUrl, secret, 3600L));
        config.addOnCompleteListener(() -> System.out.println("remote config complete"));
        config.addOnChangeListener(fetched::countDown);
        // The defaults resource is looked up by name; if the app has no such XML resource,
        // getIdentifier returns 0.
        config.setDefaultsAsync(app.getResources().getIdentifier("remote_config_defaults", "xml", app.getPackageName()));
        List<String> keys = Arrays.asList("welcome_text", "max_level", "show_ads");
        // Only these three keys are requested, and they are the keys read back below.
        config.fetchAndActivate(keys);
        System.out.println("remote config fetched: " + fetched.await(10, TimeUnit.SECONDS));
        System.out.println("remote config welcome_text=" + config.getString("welcome_text")
                + " max_level=" + config.getLong("max_level") + " show_ads=" + config.getBoolean("show_ads"));

        // The result is ignored, so after 10 seconds the attribution is printed even if the promo
        // source is still empty.
        waitUntil(() -> !PromoHelperProxy.INSTANCE.getPromoSource().isEmpty(), 10_000);
        // isAdjustAvailable is the same test that PromoHelperProxy uses to pick its helper, so the
        // label names the helper that answered.
        System.out.println("attribution by " + (AdjustHelper.INSTANCE.isAdjustAvailable() ? "adjust" : "back end")
                + ": source=" + PromoHelperProxy.INSTANCE.getPromoSource()
                + " campaign=" + PromoHelperProxy.INSTANCE.getPromoCampaign()
                + " type=" + PromoHelperProxy.INSTANCE.getAttributedType());
        // These are the common parameters that requests carry, printed to show the stored
        // attribution and cookies reaching them.
        Map<String, String> common = new RequestParam.Builder().build().buildParam(secret);
        System.out.println("request promo_source=" + common.get("promo_source") + " promo_campaign="
                + common.get("promo_campaign") + " cookies=" + common.get("cookies"));

        // The queue retries every few seconds until the attribution gates let each event go.
        waitUntil(() -> false, 15_000);
        System.out.println("ids: did=" + Global.getDid(true) + " did_type=" + Global.getDidType(false)
                + " uid=" + Global.getUid() + " gaid=" + GmsAdvertisingIdClientHelper.INSTANCE.getGaid()
                + " install_id=" + Global.INSTANCE.getInstallId() + " referrer=" + Global.INSTANCE.getReferrer());
    }

    /**
     * Android's part at the app's process start: the manifest meta-data and normal permissions, the
     * Play Store's install referrer service, then each provider that the merged manifest declares:
     * utilcode's own (its Utils.init) and this library's two. Adjust's server is the stand-in
     * AdjustServer.
     */
    public static void startProcess(Application app, String baseUrl, String secret, String adjustKey, String referrer)
            throws Exception {
        // Utils.init comes first because the SDK code reaches the application through
        // Utils.getApp, for example the event queue's file.
        Utils.init(app);
        // This bundle replaces all of the app's meta-data; ADJUST_KEY is added only when a key was
        // given, so an empty key leaves Adjust unconfigured.
        Bundle metaData = new Bundle();
        metaData.putString("BASE_URL", baseUrl);
        metaData.putString("SECRET_KEY", secret);
        if (!adjustKey.isEmpty()) {
            metaData.putString("ADJUST_KEY", adjustKey);
        }
        // The meta-data is written into the package manager's own record of the package, so later
        // application-info lookups return it.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = metaData;
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        // Adjust's URLs and HTTPS connections are redirected before any provider starts Adjust, so
        // none of its requests leave the test.
        AdjustFactory.setBaseUrl(baseUrl);
        AdjustFactory.setGdprUrl(baseUrl);
        AdjustFactory.setSubscriptionUrl(baseUrl);
        AdjustFactory.setHttpsURLConnectionProvider(new AdjustServer());
        // The Play Store must exist before the providers start, or the install referrer bind finds
        // no service.
        installPlayStore(app, referrer);
        for (ProviderInfo info : app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            // Passing the ProviderInfo gives each provider its declared authority; providers are
            // created in the order the package info lists them.
            Robolectric.buildContentProvider(Class.forName(info.name).asSubclass(ContentProvider.class)).create(info);
        }
        // The Play Store answers before the main thread's next turn sends the conversion call.
        for (int i = 0; i < 500 && !referrer.equals(Global.INSTANCE.getReferrer()); i++) {
            // Polls for at most 500 × 10 ms = 5 seconds, then continues even if the referrer never
            // arrived.
            Thread.sleep(10);
        }
        // Runs the work the providers posted, such as EventHelper.init's choice of attribution
        // helper and the start of the event queue.
        idle();
    }

    /**
     * The Play Store, bound at once, whose install referrer service answers the referrer given;
     * Google Play services, whose ad id service Adjust binds, are not there.
     */
    private static void installPlayStore(Application app, String referrer) {
        // Any bind to the ad id service action fails, so Adjust finds no Google Play services.
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        // onServiceConnected is then called directly rather than posted to the main looper, so the
        // referrer arrives without idling.
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true);
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        store.setLongVersionCode(80837300);
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.installPackage(store);
        ComponentName service = new ComponentName(store.packageName,
                "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        Intent bind = new Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE").setComponent(service);
        packages.addServiceIfNotPresent(service);
        // The service and its intent filter let the bind intent resolve to the Play Store
        // component.
        packages.addIntentFilterForService(service, new IntentFilter(bind.getAction()));
        // The stub's c method answers any request with a new bundle holding only install_referrer,
        // set to the given referrer.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, service,
                new IGetInstallReferrerService.Stub() {
                    @Override
                    public Bundle c(Bundle request) {
                        Bundle details = new Bundle();
                        details.putString("install_referrer", referrer);
                        return details;
                    }
                });
    }

    /**
     * getDeclaredMethod finds only methods declared in CocosUtil itself whose parameter types
     * match exactly; otherwise it throws NoSuchMethodException.
     */
    public static Method callCocos(String name, Class<?>... types) throws NoSuchMethodException {
        Method method = CocosUtil.class.getDeclaredMethod(name, types);
        // Needed because the Cocos entry points are not public; without it invoke throws
        // IllegalAccessException.
        method.setAccessible(true);
        return method;
    }

    /**
     * Runs the main looper's work, as Android would, until the condition holds or the time is up.
     */
    public static boolean waitUntil(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        // The condition is checked before the deadline, so a condition that already holds returns
        // true without any idling.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // Each turn runs the due main-looper work, then sleeps 50 ms so background threads can
            // progress. With a condition that never holds, this is simply a timed pump.
            idle();
            Thread.sleep(50);
        }
        return true;
    }

    public static void idle() {
        // Runs the tasks currently due on the main looper on the calling thread.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
