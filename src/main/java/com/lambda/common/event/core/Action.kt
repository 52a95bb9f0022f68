package com.lambda.common.event.core

import android.os.Bundle

/**
 * The app's own hook: called for each event that the SDK logs, with its name and parameters.
 */
fun interface Action {
    fun onEvent(eventName: String, bundle: Bundle)
}
