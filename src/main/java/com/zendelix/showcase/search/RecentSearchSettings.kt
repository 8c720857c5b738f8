/*
 * Keeps a history of up to ten search suggestions, each stored as JSON text under a key holding
 * its save time in milliseconds. Storing writes a new entry and then trims the file. Reading
 * rebuilds a newest-first, de-duplicated list through the same trim step, caches it, and filters
 * it by title text and type. Every store or clear drops the cache, so the next read reloads from
 * preferences.
 */
package com.zendelix.showcase.search

import android.content.Context
import android.content.SharedPreferences
import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.mountnpass.R
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.search.Suggestion
import java.io.IOException

class RecentSearchSettings private constructor(val context: Context) {

    private val preferences: SharedPreferences = context.getSharedPreferences("recent_search_preferences", Context.MODE_PRIVATE)

    private val objectMapper: ObjectMapper = ObjectMappers.getSharedValidatingMapper()
    /**
     * Null means the list must be reloaded from preferences; store and clear reset it to null.
     */
    private var cachedItems: List<Suggestion>? = null

    @JvmOverloads
    fun getRecent(limit: Int = 10, query: String? = null, type: Suggestion.Type? = null): List<Suggestion> {
        var items = cachedItems ?: loadRecentSuggestions()
        if (query != null) {
            items = items.filter { it.title.contains(query) }
        }
        if (type != null) {
            items = items.filter { it.type == type }
        }
        return items.take(limit)
    }

    fun store(suggestion: Suggestion?) {
        if (suggestion == null || !suggestion.isValid()) return

        val currentLocationString = context.getString(R.string.current_location)
        if (suggestion.title == currentLocationString) return

        try {
            val jsonObject: ObjectNode = objectMapper.convertValue(suggestion, ObjectNode::class.java)
            val jsonString = objectMapper.writeValueAsString(jsonObject)
            preferences.edit()
                    .putString(System.currentTimeMillis().toString(), jsonString)
                    .apply()
            reduce()
            cachedItems = null // Invalidate
        } catch (jsonProcessingException: JsonProcessingException) {
            jsonProcessingException.printStackTrace()
        }
    }

    fun clear() {
        preferences.edit().clear().apply()
        cachedItems = null // Invalidate
    }

    private fun loadRecentSuggestions(): List<Suggestion> {
        val recent = reduce()
        val cachedItems = ArrayList<Suggestion>()
        val keysToRemove = ArrayList<String>()
        // Each map key is the JSON text and each value its timestamp. So an entry that fails to
        // parse is deleted by its timestamp key.
        for ((key, value) in recent) {
            try {
                cachedItems.add(objectMapper.readValue(key, Suggestion::class.java))
            } catch (e: IOException) {
                keysToRemove.add(value.toString())
            }
        }
        removeEntries(keysToRemove)
        this.cachedItems = cachedItems
        return cachedItems
    }

    private fun reduce(): Map<String, Long> {
        val keySet = preferences.all.keys

        val timestamps = ArrayList<Long>()
        val invalidKeys = ArrayList<String>()
        for (item in keySet) {
            val timestamp = item.toLongOrNull()
            if (timestamp != null) {
                timestamps.add(timestamp)
            } else {
                invalidKeys.add(item)
            }
        }
        // Sorts newest first; for example, keys 300, 100 and 200 become 300, 200, 100.
        timestamps.sortWith(Comparator { i, j -> j.compareTo(i) })

        val items = LinkedHashMap<String, Long>()
        // Filter out duplicate entries (yes, `keySet` can't be used because that would
        // already be ordered randomly)
        for (item in timestamps) {
            val suggestion = preferences.getString(item.toString(), null) ?: continue
            // Because timestamps are descending, the first time a JSON string appears is its
            // newest save, and later duplicates are skipped.
            if (suggestion !in items) {
                items[suggestion] = item
                if (items.size == 10) {
                    break
                }
            }
        }

        // Every timestamp not kept is deleted along with non-numeric keys. This covers older
        // duplicates, entries past the tenth distinct item, and keys with no string value.
        invalidKeys.addAll((timestamps - items.values).map { it.toString() })
        removeEntries(invalidKeys)

        return items
    }

    private fun removeEntries(keys: List<String>) {
        val editor = preferences.edit()
        for (key in keys) {
            editor.remove(key)
        }
        editor.apply()
    }

    companion object {

        @JvmStatic
        fun from(context: Context) = RecentSearchSettings(context)
    }
}
