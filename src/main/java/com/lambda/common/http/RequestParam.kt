/*
 * Builds the signed query-parameter map sent with HTTP requests, filled with app, device, locale,
 * network and promotion attributes. A RequestParam is made only through its nested Builder, which
 * records optional overrides. buildParam then calls toMap, where each null override is replaced by
 * a value read at that moment from the device, the SDK utilities or the shared Global and
 * PromoHelperProxy objects. buildParam drops blank entries, merges the caller's params, signs the
 * key-sorted string with MD5 and secretKey, and optionally URL-encodes every value except the
 * sign. Because defaults are resolved on each call, two buildParam calls on one instance give
 * different rid and ts values unless those were set.
 */
package com.lambda.common.http

import android.content.res.Resources
import android.os.Build
import android.webkit.WebSettings
import com.adjust.sdk.Adjust
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.ConvertUtils
import com.blankj.utilcode.util.DeviceUtils
import com.blankj.utilcode.util.EncryptUtils
import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.Utils
import java.net.URLEncoder
import java.util.Locale
import java.util.TimeZone
import java.util.TreeMap
import java.util.UUID

/**
 * Each constructor property holds an override, and null means toMap computes the default. An empty
 * string set through the Builder is kept by toMap and then removed by buildParam's blank filter,
 * so that key is dropped rather than defaulted.
 */
class RequestParam private constructor(
    private val rid: String? = null,
    private val ts: String? = null,
    private val app: String? = null,
    private val avc: String? = null,
    private val did: String? = null,
    private val andid: String? = null,
    private val oaid: String? = null,
    private val adid: String? = null,
    private val sw: String? = null,
    private val lang: String? = null,
    private val os: String? = null,
    private val osv: String? = null,
    private val osvs: String? = null,
    private val mver: String? = null,
    private val mfr: String? = null,
    private val brand: String? = null,
    private val model: String? = null,
    private val sh: String? = null,
    private val so: String? = null,
    private val nt: String? = null,
    private val tzoff: String? = null,
    private val rf: String? = null,
    private val chn: String? = null,
    private val dl: String? = null,
    private val pvc: String? = null,
    private val uid: String? = null,
    private val dpi: String? = null,
    private val sign: String? = null,
    private val promoSource: String? = null,
    private val promoCampaign: String? = null,
    private val promoAdgroup: String? = null,
    private val promoAd: String? = null,
    private val promoCreative: String? = null,
    private val promoCampaignId: String? = null,
    private val promoAdgroupId: String? = null,
    private val promoNetworkType: String? = null,
    private val promoMsg: String? = null,
    private val attributeType: String? = null,
    private val cookies: String? = null,
    private val wua: String? = null,
    private val installVendor: String? = null,
    private val gmsDetected: String? = null,
    private val svc: String? = null,
    private val mmpId: String? = null,
    private val mmpType: String? = null,
    private val fo: String? = null,
    private val iavc: String? = null,
    private val installId: String? = null,
) {

    // Convenience form with no extra parameters and URL encoding on.
    fun buildParam(secretKey: String): Map<String, String> {
        return buildParam(mapOf(), secretKey)
    }

    // @JvmOverloads gives Java callers a variant without encode, which then encodes.
    @JvmOverloads
    fun buildParam(
        params: Map<String, String>,
        secretKey: String,
        encode: Boolean = true,
    ): Map<String, String> {
        // Blank values are filtered out before the caller's params are merged. Caller entries are
        // therefore kept even when blank, and they replace computed entries with the same key; for
        // example, passing ts=5 replaces the current time.
        val oParams = toMap()
            .filter { !it.value.isNullOrBlank() }
            .toMutableMap()
            .apply { putAll(params) }

        // TreeMap orders keys in natural String order, so the signed string does not depend on map
        // iteration order. For example, {b=2, a=1} yields "&a=1&b=2", and substring(1) below
        // strips the leading ampersand to give "a=1&b=2".
        val rowString = buildString {
            for ((k, v) in TreeMap(oParams)) {
                append("&").append(k).append("=").append(v)
            }
        }
        // MD5 signature over the key-sorted query string, keyed by secretKey
        val sign = EncryptUtils.encryptMD5ToString(rowString.substring(1), secretKey).lowercase(Locale.ENGLISH)

        // The sign is computed over the raw values and then added to the same mutable map. The
        // other values are replaced in place by their UTF-8 URL-encoded form when encode is true,
        // so a space becomes "+" and "/" becomes "%2F". The sign stays the lowercase hex digest.
        return oParams.apply {
            put("sign", sign)
            forEach { (k, v) ->
                if (k != "sign") put(k, if (encode) URLEncoder.encode(v, "UTF-8") else v)
            }
        }
    }

    // If reading WebView's default user agent throws any Exception, this falls back to the JVM
    // http.agent property, and to an empty string when that property is absent. An empty result is
    // later dropped by the blank filter.
    private fun getDefaultUserAgent(): String {
        return try {
            WebSettings.getDefaultUserAgent(Utils.getApp())
        } catch (e: Exception) {
            System.getProperty("http.agent") ?: ""
        }
    }

    // Asks the package manager which package installed this app. A null answer or any exception
    // gives "", which buildParam's blank filter drops, so install_vendor appears only when the
    // installer is known.
    private fun getInstallVendor(): String {
        return try {
            Utils.getApp().packageManager.getInstallerPackageName(Utils.getApp().packageName) ?: ""
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    // Resolves every field into a map of non-null Strings. Most keys take the override first, but
    // did_type, cookies, install_vendor, fo and iavc are always computed here. Many of these
    // lookups query system services, so every call repeats that work.
    private fun toMap(): Map<String, String> {
        var app = this.app ?: AppUtils.getAppPackageName()
        // Appends the suffix only when it is not already present, so it is never doubled. For
        // example, "com.example" with suffix ".debug" becomes "com.example.debug", and
        // "com.example.debug" stays unchanged.
        if (Global.packageNamesSuffix.isNotEmpty() && !app.endsWith(Global.packageNamesSuffix)) {
            app += Global.packageNamesSuffix
        }
        // Without overrides, rid is a fresh random UUID and ts is the current epoch time in
        // milliseconds.
        val rid = this.rid ?: UUID.randomUUID().toString()
        val ts = this.ts ?: System.currentTimeMillis().toString()
        val avc = this.avc ?: AppUtils.getAppVersionCode().toString()
        val did = this.did ?: Global.getDid(true)
        val andid = this.andid ?: DeviceUtils.getAndroidID()
        val oaid = this.oaid ?: ""
        val adid = this.adid ?: Adjust.getAdid()
        // Screen width in density-independent pixels via px2dp; for example, 1080 px at a density
        // scale of 3.0 gives 360. sh below is derived the same way from the screen height.
        val sw = this.sw ?: ConvertUtils.px2dp(ScreenUtils.getScreenWidth().toFloat()).toString()
        val lang = this.lang ?: Global.lang
        val os = this.os ?: "android"
        val osv = this.osv ?: DeviceUtils.getSDKVersionCode().toString()
        val osvs = this.osvs ?: DeviceUtils.getSDKVersionName().toString()
        val mver = this.mver ?: ""
        val mfr = this.mfr ?: DeviceUtils.getManufacturer()
        val brand = this.brand ?: Build.BRAND
        val model = this.model ?: DeviceUtils.getModel()
        val sh = this.sh ?: ConvertUtils.px2dp(ScreenUtils.getScreenHeight().toFloat()).toString()
        val so = this.so ?: if (ScreenUtils.isPortrait()) "portrait" else "landscape"
        // Drops the first eight characters of the network type enum name, so NETWORK_WIFI becomes
        // wifi. Lowercasing uses the English locale so the result does not vary with the device
        // language.
        val nt = this.nt ?: NetworkUtils.getNetworkType().name.substring(8).lowercase(Locale.ENGLISH)
        // Offset from UTC in whole hours
        val tzoff = this.tzoff ?: (TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60 / 60 / 1000).toString()
        // The tzoff value above uses integer division, which truncates toward zero: a +5:30 offset
        // (19,800,000 ms) gives 5, and -3:30 gives -3.
        val rf = this.rf ?: Global.referrer
        val chn = this.chn ?: ""
        val dl = this.dl ?: Global.dl
        val pvc = this.pvc ?: "2"
        val uid = this.uid ?: Global.getUid()
        // Reads densityDpi from the system Resources rather than from the app's own Resources.
        val dpi = this.dpi ?: Resources.getSystem().displayMetrics.densityDpi.toString()
        // Keys are snake_case for the promotion and install fields while the properties are
        // camelCase. The promo_* and attribute_type defaults come from PromoHelperProxy, and
        // buildParam omits any that are blank.
        return mapOf(
            "rid" to rid,
            "ts" to ts,
            "app" to app,
            "avc" to avc,
            "did" to did,
            "andid" to andid,
            "oaid" to oaid,
            "adid" to adid,
            "sw" to sw,
            "lang" to lang,
            "os" to os,
            "osv" to osv,
            "osvs" to osvs,
            "mver" to mver,
            "mfr" to mfr,
            "brand" to brand,
            "model" to model,
            "sh" to sh,
            "so" to so,
            "nt" to nt,
            "tzoff" to tzoff,
            "rf" to rf,
            "chn" to chn,
            "dl" to dl,
            "pvc" to pvc,
            "uid" to uid,
            "dpi" to dpi,
            "did_type" to Global.getDidType(true),
            "promo_source" to (promoSource ?: PromoHelperProxy.getPromoSource()),
            "promo_campaign" to (promoCampaign ?: PromoHelperProxy.getPromoCampaign()),
            "promo_adgroup" to (promoAdgroup ?: PromoHelperProxy.getPromoAdgroup()),
            "promo_creative" to (promoCreative ?: PromoHelperProxy.getPromoCreative()),
            "promo_adgroup_id" to (promoAdgroupId ?: PromoHelperProxy.getPromoAdgroupId()),
            "promo_campaign_id" to (promoCampaignId ?: PromoHelperProxy.getPromoCampaignId()),
            "promo_msg" to (promoMsg ?: PromoHelperProxy.getPromoMsg()),
            "promo_ad" to (promoAd ?: PromoHelperProxy.getPromoAd()),
            "promo_network_type" to (promoNetworkType ?: PromoHelperProxy.getPromoNetworkType()),
            "attribute_type" to (attributeType ?: PromoHelperProxy.getAttributedType()),
            "cookies" to Global.cookies,
            "wua" to (wua ?: getDefaultUserAgent()),
            "install_vendor" to getInstallVendor(),
            "gms_detected" to (gmsDetected ?: "1"),
            "svc" to (svc ?: "33"),
            "mmp_id" to (mmpId ?: ""),
            "mmp_type" to (mmpType ?: "adjust"),
            "fo" to Global._fo.toString(),
            "iavc" to Global.getIAVC(),
            "install_id" to (installId ?: Global.installId)
        )
    }

    // Mutable, chainable collector of overrides. Each setter stores its value and returns this
    // builder via apply, and build copies the values into a RequestParam. Fields never set stay
    // null, so toMap computes them when buildParam runs, not when build runs.
    @Suppress("MemberVisibilityCanBePrivate")
    class Builder {
        private var rid: String? = null
        private var ts: String? = null
        private var app: String? = null
        private var avc: String? = null
        private var did: String? = null
        private var andid: String? = null
        private var oaid: String? = null
        private var adid: String? = null
        private var sw: String? = null
        private var lang: String? = null
        private var os: String? = null
        private var osv: String? = null
        private var osvs: String? = null
        private var mver: String? = null
        private var mfr: String? = null
        private var brand: String? = null
        private var model: String? = null
        private var sh: String? = null
        private var so: String? = null
        private var nt: String? = null
        private var tzoff: String? = null
        private var rf: String? = null
        private var chn: String? = null
        private var dl: String? = null
        private var pvc: String? = null
        private var uid: String? = null
        private var dpi: String? = null
        private var promoSource: String? = null
        private var promoCampaign: String? = null
        private var promoAdgroup: String? = null
        private var promoAd: String? = null
        private var promoCreative: String? = null
        private var promoCampaignId: String? = null
        private var promoAdgroupId: String? = null
        private var promoNetworkType: String? = null
        private var promoMsg: String? = null
        private var attributeType: String? = null
        private var gmsDetected: String? = null
        private var svc: String? = null
        private var mmpId: String? = null
        private var mmpType: String? = null
        private var installId: String? = null

        fun rid(rid: String) = apply { this.rid = rid }
        fun ts(ts: String) = apply { this.ts = ts }
        fun app(app: String) = apply { this.app = app }
        fun avc(avc: String) = apply { this.avc = avc }
        fun did(did: String) = apply { this.did = did }
        fun andid(andid: String) = apply { this.andid = andid }
        fun oaid(oaid: String) = apply { this.oaid = oaid }
        fun adid(adid: String) = apply { this.adid = adid }
        fun sw(sw: String) = apply { this.sw = sw }
        fun lang(lang: String) = apply { this.lang = lang }
        fun os(os: String) = apply { this.os = os }
        fun osv(osv: String) = apply { this.osv = osv }
        fun osvs(osvs: String) = apply { this.osvs = osvs }
        fun mver(mver: String) = apply { this.mver = mver }
        fun mfr(mfr: String) = apply { this.mfr = mfr }
        fun brand(brand: String) = apply { this.brand = brand }
        fun model(model: String) = apply { this.model = model }
        fun sh(sh: String) = apply { this.sh = sh }
        fun so(so: String) = apply { this.so = so }
        fun nt(nt: String) = apply { this.nt = nt }
        fun tzoff(tzoff: String) = apply { this.tzoff = tzoff }
        fun rf(rf: String) = apply { this.rf = rf }
        fun chn(chn: String) = apply { this.chn = chn }
        fun dl(dl: String) = apply { this.dl = dl }
        fun pvc(pvc: String) = apply { this.pvc = pvc }
        fun uid(uid: String) = apply { this.uid = uid }
        fun dpi(dpi: String) = apply { this.dpi = dpi }
        fun promoSource(promoSource: String) = apply { this.promoSource = promoSource }
        fun promoCampaign(promoCampaign: String) = apply { this.promoCampaign = promoCampaign }
        fun promoAdgroup(promoAdgroup: String) = apply { this.promoAdgroup = promoAdgroup }
        fun promoAd(promoAd: String) = apply { this.promoAd = promoAd }
        fun promoCreative(promoCreative: String) = apply { this.promoCreative = promoCreative }
        fun promoCampaignId(promoCampaignId: String) = apply { this.promoCampaignId = promoCampaignId }
        fun promoAdgroupId(promoAdgroupId: String) = apply { this.promoAdgroupId = promoAdgroupId }
        fun promoNetworkType(promoNetworkType: String) = apply { this.promoNetworkType = promoNetworkType }
        fun promoMsg(promoMsg: String) = apply { this.promoMsg = promoMsg }
        fun attributeType(attributeType: String) = apply { this.attributeType = attributeType }
        fun gmsDetected(gmsDetected: String) = apply { this.gmsDetected = gmsDetected }
        fun svc(svc: String) = apply { this.svc = svc }
        fun mmpId(mmpId: String) = apply { this.mmpId = mmpId }
        fun mmpType(mmpType: String) = apply { this.mmpType = mmpType }
        fun installId(installId: String) = apply { this.installId = installId }

        /**
         * Each call creates a new RequestParam from the builder's current values. Later setter
         * calls do not affect instances that were already built.
         */
        fun build() = RequestParam(
            rid = rid,
            ts = ts,
            app = app,
            avc = avc,
            did = did,
            andid = andid,
            oaid = oaid,
            adid = adid,
            sw = sw,
            lang = lang,
            os = os,
            osv = osv,
            osvs = osvs,
            mver = mver,
            mfr = mfr,
            brand = brand,
            model = model,
            sh = sh,
            so = so,
            nt = nt,
            tzoff = tzoff,
            rf = rf,
            chn = chn,
            dl = dl,
            pvc = pvc,
            uid = uid,
            dpi = dpi,
            promoSource = promoSource,
            promoCampaign = promoCampaign,
            promoAdgroup = promoAdgroup,
            promoAd = promoAd,
            promoCreative = promoCreative,
            promoCampaignId = promoCampaignId,
            promoAdgroupId = promoAdgroupId,
            promoNetworkType = promoNetworkType,
            promoMsg = promoMsg,
            attributeType = attributeType,
            gmsDetected = gmsDetected,
            svc = svc,
            mmpId = mmpId,
            mmpType = mmpType,
            installId = installId,
        )
    }
}
