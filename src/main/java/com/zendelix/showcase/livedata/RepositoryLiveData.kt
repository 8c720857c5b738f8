package com.zendelix.showcase.livedata

import android.app.Application
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncAuthority
import com.zendelix.sdk.objects.category.Category
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder

/**
 * One object of a sync repository. With an id it is loaded from the own repository (else the
 * foreign one); without, a new object is made from the initial arguments ("title",
 * "category_id" / "category_title", "is_plan", other strings) and stored with its first change.
 * Every change ([update], [save], [ooi]) is stored at once, one store after the other; a null
 * value deletes the object. [saveAndThen] waits for the stores and can ask for a sync.
 */
abstract class RepositoryLiveData<T : OoiDetailed>(
    application: Application,
    protected val repository: Repository<T>,
    private val foreignRepository: Repository<T>?,
    ooiId: String?,
    private val initialArgs: Bundle?,
    intentFilters: Array<IntentFilter>?
) : BroadcastLiveData<T>(application, intentFilters) {

    /** The object's id; null for a new object until it is stored. */
    var id: String? = ooiId
        private set

    /** Whether the object is stored in the repository. */
    var isSaved = false
        private set

    val isLocalOnly: Boolean
        get() = !isSaved

    /** Whether a sync of the user's content runs. */
    val isSyncing: Boolean
        get() = RepositoryManager.instance(application).getSyncStatus(SyncAuthority.COMMUNITY).isRunning

    /** Whether a new object takes the current user's data; the user's own profile does not. */
    protected open val shouldApplyUserData: Boolean
        get() = true

    private val isNew = ooiId == null
    private var stored: T? = null
    private var changed = false
    private var storing = false
    private var storeAgain = false
    private var syncAfterStore = false
    private val afterStore = mutableListOf<() -> Unit>()

    /** The current value; setting it stores it (null deletes the object). */
    var ooi: T?
        get() = value
        set(item) = store(item, false, null)

    abstract fun applyChanges(data: T, block: OoiDetailedBuilder<*, *>.() -> Unit): T

    fun load() = start()

    fun refresh() = forceRefresh()

    fun dispose() = stop()

    fun repositoryType(): Repository.Type = repository.type

    fun hasNonNullData(): Boolean = hadNonNullData

    /** Whether the object was changed since it was loaded or made. */
    fun hasLocalChanges(): Boolean = changed

    override fun forceRefresh() {
        // A new object not stored yet lives only here.
        if (isNew && !isSaved) {
            if (!hasData) value = newItem()
            return
        }
        val objectId = id ?: return
        repository.load(objectId).async { own ->
            if (own != null) {
                loaded(own)
            } else if (foreignRepository != null) {
                foreignRepository.load(objectId).async { loaded(it) }
            } else {
                loaded(null)
            }
        }
    }

    /** While changes are being stored, the broadcasts they cause bring nothing newer. */
    override fun forceLoadReceivedBroadcast(intent: Intent) {
        if (!storing) {
            forceRefresh()
        }
    }

    private fun loaded(item: T?) {
        if (storing) return
        isSaved = item != null
        stored = item
        value = item
    }

    private fun newItem(): T {
        val args = initialArgs
        var item = repository.newItem(args)
        if (args != null) {
            item = applyChanges(item) {
                args.getString("category_id")?.let {
                    category(Category.builder().id(it).title(args.getString("category_title")).build())
                }
                // the editors' label (review, question, answer) and the plan's; a new item's labels are never null
                labels(item.labels.orEmpty() + listOfNotNull(args.getSerializable("label") as? Label, Label.PLAN.takeIf { args.getBoolean("is_plan") }))
            }
        }
        return item
    }

    fun update(item: T) = store(item, false, null)

    fun save(item: T) = store(item, false, null)

    fun saveAndThen(callback: () -> Unit) = saveAndThen(false, callback)

    /** Calls back on the main thread once the value is stored, after asking for a sync if [requestSync]. */
    fun saveAndThen(requestSync: Boolean, callback: () -> Unit) = store(value, requestSync, callback)

    private fun store(item: T?, requestSync: Boolean, callback: (() -> Unit)?) {
        if (item !== value) {
            changed = true
            value = item
        }
        syncAfterStore = syncAfterStore || requestSync
        callback?.let { afterStore += it }
        if (storing) {
            storeAgain = true
        } else {
            storeValue()
        }
    }

    private fun storeValue() {
        val item = value
        val request = when {
            item == null && isSaved -> stored?.let { repository.delete(it) }
            item == null -> null
            isSaved -> repository.update(item)
            else -> repository.create(item)
        }
        if (request == null) {
            afterStored()
            return
        }
        storing = true
        request.async { result ->
            storing = false
            if (item == null) {
                isSaved = false
                stored = null
            } else if (result != null) {
                val created = !isSaved
                isSaved = true
                id = result.id
                stored = result
                // observers learn that the new object is stored now (e.g. to enable its save)
                if (created && !storeAgain) value = result
            }
            if (storeAgain) {
                storeAgain = false
                storeValue()
            } else {
                afterStored()
            }
        }
    }

    private fun afterStored() {
        if (syncAfterStore) {
            syncAfterStore = false
            RepositoryManager.instance(application).requestSync(repository.type)
        }
        val callbacks = afterStore.toList()
        afterStore.clear()
        callbacks.forEach { it() }
    }

    fun addImage(image: Image): Boolean = change { addImage(image) }

    fun removeImage(image: Image): Boolean = change { removeImage(image) }

    /** Replaces the image with the same id. */
    fun updateImage(image: Image): Boolean = change {
        removeImage(image)
        addImage(image, false)
    }

    /** A new image (not stored yet) for the file at uri. */
    fun newImage(uri: String): Image? =
        RepositoryManager.instance(application).images.newItem(Bundle().apply { putString("url", uri) })

    private fun change(block: OoiDetailedBuilder<*, *>.() -> Unit): Boolean {
        val item = value ?: return false
        save(applyChanges(item, block))
        return true
    }
}
