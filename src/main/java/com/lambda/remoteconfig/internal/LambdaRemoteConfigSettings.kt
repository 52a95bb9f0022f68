package com.lambda.remoteconfig.internal

import com.lambda.remoteconfig.LambdaRemoteConfig

/**
 * Where remote config is fetched from, how it is signed, and how often at most.
 */
data class LambdaRemoteConfigSettings(
    val baseUrl: String,
    val secretKey: String,
    val minimumFetchIntervalInSeconds: Long = LambdaRemoteConfig.DEFAULT_MINIMUM_FETCH_INTERVAL_IN_SECONDS,
)
