// Stand-in for Firebase Analytics (see FirebaseApp): the app instance id is made once and kept in
// preferences.
package com.google.firebase.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public final class FirebaseAnalytics {

    private static final String KEY_APP_INSTANCE_ID = "app_instance_id";

    private static FirebaseAnalytics instance;

    private final SharedPreferences preferences;

    private FirebaseAnalytics(Context context) {
        preferences = context.getSharedPreferences("firebase_analytics_stand_in", Context.MODE_PRIVATE);
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics(context.getApplicationContext());
        }
        return instance;
    }

    public synchronized Task<String> getAppInstanceId() {
        String id = preferences.getString(KEY_APP_INSTANCE_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString(KEY_APP_INSTANCE_ID, id).apply();
        }
        // The task is already complete when returned, whereas Firebase's getAppInstanceId answers
        // asynchronously, so listeners here run without waiting.
        return Tasks.forResult(id);
    }
}
