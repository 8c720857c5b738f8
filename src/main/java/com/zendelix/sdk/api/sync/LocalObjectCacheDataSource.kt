/*
 * Keeps a bounded local cache of objects in a local sync store and reads them back only when their
 * stored timestamp matches the one the caller asks for. Writing stores each object's full JSON and
 * snippet JSON under its local id, then trims the store and sometimes compacts it, all inside one
 * batch. Reading turns matching entries back into OoiDetailed objects. Both operations do nothing
 * when the caching policy is DONT_CACHE. Writes are synchronized on the instance, but reads are
 * not.
 */
package com.zendelix.sdk.api.sync

import android.content.Context
import com.zendelix.sdk.ObjectCacheDataSource
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.sync.store.CouchbaseStore
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.utils.TimestampUtils
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.concurrent.TimeUnit

/**
 * [com.zendelix.sdk.ObjectCacheDataSource] that works solely with the local sync database.
 */
class LocalObjectCacheDataSource(
    context: Context
) : ObjectCacheDataSource {

    /**
     * One store under a fixed database name, shared by the write and read paths.
     */
    private val couchbaseStore = CouchbaseStore(context, DB_LOCAL_OBJECT_CACHE_DATA_SOURCE)
    private val dbJson = DbJson()

    @Synchronized
    override fun cacheObjects(cacheObjects: List<ObjectCacheDataSource.Object>, options: CachingOptions?) {
        if (options?.policy == CachingOptions.Policy.DONT_CACHE) {
            return
        }

        fun cacheObjectsInBatch() {
            for (cacheObject in cacheObjects) {
                // Every cached object's data must be an OoiSnippet, or this cast throws.
                val data = cacheObject.data as OoiSnippet
                val backendId = SyncUtils.getBackendId(data)
                val localId = SyncUtils.getLocalId(data)
                val json = dbJson.asJson(cacheObject.data)
                val snippetJson = dbJson.asSnippetJson(cacheObject.data)
                val timestamp = cacheObject.timestamp

                // An existing entry is updated in place by local id; only when the update reports
                // false is a new entry added.
                if (!couchbaseStore.updateObject(localId, json, snippetJson, timestamp)) {
                    couchbaseStore.addObject(backendId, localId, null, json, snippetJson, timestamp)
                }
            }

            // Trimming runs after every write batch, so the store holds at most 1,000 objects
            // afterwards.
            couchbaseStore.trimToObjectCount(CACHE_MAX_OBJECT_COUNT, false)

            val lastCompactDbKey = KEY_LAST_COMPACT_DB
            // A missing stored timestamp becomes 0. For example, a compaction 6 days ago triggers
            // a new one and resets the stamp, while one 3 days ago leaves both unchanged.
            val lastCompactTimestamp = couchbaseStore.getTimestamp(lastCompactDbKey)
                    ?.let { TimestampUtils.millisFromIso8601Timestamp(it) } ?: 0L
            // Compact the db at most every five days; the first run only records the timestamp
            if (lastCompactTimestamp > 0
                && System.currentTimeMillis() - lastCompactTimestamp > TimeUnit.DAYS.toMillis(5)
            ) {
                couchbaseStore.compactDb()
                couchbaseStore.putTimestamp(lastCompactDbKey, TimestampUtils.iso8601Timestamp())
            } else if (lastCompactTimestamp <= 0) {
                couchbaseStore.putTimestamp(lastCompactDbKey, TimestampUtils.iso8601Timestamp())
            }
        }

        // The writes, the trim and the compaction check all run in a single batch call.
        couchbaseStore.inBatch { cacheObjectsInBatch() }
    }

    override fun loadObjects(ids: List<ObjectCacheDataSource.Id>, options: CachingOptions?): List<ObjectCacheDataSource.Object> {
        if (options?.policy == CachingOptions.Policy.DONT_CACHE) {
            return emptyList()
        }

        val localIds = ArrayList<String>()
        // When an id is duplicated, the map keeps its last timestamp, while localIds keeps every
        // copy.
        val localIdsToTimestamps = LinkedHashMap<String, String?>()
        for (id in ids) {
            localIds.add(id.id)
            localIdsToTimestamps[id.id] = id.timestamp
        }

        val syncObjects = couchbaseStore.getObjectsByLocalIds(localIds, false)
        if (syncObjects.isEmpty()) {
            return emptyList()
        }

        return syncObjects.mapNotNull {
            // Entries with a null stored timestamp, or one that differs from the requested
            // timestamp, are dropped from the result.
            if (it.timestamp != null && it.timestamp == localIdsToTimestamps[it.localId]) {
                val detailed = dbJson.fromJson(it.json, OoiDetailed::class.java, true) as OoiDetailed
                return@mapNotNull ObjectCacheDataSource.Object(detailed, it.timestamp)
            }

            return@mapNotNull null
        }
    }

    companion object {
        private const val DB_LOCAL_OBJECT_CACHE_DATA_SOURCE = "local_object_cache_data_source"

        private const val CACHE_MAX_OBJECT_COUNT = 1_000

        private const val KEY_LAST_COMPACT_DB = "last_compact_db"
    }

}
