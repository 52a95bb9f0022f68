/*
 * Turns an XML resource of entry elements into a map of string pairs by walking pull-parser
 * events. A start tag remembers the current element, text under a key or value element is held,
 * and the end of an entry stores the pair.
 */
package com.lambda.remoteconfig.internal

import android.content.Context
import androidx.annotation.XmlRes
import org.xmlpull.v1.XmlPullParser

/**
 * Reads a defaults XML resource: entry elements, each with a key and a value.
 */
object DefaultsXmlParser {

    fun getDefaultsFromXml(context: Context, @XmlRes resId: Int): Map<String, String> {
        // Insertion-ordered, so the map follows the document; a repeated key keeps its first place
        // and takes the last value.
        val defaults = LinkedHashMap<String, String>()
        val parser = context.resources.getXml(resId)
        var tag: String? = null
        var key: String? = null
        var value: String? = null
        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            when (event) {
                XmlPullParser.START_TAG -> tag = parser.name
                XmlPullParser.END_TAG -> {
                    if (parser.name == "entry") {
                        // An entry lacking either part is skipped, and both are reset so nothing
                        // carries into the next entry.
                        if (key != null && value != null) defaults[key] = value
                        key = null
                        value = null
                    }
                    // Cleared at every end tag, so whitespace text between elements is never taken
                    // as a key or value.
                    tag = null
                }
                XmlPullParser.TEXT -> when (tag) {
                    "key" -> key = parser.text
                    "value" -> value = parser.text
                }
            }
            event = parser.next()
        }
        parser.close()
        return defaults
    }
}
