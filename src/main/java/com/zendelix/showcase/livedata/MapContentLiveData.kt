/*
 * Combines several data sources into one shared MapContent object: the user's membership, buddy
 * beacons, my map items, avalanche reports and offline map regions. Each source's LiveData feeds a
 * prepare method. That method cancels its earlier request, clears its own category in a
 * MapContent.Action, and re-adds items only when that category's switch is on. It then applies the
 * action through applyOnMainThread and calls prepareMapContent. prepareMapContent runs
 * prepareLayers inside a block and publishes the same mapContent instance, with isPreparing
 * blocking overlapping runs. Offline mode changes arrive through a preference listener that is
 * registered only while this LiveData is active.
 */
package com.zendelix.showcase.livedata

import com.zendelix.showcase.api.livedata.OAMediatorLiveData
import com.zendelix.showcase.api.livedata.OALiveData
import android.app.Application
import android.content.Context
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.SharedPreferences.OnSharedPreferenceChangeListener
import android.os.Handler
import android.os.Looper
import com.zendelix.framework.SingletonHolder
import com.zendelix.mountnpass.R
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.Block
import com.zendelix.sdk.api.avalanchereport.AvalancheReportQuery
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.query.BuddyBeaconRepositoryQuery
import com.zendelix.sdk.api.sync.query.MyMapRepositoryQuery
import com.zendelix.sdk.transformOptional
import com.zendelix.showcase.mapdata.AvalancheReportData
import com.zendelix.showcase.mapdata.BuddyBeaconData
import com.zendelix.showcase.mapdata.MyMapData
import com.zendelix.showcase.mapdata.OfflineMapsData
import com.zendelix.showcase.buddybeacon.BuddyBeaconSettings
import com.zendelix.showcase.map.content.MapContent
import com.zendelix.showcase.offline.OfflineSettings
import java.util.concurrent.TimeUnit
import kotlin.properties.Delegates

/**
 * Publishes one mutable MapContent. Observers get the same object on each update, so they must
 * read its state again rather than compare references.
 */
class MapContentLiveData constructor(application: Application) :
    OAMediatorLiveData<MapContent>(application) {

    /**
     * Used only for the pro membership check that gates my map.
     */
    private val userLiveData = UserRepositoryLiveData.getInstance(application)
    /**
     * The three inner LiveData classes are built here, so each MapContentLiveData owns its own
     * copies, while user and offline maps data come from shared instances.
     */
    private val buddyBeaconLiveData = BuddyBeaconLiveData(application)
    private val myMapLiveData = MyMapLiveData(application)
    private val avalancheReportLiveData = AvalancheReportLiveData(application)
    private val offlineMapsLiveData = OfflineMapsLiveData.getInstance(application)

    /**
     * The changed key is ignored: any change reported to this listener re-runs offline map
     * preparation with the current offline maps value.
     */
    private val offlineModeListener =
        OnSharedPreferenceChangeListener { _: SharedPreferences, _: String? -> prepareOfflineMapsData(offlineMapsLiveData.value) }

    /**
     * Preferences to store user settings.
     */
    private val preferences: SharedPreferences = application.getSharedPreferences(
        "user_map_content_preferences",
        Context.MODE_PRIVATE,
    )

    /**
     * Set only by prepareMapContent, so at most one prepareLayers pass runs at a time.
     */
    private var isPreparing = false

    /**
     * The one instance that every builder edits and that is republished as value.
     */
    private val mapContent: MapContent = MapContent()

    /**
     * Each category keeps its last request so that a newer call can cancel one still pending.
     */
    private var prepareBuddyBeaconDataRequest: BaseRequest<MapContent.Action>? = null
    /**
     * The observer runs on every assignment, even with an unchanged value, and rebuilds the beacon
     * items. The flag is not persisted and starts false for each instance.
     */
    var isBuddyBeaconEnabled: Boolean by Delegates.observable(false) { _, _, _ ->
        prepareBuddyBeaconData(buddyBeaconLiveData.value)
    }

    private var prepareMyMapDataRequest: BaseRequest<MapContent.Action>? = null
    /**
     * Persisted in the private preferences, unlike the beacon and avalanche switches.
     */
    var isMyMapEnabled: Boolean
        get() = preferences.getBoolean(MY_MAP_ENABLED, false)
        set(enabled) {
            // my map is a PRO feature.
            val enable = enabled && userLiveData.value?.membership?.isProUser == true
            // Compared with the stored value before writing. For example, a non-pro user setting
            // true stores false, and if false was already stored nothing is rebuilt.
            val changed = enable != isMyMapEnabled
            // apply() writes to disk later, but the getter on the same SharedPreferences sees the
            // new value at once.
            preferences.edit().putBoolean(MY_MAP_ENABLED, enable).apply()
            // force update.
            if (changed) {
                // Rebuilding only on a real change avoids clearing and re-adding the same routes.
                prepareMyMapData(myMapLiveData.value)
            }
        }

    private var prepareAvalancheReportDataRequest: BaseRequest<MapContent.Action>? = null
    /**
     * Same behaviour as the beacon switch: every assignment rebuilds the avalanche items from the
     * current data.
     */
    var isAvalancheReportEnabled: Boolean by Delegates.observable(false) { _, _, _ ->
        prepareAvalancheReportData(avalancheReportLiveData.value)
    }

    private var prepareOfflineMapsDataRequest: BaseRequest<MapContent.Action>? = null
    /**
     * Empty until the offline maps source has a value.
     */
    val offlineMapDefinitions: List<OfflineMapsData.Definition>
        get() = offlineMapsLiveData.value?.asMaps() ?: emptyList()

    init {
        // A null user fails the pro check as well, so a missing user also turns my map off.
        addSource(userLiveData) { user ->
            /**
             * We allow only PRO users to display my map data. In that case we update the
             * preference value for subsequent usages of the saved data. If the value was
             * already false, this call does nothing.
             */
            if (isMyMapEnabled) {
                // Assigning false makes changed true here, which runs prepareMyMapData and clears
                // the routes from the map.
                if (user?.membership?.isProUser != true) isMyMapEnabled = false
            }
        }
        // Null values from any source are dropped inside the prepare methods, so the previous
        // items stay on the map.
        addSource(buddyBeaconLiveData) { buddyBeaconData: BuddyBeaconData? ->
            prepareBuddyBeaconData(
                buddyBeaconData
            )
        }
        addSource(myMapLiveData) { myMapData: MyMapData? -> prepareMyMapData(myMapData) }
        addSource(avalancheReportLiveData) { avalancheReportData: AvalancheReportData? ->
            prepareAvalancheReportData(
                avalancheReportData
            )
        }
        // Offline maps are shown based on OfflineSettings, not on a switch in this class.
        addSource(offlineMapsLiveData) { offlineMapsData: OfflineMapsData? ->
            prepareOfflineMapsData(
                offlineMapsData
            )
        }
        // setValue to trigger the update mechanisms.
        value = mapContent
    }

    /**
     * Stops offline mode updates while no observer is active. Source updates still go through the
     * mediator's own handling.
     */
    override fun onInactive() {
        super.onInactive()
        OfflineSettings.unregisterListener(application, offlineModeListener)
    }

    /**
     * Registers again on each activation so offline mode changes made while inactive are noticed
     * once active.
     */
    override fun onActive() {
        super.onActive()
        OfflineSettings.registerListener(application, offlineModeListener)
    }

    private fun prepareMapContent() {
        // A call that arrives during a running pass is dropped, not queued. Builder changes made
        // meanwhile are only published by a later pass.
        if (isPreparing) {
            return
        }
        isPreparing = true
        // prepareLayers runs inside the block. Value and the flag are updated in the async
        // callback.
        oa.util().block(Runnable {
            mapContent.prepareLayers(application)
        }).async {
            value = mapContent
            isPreparing = false
            // When mapContent reports ready after publishing, another preparation pass starts at
            // once.
            if (mapContent.isReady) {
                prepareMapContent()
            }
        }
    }

    /**
     * Only re-prepares layers. It does not reload any source.
     */
    override fun forceRefresh() {
        prepareMapContent()
    }

    private fun prepareBuddyBeaconData(buddyBeaconData: BuddyBeaconData?) {
        // Without data the category is left as it was.
        buddyBeaconData ?: return
        // Cancelling first means only the newest beacon data reaches the map.
        prepareBuddyBeaconDataRequest?.cancel()
        // If block returns null, no callback is attached and the map is not updated.
        prepareBuddyBeaconDataRequest = oa.util().block(Block {
            val mapContentBuilder = mapContent.newBuilder()
            // Clearing before adding means that turning the switch off leaves the category empty
            // instead of stale.
            mapContentBuilder?.clearBuddyBeacons()
            if (isBuddyBeaconEnabled) {
                val mapContentItems = buddyBeaconData.asMapContentItems(application)
                mapContentItems.forEach { (key, value) ->
                    mapContentBuilder?.addPoi(key, value)
                }
            }
            mapContentBuilder
        })?.also {
            // The builder is applied first, so the following prepareMapContent sees the new
            // beacons.
            it.async { mapContentBuilder: MapContent.Action? ->
                mapContentBuilder?.applyOnMainThread(
                    application,
                    "MapContentLiveData: prepareBuddyBeacon callback"
                )
                prepareMapContent()
            }
        }
    }

    private fun prepareMyMapData(myMapData: MyMapData?) {
        myMapData ?: return
        prepareMyMapDataRequest?.cancel()
        prepareMyMapDataRequest = oa.util().block(Block {
            val mapContentBuilder = mapContent.newBuilder()
            mapContentBuilder?.clearMyMap()
            // The switch is read inside the block, at build time, so a change made right before
            // the block runs still takes effect.
            if (isMyMapEnabled) {
                val mapContentItems = myMapData.asMapContentItems(application)
                mapContentItems.forEach { (key, value) ->
                    mapContentBuilder?.addRoute(key, value)
                }
            }
            mapContentBuilder
        })?.also {
            it.async { mapContentBuilder: MapContent.Action? ->
                mapContentBuilder?.applyOnMainThread(
                    application,
                    "MapContentLiveData: prepareMyMapData callback"
                )
                // Each category's callback calls prepareMapContent. Calls made during a running
                // pass are dropped by the isPreparing guard.
                prepareMapContent()
            }
        }
    }

    private fun prepareAvalancheReportData(avalancheReportData: AvalancheReportData?) {
        avalancheReportData ?: return
        prepareAvalancheReportDataRequest?.cancel()
        prepareAvalancheReportDataRequest = oa.util().block(Block {
            val mapContentBuilder = mapContent.newBuilder()
            mapContentBuilder?.clearAvalanches()
            // With the switch off, the result is only a cleared avalanche category.
            if (isAvalancheReportEnabled) {
                val mapContentItems = avalancheReportData.asMapContentItems(application)
                mapContentItems.forEach { (key, value) ->
                    mapContentBuilder?.addAvalanche(key, value)
                }
            }
            mapContentBuilder
        })?.also {
            it.async { mapContentBuilder: MapContent.Action? ->
                mapContentBuilder?.applyOnMainThread(
                    application,
                    "MapContentLiveData: prepareAvalancheReportData callback"
                )
                prepareMapContent()
            }
        }
    }

    private fun prepareOfflineMapsData(offlineMapsData: OfflineMapsData?) {
        offlineMapsData ?: return
        prepareOfflineMapsDataRequest?.cancel()
        prepareOfflineMapsDataRequest = oa.util().block(Block {
            val mapContentBuilder = mapContent.newBuilder()
            mapContentBuilder?.clearOfflineMaps()
            // Reads the offline mode setting at build time, so the preference listener only needs
            // to trigger this method again.
            if (OfflineSettings.offlineModeEnabled(application)) {
                val mapContentItems = offlineMapsData.asMapContentItems()
                mapContentItems.forEach { (key, value) ->
                    mapContentBuilder?.addRegion(key, value)
                }
            }
            mapContentBuilder
        })?.also {
            it.async { mapContentBuilder: MapContent.Action? ->
                mapContentBuilder?.applyOnMainThread(
                    application,
                    "MapContentLiveData: prepareOfflineMapsData callback"
                )
                prepareMapContent()
            }
        }
    }

    /**
     * Reloads on update, create and delete broadcasts for the buddy beacon repository, and also
     * watches the paused watching list.
     */
    inner class BuddyBeaconLiveData(application: Application) : OALiveData<BuddyBeaconData>(
        application,
        arrayOf<IntentFilter>(
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.BUDDY_BEACON, "*"),
            Repository.Broadcast.createCreateIntentFilterFor(Repository.Type.BUDDY_BEACON, "*"),
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.BUDDY_BEACON, "*")
        )
    ), OnSharedPreferenceChangeListener {

        /**
         * Posts on the main looper, so the scheduled sync request runs on the main thread.
         */
        private val updateHandler = Handler(Looper.getMainLooper())

        override fun forceRefresh() {
            val repositoryManager = RepositoryManager
                .instance(application)
            // Beacons the user paused watching are left out at query time, not filtered
            // afterwards.
            repositoryManager.buddyBeacon
                .loadBuddyBeacons(
                    BuddyBeaconRepositoryQuery.builder()
                        .excludeIds(
                            BuddyBeaconSettings(application).pausedWatchingList
                        )
                        .build()
                )
                .transformOptional { buddyBeacons -> BuddyBeaconData(buddyBeacons) }
                .async { buddyBeaconData: BuddyBeaconData? ->
                    value = buddyBeaconData
                    // Each successful load resets the 30 second timer, so syncs repeat while the
                    // LiveData stays active.
                    scheduleAutomaticUpdate()
                }
        }

        override fun onActive() {
            super.onActive()
            scheduleAutomaticUpdate()
            // listen to the paused watching list...
            BuddyBeaconSettings.registerOnSharedPreferenceChangeListener(application, this)
        }

        override fun onInactive() {
            super.onInactive()
            cancelAutomaticUpdate()
            BuddyBeaconSettings.unregisterOnSharedPreferenceChangeListener(application, this)
        }

        private fun scheduleAutomaticUpdate() {
            // removeCallbacksAndMessages(null) clears everything on this handler, so at most one
            // sync is pending.
            cancelAutomaticUpdate()
            updateHandler.postDelayed(
                {
                    // Only requests a sync. The value is not set here, so any change reaches the
                    // map through a repository broadcast and the next load.
                    RepositoryManager.instance(application)
                        .requestSync(Repository.Type.BUDDY_BEACON)
                },
                TimeUnit.SECONDS.toMillis(30L)
            )
        }

        private fun cancelAutomaticUpdate() {
            updateHandler.removeCallbacksAndMessages(null)
        }

        override fun onSharedPreferenceChanged(preferences: SharedPreferences?, key: String?) {
            // Other BuddyBeaconSettings keys are ignored.
            if (key == "buddybeacon_paused_watching_list") forceRefresh()
        }
    }

    /**
     * Listens only to update broadcasts of seven repository types, with no timer. Create or delete
     * broadcasts are not in its filters.
     */
    inner class MyMapLiveData(application: Application) : OALiveData<MyMapData>(
        application,
        arrayOf<IntentFilter>(
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.MY_MAP, "*"),
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.TOURS, "*"),
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.CONDITIONS, "*"),
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FACILITIES, "*"),
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_TOURS, "*"),
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_CONDITIONS, "*"),
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_FACILITIES, "*")
        )
    ) {

        override fun forceRefresh() {
            val repositoryManager = RepositoryManager
                .instance(application)
            repositoryManager.myMap
                .loadOois(MyMapRepositoryQuery.builder().build())
                .transformOptional { oois -> MyMapData(oois) }
                .async { myMapData: MyMapData? ->
                    value = myMapData
                }
        }
    }

    /**
     * Passes null as its filters, so it depends on forceRefresh and its own timer.
     */
    inner class AvalancheReportLiveData(application: Application) :
        OALiveData<AvalancheReportData>(
            application,
            null
        ) {

        private val updateHandler = Handler(Looper.getMainLooper())

        override fun forceRefresh() {
            val enabled = application.resources
                .getBoolean(R.bool.avalanche_report__enabled)
            // When disabled, forceRefresh returns before rescheduling, so each activation posts
            // one timer that does nothing. The value stays unset.
            if (!enabled) {
                return
            }
            val query = AvalancheReportQuery.builder().build()
            oa.avalancheReport()
                .loadAvalancheReportSnippets(query)
                .transformOptional { snippets -> AvalancheReportData(snippets) }
                .async { avalancheReportData: AvalancheReportData? ->
                    value = avalancheReportData
                    scheduleAutomaticUpdate()
                }
        }

        override fun onActive() {
            super.onActive()
            scheduleAutomaticUpdate()
        }

        override fun onInactive() {
            super.onInactive()
            cancelAutomaticUpdate()
        }

        private fun scheduleAutomaticUpdate() {
            cancelAutomaticUpdate()
            // Thirty minutes is 1,800,000 ms. Unlike the beacon timer, this one reloads the data
            // directly.
            updateHandler.postDelayed(
                { forceRefresh() },
                TimeUnit.MINUTES.toMillis(30L)
            )
        }

        private fun cancelAutomaticUpdate() {
            updateHandler.removeCallbacksAndMessages(null)
        }
    }

    /**
     * Each call to the companion's instance accessor returns a shared MapContentLiveData built
     * from the Application.
     */
    companion object : SingletonHolder<MapContentLiveData, Application>(::MapContentLiveData) {

        // Keys
        private const val MY_MAP_ENABLED = "my_map_enabled"
    }
}
