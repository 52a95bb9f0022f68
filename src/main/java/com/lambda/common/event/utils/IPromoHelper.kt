package com.lambda.common.event.utils

/**
 * The attribution that a promo helper (Adjust or the back end's conversion call) has stored.
 */
interface IPromoHelper {
    fun getAttributed(): Boolean

    fun getAttributedType(): String

    fun getPromoSource(): String

    fun getPromoCampaign(): String

    fun getPromoCampaignId(): String

    fun getPromoAdgroup(): String

    fun getPromoAdgroupId(): String

    fun getPromoAd(): String

    fun getPromoMsg(): String

    fun getPromoCreative(): String

    fun getPromoNetworkType(): String

    fun getPromoSdkTimestamp(): Long
}
