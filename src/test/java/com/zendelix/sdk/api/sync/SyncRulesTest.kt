/*
 * Checks how the repository sync reconciles local objects with the copies held by a StandInServer,
 * whose state the tests both read and edit directly. Before each test, setUp resets the server,
 * logs a user in and takes the RepositoryManager singleton. A test then changes objects through
 * the repositories and runs `sync` from SyncJobsTest; a null result means the sync reported no
 * SyncError. Afterwards it checks the local repositories, the broadcasts sent, and the server's
 * per-user collections. Editing those collections in place acts as a change made by another
 * device, and syncedTour gives a test an object that already exists on both sides.
 */
package com.zendelix.sdk.api.sync

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OAX
import com.zendelix.sdk.ObjectCacheDataSource
import com.zendelix.sdk.api.community.CommunityUserApi
import com.zendelix.sdk.api.sync.SyncJobsTest.Companion.sync
import com.zendelix.sdk.api.sync.engine.SyncError
import com.zendelix.sdk.api.sync.query.ToursRepositoryQuery
import com.zendelix.sdk.api.sync.store.objects.SyncObject
import com.zendelix.sdk.objects.IdObject
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.standin.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The rules the sync rests on: timestamps, local and backend ids, deletes, errors. */
@RunWith(RobolectricTestRunner::class)
class SyncRulesTest {

    /**
     * JUnit 4 builds a new test-class instance for every test method, so this runs once per test.
     * The reset in setUp is what gives each test an empty server state.
     */
    private val server = StandInServer.start()
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * It is assigned in setUp only after the login succeeds, so every test works with a manager
     * that has a signed-in user.
     */
    private lateinit var manager: RepositoryManager

    @Before
    fun setUp() {
        // The reset comes first, so the login and every later request start from the server's
        // initial state.
        server.reset()
        login("anna", "alpenrose")
        manager = RepositoryManager.instance(context)
    }

    @Test
    fun theNewerOfTheLocalAndTheServerVersionWins() {
        // The returned copy already carries its backend id, so the server-side edit below and the
        // local update both address the same server object.
        val tour = syncedTour("Old title")
        // This local change is uploaded by the next sync, which the following title check on the
        // server collection confirms.
        manager.tours.update(tour.newBuilder().title("Mine").build()).sync()
        assertNull(sync(manager, Repository.Type.TOURS))
        assertEquals("Mine", collection("tours")[tour.id]!!.get("title").asText())

        // another device changed the tour later than this one
        collection("tours")[tour.id]!!.put("title", "Theirs").with("meta").with("timestamp").put("lastModifiedAt", "2100-01-01T00:00:00Z")
        // The local copy is reloaded before it is edited, so this change gets the current time as
        // its modification time. That is earlier than the server's far-future lastModifiedAt set
        // just above.
        manager.tours.update(manager.tours.load(tour.id).sync()!!.newBuilder().title("Mine again").build()).sync()
        assertNull(sync(manager, Repository.Type.TOURS))
        // The server title wins because its timestamp is later, and the newer local edit is
        // discarded rather than kept pending. The unsynced count of zero on the next line shows it
        // is gone.
        assertEquals("Theirs", manager.tours.load(tour.id).sync()!!.title)
        assertEquals(0, manager.tours.unsyncedCount())
    }

    @Test
    fun localIdsStayAndBackendIdsComeWithTheFirstSync() {
        // A newly created tour gets only a local id. Repository.Type.fromId can still tell its
        // type from that id.
        val created = manager.tours.create(manager.tours.newItem(Bundle().apply { putString("title", "New") })).sync()!!
        val localId = created.id
        assertEquals(Repository.Type.TOURS, Repository.Type.fromId(localId))
        // Before the first sync there is no backend id to map to, and the method returns null.
        assertNull(manager.mapLocalIdsToBackendIdsOrFail(listOf(localId)))
        // My Map gets the local tour plus the server object "2001", and the new basket below
        // copies exactly those two items.
        val basket = manager.baskets.updateItems(BasketsRepository.BasketId.MY_MAP.localId, BasketsRepository.Utils.BasketOp.ADD, localId, "2001").sync()!!
        val own = manager.baskets.create(manager.baskets.newItem(null).newBuilder().title("Mine").items(basket.items).build()).sync()!!
        val heard = mutableListOf<String>()
        // The filter is built for the local id. The receiver keeps each intent's data string so
        // the test can see which id the update broadcast names.
        LocalBroadcastManager.getInstance(context).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                heard.add(intent.dataString!!)
            }
        }, Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.TOURS, localId))

        // Tours and baskets sync in one run, so the basket upload can already use the tour's new
        // backend id.
        assertNull(sync(manager, Repository.Type.TOURS, Repository.Type.BASKETS))
        val backendId = manager.mapLocalIdsToBackendIdsOrFail(listOf(localId))!!.single()
        assertFalse(SyncUtils.isLocalId(backendId))
        // The server copy keeps the former local id as its "localId" property.
        assertEquals(localId, manager.tours.load(backendId).sync()!!.get("localId"))
        // Loading by the old local id still works and returns the object under its backend id.
        assertEquals(backendId, manager.tours.load(localId).sync()!!.id)
        // A receiver registered for the local id hears one update, and that update's data ends in
        // the backend id.
        assertTrue(heard.single().endsWith("/$backendId/"))
        // the basket went to the server with the tour's backend id; the device's My Map did not
        val items = collection("baskets").values.single().path("items").map { it.path("id").asText() }
        // Item order is kept: the local id in first place is replaced by the backend id, and
        // "2001" stays second.
        assertEquals(listOf(backendId, "2001"), items)
        assertTrue(manager.baskets.isContainedIn(own.id, backendId))
        // My Map still answers to the local id and still counts its 2 items, since it was not
        // uploaded.
        assertTrue(manager.baskets.isContainedInAny(localId, BasketsRepository.BasketId.MY_MAP.localId))
        assertEquals(2, manager.myMap.count)
    }

    @Test
    fun deletesWaitForTheSyncAndFollowTheServer() {
        // Neither poi has ever reached the server.
        val unsynced = manager.pois.create(manager.pois.newItem(null)).sync()!!
        val restored = manager.pois.create(manager.pois.newItem(null)).sync()!!
        // Both pois are deleted before any sync, so the sync decides their fate: the one left
        // deleted is dropped, and the restored one is uploaded.
        manager.pois.deleteByIds(listOf(unsynced.id, restored.id)).sync()
        // ones the server never had stay restorable until the sync: it drops one, uploads the one restored
        assertFalse(manager.pois.hasId(unsynced.id))
        // With true as the second argument, hasId also finds objects marked deleted. That is why
        // the deleted poi is still restorable here.
        assertTrue(manager.pois.hasId(unsynced.id, true))
        manager.pois.restoreByIds(listOf(restored.id)).sync()
        assertNull(sync(manager, Repository.Type.POIS))
        assertFalse(manager.pois.hasId(unsynced.id, true))
        // Only the restored poi reached the server.
        assertEquals(1, collection("pois").size)

        val tour = syncedTour("To delete")
        // Deleting a synced tour only marks it locally; the server copy stays until the next sync.
        manager.tours.deleteByIds(listOf(tour.id)).sync()
        assertFalse(manager.tours.hasId(tour.id))
        val deleted = ToursRepositoryQuery.builder().syncStates(SyncObject.State.DELETED).build()
        // The mark shows up as the DELETED sync state, so a query on that state finds exactly this
        // tour.
        assertEquals(listOf(tour.id), manager.loadIds(deleted).sync())
        manager.tours.restoreByIds(listOf(tour.id)).sync()
        // Restoring before a sync undoes the delete without any server request.
        assertTrue(manager.tours.hasId(tour.id))
        manager.tours.deleteByIds(listOf(tour.id)).sync()
        assertNull(sync(manager, Repository.Type.TOURS))
        // After the sync the tour is gone locally, even when deleted objects are included, and it
        // is gone from the server collection too.
        assertFalse(manager.tours.hasId(tour.id, true))
        assertNull(collection("tours")[tour.id])

        // deleted on the server by another device
        val other = syncedTour("Deleted elsewhere")
        val heard = mutableListOf<String>()
        // The "*" filter catches delete broadcasts for any tour. The receiver records each
        // intent's action.
        LocalBroadcastManager.getInstance(context).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                heard.add(intent.action!!)
            }
        }, Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.TOURS, "*"))
        // Removing the object straight from the server collection stands for a delete made by
        // another device.
        collection("tours").remove(other.id)
        assertNull(sync(manager, Repository.Type.TOURS))
        assertFalse(manager.tours.hasId(other.id, true))
        // The sync removes the local copy and sends exactly one delete broadcast.
        assertEquals(listOf(Repository.Broadcast.ACTION_DELETE), heard)
    }

    @Test
    fun anObjectTheServerRefusesWaitsWhileTheOthersSync() {
        val engine = manager.tours.syncEngine
        // A tour's JSON has its type overwritten with "poi". It is passed to the sync engine
        // directly, bypassing the repository's create, so the server refuses it on upload.
        val json = manager.tours.dbJson.asJson(manager.tours.newItem(null).newBuilder().title("Wrong").build()).put("type", "poi")
        engine.create(null, json, json, null)
        val good = manager.tours.create(manager.tours.newItem(null).newBuilder().title("Right").build()).sync()!!
        // The sync reports the failure, but the valid tour created alongside still gets its
        // backend id. One failing object does not hold back the rest.
        assertEquals(SyncError.CREATE_OR_UPDATE_ON_SERVER_FAILED, sync(manager, Repository.Type.TOURS))
        assertFalse(SyncUtils.isLocalId(manager.tours.load(good.id).sync()!!.id))
        // Only the refused object stays unsynced, and the sync status exposes the error with a
        // generic user message.
        assertEquals(1, manager.getSyncStatus(SyncAuthority.COMMUNITY).unsyncedObjectIdsCount)
        assertEquals("Something went wrong.", manager.getSyncStatus(SyncAuthority.COMMUNITY).syncError!!.userErrorMessage(context))

        val oa = OAX(context)
        // A copy of the configuration with an unreachable API server. A repository built on it
        // reports NETWORK_ERROR for a user-triggered sync instead of throwing.
        val offline = OAX(context, oa.configuration.newBuilder().apiServer(Configuration.ApiServer.other("localhost:1")).build())
        assertEquals(SyncError.NETWORK_ERROR, Repository<Tour>(offline, Repository.Type.TOURS).sync(SyncTrigger.USER))
    }

    @Test
    fun theProfileSlipsThatAreMeant() {
        // The first sync fetches the logged-in user's profile from the server.
        assertNull(sync(manager, Repository.Type.USER_PROFILE))
        // UserProfileRepository.java:124: a user not of the repository gets no request (callers check)
        assertNull(manager.userProfile.update(User.builder().id("1002").firstName("Bernd").build()))
        // :147: at log-out the profile goes even with an unsynced change, so it never reaches the next user
        val profile = manager.userProfile.load(UserProfileRepository.userProfileDefaultLocalId()).sync()!!
        // This change is saved locally but never synced before the logout.
        manager.userProfile.update(profile.newBuilder().firstName("Not Bernd").build())!!.sync()
        val oa = OAX(context)
        CommunityUserApi(oa, oa.configuration).logout().sync()
        // safeReset clears the local repositories between the logout and the next login.
        manager.safeReset()
        login("bernd", "edelweiss")
        assertNull(sync(manager, Repository.Type.USER_PROFILE))
        // The second user's profile comes from the server, so nothing of the first user's local
        // edit survives.
        assertEquals("Bernd", manager.userProfile.load(UserProfileRepository.userProfileDefaultLocalId()).sync()!!.firstName)
        // The first user's profile on the server still has its original first name, which shows
        // the unsynced change was discarded, not uploaded.
        assertEquals("Anna", server.state<Map<String, ObjectNode>>("contents.byId") { emptyMap() }["1001"]!!.get("firstName").asText())
        // :312: the server's errors for a profile that is not the user's end as a failed update
        val foreign = manager.userProfile.dbJson.asJson(profile.newBuilder().firstName("X").build())
        assertEquals(SyncError.CREATE_OR_UPDATE_ON_SERVER_FAILED, manager.userProfile.updateObjectOnServer("x", foreign, emptyList(), "1001").error)
        // :248: the message names the method called
        val thrown = runCatching { manager.userProfile.createObjectOnServer(foreign, null) }.exceptionOrNull()!!
        assertTrue(thrown.message!!.startsWith("createObjectOnServer"))
    }

    @Test
    fun othersObjectsComeFromTheObjectCacheWhenTheirTimestampMatches() {
        // The configuration's object cache, which the sync consults for objects owned by others.
        val cache = manager.oa.configuration.objectCacheDataSource!!
        val seed = manager.oa.contents().loadOoi("2001").sync()!!
        val time = SyncUtils.getMetaLastModifiedAt(seed)
        // A copy with a changed title is cached under the seed object's own lastModifiedAt. This
        // lets the test tell a cache hit from a server load.
        cache.cacheObjects(listOf(ObjectCacheDataSource.Object(seed.newBuilder().title("Cached").build(), time)), null)
        // LocalObjectCacheDataSource.kt:38/:96: a detailed object is written as a snippet and read as the detailed one
        assertEquals(Tour::class.java, cache.loadObjects(listOf(ObjectCacheDataSource.Id("2001", time)), null).single().data.javaClass)
        // A lookup with a different timestamp misses, so a cached entry is used only while the
        // timestamps match.
        assertTrue(cache.loadObjects(listOf(ObjectCacheDataSource.Id("2001", "2000-01-01T00:00:00Z")), null).isEmpty())

        manager.baskets.updateItems(BasketsRepository.BasketId.MY_MAP.localId, BasketsRepository.Utils.BasketOp.ADD, "2001").sync()
        assertNull(sync(manager, Repository.Type.MY_MAP))
        // The title "Cached" shows that the My Map sync took object "2001" from the cache and did
        // not load it from the server.
        assertEquals("Cached", manager.myMap.loadOois(com.zendelix.sdk.api.sync.query.MyMapRepositoryQuery.builder().build()).sync()!!.single().title)
    }

    /**
     * Creates a tour, syncs it, and reloads it under its local id. The reload returns the object
     * under its backend id, as in the local-id test.
     */
    private fun syncedTour(title: String): Tour {
        val tour = manager.tours.create(manager.tours.newItem(Bundle().apply { putString("title", title) })).sync()!!
        assertNull(sync(manager, Repository.Type.TOURS))
        return manager.tours.load(tour.id).sync()!!
    }

    /**
     * Returns the server's own map for one type in the collections keyed "1001", creating an empty
     * map for a type not yet present. The tests' writes and removals here are what the next sync
     * sees.
     */
    private fun collection(type: String): MutableMap<String, ObjectNode> =
        server.state<MutableMap<String, MutableMap<String, ObjectNode>>>("sync.collections.1001") { mutableMapOf() }.getOrPut(type) { mutableMapOf() }

    /**
     * Each login uses a fresh OAX and asserts that the login succeeded, so a failed login stops
     * the test before any sync.
     */
    private fun login(user: String, password: String) {
        val oa = OAX(context)
        assertTrue(CommunityUserApi(oa, oa.configuration).login(user, password).sync()!!.isSuccess)
    }
}
