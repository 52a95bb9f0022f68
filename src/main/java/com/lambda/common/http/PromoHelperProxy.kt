package com.lambda.common.http

import com.lambda.common.event.utils.AdOriginHelper
import com.lambda.common.event.utils.AdjustHelper
import com.lambda.common.event.utils.IPromoHelper

/**
 * Answers from the helper in use: Adjust once the app started it with its key, else the back end's
 * conversion call.
 */
object PromoHelperProxy {

    private val helper: IPromoHelper
        get() = if (AdjustHelper.isAdjustAvailable()) AdjustHelper else AdOriginHelper.INSTANCE

    fun getAttributedType(): String = helper.getAttributedType()

    fun getPromoSource(): String = helper.getPromoSource()

    fun getPromoCampaign(): String = helper.getPromoCampaign()

    fun getPromoCampaignId(): String = helper.getPromoCampaignId()

    fun getPromoAdgroup(): String = helper.getPromoAdgroup()

    fun getPromoAdgroupId(): String = helper.getPromoAdgroupId()

    fun getPromoAd(): String = helper.getPromoAd()

    fun getPromoMsg(): String = helper.getPromoMsg()

    fun getPromoCreative(): String = helper.getPromoCreative()

    fun getPromoNetworkType(): String = helper.getPromoNetworkType()

    /**
     * Whether the AppInstall event may be uploaded: attributed, or the wait for attribution is over.
     */
    fun sendAppInstall(): Boolean =
        if (AdjustHelper.isAdjustAvailable()) AdjustHelper.sendAppInstall() else AdOriginHelper.INSTANCE.sendAppInstall()

    /**
     * The same gate for every other event, with its shorter wait.
     */
    fun sendOther(): Boolean =
        if (AdjustHelper.isAdjustAvailable()) AdjustHelper.sendOther() else AdOriginHelper.INSTANCE.sendOther()
}
