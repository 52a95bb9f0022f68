/*
 * Keeps a string key/value configuration in two persisted caches: one filled from an XML defaults
 * resource and one from a remote HTTP endpoint. Typed getters read from these caches.
 * fetchAndActivate starts a background coroutine. It fires the completion listener when defaults
 * are already cached, then fetches when no fetched copy is saved or the saved copy is older than
 * the configured minimum interval. A successful response is merged key by key with the defaults,
 * saved with a timestamp, and compared as stored text with the previous data to decide whether the
 * change listener fires.
 */
package com.lambda.remoteconfig

import android.annotation.SuppressLint
import android.app.Application
import android.util.Log
import androidx.annotation.XmlRes
import com.google.gson.JsonObject
import com.lambda.common.http.AppException
import com.lambda.common.http.Callback
import com.lambda.remoteconfig.internal.DefaultsXmlParser
import com.lambda.remoteconfig.internal.LambdaConfigCacheClient
import com.lambda.remoteconfig.internal.LambdaRemoteConfigSettings
import com.lambda.remoteconfig.internal.LocalRemoteConfigDTO
import com.lambda.remoteconfig.tasks.OnChangeListener
import com.lambda.remoteconfig.tasks.OnCompleteListener
import com.lambda.remoteconfig.utils.GsonUtil
import com.lambda.remoteconfig.utils.HttpHelper
import com.lambda.remoteconfig.utils.Preference
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Lambda 远程配置
 *
 * @property context Application
 */
class LambdaRemoteConfig(private val context: Application) {

    companion object {

        /**
         * The singleton holds only the Application passed in, which lives as long as the process.
         */
        @SuppressLint("StaticFieldLeak")
        private var instance: LambdaRemoteConfig? = null

        /**
         * 获取 LambdaRemoteConfig 实例
         *
         * @return LambdaRemoteConfig
         */
        @Synchronized
        fun getInstance(application: Application): LambdaRemoteConfig {
            // Only the first caller's application is kept; later arguments are ignored. The lock
            // makes concurrent first calls share one instance.
            if (instance == null)
                instance = LambdaRemoteConfig(application)
            return instance!!
        }

        /**
         * Preference file name given to Preference.init, separate from the log TAG even though the
         * text matches.
         */
        private const val NAME = "LambdaRemoteConfig"

        const val TAG = "LambdaRemoteConfig"

        const val LAST_FETCH_STATUS_SUCCESS   = -1
        const val LAST_FETCH_STATUS_NO_FETCH_YET  = 0
        const val LAST_FETCH_STATUS_FAILURE   = 1
        const val LAST_FETCH_STATUS_THROTTLED = 2

        /**
         * 来源静态
         */
        const val VALUE_SOURCE_STATIC  = 0

        /**
         * 来源默认 xml
         */
        const val VALUE_SOURCE_DEFAULT = 1

        /**
         * 来源远程
         */
        const val VALUE_SOURCE_REMOTE = 2

        const val DEFAULT_VALUE_FOR_STRING = ""
        const val DEFAULT_VALUE_FOR_LONG    = 0L
        const val DEFAULT_VALUE_FOR_DOUBLE  = 0.0
        const val DEFAULT_VALUE_FOR_BOOLEAN = false

        /**
         * 默认为空数组
         */
        val DEFAULT_VALUE_FOR_BYTE_ARRAY = byteArrayOf()

        /**
         * 默认十二小时获取一次
         */
        val DEFAULT_MINIMUM_FETCH_INTERVAL_IN_SECONDS: Long = TimeUnit.HOURS.toSeconds(12)

        /**
         * 默认连接超时时长 60s
         */
        const val CONNECTION_TIMEOUT_IN_SECONDS = 60L

        /**
         * Entry names that keep fetched data and XML defaults in separate cache entries.
         */
        const val DATA_LOCAL_KEY = "_data_local_key"
        const val DATA_DEFAULT_KEY = "_data_default_key"
    }

    init {
        // Runs at construction, so it has happened before either lazy cache client below is first
        // created.
        Preference.init(context, NAME)
    }

    /**
     * 本地数据存储客户端
     */
    private val localConfigCacheClient by lazy {
        LambdaConfigCacheClient(DATA_LOCAL_KEY)
    }

    /**
     * 默认数据存储客户端
     */
    private val defaultConfigCacheClient by lazy {
        LambdaConfigCacheClient(DATA_DEFAULT_KEY)
    }

    /**
     * 远程配置设置 meta-data
     */
    private lateinit var remoteConfigSettings: LambdaRemoteConfigSettings

    /**
     * 是否已回调完成
     */
    private var isComplete = false

    /**
     * 当远程配置更改监听
     */
    private var onChangeListener: OnChangeListener? = null

    /**
     * 当准备完成回调监听
     */
    private var onCompleteListener: OnCompleteListener? = null

    /**
     * 获取全局 map
     *
     * @return Map<String, String>
     */
    private fun getMapHandle(): Map<String, String> {
        val localData  = this.localConfigCacheClient.getData()
        val defaultData = this.defaultConfigCacheClient.getData()
        // Picks a whole map, not key by key. With a fetched map {a=1} and defaults {a=0, b=2},
        // getAll returns {a=1}. It returns an empty map only when neither cache holds data.
        return (localData?.data ?: defaultData?.data) ?: HashMap()
    }

    /**
     * 获取本地 data map
     *
     * @return Map<String, String>
     */
    private fun getLocalMapHandle(): Map<String, String> {
        val localData = localConfigCacheClient.getData()
        return localData?.data ?: HashMap()
    }

    /**
     * 获取默认 data map
     *
     * @return Map<String, String>
     */
    private fun getDefaultMapHandle(): Map<String, String> {
        val defaultData = defaultConfigCacheClient.getData()
        return defaultData?.data ?: HashMap()
    }

    /**
     * 激活和远程配置有关
     */
    private suspend fun activate(remoteConfigKeys: List<String>) {
        val defaultData = this.defaultConfigCacheClient.getData()
        // Completes early when defaults are cached, so callers can read them before the network
        // answers. The flag is checked again under the lock.
        if (defaultData?.data != null && !isComplete) {
            // 当 activate 为默认配置执行的操作
            onCallbackCompleteListener()
        }

        val currentTime = this.getCurrentTimeSecond()
        // With no saved fetch time, a request is made at once and the interval check below is
        // skipped by the return.
        val saveTime = this.localConfigCacheClient.getData()?.saveTimeSecond ?: run {
            this.fetchRemoteConfig(remoteConfigKeys)
            return
        }
        // Example: saved at 1000, now 50000, interval 43200 gives 49000 > 43200, so a fetch runs.
        // An age exactly equal to the interval does not fetch.
        val fetchTime: Long = currentTime - saveTime
        if (fetchTime > remoteConfigSettings.minimumFetchIntervalInSeconds) {
            this.fetchRemoteConfig(remoteConfigKeys)
        }
    }

    /**
     * 请求远程配置
     *
     * @param remoteConfigKeys List<String>
     */
    private suspend fun fetchRemoteConfig(remoteConfigKeys: List<String>) {

        val url      = remoteConfigSettings.baseUrl
        val secret   = remoteConfigSettings.secretKey
        // Sends all keys as one comma-joined parameter, e.g. [a, b] becomes "a,b".
        val keyParam = remoteConfigKeys.joinToString(",")
        val params   = mapOf("keys" to keyParam)

        HttpHelper.request(url, secret, "api/v1/remote_config", params, object : Callback<JsonObject> {

            override fun onRequest() {

            }

            override fun onSuccess(t: JsonObject) {

                // Falls back to the default cache's text so a first fetch is compared with the
                // defaults rather than with nothing.
                var oldData = this@LambdaRemoteConfig.localConfigCacheClient.getLocalStringData()

                if (oldData.isBlank()) oldData = this@LambdaRemoteConfig.defaultConfigCacheClient.getLocalStringData();

                val map = mutableMapOf<String, String?>()

                // Only requested keys are stored; any other keys in the response are dropped. A
                // key missing from the response takes its default value.
                remoteConfigKeys.forEach { key ->

                    // A JSON null counts as absent; objects and arrays are kept as JSON text.
                    val value = when (t.get(key) != null && !t.get(key).isJsonNull) {
                        // Example: {"x":1} is stored as its JSON text, the number 5 as "5", and
                        // true as "true".
                        true -> when (t.get(key).isJsonObject || t.get(key).isJsonArray) {
                            true -> GsonUtil.toJson(t.get(key))
                            else -> t.get(key).asString
                        }
                        else -> this@LambdaRemoteConfig.defaultConfigCacheClient.getData()?.data?.get(key)
                    }

                    map[key] = value
                }

                // The cast does not filter entries, so a key absent from both the response and the
                // defaults is stored with a null value.
                @Suppress("UNCHECKED_CAST")
                val dto = LocalRemoteConfigDTO(getCurrentTimeSecond(), map as Map<String, String>)

                this@LambdaRemoteConfig.localConfigCacheClient.setData(dto, false)

                // Re-read after saving so both sides of the comparison come from the same
                // getLocalStringData form.
                val newData = this@LambdaRemoteConfig.localConfigCacheClient.getLocalStringData()

                // Completion fires after the save, so a reader in onComplete already sees the
                // fetched values.
                if (!isComplete) {
                    this@LambdaRemoteConfig.onCallbackCompleteListener()
                }

                if (oldData != newData) {
                    // 前后数据不相等，认为远程数据发生了变化
                    // 只有当远程数据发生变化、新老数据不相等，才进行 change 回调
                    this@LambdaRemoteConfig.onChangeListener?.onChange()
                }
            }

            override fun onFailed(e: AppException) {
                // The failure path only logs. It neither saves anything nor fires either listener,
                // so without cached defaults onComplete stays pending.
                e.printStackTrace()
                Log.d(TAG, "onFailed : ${Unit}")
            }
        })


    }

    /**
     * 回调完成监听
     */
    @Synchronized
    private fun onCallbackCompleteListener() {
        // The flag is checked and set under the lock before the launch, so a second caller in the
        // meantime does not fire again. The listener runs on Dispatchers.Default, not on the
        // caller's thread.
        if (isComplete) return
        isComplete = true
        // Each call makes a new scope on Dispatchers.Default, so the listener runs off the
        // caller's thread.
        CoroutineScope(Dispatchers.Default).launch {
            this@LambdaRemoteConfig.onCompleteListener?.onComplete()
        }
    }

    /**
     * 添加更改监听
     *
     * @param listener OnChangeListener
     */
    fun addOnChangeListener(listener: OnChangeListener) {
        // Replaces any earlier listener; only one is held at a time.
        this.onChangeListener = listener
    }

    /**
     * 添加完成监听
     *
     * @param listener OnCompleteListener
     */
    fun addOnCompleteListener(listener: OnCompleteListener) {
        // A listener added after completion has already fired is never called, so add it before
        // fetchAndActivate or setDefaultsAsync.
        this.onCompleteListener = listener
    }

    fun fetch(): CoroutineScope {
        // Returns a fresh scope; it starts no request by itself.
        return CoroutineScope(Dispatchers.Default)
    }

    /**
     * 抓取并激活
     *
     * @param remoteConfigKeys List<String>
     * @return LambdaRemoteConfig
     */
    fun fetchAndActivate(remoteConfigKeys: List<String>): LambdaRemoteConfig {
        // Returns at once while activate runs in the background. setConfigSettingsAsync must have
        // been called first, or reading the lateinit settings throws.
        CoroutineScope(Dispatchers.Default).launch {
            this@LambdaRemoteConfig.activate(remoteConfigKeys)
        }
        return this
    }

    /**
     * 获取所有数据
     *
     * @return Map<String, String>
     */
    fun getAll(): Map<String, String> {
        return getMapHandle()
    }

    /**
     * 获取布尔值
     *
     * @param key String
     * @return Boolean?
     */
    fun getBoolean(key: String): Boolean? {
        // The fallback works per key: a fetched "yes" fails strict parsing, so a default "false"
        // is used instead. Parsing is case-sensitive, so "True" gives null.
        return getLocalMapHandle()[key]?.toBooleanStrictOrNull() ?: getDefaultMapHandle()[key]?.toBooleanStrictOrNull()
    }

    /**
     * 获取双精度值
     *
     * @param key String
     * @return Double?
     */
    fun getDouble(key: String): Double? {
        return getLocalMapHandle()[key]?.toDoubleOrNull() ?: getDefaultMapHandle()[key]?.toDoubleOrNull()
    }

    /**
     * 获取长整型值
     *
     * @param key String
     * @return Long?
     */
    fun getLong(key: String): Long? {
        return getLocalMapHandle()[key]?.toLongOrNull() ?: getDefaultMapHandle()[key]?.toLongOrNull()
    }

    /**
     * 获取任意类型
     *
     * @param key String
     * @return T?
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> getObj(key: String): T? {
        // Stored values are strings, so the erased cast succeeds at the call site only when T is
        // String or a supertype.
        return (getLocalMapHandle()[key] ?: getDefaultMapHandle()[key]) as T?;
    }

    /**
     * 获取字符串值
     *
     * @param key String
     * @return String?
     */
    fun getString(key: String): String? {
        // Key-level fallback, unlike getAll: a key missing from the fetched map is taken from the
        // defaults.
        return getLocalMapHandle()[key] ?: getDefaultMapHandle()[key]
    }

    /**
     * 设置远程配置 meta-data
     *
     * @param settings LambdaRemoteConfigSettings
     */
    fun setConfigSettingsAsync(settings: LambdaRemoteConfigSettings) {
        // Plain synchronous assignment; it only has to happen before activate reads the settings.
        this.remoteConfigSettings = settings
    }

    /**
     * xml 默认 data
     *
     * @param resourceId Int
     */
    fun setDefaultsAsync(@XmlRes resourceId: Int) {
        CoroutineScope(Dispatchers.Default).launch {
            // The XML is parsed on a background thread, then saved and used to signal completion.
            val map = DefaultsXmlParser.getDefaultsFromXml(context, resourceId)
            this@LambdaRemoteConfig.setDefaultsWithStringsMapAsync(map)
        }
    }

    /**
     * 设置默认配置
     *
     * @param map Map<String, String>
     */
    private fun setDefaultsWithStringsMapAsync(map: Map<String, String>) {
        // Built without an explicit time; activate reads timestamps only from the fetched cache.
        val dto = LocalRemoteConfigDTO(data = map)
        this.defaultConfigCacheClient.setData(dto)
        // Whichever comes first, saving defaults or a successful fetch, triggers completion; the
        // other finds the flag set.
        if (!isComplete) {
            this.onCallbackCompleteListener()
        }
    }

    /**
     * 开始从磁盘加载配置
     */
    fun startLoadingConfigsFromDisk() {
        // The results are discarded; the calls only touch each cache once on a background thread.
        CoroutineScope(Dispatchers.Default).launch {
            /// 获取本地配置
            this@LambdaRemoteConfig.localConfigCacheClient.getData()
            /// 获取默认配置
            this@LambdaRemoteConfig.defaultConfigCacheClient.getData()
        }
    }

    /**
     * 获取当前时间（秒）
     *
     * @return Long
     */
    private fun getCurrentTimeSecond() = System.currentTimeMillis() / 1000
}
