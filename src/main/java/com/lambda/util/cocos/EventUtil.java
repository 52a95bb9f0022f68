/*
 * Starts the event-tracking and Adjust SDKs at app startup, using credentials read through
 * MateData. It is called from CocosUtilContentProvider.onCreate, and a missing key skips the
 * matching SDK instead of failing.
 */
package com.lambda.util.cocos;

import android.content.Context;
import android.util.Log;

import com.lambda.common.event.Event;
import com.lambda.common.event.core.InitParam;
import com.lambda.common.event.utils.AdjustHelper;

public final class EventUtil {

    /**
     * Eager singleton; the class keeps no state of its own.
     */
    public static final EventUtil INSTANCE = new EventUtil();

    private EventUtil() {
    }

    // Reads BASE_URL, SECRET_KEY and ADJUST_KEY from the <meta-data> entries
    // of the manifest's <application>; each SDK is only initialized when its keys are present.
    public final void init(Context context) {
        MateData mateData = MateData.INSTANCE;
        String baseUrl = mateData.getStringByKey(context, CocosUtil.KEY_BASE_URL);
        String secretKey = mateData.getStringByKey(context, CocosUtil.KEY_SECRET_KEY);
        // Both values are required together; with only one present, Event.init is skipped
        // entirely.
        if (baseUrl != null && secretKey != null) {
            // Set before Event.init so the option is already in place when the SDK starts.
            Event.INSTANCE.setUseHmsInstallReferrer(false);
            Event.init(new InitParam.Builder(baseUrl, secretKey).build());
            Log.d(CocosUtil.TAG, "init event sdk success!!");
        }

        // Checked independently, so Adjust can start even when the event SDK was skipped.
        String adjustKey = mateData.getStringByKey(context, CocosUtil.KEY_ADJUST_KEY);
        if (adjustKey != null) {
            AdjustHelper.INSTANCE.initSDK(context, adjustKey);
            Log.d(CocosUtil.TAG, "init adjust sdk success!!");
        }
    }
}
