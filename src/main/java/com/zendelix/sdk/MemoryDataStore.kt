/*
 * Keeps values in a process-wide map shared by every instance, with one inner map per store name.
 * Two stores with the same name therefore see the same values.
 */
package com.zendelix.sdk

/**
 * A in memory implementation for the [DataStore] interface.
 */
@OAXAlpha
internal class MemoryDataStore(private val name: String) : DataStore {

    companion object {
        private val store = mutableMapOf<String, MutableMap<String, String?>>()
    }

    /**
     * Creates and registers the inner map on first use.
     */
    private fun map() = store[name] ?: run {
        val map = mutableMapOf<String, String?>()
        store[name] = map
        map
    }

    override fun setValue(moduleName: String?, key: String, value: String?) {
        map()[DataStore.makeKey(moduleName, key)] = value
    }

    override fun setValues(moduleName: String?, keyValuePairs: Map<String, String?>) {
        // Each key gets its module prefix from makeKey before the pairs are added.
        map().putAll(keyValuePairs.map { Pair(DataStore.makeKey(moduleName, it.key), it.value) })
    }

    override fun getValue(moduleName: String?, key: String): String? {
        return map()[DataStore.makeKey(moduleName, key)]
    }

    override fun clear() {
        // This empties only this name's map and leaves other stores untouched.
        map().clear()
    }

    override fun clear(moduleName: String?) {
        if (moduleName == null) {
            clear()
        } else {
            val map = map()
            // Keys of a module share the prefix made with an empty key
            map.keys.filter { it.startsWith(DataStore.makeKey(moduleName, "")) }
                .forEach { map.remove(it) }
        }
    }
}
