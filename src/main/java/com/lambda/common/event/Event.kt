/*
 * Serves as the process-wide entry point for event tracking: callers initialise once, may set an
 * Action, then log named events and ad revenue, all forwarded to EventHelper. The String overloads
 * take JSON text, parse it into a map and convert it to the arguments of the Bundle or
 * parameter-list overloads. isInit is the only guard: logEvent refuses to run before init, and
 * repeated init calls are ignored.
 */
package com.lambda.common.event

import android.os.Bundle
import androidx.core.os.bundleOf
import com.lambda.common.event.core.Action
import com.lambda.common.event.core.InitParam
import com.lambda.common.event.utils.EventHelper
import com.blankj.utilcode.util.GsonUtils
import java.io.Serializable
import java.util.concurrent.atomic.AtomicBoolean

object Event {

    /**
     * Set to true by the first init call and never reset.
     */
    private val isInit = AtomicBoolean()

    var logAdjustEvent: Function2<*, *, *>? = null

    var isDebug: Boolean = false

    var useHmsInstallReferrer = true

    @JvmStatic
    fun init(param: InitParam) {
        // getAndSet lets only the first caller reach EventHelper.init, even when several threads
        // call init at once; later calls return without effect.
        if (isInit.getAndSet(true)) return
        EventHelper.init(param)
    }

    @JvmStatic
    fun init(initParam: String) {
        val params = GsonUtils.fromJson<Map<String, Any>>(initParam, GsonUtils.getMapType(String::class.java, Any::class.java))
        // A missing or null base_url or secret_key becomes an empty string; a non-string value
        // fails the cast with ClassCastException.
        init(
            InitParam.Builder(
                params["base_url"] as String? ?: "",
                params["secret_key"] as String? ?: "",
            ).build()
        )
    }

    @JvmStatic
    fun setAction(action: Action) {
        EventHelper.setAction(action)
    }

    /*  ---------  logEvent   ---------   */
    @JvmStatic
    @JvmOverloads
    fun logEvent(eventName: String, bundle: Bundle = bundleOf(), isSync: Boolean = false) {
        // Both logEvent overloads end here, so logging before init throws
        // IllegalArgumentException.
        if (!isInit.get()) throw IllegalArgumentException("Event has not init!")
        EventHelper.logEvent(eventName, bundle, isSync)
    }

    @JvmStatic
    fun logEvent(eventName: String, eventParam: String) {
        val params = GsonUtils.fromJson<Map<*, *>>(eventParam, GsonUtils.getMapType(String::class.java, Any::class.java))
        val bundle = bundleOf()
        params.forEach {
            // Keys must be strings and each non-null value must be Serializable, otherwise the
            // cast throws ClassCastException; null values are stored as null.
            bundle.putSerializable(it.key as String, it.value as Serializable?)
        }
        logEvent(eventName, bundle)
    }

    /*  ---------  onAdRevenuePaid   ---------   */
    @JvmStatic
    @JvmOverloads
    fun onAdRevenuePaid(
        source: String,
        revenue: Double,
        currency: String,
        networkName: String? = null,
        adUnitId: String? = null,
        placement: String? = null,
        adFormat: String? = null,
        precisionType: Int? = null
    ) {
        EventHelper.onAdRevenuePaid(source, revenue, currency, networkName, adUnitId, placement, adFormat, precisionType)
    }

    @JvmStatic
    fun onAdRevenuePaid(eventParam: String) {
        val params = GsonUtils.fromJson<Map<String, Any>>(
            eventParam,
            GsonUtils.getMapType(
                String::class.java,
                Any::class.java
            )
        )
        // Absent fields get defaults. networkName falls back to "" rather than null. A revenue or
        // precision_type that does not parse as a number throws NumberFormatException. JSON numbers
        // arrive as Double, so precision_type goes through toDouble before toInt.
        onAdRevenuePaid(
            source = params["source"]?.toString() ?: "applovin_max_sdk",
            revenue = params["revenue"]?.toString()?.toDouble() ?: 0.0,
            currency = params["currency"]?.toString() ?: "USD",
            networkName = params["network_name"]?.toString() ?: "",
            adUnitId = params["ad_unit_id"]?.toString(),
            placement = params["placement"]?.toString(),
            adFormat = params["ad_format"]?.toString(),
            precisionType = params["precision_type"]?.toString()?.toDouble()?.toInt() ?: 0,
        )
    }
}
