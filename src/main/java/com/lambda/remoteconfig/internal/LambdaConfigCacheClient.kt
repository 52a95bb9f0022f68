package com.lambda.remoteconfig.internal

import com.lambda.remoteconfig.utils.GsonUtil
import com.lambda.remoteconfig.utils.Preference
import java.util.TreeMap

/**
 * One stored set of config values under key, read from disk once and then kept in memory.
 */
class LambdaConfigCacheClient(private val key: String) {

    @Volatile
    private var cache: LocalRemoteConfigDTO? = null

    fun getData(): LocalRemoteConfigDTO? {
        cache?.let { return it }
        val json = Preference.getString(key)
        if (json.isBlank()) return null
        return GsonUtil.fromJson(json, LocalRemoteConfigDTO::class.java).also { cache = it }
    }

    /**
     * isAsync false writes to disk before returning.
     */
    fun setData(dto: LocalRemoteConfigDTO, isAsync: Boolean = true) {
        cache = dto
        Preference.putString(key, GsonUtil.toJson(dto), isAsync)
    }

    /**
     * The stored values as JSON with sorted keys, so that equal values give equal strings; "" when
     * nothing is stored.
     */
    fun getLocalStringData(): String {
        val data = getData()?.data ?: return ""
        return GsonUtil.toJson(TreeMap(data))
    }
}
