/*
 * Represents one tracked event with an id, timestamp, category, name, debug flag and parameter
 * map, flattened by toMap. The Bundle constructor keeps only primitive-like bundle values as
 * param.
 */
package com.lambda.common.event.core

import android.os.Bundle
import androidx.core.os.bundleOf
import com.blankj.utilcode.util.AppUtils
import java.io.Serializable
import java.util.UUID

/**
 * 类型   eid    str
 * 类型   ts     long
 * 类型   cat    int
 * 类型   event  str
 * 类型   dbg    bool
 * 类型   param  map
 */
@Suppress("DuplicatedCode")
data class AppEvent @JvmOverloads constructor(
    val eid: String = UUID.randomUUID().toString(),
    val ts: Long = System.currentTimeMillis(),
    val cat: Int,
    val event: String,
    val isDbg: Boolean = AppUtils.isAppDebug(),
    var param: Map<String, Any> = emptyMap(),
) : Serializable {
    constructor(
        eid: String = UUID.randomUUID().toString(),
        ts: Long = System.currentTimeMillis(),
        cat: Int,
        event: String,
        isDbg: Boolean = AppUtils.isAppDebug(),
        bundle: Bundle = bundleOf(),
    ) : this(eid, ts, cat, event, isDbg, emptyMap()) {
        param = bundle2Map(bundle)
    }

    private fun bundle2Map(bundle: Bundle): Map<String, Any> {
        val map = LinkedHashMap<String, Any>()
        for (key in bundle.keySet()) {
            // A null value becomes a plain Any, which the check below rejects, so null entries are
            // dropped; e.g. {a=1, b=null, c=emptyArray()} yields only {a=1}.
            val value = bundle.get(key) ?: Any()
            if (isObjectOrObjectArray(value)) continue
            map[key] = value
        }
        return map
    }

    private fun isObjectOrObjectArray(value: Any) : Boolean{
        if (value is Boolean || value is Number || value is String) return false
        if (value is BooleanArray || value is IntArray || value is LongArray || value is DoubleArray
            || value is FloatArray || value is ShortArray || value is ByteArray) return false
        if (value is Array<*> && value.isNotEmpty()){
            // Only the first element decides, so an object array is kept when its head is a
            // Boolean, Number or String; empty object arrays, chars and all other types fall
            // through to true and are skipped.
            if (value[0] is Boolean || value[0] is Number || value[0] is String) return false
        }
        return true
    }

    fun toMap(): Map<String, Any> = mapOf(
        "eid" to eid,
        "ts" to ts,
        "cat" to cat,
        "event" to event,
        "dbg" to isDbg,
        "data" to param
    )

    override fun toString(): String {
        return toMap().toString()
    }

}
