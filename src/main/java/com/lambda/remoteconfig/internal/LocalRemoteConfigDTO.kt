package com.lambda.remoteconfig.internal

/**
 * Stored config values; saveTimeSecond is the time of the fetch, null for defaults.
 */
data class LocalRemoteConfigDTO(
    val saveTimeSecond: Long? = null,
    val data: Map<String, String>? = null,
)
