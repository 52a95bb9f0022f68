package com.lambda.remoteconfig.tasks

/**
 * Called when a fetch changed the stored remote values.
 */
fun interface OnChangeListener {
    fun onChange()
}
