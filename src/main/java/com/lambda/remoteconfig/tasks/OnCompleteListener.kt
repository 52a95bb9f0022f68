package com.lambda.remoteconfig.tasks

/**
 * Called once, when the defaults or the first fetch are ready to read.
 */
fun interface OnCompleteListener {
    fun onComplete()
}
