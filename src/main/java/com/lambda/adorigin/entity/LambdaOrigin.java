/*
 * Holds the back end's attribution answer as Gson fills it: each private field is bound by its
 * SerializedName to one JSON key. There are no setters, so the values come only from
 * deserialization. A key missing from the JSON leaves its field null.
 */
package com.lambda.adorigin.entity;

import com.google.gson.annotations.SerializedName;

/**
 * The attribution that the back end derived for this install; any field may be null.
 */
public final class LambdaOrigin {

    /**
     * A boxed Boolean, so an absent key reads as null rather than false; unboxing it without a
     * check throws NullPointerException.
     */
    @SerializedName("attributed")
    private Boolean attributed;

    /**
     * The attribute type and every promo field are plain strings from the JSON, and any of them
     * may be null.
     */
    @SerializedName("attribute_type")
    private String attributeType;

    @SerializedName("promo_source")
    private String promoSource;

    @SerializedName("promo_campaign")
    private String promoCampaign;

    @SerializedName("promo_campaign_id")
    private String promoCampaignId;

    @SerializedName("promo_adgroup")
    private String promoAdgroup;

    @SerializedName("promo_adgroup_id")
    private String promoAdgroupId;

    @SerializedName("promo_creative")
    private String promoCreative;

    @SerializedName("promo_ad")
    private String promoAd;

    @SerializedName("promo_msg")
    private String promoMsg;

    @SerializedName("promo_network_type")
    private String promoNetworkType;

    /**
     * A boxed Long for the same reason; an absent key gives null, which must be checked before
     * unboxing.
     */
    @SerializedName("promo_srv_timestamp")
    private Long promoSrvTimestamp;

    public Boolean getAttributed() {
        return attributed;
    }

    public String getAttributeType() {
        return attributeType;
    }

    public String getPromoSource() {
        return promoSource;
    }

    public String getPromoCampaign() {
        return promoCampaign;
    }

    public String getPromoCampaignId() {
        return promoCampaignId;
    }

    public String getPromoAdgroup() {
        return promoAdgroup;
    }

    public String getPromoAdgroupId() {
        return promoAdgroupId;
    }

    public String getPromoCreative() {
        return promoCreative;
    }

    public String getPromoAd() {
        return promoAd;
    }

    public String getPromoMsg() {
        return promoMsg;
    }

    public String getPromoNetworkType() {
        return promoNetworkType;
    }

    public Long getPromoSrvTimestamp() {
        return promoSrvTimestamp;
    }
}
