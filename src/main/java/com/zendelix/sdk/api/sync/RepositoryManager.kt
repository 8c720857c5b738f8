package com.zendelix.sdk.api.sync

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.ManifestReader
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.sync.engine.SyncError
import com.zendelix.sdk.api.sync.query.MyMapRepositoryQuery
import com.zendelix.sdk.api.sync.query.RepositoryQuery
import com.zendelix.sdk.api.sync.store.objects.SyncObject
import com.zendelix.sdk.objects.IdObject
import com.zendelix.sdk.objects.ooi.verbose.Condition
import com.zendelix.sdk.objects.ooi.verbose.Facility
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Poi
import com.zendelix.sdk.objects.ooi.verbose.Task
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.sdk.objects.ooi.verbose.Basket
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.util.concurrent.Executors

/**
 * The user's repositories on this device (one instance per app) and their syncs, which run one
 * after the other on a thread of their own; listeners hear each change of the sync status.
 */
class RepositoryManager(context: Context, storePrefix: String = "sync") {

    /** Hears the sync status change (on the main thread). */
    fun interface SyncStatusListener {
        fun onStatusChanged(authority: SyncAuthority, syncStatus: SyncStatus)
    }

    enum class BoolSyncSetting(val key: String, val defaultValue: Boolean) {
        SYNC_IMAGES_WITH_MOBILE_DATA("sync_images_with_mobile_data", false)
    }

    /** The SDK, its objects of others cached in a [LocalObjectCacheDataSource]. */
    val oa = OAX(context.applicationContext, requireNotNull(ManifestReader.getConfiguration(context)).newBuilder()
        .objectCacheDataSource(LocalObjectCacheDataSource(context.applicationContext)).build())
    val userProfile = UserProfileRepository(oa)
    val tours = ToursRepository(oa)
    val tracks = Repository<Track>(oa, Repository.Type.TRACKS)
    val pois = Repository<Poi>(oa, Repository.Type.POIS)
    val gastronomies = Repository<Gastronomy>(oa, Repository.Type.GASTRONOMIES)
    val comments = CommentsRepository(oa)
    val conditions = Repository<Condition>(oa, Repository.Type.CONDITIONS)
    val facilities = Repository<Facility>(oa, Repository.Type.FACILITIES)
    val tasks = Repository<Task>(oa, Repository.Type.TASKS)
    val images = Repository<Image>(oa, Repository.Type.IMAGES)
    val baskets = BasketsRepository(oa)
    val starredBaskets = StarredBasketsRepository(oa)
    val myMap = MyMapRepository(oa)
    val purchases = Repository<IdObject>(oa, Repository.Type.PURCHASES)
    val buddyBeacon = BuddyBeaconRepository(oa)
    val offlineMaps = OfflineMapsRepository(oa)
    val contentReach = ContentReachRepository(oa)
    val foreignTours = ForeignContentRepository<Tour>(oa, Repository.Type.FOREIGN_TOURS)
    val foreignTracks = ForeignContentRepository<Track>(oa, Repository.Type.FOREIGN_TRACKS)
    val foreignPois = ForeignContentRepository<Poi>(oa, Repository.Type.FOREIGN_POIS)
    val foreignGastronomies = ForeignContentRepository<Gastronomy>(oa, Repository.Type.FOREIGN_GASTROS)
    val foreignBaskets = ForeignContentRepository<Basket>(oa, Repository.Type.FOREIGN_BASKETS)
    val foreignConditions = ForeignContentRepository<Condition>(oa, Repository.Type.FOREIGN_CONDITIONS)
    val foreignFacilities = ForeignContentRepository<Facility>(oa, Repository.Type.FOREIGN_FACILITIES)
    val foreignTasks = ForeignContentRepository<Task>(oa, Repository.Type.FOREIGN_TASKS)

    /** In sync order: the profile, own content, then what refers to it. */
    private val repositories: List<Repository<*>> = listOf(
        userProfile, tours, tracks, pois, gastronomies, comments, conditions, facilities, tasks, images, baskets,
        starredBaskets, myMap, purchases, buddyBeacon, offlineMaps, contentReach, foreignTours, foreignTracks,
        foreignPois, foreignGastronomies, foreignBaskets, foreignConditions, foreignFacilities, foreignTasks,
    )
    private val context = context.applicationContext
    private val settings = context.getSharedPreferences("$storePrefix.settings", Context.MODE_PRIVATE)
    private val executor = Executors.newSingleThreadExecutor { Thread(it, "repository-sync").apply { isDaemon = true } }
    private val main = Handler(Looper.getMainLooper())
    private val listeners = mutableListOf<SyncStatusListener>()
    private val lock = Any()

    @Volatile
    private var status = SyncStatus()

    init {
        repositories.forEach { it.mStoreName = "${storePrefix}_${it.type.mIdentifier}" }
    }

    fun utils(): Utils = Utils(oa)

    fun getRepository(type: Repository.Type): Repository<*> = repositories.first { it.type == type }

    fun getRepository(query: RepositoryQuery): Repository<*> = getRepository(query.type)

    /** The user's own content (what isOwnedContent counts). */
    fun ownRepositories(): List<Repository<*>> =
        listOf(tours, tracks, pois, gastronomies, baskets, comments, conditions, userProfile, facilities, tasks, images)

    /** The object of the user's own content with this local or backend id (one deleted here only if [includeDeleted]). */
    @JvmOverloads
    fun findOwn(id: String?, includeDeleted: Boolean = false): SyncObject? =
        id?.let { ownRepositories().firstNotNullOfOrNull { repository -> repository.store.getObject(it)?.takeIf { o -> includeDeleted || o.state != SyncObject.State.DELETED } } }

    /** The backend id of the object with this id (the id itself for objects of others). */
    fun mapLocalIdToBackendId(id: String): String =
        repositories.firstNotNullOfOrNull { it.store.getObject(id)?.backendId } ?: id

    /** The backend ids of these objects, or null if one is not on the server yet. */
    fun mapLocalIdsToBackendIdsOrFail(ids: Collection<String>): List<String>? =
        ids.map { mapLocalIdToBackendId(it) }.takeIf { mapped -> mapped.none { SyncUtils.isLocalId(it) } }

    /** The objects the query selects, the last changed first. */
    fun loadOois(query: RepositoryQuery): BaseRequest<List<OoiDetailed>> =
        if (query is MyMapRepositoryQuery) myMap.loadOois(query)
        else oa.util().block { getRepository(query).loadAll(query).filterIsInstance<OoiDetailed>() }

    fun loadIds(query: RepositoryQuery): BaseRequest<List<String>> =
        oa.util().block { getRepository(query).query(query).map { it.backendId } }

    /** A document kept on this device (files/documents/{id}), or null. */
    fun loadDocument(id: String): BaseRequest<InputStream> =
        File(context.filesDir, "documents/$id").let { file ->
            if (file.isFile) oa.util().block<InputStream> { FileInputStream(file) } else RequestFactory.createResultRequest<InputStream?>(null) as BaseRequest<InputStream>
        }

    operator fun get(setting: BoolSyncSetting): Boolean = settings.getBoolean(setting.key, setting.defaultValue)

    operator fun set(setting: BoolSyncSetting, value: Boolean) = settings.edit().putBoolean(setting.key, value).apply()

    fun getSyncStatus(authority: SyncAuthority): SyncStatus = status

    fun registerSyncStatusListener(listener: SyncStatusListener) = synchronized(listeners) { listeners.add(listener) }

    fun unregisterSyncStatusListener(listener: SyncStatusListener) = synchronized(listeners) { listeners.remove(listener) }

    fun requestSync(vararg types: Repository.Type) = sync(SyncTrigger.APP, types.toList(), null)

    /** Syncs one repository; listener hears the error (null when it went well) on the main thread. */
    @JvmOverloads
    fun requestSync(trigger: SyncTrigger = SyncTrigger.APP, type: Repository.Type, listener: ((SyncError?) -> Unit)? = null) =
        sync(trigger, listOf(type), listener)

    /** Syncs all the user's repositories. */
    @JvmOverloads
    fun requestCommunitySync(trigger: SyncTrigger = SyncTrigger.APP) =
        sync(trigger, repositories.map { it.type }, null)

    private fun sync(trigger: SyncTrigger, types: List<Repository.Type>, listener: ((SyncError?) -> Unit)?) {
        executor.execute {
            var error: SyncError? = null
            for (type in types) {
                publish(SyncStatus(true, types, type, null, status.unsyncedObjectIdsCount))
                val result = try {
                    synchronized(lock) { getRepository(type).sync(trigger) }
                } catch (e: RuntimeException) {
                    android.util.Log.e("RepositoryManager", "sync of $type", e)
                    SyncError.UNKNOWN_ERROR
                }
                if (error == null && result != SyncError.CONTINUE_WITH_OBJECT_ERROR) error = result
                if (result == SyncError.NOT_LOGGED_IN || result == SyncError.NETWORK_ERROR) break
            }
            publish(SyncStatus(false, types, null, error, repositories.sumOf { it.unsyncedCount() }))
            listener?.let { main.post { it(error) } }
        }
    }

    private fun publish(newStatus: SyncStatus) {
        status = newStatus
        main.post { synchronized(listeners) { listeners.toList() }.forEach { it.onStatusChanged(SyncAuthority.COMMUNITY, newStatus) } }
    }

    /** Drops all the user's data on this device. */
    fun reset() {
        synchronized(lock) { repositories.forEach { it.reset() } }
        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(Repository.Broadcast.ACTION_SYNC_MANAGER_RESET))
    }

    /** Drops what the server holds (at log-out); keeps what was made here and not synced yet. */
    fun safeReset() {
        synchronized(lock) { repositories.forEach { it.safeReset() } }
        status = SyncStatus()
        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(Repository.Broadcast.ACTION_SYNC_MANAGER_SAFE_RESET))
    }

    companion object {
        @Volatile
        private var instance: RepositoryManager? = null

        /** The repositories of the app of context (of the one made last when context is null). */
        @JvmStatic
        fun instance(context: Context?): RepositoryManager = synchronized(this) {
            instance?.takeIf { context == null || it.context == context.applicationContext }
                ?: RepositoryManager(requireNotNull(context) { "no context" }).also { instance = it }
        }
    }
}
