/*
 * Collects device, app and environment values for a request and turns them into a string map.
 * Values are set through a chainable Builder, and toMap produces the map. toMap fills each field
 * left null with a default from Android APIs, the blankj utility classes, ParamsHelper or a
 * constant. It does this on every call, so the map reflects the device at that moment rather than
 * at build time. An optional extra map is merged last and can replace any computed entry.
 */
package com.lambda.adorigin.entity;

import android.content.res.Resources;
import android.os.Build;

import com.blankj.utilcode.util.NetworkUtils;
import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.ConvertUtils;
import com.blankj.utilcode.util.LanguageUtils;
import com.lambda.adorigin.utils.ParamsHelper;

import com.blankj.utilcode.util.DeviceUtils;
import com.blankj.utilcode.util.ScreenUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Only the private constructors create instances. After build nothing changes apart from the
 * contents of the shared paramsMap reference.
 */
public class BaseRequestParams {

    private String rid = null;
    //时间戳
    private String ts = null;
    private String app = null;
    //应用版本号
    private String avc = null;
    private String did = null;
    //Android ID
    private String andid = null;
    //OAID
    private String oaid = null;
    //屏幕宽度
    private String sw = null;
    //当前语言
    private String lang = null;
    //默认android
    private String os = null;
    //系统版本号
    private String osv = null;
    //厂商
    private String mfr = null;
    //品牌
    private String brand = null;
    //型号
    private String model = null;
    //屏幕高度
    private String sh = null;
    //横屏landscape 竖屏portrait
    private String so = null;
    //网络类型
    private String nt = null;
    //时差(小时)
    private String tzoff = null;
    //referrer
    private String rf = null;
    //渠道号
    private String chn = null;
    private String dl = null;
    //默认2
    private String pvc = null;
    private String uid = null;
    //屏幕dpi
    private String dpi = null;
    private String promoSource = null;
    private String sign = null;
    /**
     * Extra entries are merged after all computed keys in toMap. The map is held by reference from
     * the builder, so later changes to the caller's map show up in the next toMap call.
     */
    private Map<String, String> paramsMap;

    private BaseRequestParams() {
    }

    /**
     * Copies each builder field. Strings are immutable, so later setter calls on the same builder
     * don't affect this object, but paramsMap is the same map instance.
     */
    private BaseRequestParams(Builder builder) {
        rid = builder.rid;
        ts = builder.ts;
        app = builder.app;
        avc = builder.avc;
        did = builder.did;
        andid = builder.andid;
        oaid = builder.oaid;
        sw = builder.sw;
        lang = builder.lang;
        os = builder.os;
        osv = builder.osv;
        mfr = builder.mfr;
        brand = builder.brand;
        model = builder.model;
        sh = builder.sh;
        so = builder.so;
        nt = builder.nt;
        tzoff = builder.tzoff;
        rf = builder.rf;
        chn = builder.chn;
        dl = builder.dl;
        pvc = builder.pvc;
        uid = builder.uid;
        dpi = builder.dpi;
        promoSource = builder.promoSource;
        sign = builder.sign;
        paramsMap = builder.paramsMap;
    }

    /**
     * Builds a new HashMap on each call. A null field means "use the default", so a builder value
     * of "" is sent as an empty string rather than replaced. Defaults are computed per call, so
     * two calls one second apart on the same object differ in the default ts by about 1000.
     */
    public Map<String, String> toMap() {
        Map<String, String> map = new HashMap<>();
        // With no rid set, each call creates a fresh random UUID, so repeated toMap calls on one
        // object get different rid values.
        map.put("rid", rid == null ? UUID.randomUUID().toString() : rid);
        //时间戳
        map.put("ts", ts == null ? "" + System.currentTimeMillis() : ts);
        // Defaults to the running app's package name.
        map.put("app", app == null ? AppUtils.getAppPackageName() : app);
        //应用版本号
        map.put("avc", avc == null ? "" + AppUtils.getAppVersionCode() : avc);
        // Unset did, rf and uid, and always fi, are read from ParamsHelper on every call.
        map.put("did", did == null ? ParamsHelper.getDid() : did);
        //Android ID
        map.put("andid", andid == null ? DeviceUtils.getAndroidID() : andid);
        //OAID
        map.put("oaid", oaid == null ? "" : oaid);
        //屏幕宽度
        map.put("sw", sw == null ? "" + ConvertUtils.px2dp(ScreenUtils.getScreenWidth()) : sw);
        //当前语言
        map.put("lang", lang == null ? LanguageUtils.getAppContextLanguage().getLanguage() : lang);
        //默认android
        map.put("os", os == null ? "android" : os);
        //系统版本号
        map.put("osv", osv == null ? "" + DeviceUtils.getSDKVersionCode() : osv);
        //厂商
        map.put("mfr", mfr == null ? DeviceUtils.getManufacturer() : mfr);
        //品牌
        map.put("brand", brand == null ? Build.BRAND : brand);
        //型号
        map.put("model", model == null ? DeviceUtils.getModel() : model);
        //屏幕高度
        map.put("sh", sh == null ? "" + ConvertUtils.px2dp(ScreenUtils.getScreenHeight()) : sh);
        //横屏landscape 竖屏portrait
        map.put("so", so == null ? (!ScreenUtils.isPortrait() ? "landscape" : "portrait") : so);
        //网络类型，去掉枚举名的"NETWORK_"前缀
        map.put("nt", nt == null ? NetworkUtils.getNetworkType().name().substring(8).toLowerCase(Locale.ENGLISH) : nt);
        //时差(小时)
        map.put("tzoff", tzoff == null ?
                "" + TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60 / 60 / 1000 : tzoff);
        //referrer
        map.put("rf", rf == null ? ParamsHelper.getReferrer() : rf);
        //渠道号
        map.put("chn", chn == null ? "" : chn);
        // dl, chn, oaid and promo_source default to an empty string rather than being left out, so
        // these keys are present in every returned map.
        map.put("dl", dl == null ? "" : dl);
        //默认2
        map.put("pvc", pvc == null ? "2" : pvc);
        map.put("uid", uid == null ? ParamsHelper.getUid() : uid);
        // fi has no builder field or setter, so only an entry in paramsMap can replace it.
        map.put("fi", "" + ParamsHelper.getFI());
        //屏幕dpi
        map.put("dpi", dpi == null ? "" + Resources.getSystem().getDisplayMetrics().densityDpi : dpi);
        // The key is the snake_case "promo_source", while the field and setter use promoSource.
        map.put("promo_source", promoSource == null ? "" : promoSource);
        // Merged last, so an entry here wins over both builder values and defaults. For example,
        // paramsMap {"pvc":"3"} turns the default "2" into "3". A null paramsMap adds nothing.
        if (paramsMap != null) {
            map.putAll(paramsMap);
        }
        return map;
    }

    /**
     * Each setter stores its argument and returns this for chaining. Fields never set stay null
     * and get their defaults in toMap, so passing null to a setter restores the default for that
     * key.
     */
    public static final class Builder {
        private String rid;
        private String ts;
        private String app;
        private String avc;
        private String did;
        private String andid;
        private String oaid;
        private String sw;
        private String lang;
        private String os;
        private String osv;
        private String mfr;
        private String brand;
        private String model;
        private String sh;
        private String so;
        private String nt;
        private String tzoff;
        private String rf;
        private String chn;
        private String dl;
        private String pvc;
        private String uid;
        private String dpi;
        private String promoSource;
        private String sign;
        private Map<String, String> paramsMap;

        public Builder() {
        }

        /**
         * Can be called more than once. Each call makes a separate object from the builder's
         * current values, though all of them share the same paramsMap reference.
         */
        public BaseRequestParams build() {
            return new BaseRequestParams(this);
        }

        public Builder setAndid(String andid) {
            this.andid = andid;
            return this;
        }

        public Builder setApp(String app) {
            this.app = app;
            return this;
        }

        public Builder setAvc(String avc) {
            this.avc = avc;
            return this;
        }

        public Builder setBrand(String brand) {
            this.brand = brand;
            return this;
        }

        public Builder setChn(String chn) {
            this.chn = chn;
            return this;
        }

        public Builder setDid(String did) {
            this.did = did;
            return this;
        }

        public Builder setDl(String dl) {
            this.dl = dl;
            return this;
        }

        public Builder setDpi(String dpi) {
            this.dpi = dpi;
            return this;
        }

        public Builder setLang(String lang) {
            this.lang = lang;
            return this;
        }

        public Builder setMfr(String mfr) {
            this.mfr = mfr;
            return this;
        }

        public Builder setModel(String model) {
            this.model = model;
            return this;
        }

        public Builder setNt(String nt) {
            this.nt = nt;
            return this;
        }

        public Builder setOaid(String oaid) {
            this.oaid = oaid;
            return this;
        }

        public Builder setOs(String os) {
            this.os = os;
            return this;
        }

        public Builder setOsv(String osv) {
            this.osv = osv;
            return this;
        }

        /**
         * Stores the map by reference without copying. A null map is allowed and is skipped in
         * toMap.
         */
        public Builder setParamsMap(Map<String, String> paramsMap) {
            this.paramsMap = paramsMap;
            return this;
        }

        public Builder setPromoSource(String promoSource) {
            this.promoSource = promoSource;
            return this;
        }

        public Builder setPvc(String pvc) {
            this.pvc = pvc;
            return this;
        }

        public Builder setRf(String rf) {
            this.rf = rf;
            return this;
        }

        public Builder setRid(String rid) {
            this.rid = rid;
            return this;
        }

        public Builder setSh(String sh) {
            this.sh = sh;
            return this;
        }

        public Builder setSign(String sign) {
            this.sign = sign;
            return this;
        }

        public Builder setSo(String so) {
            this.so = so;
            return this;
        }

        public Builder setSw(String sw) {
            this.sw = sw;
            return this;
        }

        public Builder setTs(String ts) {
            this.ts = ts;
            return this;
        }

        public Builder setTzoff(String tzoff) {
            this.tzoff = tzoff;
            return this;
        }

        public Builder setUid(String uid) {
            this.uid = uid;
            return this;
        }
    }
}
