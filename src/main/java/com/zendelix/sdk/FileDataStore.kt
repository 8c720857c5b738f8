/*
 * Stores module-scoped string values as one JSON object in a file, read and written with the
 * shared Jackson mapper. Every write reads the whole object through node(), changes fields named
 * by DataStore.makeKey and writes the whole object back, so the file is the only state. Writes and
 * clear() do nothing unless the file can be both read and written. A file that cannot be parsed as
 * an object is deleted and treated as empty.
 */
package com.zendelix.sdk

import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.api.ObjectMappers
import java.io.File
import java.io.IOException

/**
 * A file base implementation for the [DataStore] interface.
 */
@OAXAlpha
internal abstract class FileDataStore(
    private val file: File,
) : DataStore {

    override fun setValue(moduleName: String?, key: String, value: String?) {
        // File.canRead() is false for a missing file, so the file must already exist for a value
        // to be stored.
        if (!file.canRead() || !file.canWrite()) return

        try {
            val objectNode = node()
            // Jackson stores a null value as a JSON null, which getValue then turns back into
            // null.
            objectNode.put(DataStore.makeKey(moduleName, key), value)
            ObjectMappers.getSharedMapper().writeValue(file, objectNode)
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    override fun setValues(moduleName: String?, keyValuePairs: Map<String, String?>) {
        if (!file.canRead() || !file.canWrite()) return

        try {
            val objectMapper = ObjectMappers.getSharedMapper()
            val objectNode = node()
            for ((key, value) in keyValuePairs) {
                objectNode.put(DataStore.makeKey(moduleName, key), value)
            }
            objectMapper.writeValue(file, objectNode)
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    override fun getValue(moduleName: String?, key: String): String? {
        // asText(null) returns null for a JSON null field, and a missing key also gives null.
        return node()[DataStore.makeKey(moduleName, key)]?.asText(null)
    }

    override fun clear() {
        if (file.canRead() && file.canWrite()) {
            file.delete()
        }
    }

    override fun clear(moduleName: String?) {
        // Keys of a module share the prefix made with an empty key
        if (moduleName == null) {
            clear()
        } else {
            val objectNode = node()
            // toList() copies the matching names first, so removing fields does not change the
            // iterator while it is being read.
            for (key in objectNode.fieldNames().asSequence()
                .filter { key -> key.startsWith(DataStore.makeKey(moduleName, "")) }.toList()) {
                objectNode.remove(key)
            }
            if (file.canRead() && file.canWrite()) {
                try {
                    ObjectMappers.getSharedMapper().writeValue(file, objectNode)
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
    }

    private fun node(): ObjectNode {
        return try {
            // The cast throws when the root is not an object, for example a JSON array. The catch
            // below then deletes the file and returns an empty node.
            ObjectMappers.getSharedMapper().readTree(file) as ObjectNode
        } catch (e: Exception) {
            e.printStackTrace()
            file.delete()
            ObjectMappers.getSharedMapper().createObjectNode()
        }
    }
}
