/*
 * Gives package-private static helpers for logging through Android Log, reading Firebase Remote
 * Config values through FirebaseUtil, and reporting events through the Event SDK. Config reads
 * return fetched values only after CocosUtilContentProvider has run FirebaseUtil.init; before that
 * they fall back to defaults.
 */
package com.lambda.util.cocos;

import android.util.Log;

import androidx.annotation.Keep;

import com.lambda.common.event.Event;

@Keep
public class CocosUtil {

    static String TAG = "CocosUtil";

    /**
     * Manifest meta-data key names that EventUtil looks up at startup.
     */
    static String KEY_BASE_URL = "BASE_URL";
    static String KEY_SECRET_KEY = "SECRET_KEY";
    static String KEY_ADJUST_KEY = "ADJUST_KEY";

    // ------------ Log ---------------//

    static void d(String tag, String message) {
        Log.d(tag, message);
    }

    static void e(String tag, String message) {
        Log.e(tag, message);
    }

    static void w(String tag, String message) {
        Log.w(tag, message);
    }


    // ------------ Firebase Remote Config ---------------//

    static boolean getFirebaseConfigBool(String key) {
        return FirebaseUtil.getBool(key);
    }

    static String getFirebaseConfigString(String key) {
        return FirebaseUtil.getString(key);
    }

    static int getFirebaseConfigLong(String key) {
        try {
            // toIntExact throws when the long does not fit an int, so a value such as 3000000000
            // returns 0, the same as a missing key.
            return Math.toIntExact(FirebaseUtil.getLong(key));
        } catch (Exception e) {
            return 0;
        }
    }

    // ------------ Event Tracking ---------------//

    static void logEvent(String eventName, String eventValue) {
        Event.logEvent(eventName, eventValue);
    }
}
