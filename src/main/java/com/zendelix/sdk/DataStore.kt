package com.zendelix.sdk

/**
 * A string key-value store; each module keeps its values under its own name.
 */
public interface DataStore {

    public fun setValue(moduleName: String?, key: String, value: String?)

    public fun setValues(moduleName: String?, keyValuePairs: Map<String, String?>)

    public fun getValue(moduleName: String?, key: String): String?

    public fun clear()

    public fun clear(moduleName: String?)

    public companion object {
        /** "module:key", or the key alone without a module; makeKey(module, "") is the module's prefix. */
        @JvmStatic
        public fun makeKey(moduleName: String?, key: String): String =
            if (moduleName == null) key else "$moduleName:$key"
    }
}
