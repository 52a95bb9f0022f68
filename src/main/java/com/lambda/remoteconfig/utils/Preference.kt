/*
 * Holds one private SharedPreferences file for the config; init must run before any read or write,
 * or the lateinit field throws. A missing key reads as an empty string.
 */
package com.lambda.remoteconfig.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * The remote config's own preferences file, opened by init.
 */
object Preference {

    private lateinit var preferences: SharedPreferences

    fun init(context: Context, name: String) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE)
    }

    fun getString(key: String): String = preferences.getString(key, "") ?: ""

    fun putString(key: String, value: String, isAsync: Boolean) {
        val editor = preferences.edit().putString(key, value)
        // apply saves in the background, while commit blocks until the write finishes.
        if (isAsync) editor.apply() else editor.commit()
    }
}
