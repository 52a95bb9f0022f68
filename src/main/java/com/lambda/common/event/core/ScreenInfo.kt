/*
 * Records a screen visit with a link to the previous screen, and measures time spent on it.
 */
package com.lambda.common.event.core

import java.util.UUID

data class ScreenInfo(
    val id: UUID? = UUID.randomUUID(),
    val name: String? = null,
    val title: String? = null,
    val uri: String? = null,
    val startTime: Long = System.currentTimeMillis(),

    val preId: UUID? = null,
    val preName: String? = null,
    val preTitle: String? = null
) {
    /**
     * Recomputed on each call, in milliseconds since startTime.
     */
    fun getDuration() = System.currentTimeMillis() - startTime
}
