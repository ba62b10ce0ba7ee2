package com.cyvilio.galnerel.study

import com.cyvilio.galnerel.study.generated.resources.Res
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * One bucket per lowercased first letter, read from `a.json`, `b.json`, … `z.json`, with
 * `other.json` for everything else. A bucket is loaded on first use and then kept in memory.
 */
object OfflineDictionary {
    private val buckets = mutableMapOf<String, Map<String, DictionaryResult.Found>>()

    suspend fun lookup(word: String): DictionaryResult {
        val key = word.trim().lowercase()
        // Blank input never loads a bucket.
        if (key.isEmpty()) return DictionaryResult.Missing
        // Example: "  Apple " uses bucket "a"; "éclair" uses "other", since only ASCII a to z get
        // their own file.
        val bucketId = key.first().takeIf { it in 'a'..'z' }?.toString() ?: "other"

        val index = buckets[bucketId] ?: run {
            val loaded = runCatching {
                Res.readBytes("files/dictionary/$bucketId.json").decodeToString()
            }.mapCatching { json ->
                Json.parseToJsonElement(json).jsonObject.mapValues { (_, value) ->
                    val entry = value.jsonObject
                    DictionaryResult.Found(
                        definition = entry.getValue("definition").jsonPrimitive.content,
                        images = entry.getValue("images").jsonArray.map { it.jsonPrimitive.content },
                    )
                }
            }.getOrNull() ?: return DictionaryResult.NotInstalled
            loaded.also { buckets[bucketId] = it }
        }
        return index[key] ?: DictionaryResult.Missing
    }
}
