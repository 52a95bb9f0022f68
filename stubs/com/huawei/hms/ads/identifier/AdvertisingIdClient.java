// Stand-in for Huawei HMS's advertising id client (not served here): answers as HMS Core does, with
// an OAID made once and kept in preferences, ad tracking not limited.
package com.huawei.hms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public final class AdvertisingIdClient {

    private static final String KEY_OAID = "oaid";

    private AdvertisingIdClient() {
    }

    public static synchronized Info getAdvertisingIdInfo(Context context) throws IOException {
        SharedPreferences preferences =
                context.getSharedPreferences("hms_ads_identifier_stand_in", Context.MODE_PRIVATE);
        String id = preferences.getString(KEY_OAID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_OAID, id).apply();
        }
        return new Info(id, false);
    }

    public static final class Info {
        private final String id;
        private final boolean limitAdTrackingEnabled;

        private Info(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }
}
