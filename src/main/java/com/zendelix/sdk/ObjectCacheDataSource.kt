package com.zendelix.sdk

import com.zendelix.sdk.api.coroutine.CachingOptions

/**
 * A store of loaded objects, each kept with the timestamp of its version, that the SDK can read
 * objects from instead of loading them again.
 */
interface ObjectCacheDataSource {

    class Object(val data: Any, val timestamp: String?)

    class Id(val id: String, val timestamp: String?)

    fun cacheObjects(cacheObjects: List<Object>, options: CachingOptions?)

    /** The cached objects whose timestamp equals the one asked for. */
    fun loadObjects(ids: List<Id>, options: CachingOptions?): List<Object>
}
