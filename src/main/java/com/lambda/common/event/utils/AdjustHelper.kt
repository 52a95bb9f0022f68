/*
 * Wraps the Adjust SDK: it starts tracking once and keeps the latest attribution in
 * Preference-backed fields that the IPromoHelper getters read. initSDK configures Adjust and
 * registers an attribution callback that overwrites the promo and cost fields and forwards them as
 * a Bundle to the listener from setAttributionListener. It then reports a session start and
 * attaches the device id as session parameters. sendAppInstall and sendOther let callers proceed
 * only after init, and then only once a source exists or a wait has passed. setDebug affects setup
 * only if called before initSDK.
 */
package com.lambda.common.event.utils

import android.content.Context
import android.os.Bundle

import androidx.core.os.bundleOf

import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustConfig
import com.adjust.sdk.AdjustEvent
import com.adjust.sdk.AdjustFactory
import com.adjust.sdk.LogLevel
import com.lambda.common.event.Event
import com.lambda.common.http.Global
import com.lambda.common.http.Preference
import com.blankj.utilcode.util.LogUtils

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Промо хелпер
 */
object AdjustHelper : IPromoHelper {

    private const val TAG = "AdjustHelper"
    /**
     * Wait limits in milliseconds: 2 minutes for install events and 30 seconds for the others.
     */
    private const val TIMEOUT_APP_INSTALL = 1000 * 60 * 2L
    private const val TIMEOUT_OTHER = 1000 * 30L

    /**
     * Backed by Preference, so values persist across restarts, and getAttributed stays true once a
     * non-empty network has been stored.
     */
    private var mPromoSource: String by Preference("promo_source", "")
    private var mPromoCampaign: String by Preference("promo_campaign", "")
    private var mPromoAdgroup: String by Preference("promo_adgroup", "")
    private var mPromoCreative: String by Preference("promo_creative", "")
    private var mPromoNetwork: String by Preference("promo_network", "")

    private var mPromoSdkTimestamp: Long by Preference("promo_sdk_timestamp", 0L)

    private var costType: String by Preference("cost_type", "")
    private var costCurrency: String by Preference("cost_currency", "")
    private var costAmount: Double by Preference("cost_amount", 0.0)

    /**
     * Set only while still 0, so both timeouts count from the first initSDK call that ever ran,
     * not from each start.
     */
    private var promoRequestMillis: Long by Preference("promo_request_millis", 0L)

    private var isDebug = false

    private val isInit = AtomicBoolean()

    private var attributionListener: ((Bundle?) -> Unit)? = null



    override fun getAttributedType(): String = "adjust-sdk"

    override fun getAttributed(): Boolean = mPromoSource.isNotEmpty()

    override fun getPromoSource(): String = mPromoSource

    override fun getPromoCampaign(): String = mPromoCampaign

    override fun getPromoCampaignId(): String = ""

    override fun getPromoAdgroup(): String = mPromoAdgroup

    override fun getPromoAdgroupId(): String = ""

    override fun getPromoAd(): String = ""

    override fun getPromoMsg(): String = ""

    override fun getPromoCreative(): String = mPromoCreative

    override fun getPromoNetworkType(): String = mPromoNetwork

    override fun getPromoSdkTimestamp(): Long = mPromoSdkTimestamp


    fun initSDK(context: Context, token: String) {
        // getAndSet lets only the first call continue, even when calls come from several threads
        // at once.
        if (isInit.getAndSet(true)) {
            if (Event.isDebug) {
                LogUtils.dTag(TAG, "already init")
            }
            return
        }
        if (promoRequestMillis == 0L) {
            promoRequestMillis = System.currentTimeMillis()
        }
        val environment = if (isDebug) {
            AdjustConfig.ENVIRONMENT_SANDBOX
        } else {
            AdjustConfig.ENVIRONMENT_PRODUCTION
        }
        val config = AdjustConfig(context, token, environment)
        AdjustFactory.setLogger(AdjustILogger.INSTANCE)

        if (isDebug) {
            config.setLogLevel(LogLevel.DEBUG)
        }
        // A null attribution resets every field to empty or 0.0, and the network value is stored
        // both as the source and as the network type.
        config.setOnAttributionChangedListener { attribution ->
            mPromoSource = attribution?.network ?: ""
            mPromoCampaign = attribution?.campaign ?: ""
            mPromoAdgroup = attribution?.adgroup ?: ""
            mPromoCreative = attribution?.creative ?: ""
            mPromoNetwork = attribution?.network ?: ""
            mPromoSdkTimestamp = System.currentTimeMillis()

            costAmount = attribution?.costAmount ?: 0.0
            costType = attribution?.costType ?: ""
            costCurrency = attribution?.costCurrency ?: ""
            // Only a listener already set at callback time is told; earlier results remain only in
            // the fields.
            attributionListener?.invoke(
                bundleOf(
                    "promo_source" to mPromoSource,
                    "promo_campaign" to mPromoCampaign,
                    "promo_adgroup" to mPromoAdgroup,
                    "promo_creative" to mPromoCreative,
                    "promo_network" to mPromoNetwork,

                    "cost_type" to costType,
                    "cost_amount" to costAmount,
                    "cost_currency" to costCurrency,
                )
            )
        }
        config.setNeedsCost(true)
        Adjust.onCreate(config)
        Adjust.onResume()
        Adjust.trackEvent(AdjustEvent("SessionStart"))
        // The callback runs asynchronously and prefers a non-empty Google ad id; otherwise it uses
        // whatever id Global already holds, and a blank id adds no parameters.
        Adjust.getGoogleAdId(context) {
            if (!it.isNullOrEmpty()) {
                Global.setDid(it, "google")
            }
            val deviceId = Global.getDid()
            if (deviceId.isNotBlank()) {
                Adjust.addSessionPartnerParameter("um_did", deviceId)
                Adjust.addSessionPartnerParameter("um_did_type", Global.getDidType())

                Adjust.addSessionCallbackParameter("um_did", deviceId)
                Adjust.addSessionCallbackParameter("um_did_type", Global.getDidType())
            }
        }
    }

    fun isAdjustAvailable(): Boolean {
        return isInit.get()
    }

    fun sendAppInstall(): Boolean {
        if (!isAdjustAvailable()) {
            return false
        }
        // For example, with no source and a request stored at t=0 ms, this returns true only once
        // the current time exceeds 120000 ms.
        return mPromoSource.isNotEmpty() || (System.currentTimeMillis() - promoRequestMillis > TIMEOUT_APP_INSTALL)
    }

    fun sendOther(): Boolean {
        if (!isAdjustAvailable()) {
            return false
        }
        // Same rule with a 30000 ms limit, so other events wait less for attribution.
        return mPromoSource.isNotEmpty() || (System.currentTimeMillis() - promoRequestMillis > TIMEOUT_OTHER)
    }


    fun setAttributionListener(listener: ((Bundle?) -> Unit)?){
        attributionListener = listener
    }

    /**
     * Установить флаг debug
     * @param debug - флаг отладки
     */
    fun setDebug(debug: Boolean) {
        // Read only in initSDK, where it selects sandbox or production and debug logging; it is
        // separate from Event.isDebug, which gates the "already init" log.
        isDebug = debug
    }
}
