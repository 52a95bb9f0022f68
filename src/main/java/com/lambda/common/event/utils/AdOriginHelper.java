/*
 * Stores ad attribution ("promo") data through Preference delegates and decides when events may be
 * sent. initSDK records the first request time, then starts AdOriginSdk unless attribution is
 * already stored. The SDK callback passes each non-null LambdaOrigin to updatePromo, which
 * overwrites every stored field only when the origin's server timestamp is newer than the stored
 * one. sendAppInstall and sendOther return true once a promo source is known or once enough time
 * has passed since that first request. The public getters read back the stored values.
 */
package com.lambda.common.event.utils;

import android.app.Application;
import android.os.Bundle;

import com.lambda.adorigin.AdOriginSdk;
import com.lambda.adorigin.entity.InitParams;
import com.lambda.adorigin.entity.LambdaOrigin;
import com.lambda.adorigin.internal.SdkInternal;
import com.lambda.common.event.Event;
import com.lambda.common.http.Preference;
import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.LogUtils;

import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

public final class AdOriginHelper implements IPromoHelper {

    public static final AdOriginHelper INSTANCE = new AdOriginHelper();

    private AdOriginHelper() {
    }

    /**
     * 2 * 60 * 1000 = 120,000 ms (two minutes) for the install gate; the next line is 30,000 ms
     * (thirty seconds) for every other event.
     */
    private static final long TIMEOUT_APP_INSTALL = 2 * 60 * 1000L;
    private static final long TIMEOUT_OTHER = 30 * 1000L;

    // Property references handed to the Preference delegates
    static final KProperty[] delegatedProperties = {
            Reflection.mutableProperty1(new MutablePropertyReference1Impl(AdOriginHelper.class,
                    "mPromoSource", "getMPromoSource()Ljava/lang/String;", 0)),
            Reflection.mutableProperty1(new MutablePropertyReference1Impl(AdOriginHelper.class,
                    "mPromoCampaign", "getMPromoCampaign()Ljava/lang/String;", 0)),
            Reflection.mutableProperty1(new MutablePropertyReference1Impl(AdOriginHelper.class,
                    "mPromoAdgroup", "getMPromoAdgroup()Ljava/lang/String;", 0)),
            Reflection.mutableProperty1(new MutablePropertyReference1Impl(AdOriginHelper.class,
                    "mPromoCreative", "getMPromoCreative()Ljava/lang/String;", 0)),
            Reflection.mutableProperty1(new MutablePropertyReference1Impl(AdOriginHelper.class,
                    "mPromoCampaignId", "getMPromoCampaignId()Ljava/lang/String;", 0)),
            Reflection.mutableProperty1(new MutablePropertyReference1Impl(AdOriginHelper.class,
                    "mPromoAdgroupId", "getMPromoAdgroupId()Ljava/lang/String;", 0)),
            Reflection.mutableProperty1(new MutablePropertyReference1Impl(AdOriginHelper.class,
                    "mPromoMsg", "getMPromoMsg()Ljava/lang/String;", 0)),
            Reflection.mutableProperty1(new MutablePropertyReference1Impl(AdOriginHelper.class,
                    "mPromoAd", "getMPromoAd()Ljava/lang/String;", 0)),
            Reflection.mutableProperty1(new MutablePropertyReference1Impl(AdOriginHelper.class,
                    "mPromoNetworkType", "getMPromoNetworkType()Ljava/lang/String;", 0)),
            Reflection.mutableProperty1(new MutablePropertyReference1Impl(AdOriginHelper.class,
                    "mPromoSdkTimestamp", "getMPromoSdkTimestamp()J", 0)),
            Reflection.mutableProperty1(new MutablePropertyReference1Impl(AdOriginHelper.class,
                    "mAttributed", "getMAttributed()Z", 0)),
            Reflection.mutableProperty1(new MutablePropertyReference1Impl(AdOriginHelper.class,
                    "mAttributeType", "getMAttributeType()Ljava/lang/String;", 0)),
            Reflection.mutableProperty1(new MutablePropertyReference1Impl(AdOriginHelper.class,
                    "promoRequestMillis", "getPromoRequestMillis()J", 0))};

    /**
     * Each Preference is paired with a delegatedProperties entry by position: 0 source, 1
     * campaign, 2 adgroup, 3 creative, 4 campaign id, 5 adgroup id, 6 msg, 7 ad, 8 network type, 9
     * SDK timestamp, 10 attributed, 11 attribute type, 12 request millis. The defaults carry
     * meaning: an empty source means no attribution yet, a request time of 0 means initSDK has not
     * run, and an SDK timestamp of 0 lets any positive server timestamp win.
     */
    private static final Preference mPromoSource = new Preference<>(
            "ad_origin_promo_source", "");
    private static final Preference mPromoCampaign = new Preference<>(
            "ad_origin_promo_campaign", "");
    private static final Preference mPromoAdgroup = new Preference<>(
            "ad_origin_promo_adgroup", "");
    private static final Preference mPromoCreative = new Preference<>(
            "ad_origin_promo_creative", "");
    private static final Preference mPromoCampaignId = new Preference<>(
            "ad_origin_promo_campaign_id", "");
    private static final Preference mPromoAdgroupId = new Preference<>(
            "ad_origin_promo_adgroup_id", "");
    private static final Preference mPromoMsg = new Preference<>(
            "ad_origin_promo_msg", "");
    private static final Preference mPromoAd = new Preference<>(
            "ad_origin_promo_ad", "");
    private static final Preference mPromoNetworkType = new Preference<>(
            "ad_origin_promo_network_type", "");
    private static final Preference mPromoSdkTimestamp = new Preference<>(
            "ad_origin_promo_sdk_timestamp", 0L);
    private static final Preference mAttributed = new Preference<>(
            "ad_origin_attributed", false);
    private static final Preference mAttributeType = new Preference<>(
            "ad_origin_attribute_type", "");
    private static final Preference promoRequestMillis = new Preference<>(
            "ad_origin_promo_request_millis", 0L);

    /**
     * Each accessor passes a fixed index into delegatedProperties. The index must match that
     * property's position in the array, so reordering the array means updating every accessor.
     */
    private String getMAttributeType() {
        // The raw Preference returns Object, so each getter casts to the type of that Preference's
        // default.
        return (String) mAttributeType.getValue(this,
                delegatedProperties[11]);
    }

    private boolean getMAttributed() {
        return (Boolean) mAttributed.getValue(this,
                delegatedProperties[10]);
    }

    private String getMPromoAd() {
        return (String) mPromoAd.getValue(this,
                delegatedProperties[7]);
    }

    private String getMPromoAdgroup() {
        return (String) mPromoAdgroup.getValue(this,
                delegatedProperties[2]);
    }

    private String getMPromoAdgroupId() {
        return (String) mPromoAdgroupId.getValue(this,
                delegatedProperties[5]);
    }

    private String getMPromoCampaign() {
        return (String) mPromoCampaign.getValue(this,
                delegatedProperties[1]);
    }

    private String getMPromoCampaignId() {
        return (String) mPromoCampaignId.getValue(this,
                delegatedProperties[4]);
    }

    private String getMPromoCreative() {
        return (String) mPromoCreative.getValue(this,
                delegatedProperties[3]);
    }

    private String getMPromoMsg() {
        return (String) mPromoMsg.getValue(this,
                delegatedProperties[6]);
    }

    private String getMPromoNetworkType() {
        return (String) mPromoNetworkType.getValue(
                this, delegatedProperties[8]);
    }

    private long getMPromoSdkTimestamp() {
        // The long values are read through Number.longValue() rather than a direct cast to Long.
        return ((Number) mPromoSdkTimestamp.getValue(this,
                delegatedProperties[9])).longValue();
    }

    private String getMPromoSource() {
        return (String) mPromoSource.getValue(this,
                delegatedProperties[0]);
    }

    private long getPromoRequestMillis() {
        return ((Number) promoRequestMillis.getValue(this,
                delegatedProperties[12])).longValue();
    }

    private void setMAttributeType(String value) {
        mAttributeType.setValue(this,
                delegatedProperties[11], value);
    }

    private void setMAttributed(boolean value) {
        mAttributed.setValue(this,
                delegatedProperties[10], value);
    }

    private void setMPromoAd(String value) {
        mPromoAd.setValue(this,
                delegatedProperties[7], value);
    }

    private void setMPromoAdgroup(String value) {
        mPromoAdgroup.setValue(this,
                delegatedProperties[2], value);
    }

    private void setMPromoAdgroupId(String value) {
        mPromoAdgroupId.setValue(this,
                delegatedProperties[5], value);
    }

    private void setMPromoCampaign(String value) {
        mPromoCampaign.setValue(this,
                delegatedProperties[1], value);
    }

    private void setMPromoCampaignId(String value) {
        mPromoCampaignId.setValue(this,
                delegatedProperties[4], value);
    }

    private void setMPromoCreative(String value) {
        mPromoCreative.setValue(this,
                delegatedProperties[3], value);
    }

    private void setMPromoMsg(String value) {
        mPromoMsg.setValue(this,
                delegatedProperties[6], value);
    }

    private void setMPromoNetworkType(String value) {
        mPromoNetworkType.setValue(this,
                delegatedProperties[8], value);
    }

    private void setMPromoSdkTimestamp(long value) {
        mPromoSdkTimestamp.setValue(this,
                delegatedProperties[9], value);
    }

    private void setMPromoSource(String value) {
        mPromoSource.setValue(this,
                delegatedProperties[0], value);
    }

    private void setPromoRequestMillis(long value) {
        promoRequestMillis.setValue(this,
                delegatedProperties[12], value);
    }

    /**
     * The IPromoHelper getters below only return the stored values; before any update they give
     * the defaults "", 0 or false.
     */
    @Override
    public boolean getAttributed() {
        return getMAttributed();
    }

    @Override
    public String getAttributedType() {
        return getMAttributeType();
    }

    @Override
    public String getPromoAd() {
        return getMPromoAd();
    }

    @Override
    public String getPromoAdgroup() {
        return getMPromoAdgroup();
    }

    @Override
    public String getPromoAdgroupId() {
        return getMPromoAdgroupId();
    }

    @Override
    public String getPromoCampaign() {
        return getMPromoCampaign();
    }

    @Override
    public String getPromoCampaignId() {
        return getMPromoCampaignId();
    }

    @Override
    public String getPromoCreative() {
        return getMPromoCreative();
    }

    @Override
    public String getPromoMsg() {
        return getMPromoMsg();
    }

    @Override
    public String getPromoNetworkType() {
        return getMPromoNetworkType();
    }

    @Override
    public long getPromoSdkTimestamp() {
        return getMPromoSdkTimestamp();
    }

    @Override
    public String getPromoSource() {
        return getMPromoSource();
    }

    public void initSDK(Application application) {
        // The first request time is written only while it is still 0, so later calls keep the
        // earliest time for the send gates to measure from.
        if (getPromoRequestMillis() == 0) {
            setPromoRequestMillis(System.currentTimeMillis());
        }
        // This runs after the request time is recorded, so the gates still have a start time even
        // when the SDK is skipped because attribution was stored earlier.
        if (getMAttributed()) {
            return;
        }
        // EventHelper.INSTANCE.getParam() must already return an InitParam here; base URL and
        // secret key come from it, and debug is fixed to false.
        InitParams params = new InitParams.Builder()
                .setBaseUrl(EventHelper.INSTANCE.getParam().getBaseUrl())
                .setSecretKey(EventHelper.INSTANCE.getParam().getSecretKey())
                .setIsDebug(false).build();
        AdOriginSdk.init(application, params, new SdkInternal.CallBack() {
            @Override
            public void event(String name, Bundle bundle) {
                // SDK events are not forwarded
            }

            @Override
            public void onLambdaCallBack(LambdaOrigin origin) {
                // A null origin is dropped here, which matters because updatePromo dereferences
                // its argument without a check.
                if (origin != null) {
                    AdOriginHelper.INSTANCE.updatePromo(origin);
                }
            }
        });
    }

    public boolean sendAppInstall() {
        // Worked example with an empty source: request time 1,000,000 and now 1,100,000 give
        // 100,000 ms elapsed, which is not greater than 120,000, so this returns false. If the
        // request time is still 0, the elapsed value equals the current epoch time, so the method
        // returns true.
        boolean isPromoSourceValid = getMPromoSource().length() > 0;
        return isPromoSourceValid || (System.currentTimeMillis() - getPromoRequestMillis() > TIMEOUT_APP_INSTALL);
    }

    public boolean sendOther() {
        // Same rule with a 30,000 ms limit; in the example above 100,000 > 30,000, so this returns
        // true while sendAppInstall still returns false.
        boolean isPromoSourceValid = getMPromoSource().length() > 0;
        return isPromoSourceValid || (System.currentTimeMillis() - getPromoRequestMillis() > TIMEOUT_OTHER);
    }

    public void updatePromo(LambdaOrigin lambdaOrigin) {
        // A null server timestamp counts as 0, and the test is strictly greater, so such an origin
        // never replaces stored data. Example: with 500 stored, an incoming 600 overwrites all
        // fields, while an incoming 500 is ignored.
        if ((lambdaOrigin.getPromoSrvTimestamp() == null
                ? 0L : lambdaOrigin.getPromoSrvTimestamp()) > getMPromoSdkTimestamp()) {
            setMPromoSdkTimestamp(lambdaOrigin.getPromoSrvTimestamp() == null
                    ? 0L : lambdaOrigin.getPromoSrvTimestamp());
            // Each null string from the origin is stored as "", so the length() checks in the send
            // gates never see null.
            setMPromoSource(lambdaOrigin.getPromoSource() == null
                    ? "" : lambdaOrigin.getPromoSource());
            setMPromoCampaign(lambdaOrigin.getPromoCampaign() == null
                    ? "" : lambdaOrigin.getPromoCampaign());
            setMPromoAdgroup(lambdaOrigin.getPromoAdgroup() == null
                    ? "" : lambdaOrigin.getPromoAdgroup());
            setMPromoCreative(lambdaOrigin.getPromoCreative() == null
                    ? "" : lambdaOrigin.getPromoCreative());
            setMPromoCampaignId(lambdaOrigin.getPromoCampaignId() == null
                    ? "" : lambdaOrigin.getPromoCampaignId());
            setMPromoAdgroupId(lambdaOrigin.getPromoAdgroupId() == null
                    ? "" : lambdaOrigin.getPromoAdgroupId());
            setMPromoMsg(lambdaOrigin.getPromoMsg() == null
                    ? "" : lambdaOrigin.getPromoMsg());
            setMPromoAd(lambdaOrigin.getPromoAd() == null
                    ? "" : lambdaOrigin.getPromoAd());
            setMPromoNetworkType(lambdaOrigin.getPromoNetworkType() == null
                    ? "" : lambdaOrigin.getPromoNetworkType());
            // Attribution only moves from false to true: once stored true it stays true, and
            // Boolean.TRUE.equals treats a null origin value as false.
            if (!getMAttributed()) {
                setMAttributed(Boolean.TRUE.equals(lambdaOrigin.getAttributed()));
            }
            // The attribute type, unlike the attributed flag, is replaced on every accepted
            // update, even with an empty string.
            setMAttributeType(lambdaOrigin.getAttributeType() == null
                    ? "" : lambdaOrigin.getAttributeType());
            // In debug mode the whole accepted origin is logged as JSON under Event's simple class
            // name.
            if (Event.INSTANCE.isDebug()) {
                LogUtils.dTag(
                        Event.class.getSimpleName(),
                        "upload promo: " + GsonUtils.toJson(lambdaOrigin));
            }
        }
    }

}
