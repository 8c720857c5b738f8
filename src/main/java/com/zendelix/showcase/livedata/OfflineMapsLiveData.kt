/*
 * Keeps one app-wide live value describing offline maps, built from two sources: the user's map
 * style URL and a list of offline map snippets. The snippet list is produced by the inner loader.
 * It loads the offline maps and the offline id collection from the repository and reads the Mapbox
 * offline regions stored on the device. It then matches the two, deletes regions that are orphaned
 * or inactive, and keeps each map's device list in step with what this device holds. Whenever
 * either source or the map layer preferences change, the combined value is rebuilt and a local
 * broadcast is sent. The companion exposes static lookups that read the current value and fall
 * back to false, zero, null or an empty list while nothing is loaded.
 */
package com.zendelix.showcase.livedata

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.mapbox.mapboxsdk.offline.OfflineManager
import com.mapbox.mapboxsdk.offline.OfflineRegion
import com.mapbox.mapboxsdk.offline.OfflineRegionStatus
import com.zendelix.framework.SingletonHolder
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.Block
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.sync.OfflineMapsRepository
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.chain
import com.zendelix.sdk.chainCombine
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.offlinemap.OfflineMap
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.project.map.MapRoyalty
import com.zendelix.showcase.mapdata.OfflineMapsData
import com.zendelix.showcase.framework.OoiSnippetFactory
import com.zendelix.showcase.map.style.MapLayerSettings
import com.zendelix.showcase.offline.OfflineMapUtils
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The constructor is private, so the only instances come from the companion's SingletonHolder, one
 * per Application argument.
 */
class OfflineMapsLiveData private constructor(application: Application) : ReceiverMediatorLiveData<OfflineMapsData>(application), SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Created fresh for this instance. In contrast, the user maps source on the next line is the
     * shared instance returned by UserMapsLiveData.getInstance.
     */
    private val offlineMapSnippets = OfflineMapSnippetsLiveData(application)
    private var userMaps = UserMapsLiveData.getInstance(application)

    init {
        // Both sources run the same handler, which reads the current values of both, so the order
        // in which they first emit does not matter.
        addSource(offlineMapSnippets) {
            tryUpdateValue()
        }
        addSource(userMaps) {
            tryUpdateValue()
        }
    }

    /**
     * We can only update once we have both, the style AND the map snippets.
     */
    private fun tryUpdateValue() {
        // If either value is still missing, nothing is emitted and no broadcast is sent. For
        // example, snippets can be loaded while user maps are still null.
        val snippets = offlineMapSnippets.value ?: return
        val styleUrl = userMaps.value?.getMapStyle(application) ?: return

        // The value is set and the broadcast sent on every call that gets this far, even if the
        // resulting data equals the previous value.
        value = OfflineMapsData(styleUrl, snippets.snippets, snippets.offlineIdCollection)

        // Sent through LocalBroadcastManager, so only receivers inside this app process see it.
        LocalBroadcastManager.getInstance(application).sendBroadcast(Intent("com.zendelix.showcase.api.livedata.OFFLINE_MAPS_CHANGED"))
    }

    override fun onActive() {
        super.onActive()

        // Registering here and unregistering in onInactive keeps the listener attached only while
        // the live data is active.
        MapLayerSettings.registerListener(application, this)
    }

    override fun onInactive() {
        super.onInactive()

        MapLayerSettings.unregisterListener(application, this)
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        // No need to check the key
        tryUpdateValue()
    }

    /**
     * Only the snippets are reloaded. The style comes from the user maps source, which is not
     * refreshed here.
     */
    override fun forceRefresh() = offlineMapSnippets.forceRefresh()

    /**
     * Carries the result of the background block into the snippet live data's value.
     */
    private class OfflineMapSnippetsData(val snippets: List<OoiSnippet>, val offlineIdCollection: OfflineMapsRepository.OfflineIdCollection)

    /**
     * Listens for create, update and delete broadcasts of the offline maps repository for any id
     * ("*"), plus one filter with the download success, cancel and fail actions.
     */
    private inner class OfflineMapSnippetsLiveData(application: Application) : BroadcastLiveData<OfflineMapSnippetsData>(
            application, arrayOf(
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.OFFLINE_MAPS, "*"),
            Repository.Broadcast.createCreateIntentFilterFor(Repository.Type.OFFLINE_MAPS, "*"),
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.OFFLINE_MAPS, "*"),
            IntentFilter("com.zendelix.offline.DOWNLOAD_SUCCESS").apply {
                addAction("com.zendelix.offline.DOWNLOAD_CANCEL")
                addAction("com.zendelix.offline.DOWNLOAD_FAIL")
            })) {

        override fun forceRefresh() {
            oa.cancel()

            val offlineMapsRepository = RepositoryManager.instance(oa.context).offlineMaps

            // The first request loads the offline maps. chainCombine pairs that result with the id
            // collection loaded from it, which is why the block reads it.first and it.second.
            val chain: BaseRequest<OfflineMapSnippetsData> = offlineMapsRepository.loadOfflineMaps()
                    .chainCombine {
                        offlineMapsRepository.loadOfflineIdCollection(it)
                    }.chain {
                        // The body waits on latches: up to 20 s for the region list, then up to 10
                        // s per region, so its run time grows with the number of regions on the
                        // device.
                        oa.util().block(Block {
                            val downloadedOfflineMaps = it.first
                            val offlineIdCollection = it.second

                            val offlineMapApi = OfflineManager.getInstance(application)
                            // Null here means the listing failed, timed out or was interrupted.
                            // The block then returns null without deleting or updating anything.
                            val regions = offlineMapApi.listOfflineRegionsBlocking() ?: return@Block null
                            val offlineMapRegions = ArrayList<OfflineRegion>()
                            val cleanupOfflineMapRegionIds = ArrayList<String>()
                            // Becomes true if any region's status could not be read. It later
                            // stops this device from being removed from any map's device list.
                            var statusUnreadable = false

                            for (region: OfflineRegion in regions) {
                                // The region's numeric id in string form, which is the form passed
                                // to OfflineMapUtils.deleteOfflineMaps.
                                val metadataId = region.id.toString()
                                val status = region.getStatusBlocking()
                                if (status == null) {
                                    statusUnreadable = true
                                    continue
                                }

                                when {
                                    // Regions that pass the offline map status check are matched
                                    // below, and inactive regions that fail it are queued for
                                    // deletion. Regions in any other state are left as they are.
                                    OfflineMapUtils.isOfflineMapStatus(status) -> offlineMapRegions.add(region)
                                    status.downloadState == OfflineRegion.STATE_INACTIVE ->
                                        cleanupOfflineMapRegionIds.add(metadataId)
                                }
                            }

                            // Match the loaded offline maps to device regions, delete if they aren't found
                            val validOfflineMapRegions = LinkedHashMap<String, Pair<OfflineRegion, Set<String>>>()

                            // A region without metadata, without an "offline_map" object, or whose
                            // entry does not convert to an OfflineMap is skipped. It is neither
                            // deleted nor counted as valid.
                            for (region in offlineMapRegions) {
                                val metadata = OfflineMapUtils.metadataOf(region) ?: continue
                                val offlineMapsEntry = metadata.path("offline_map")
                                if (offlineMapsEntry == null || !offlineMapsEntry.isObject) continue
                                val mapper = ObjectMappers.getSharedValidatingMapper()

                                val remoteOfflineMap = mapper.convertValue(offlineMapsEntry, OfflineMap::class.java)
                                        ?: continue

                                // A linear search by id over all loaded maps, run once per region.
                                val clientOfflineMap = downloadedOfflineMaps.find { it.id == remoteOfflineMap.id }

                                if (clientOfflineMap == null) {
                                    // Cleanup this offline map region, it has no matching offline map
                                    cleanupOfflineMapRegionIds.add(region.id.toString())
                                    continue
                                }

                                // Save the source regexes
                                val sourceRegexes = offlineMapsEntry.path("sources_regex").mapNotNull { if (it.isTextual) it.textValue() else null }.toSet()
                                // Keyed by map id in insertion order. If two regions carry the
                                // same map id, the later region replaces the earlier one.
                                validOfflineMapRegions[clientOfflineMap.id] = Pair(region, sourceRegexes)
                            }

                            // Delete local data of the regions marked for cleanup
                            OfflineMapUtils.deleteOfflineMaps(oa.context, cleanupOfflineMapRegionIds)

                            // A list of all offline maps, no matter if they are downloaded or not.
                            val downloadedOfflineMapsInfo = downloadedOfflineMaps

                            // Now, check the online offline maps again and make sure that the devices arrays hold the current device
                            val deviceId = oa.util().uniqueDeviceId()

                            // Add this device to devices where it's not present (and the data could be matched)
                            val offlineMapsUpdate = downloadedOfflineMapsInfo.filter { validOfflineMapRegions.containsKey(it.id) && !it.devices.contains(deviceId) }

                            for (offlineMap in offlineMapsUpdate) {
                                offlineMapsRepository.update(offlineMap.newBuilder().devices(offlineMap.devices + deviceId).build())
                            }

                            // Remove this device where it's already present but the data could not be matched,
                            // unless the status of some region could not be read
                            val offlineMapsUpdateRemove = downloadedOfflineMapsInfo.filter { !statusUnreadable && !validOfflineMapRegions.containsKey(it.id) && it.devices.contains(deviceId) }

                            for (offlineMap in offlineMapsUpdateRemove) {
                                offlineMapsRepository.update(offlineMap.newBuilder().devices(offlineMap.devices - deviceId).build())
                            }

                            // Create the snippets for all offline maps
                            val offlineMapsForDownloadedData = downloadedOfflineMapsInfo
                            // Every loaded map gets a snippet attempt. It receives its region and
                            // regex set, or null when no region matched, and null results from the
                            // factory are dropped.
                            val snippets = offlineMapsForDownloadedData.mapNotNull {
                                OoiSnippetFactory.create(oa.context, it, validOfflineMapRegions[it.id])
                            }.toList()

                            return@Block OfflineMapSnippetsData(snippets, offlineIdCollection)
                        })
                    }

            chain.async(object : ResultListener<OfflineMapSnippetsData> {
                override fun onResult(result: OfflineMapSnippetsData?) {
                    // A null result from the chain is also assigned, which clears the snippets.
                    value = result
                }
            })
        }

        //region Helper methods
        private fun OfflineManager.listOfflineRegionsBlocking(): Array<OfflineRegion>? {
            // Written from the callback and read after the latch wait. It stays null on error or
            // on timeout.
            var regionList: Array<OfflineRegion>? = null

            val countDownLatch = CountDownLatch(1)

            listOfflineRegions(object : OfflineManager.ListOfflineRegionsCallback {
                override fun onList(offlineRegions: Array<OfflineRegion>) {
                    regionList = offlineRegions
                    countDownLatch.countDown()
                }

                override fun onError(error: String) {
                    countDownLatch.countDown()
                }
            })

            try {
                // Waits at most 20 s. A timeout or interruption falls through and returns whatever
                // regionList holds, which can be null.
                countDownLatch.await(20000, TimeUnit.MILLISECONDS)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }

            return regionList
        }

        // Same callback-to-blocking pattern as above, with a 10 s limit. It returns null on error,
        // timeout or interruption.
        private fun OfflineRegion.getStatusBlocking(): OfflineRegionStatus? {
            var statusResult: OfflineRegionStatus? = null

            val countDownLatch = CountDownLatch(1)

            getStatus(object : OfflineRegion.OfflineRegionStatusCallback {
                override fun onStatus(status: OfflineRegionStatus) {
                    statusResult = status
                    countDownLatch.countDown()
                }

                override fun onError(error: String) {
                    countDownLatch.countDown()
                }
            })

            try {
                countDownLatch.await(10000, TimeUnit.MILLISECONDS)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }

            return statusResult
        }
        //endregion
    }

    //region ooi helper methods
    companion object : SingletonHolder<OfflineMapsLiveData, Application>(::OfflineMapsLiveData) {

        @JvmStatic
        fun isOoiDownloaded(context: Context, ooid: String) = instanceFor(context)?.value?.isOoiDownloaded(ooid) == true

        @JvmStatic
        fun offlineMapsCount(context: Context) = instanceFor(context)?.value?.mapsCount() ?: 0

        @JvmStatic
        fun localOfflineMapIdForOoi(context: Context, ooiId: String) = instanceFor(context)?.value?.localOfflineMapIdForOoi(ooiId)

        @JvmStatic
        fun findDownloadedMapsFor(context: Context, templateUrl: String, boundingBox: BoundingBox): List<OoiSnippet> = instanceFor(context)?.value?.findDownloadedMapsFor(templateUrl, boundingBox)
                ?: emptyList()

        @JvmStatic
        fun findMapRoyalties(context: Context, templateUrl: String): List<MapRoyalty> = instanceFor(context)?.value?.findMapRoyaltiesFor(templateUrl)
                ?: emptyList()

        /**
         * Returns the instance for the context's application, if any
         */
        @JvmStatic
        fun instanceFor(context: Context) = (context.applicationContext as? Application)?.let(Companion::getInstance)
    }
    //endregion
}
