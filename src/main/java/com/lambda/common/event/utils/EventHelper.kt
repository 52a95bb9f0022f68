package com.lambda.common.event.utils

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.core.os.bundleOf
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustAdRevenue
import com.blankj.utilcode.util.Utils
import com.lambda.common.event.core.Action
import com.lambda.common.event.core.AppEvent
import com.lambda.common.event.core.AppEventQueue
import com.lambda.common.event.core.AutomaticAnalyticsLogger
import com.lambda.common.event.core.InitParam
import com.lambda.common.event.core.ScreenInfo
import com.lambda.common.event.core.SessionInfo

/**
 * The work behind Event: keeps the InitParam, starts the install referrer, attribution and the
 * automatic events, and hands each logged event to the Action and the queue.
 */
object EventHelper {

    /**
     * A session idle for longer than this ends, and the next resume starts a new one.
     */
    const val SESSION_TIMEOUT_MILLIS = 30 * 60 * 1000L

    /**
     * Category of the app's own events; the automatic ones are 1.
     */
    private const val CAT_CUSTOM = 0

    @Volatile
    var param: InitParam? = null
        private set

    private var action: Action? = null

    private var session: SessionInfo? = null

    private var screen: ScreenInfo? = null

    fun init(param: InitParam) {
        this.param = param
        val application = Utils.getApp()
        ReferrerHelper.INSTANCE.init(application)
        application.registerActivityLifecycleCallbacks(lifecycleCallbacks)
        AutomaticAnalyticsLogger.INSTANCE.logAppInstallEvent()
        // EventUtil starts Adjust right after Event.init, so the choice waits for the main
        // thread's next turn; the queue holds every event until that helper has started.
        Handler(Looper.getMainLooper()).post {
            if (!AdjustHelper.isAdjustAvailable()) {
                AdOriginHelper.INSTANCE.initSDK(application)
            }
            AppEventQueue.start(param)
        }
    }

    fun setAction(action: Action) {
        this.action = action
    }

    fun logEvent(eventName: String, bundle: Bundle, isSync: Boolean) {
        val event = AppEvent(cat = CAT_CUSTOM, event = eventName, bundle = bundle)
        action?.onEvent(eventName, bundle)
        AppEventQueue.add(event, isSync)
    }

    fun onAdRevenuePaid(
        source: String,
        revenue: Double,
        currency: String,
        networkName: String?,
        adUnitId: String?,
        placement: String?,
        adFormat: String?,
        precisionType: Int?,
    ) {
        if (AdjustHelper.isAdjustAvailable()) {
            Adjust.trackAdRevenue(AdjustAdRevenue(source).apply {
                setRevenue(revenue, currency)
                setAdRevenueNetwork(networkName)
                setAdRevenueUnit(adUnitId)
                setAdRevenuePlacement(placement)
            })
        }
        logEvent(
            "AdRevenue",
            bundleOf(
                "source" to source,
                "revenue" to revenue,
                "currency" to currency,
                "network_name" to networkName,
                "ad_unit_id" to adUnitId,
                "placement" to placement,
                "ad_format" to adFormat,
                "precision_type" to precisionType,
            ),
            false
        )
    }

    /**
     * A resume continues the session in memory or on disk unless it has been idle for longer than
     * the timeout; then that session ends and a new one starts.
     */
    private fun onResumed(activity: Activity) {
        val now = System.currentTimeMillis()
        val previous = screen
        val current = ScreenInfo(
            name = activity.javaClass.simpleName,
            title = activity.title?.toString(),
            uri = activity.intent?.dataString,
            preId = previous?.id,
            preName = previous?.name,
            preTitle = previous?.title,
        )
        screen = current
        var active = session ?: SessionInfo.getStoredSessionInfo()
        if (active == null || now - active.sessionLastEventTime > SESSION_TIMEOUT_MILLIS) {
            if (active != null) {
                AutomaticAnalyticsLogger.INSTANCE.logSessionEnd(active, previous ?: ScreenInfo(id = null))
                SessionInfo.clearSavedSessionFromDisk()
            }
            active = SessionInfo(isResumeFromBackground = session != null)
            AutomaticAnalyticsLogger.INSTANCE.logSessionStart(active, current)
        }
        session = active
        active.sessionLastEventTime = now
        active.writeSessionToDisk()
    }

    /**
     * Leaving a screen logs its view with its duration and keeps the session's last event time.
     */
    private fun onPaused() {
        val active = session ?: return
        screen?.let { AutomaticAnalyticsLogger.INSTANCE.logScreenView(active, it) }
        active.sessionLastEventTime = System.currentTimeMillis()
        active.writeSessionToDisk()
    }

    private val lifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

        override fun onActivityStarted(activity: Activity) {}

        override fun onActivityResumed(activity: Activity) = onResumed(activity)

        override fun onActivityPaused(activity: Activity) = onPaused()

        override fun onActivityStopped(activity: Activity) {}

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

        override fun onActivityDestroyed(activity: Activity) {}
    }
}
