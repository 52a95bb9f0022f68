/*
 * Holds login, user and device identity, referrer, language, cookies and version code as
 * properties delegated to Preference, each with a key and a default. getDid resolves the device id
 * lazily by trying the Google advertising id, then the Huawei OAID, then the Adjust id, and
 * finally a random UUID if asked; it records the winning source in mDidType. getDidType and getUid
 * rely on that resolution having run or on setDid. updateCookies keeps every cookie in one
 * "key=value&key=value" string and merges response cookies into it.
 */
package com.lambda.common.http

import com.adjust.sdk.Adjust
import com.blankj.utilcode.util.AppUtils
import java.util.UUID

object Global {
    var isLogin by Preference("is_login", false)
    private var mUid by Preference("uid", "")
    private var mDid by Preference("did", "")
    var referrer by Preference("referrer", "")
    var dl by Preference("dl", "")
    private var mDidType by Preference("did_type", "")
    var _fo by Preference("fo", 0L)
    /**
     * getDid treats this value like an empty id, so it never becomes the device id.
     */
    private const val emptyDid = "00000000-0000-0000-0000-000000000000"
    var lang by Preference("lang", "en")
    var cookies by Preference("cookies", "")
    var iavc by Preference("iavc", "")
    var installId by Preference("install_id", "")
    /**
     * This is a plain field, not a Preference delegate, so it starts empty every time the object
     * loads.
     */
    var packageNamesSuffix = ""

    @JvmStatic
    fun getDid(autoGet: Boolean = false): String {
        // Any stored id skips every lookup, so the first source chosen stays until mDid is
        // cleared.
        if (mDid.isNotEmpty() && mDid != emptyDid) {
            return mDid
        }

        // Each provider has its own try block, so an exception from one falls through to the next
        // provider.
        try {
            if (GmsAdvertisingIdClientHelper.INSTANCE.gaid.isNotEmpty()
                && GmsAdvertisingIdClientHelper.INSTANCE.gaid != emptyDid
            ) {
                mDid = GmsAdvertisingIdClientHelper.INSTANCE.gaid
                mDidType = "google"
                return mDid
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            if (HmsAdvertisingIdClientHelper.INSTANCE.oaid.isNotEmpty()
                && HmsAdvertisingIdClientHelper.INSTANCE.oaid != emptyDid
            ) {
                mDid = HmsAdvertisingIdClientHelper.INSTANCE.oaid
                mDidType = "huawei"
                return mDid
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // The Adjust id is taken without an empty check. A UUID is generated only when this call
        // throws and autoGet is true.
        try {
            mDid = Adjust.getAdid()
            mDidType = "adid"
        } catch (e: Exception) {
            e.printStackTrace()
            if (autoGet) {
                mDid = UUID.randomUUID().toString()
                mDidType = "uuid"
            }
        }
        return mDid
    }

    @JvmStatic
    fun getUid(): String {
        if (mUid.isNotEmpty()) return mUid

        // This copies mDid as it is now without calling getDid. If no device id is resolved yet,
        // it stores and returns whatever mDid holds, and later calls keep that value.
        mUid = mDid
        return mUid
    }

    @JvmStatic
    fun getDidType(autoGet: Boolean = false): String {
        // Resolution runs only while the type is empty. After that, the cached type is returned.
        if (mDidType.isEmpty()) {
            getDid(autoGet)
        }
        return mDidType
    }

    @JvmStatic
    fun setDid(did: String, type: String) {
        // The first writer wins: an existing device id is never overwritten, and an empty did is
        // ignored.
        if (mDid.isEmpty() && did.isNotEmpty()) {
            mDid = did
            mDidType = type
        }
    }

    @JvmStatic
    fun setUid(uid: String) {
        // An empty uid is ignored and the current value is kept.
        if (uid.isNotEmpty()) {
            mUid = uid
        }
    }

    @JvmStatic
    fun setFo(fo: Long) {
        // Zero and negative values are ignored, so the previous _fo is kept.
        if (fo > 0) {
            _fo = fo
        }
    }

    @JvmStatic
    fun updateCookies(responseCookies: List<Cookie>) {
        /**
         * 因为会出现多个相同key不同value的cookie,为了避免新cookie被冲刷掉，所以采用以下方式进行合并新老cookie,以新为主
         */
        val result = mutableListOf<Cookie>()
        // The stored string is parsed back into cookies. Items that don't split into exactly two
        // parts are dropped, so "a=1&b=x=y" keeps only a=1.
        cookies.split("&").forEach { item ->
            val pair = item.split("=")
            if (pair.size == 2) {
                result.add(Cookie(pair[0], pair[1]))
            }
        }
        // A response cookie replaces the first stored entry with the same key, or else is
        // appended. Null and empty keys are skipped. For example, stored a=1&b=2 plus b=3 and c=4
        // gives a=1&b=3&c=4.
        loop@ for (cookie in responseCookies) {
            val key = cookie.key ?: continue@loop
            if (key.isNotEmpty()) {
                val index = result.indexOfFirst {
                    it.key == cookie.key
                }
                if (index == -1) {
                    result.add(cookie)
                } else {
                    result[index] = cookie
                }
            }
        }

        // A response cookie with an empty value replaces the old entry and is then filtered out,
        // which removes that key.
        cookies = result.filter { !it.value.isNullOrEmpty() }//去除空value
            .map { "${it.key}=${it.value}" }
            .joinToString("&")
    }

    fun getIAVC(): String {
        // The version code is read once and cached while iavc is not blank.
        if (iavc.isBlank()) {
            iavc = AppUtils.getAppVersionCode().toString()
        }
        return iavc
    }
}
