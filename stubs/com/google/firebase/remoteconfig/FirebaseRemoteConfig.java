// Stand-in for Firebase Remote Config (see FirebaseApp). There is no Firebase server here, so a
// fetch activates nothing new and the getters answer the defaults that the app gave.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class FirebaseRemoteConfig {

    private static FirebaseRemoteConfig instance;

    private final Map<String, String> defaults = new ConcurrentHashMap<>();

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    /**
     * Nothing is fetched here, so the settings' interval has nothing to throttle.
     */
    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return Tasks.forResult(null);
    }

    public Task<Void> setDefaultsAsync(Map<String, Object> defaults) {
        for (Map.Entry<String, Object> entry : defaults.entrySet()) {
            this.defaults.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return Tasks.forResult(null);
    }

    /**
     * Answers false: no fetched values were activated.
     */
    public Task<Boolean> fetchAndActivate() {
        return Tasks.forResult(false);
    }

    public boolean getBoolean(String key) {
        String value = defaults.get(key);
        return value != null && value.matches("(?i)1|true|t|yes|y|on");
    }

    public long getLong(String key) {
        try {
            return Long.parseLong(defaults.get(key));
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public String getString(String key) {
        String value = defaults.get(key);
        return value == null ? "" : value;
    }
}
