/*
 * Builds entry processors as plain functions from an entry name and its bytes to new bytes: a
 * pass-through, and JSON rewriters that reparse the text and encode it again, minified or
 * indented, for names the predicate accepts.
 */
package org.meldarix.gradle.compression.entryprocessing

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

/**
 * Processors take an entry's name and data and return its new data.
 */
object EntryProcessors {
    val PASS: (name: String, data: ByteArray) -> ByteArray = { _, data -> data }

    private val prettyJson = Json { prettyPrint = true }

    fun jsonMinifier(shouldRun: (String) -> Boolean) = json(Json, shouldRun)

    fun jsonPrettyPrinter(shouldRun: (String) -> Boolean) = json(prettyJson, shouldRun)

    /**
     * Names the predicate rejects get the same array back. Matching data must be valid JSON, or
     * parseToJsonElement throws and the entry fails.
     */
    private fun json(format: Json, shouldRun: (String) -> Boolean): (name: String, data: ByteArray) -> ByteArray = { name, data ->
        if (shouldRun(name))
            format.encodeToString(JsonElement.serializer(), Json.parseToJsonElement(data.decodeToString())).encodeToByteArray()
        else
            data
    }
}
