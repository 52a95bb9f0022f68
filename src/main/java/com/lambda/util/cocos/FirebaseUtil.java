/*
 * Holds the process-wide FirebaseRemoteConfig handle and offers typed reads of its values. init
 * initializes the Firebase app, applies a one-hour minimum fetch interval and starts an
 * asynchronous fetch-and-activate. The getters read whatever values are active at call time.
 * Before init, each returns false, 0 or an empty string.
 */
package com.lambda.util.cocos;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

public final class FirebaseUtil {

    public static final FirebaseUtil INSTANCE = new FirebaseUtil();

    private FirebaseUtil() {
    }

    /**
     * Static so the static getters used by CocosUtil can reach it after init.
     */
    @SuppressLint("StaticFieldLeak")
    private static FirebaseRemoteConfig firebaseRemoteConfig;

    public final void init(Context context) {
        FirebaseApp.initializeApp(context);
        firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        // With 3600 seconds, a fetch within an hour of the last one is served from cache.
        FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().setMinimumFetchIntervalInSeconds(3600L).build();

        if (firebaseRemoteConfig != null) {
            firebaseRemoteConfig.setConfigSettingsAsync(settings);
            // Not awaited, so init returns at once and the success log comes later.
            Task<Boolean> fetchTask = firebaseRemoteConfig.fetchAndActivate();
            if (fetchTask != null) {
                fetchTask.addOnSuccessListener(success -> logFetchSuccess(success));
            }
        }
        Log.d(CocosUtil.TAG, "init firebase success!!");
    }

    public static final boolean getBool(String key) {
        if (firebaseRemoteConfig != null) {
            return firebaseRemoteConfig.getBoolean(key);
        }
        return false;
    }

    public static final long getLong(String key) {
        if (firebaseRemoteConfig != null) {
            return firebaseRemoteConfig.getLong(key);
        }
        return 0L;
    }

    public static final String getString(String key) {
        String string;
        // A null result is turned into an empty string, so callers never get null.
        return (firebaseRemoteConfig == null || (string = firebaseRemoteConfig.getString(key)) == null) ? "" : string;
    }

    private static void logFetchSuccess(Boolean success) {
        Log.d(CocosUtil.TAG, "fetch firebase config success!!");
    }
}
