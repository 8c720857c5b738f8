/*
 * Runs the user's own content through RepositoryManager. Items are created locally from a titled
 * Bundle, pushed to the server, and pulled back after a reset or into a second store. The tests
 * also cover sync status without a login, the user profile, sharing links, GPX import and export,
 * and following a shared buddy beacon. The server is reset before each test, logins go through
 * CommunityUserApi on a new OAX, and `sync` requests one repository type at a time, waiting for
 * each callback. Server contents are checked with `onServer`, which loads without any cache.
 */
package com.zendelix.sdk.api.sync

import android.content.Context
import android.os.Bundle
import android.os.Looper
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.community.CommunityUserApi
import com.zendelix.sdk.api.sync.engine.SyncError
import com.zendelix.sdk.objects.IdObject
import com.zendelix.sdk.objects.ooi.verbose.Basket
import com.zendelix.sdk.objects.ooi.verbose.Poi
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.standin.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The jobs of the user's own content: through RepositoryManager against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class SyncJobsTest {

    private val server = StandInServer.start()
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = server.reset()

    @Test
    fun tourPoiAndBasketGoToTheServerAndComeBackAfterAReset() {
        login("anna", "alpenrose")
        val manager = RepositoryManager.instance(context)
        // newItem builds an item from the Bundle, and create stores it, returning the stored item
        // with a local id.
        val tour = manager.tours.create(manager.tours.newItem(args("Rotkar loop"))).sync()!!
        val poi = manager.pois.create(manager.pois.newItem(args("Spring"))).sync()!!
        val basket = manager.baskets.create(manager.baskets.newItem(args("Summer")).newBuilder()
            .items(listOf(IdObject.builder().id("2001").build())).build()).sync()!!
        // Before syncing, the item's id is its local id, which is also kept under the localId key.
        assertEquals(tour.id, tour.get("localId"))
        // null means each of the three syncs ended without error.
        assertNull(sync(manager, Repository.Type.TOURS, Repository.Type.POIS, Repository.Type.BASKETS))

        // Loading by the old local id still finds the item, which now carries its server id.
        val tourId = manager.tours.load(tour.id).sync()!!.id
        val poiId = manager.pois.load(poi.id).sync()!!.id
        assertFalse(SyncUtils.isLocalId(tourId))
        assertEquals("Rotkar loop", onServer(tourId)!!.title)
        assertEquals("2001", (onServer(manager.baskets.load(basket.id).sync()!!.id) as Basket).items[0].id)

        manager.tours.update(manager.tours.load(tour.id).sync()!!.newBuilder().title("Rotkar round").build()).sync()
        // The item is loaded by its server id for the deletion.
        manager.pois.delete(manager.pois.load(poiId).sync()!!).sync()
        // One sync sends both the title change and the deletion.
        assertNull(sync(manager, Repository.Type.TOURS, Repository.Type.POIS))
        assertEquals("Rotkar round", onServer(tourId)!!.title)
        assertNull(onServer(poiId))

        // reset empties the local store, so the server id is unknown until the next sync pulls the
        // content back.
        manager.reset()
        assertNull(manager.tours.load(tourId).sync())
        assertNull(sync(manager, Repository.Type.TOURS, Repository.Type.POIS, Repository.Type.BASKETS))
        assertEquals("Rotkar round", manager.tours.load(tourId).sync()!!.title)
        // The deleted POI stays gone after pulling.
        assertNull(manager.pois.load(poiId).sync())
        assertEquals("Summer", manager.baskets.loadAll(com.zendelix.sdk.api.sync.query.BasketsRepositoryQuery.builder().build()).single().title)
    }

    @Test
    fun aSecondDeviceOfTheUserReceivesTheContentAndSendsItsChanges() {
        login("anna", "alpenrose")
        val first = RepositoryManager.instance(context)
        val tour = first.tours.create(first.tours.newItem(args("Col walk"))).sync()!!
        assertNull(sync(first, Repository.Type.TOURS))
        val id = first.tours.load(tour.id).sync()!!.id

        // A manager created under another name keeps its own store, as a second device would.
        val second = RepositoryManager(context, "second")
        assertNull(second.tours.load(id).sync())
        assertNull(sync(second, Repository.Type.TOURS))
        val received = second.tours.load(id).sync()!!
        assertEquals("Col walk", received.title)
        // The second store gives the received tour its own local id, which differs from the first
        // store's.
        assertNotEquals(tour.id, received.get("localId"))
        second.tours.update(received.newBuilder().title("Col walk II").build()).sync()
        assertNull(sync(second, Repository.Type.TOURS))

        // Syncing the first store again pulls the change, and the item is still found by its
        // original local id.
        assertNull(sync(first, Repository.Type.TOURS))
        assertEquals("Col walk II", first.tours.load(tour.id).sync()!!.title)
    }

    @Test
    fun syncWithoutLogInIsRefusedAndKeepsTheChanges() {
        val manager = RepositoryManager.instance(context)
        val tour = manager.tours.create(manager.tours.newItem(args("Offline plan"))).sync()!!
        // Without a login, the sync is refused with NOT_LOGGED_IN, and the status records the same
        // error.
        assertEquals(SyncError.NOT_LOGGED_IN, sync(manager, Repository.Type.TOURS))
        val status = manager.getSyncStatus(SyncAuthority.COMMUNITY)
        assertEquals(SyncError.NOT_LOGGED_IN, status.syncError)
        assertFalse(status.isRunning)
        // The refused tour still counts as one unsynced object, so the change is kept for a later
        // sync.
        assertEquals(1, status.unsyncedObjectIdsCount)
        assertTrue(manager.utils().isUnsyncedContent(manager.tours.load(tour.id).sync()!!))
        assertEquals("Please log in first.", status.syncError!!.userErrorMessage(context))
    }

    @Test
    fun theUserProfileLoadsUpdatesAndSurvivesARelogin() {
        login("anna", "alpenrose")
        val manager = RepositoryManager.instance(context)
        // The profile lives under a fixed local id and can be read before any sync, with an empty
        // first name.
        val localId = UserProfileRepository.userProfileDefaultLocalId()
        assertNull(manager.userProfile.load(localId).sync()!!.firstName)
        assertNull(sync(manager, Repository.Type.USER_PROFILE))
        val profile = manager.userProfile.load(localId).sync()!!
        assertEquals("Anna", profile.firstName)
        // After the sync, the profile holds the server's data and the user's server id.
        assertEquals("1001", profile.id)

        // update returns a nullable call here, hence the !!.
        manager.userProfile.update(profile.newBuilder().firstName("Annie").build())!!.sync()
        assertNull(sync(manager, Repository.Type.USER_PROFILE))
        assertEquals("Annie", (onServer("1001") as com.zendelix.sdk.objects.ooi.verbose.User).firstName)

        val oa = OAX(context)
        CommunityUserApi(oa, oa.configuration).logout().sync()
        // After logout, safeReset drops the local profile so it reads empty again; the next login
        // and sync bring back the name stored on the server.
        manager.safeReset()
        assertNull(manager.userProfile.load(localId).sync()!!.firstName)
        login("anna", "alpenrose")
        assertNull(sync(manager, Repository.Type.USER_PROFILE))
        assertEquals("Annie", manager.userProfile.load(localId).sync()!!.firstName)
        assertEquals("anna@lindtal.example", manager.userProfile.load(localId).sync()!!.contact.email)
    }

    @Test
    fun ownContentIsShareableOnceSynced() {
        login("anna", "alpenrose")
        val manager = RepositoryManager.instance(context)
        val utils = manager.utils()
        val tour = manager.tours.create(manager.tours.newItem(args("Lake tour"))).sync()!!
        assertTrue(utils.isOwnedContent(tour))
        assertTrue(utils.isUnsyncedContent(tour))
        // An unsynced item is owned but not shareable, and gets no sharing link.
        assertFalse(utils.isShareable(tour))
        assertNull(utils.loadSharingLink(tour.id).sync())

        assertNull(sync(manager, Repository.Type.TOURS))
        val synced = manager.tours.load(tour.id).sync()!!
        assertTrue(utils.isOwnedContent(synced))
        assertFalse(utils.isUnsyncedContent(synced))
        assertTrue(utils.isShareable(synced))
        // After syncing, the link points at the server id and carries a share token.
        val link = utils.loadSharingLink(tour.id).sync()!!
        assertEquals(synced.id, link.id)
        assertTrue(link.url, link.url.contains("/share/${synced.id}?shareToken="))

        val seed = manager.oa.contents().loadOoi("2001").sync()!!
        // An object loaded from the contents API is not the user's own but can still be shared.
        assertFalse(utils.isOwnedContent(seed))
        assertTrue(utils.isShareable(seed))
    }

    @Test
    fun toursComeFromTracksAndGpxFilesAndGoToGpxFiles() {
        val manager = RepositoryManager.instance(context)
        // A minimal GPX file holding one named track of two points.
        val gpx = java.io.File(context.cacheDir, "walk.gpx").apply {
            writeText("""<gpx><trk><name>Lake walk</name><trkseg><trkpt lat="47.47" lon="11.03"><ele>900</ele></trkpt>""" +
                """<trkpt lat="47.48" lon="11.05"><ele>950</ele></trkpt></trkseg></trk></gpx>""")
        }
        // Importing requires a login and reports NOT_LOGGED_IN in the result instead of failing
        // the call.
        assertEquals(ToursRepository.GPXImport.Error.NOT_LOGGED_IN, manager.tours.importGPXTrack(android.net.Uri.fromFile(gpx)).sync()!!.error)
        login("anna", "alpenrose")
        val imported = manager.tours.importGPXTrack(android.net.Uri.fromFile(gpx)).sync()!!.data!!
        assertEquals("Lake walk", manager.tours.load(imported.id).sync()!!.title)
        // The imported tour gets the PLAN label and takes its title from the track name.
        assertTrue(imported.hasLabel(com.zendelix.sdk.objects.ooi.Label.PLAN))
        // A file that does not exist is reported as INVALID_FILE.
        assertEquals(ToursRepository.GPXImport.Error.INVALID_FILE,
            manager.tours.importGPXTrack(android.net.Uri.fromFile(java.io.File(context.cacheDir, "none.gpx"))).sync()!!.error)

        val track = manager.tracks.create(manager.tracks.newItem(args("Morning run"))).sync()!!
        // importTrack makes a new tour from the track, under its own id but with the track's
        // title.
        val plan = manager.tours.importTrack(track.id).sync()!!
        assertEquals("Morning run", plan.title)
        assertNotEquals(track.id, plan.id)

        val file = java.io.File(context.cacheDir, "out.gpx")
        // The tour made from the track has not been synced, so export refuses it with
        // UNSYNCED_CONTENT.
        assertEquals(ToursRepository.GPXExport.Error.UNSYNCED_CONTENT,
            manager.tours.exportGPXTrack(plan.id, file, com.zendelix.sdk.objects.ooi.snippet.OoiType.TOUR).sync()!!.error)
        assertNull(sync(manager, Repository.Type.TOURS))
        val export = manager.tours.exportGPXTrack(imported.id, file, com.zendelix.sdk.objects.ooi.snippet.OoiType.TOUR).sync()!!
        assertEquals(file, export.file)
        // The export writes the track points, including the second one at latitude 47.48.
        assertTrue(file.readText().contains("lat=\"47.48\""))
    }

    @Test
    fun aBuddysShareLinkLetsTheUserFollowIt() {
        login("bernd", "edelweiss")
        // The share link is requested while logged in as the second user and then followed as the
        // first one.
        val link = OAX(context).buddyBeacon().requestShareLink().sync()!!.data!!
        login("anna", "alpenrose")
        val manager = RepositoryManager.instance(context)
        // A changed link is refused with false rather than an error.
        assertFalse(manager.buddyBeacon.followUsingShareLink(link + "x").sync()!!)
        assertTrue(manager.buddyBeacon.followUsingShareLink(link).sync()!!)
        assertNull(sync(manager, Repository.Type.BUDDY_BEACON))
        val query = com.zendelix.sdk.api.sync.query.BuddyBeaconRepositoryQuery.builder().build()
        // After syncing, the followed user's beacon is listed.
        assertEquals(listOf("1002"), manager.buddyBeacon.loadBuddyBeacons(query).sync()!!.map { it.id })
    }

    /**
     * newItem reads the item's title from this Bundle.
     */
    private fun args(title: String) = Bundle().apply { putString("title", title) }

    /**
     * Fails the test at once if the login does not succeed.
     */
    private fun login(user: String, password: String) {
        val oa = OAX(context)
        assertTrue(CommunityUserApi(oa, oa.configuration).login(user, password).sync()!!.isSuccess)
    }

    /** The object as the server's contents API gives it now. */
    private fun onServer(id: String) = OAX(context).contents().loadOoi(id, null,
        com.zendelix.sdk.api.coroutine.CachingOptions.builder().policy(com.zendelix.sdk.api.coroutine.CachingOptions.Policy.DONT_CACHE).build()).sync()

    companion object {
        /** Syncs the repositories one after the other as the app asks for it; the first error. */
        fun sync(manager: RepositoryManager, vararg types: Repository.Type, trigger: SyncTrigger = SyncTrigger.USER): SyncError? {
            var first: SyncError? = null
            for (type in types) {
                var done = false
                // The callback marks the request done, and the next type is only asked for after
                // this one has finished.
                manager.requestSync(trigger, type) { error -> if (first == null) first = error; done = true }
                val until = System.currentTimeMillis() + 20000
                // Callbacks come through the main looper, so it is idled every 5 ms for up to 20
                // seconds.
                while (!done && System.currentTimeMillis() < until) {
                    shadowOf(Looper.getMainLooper()).idle()
                    Thread.sleep(5)
                }
                // A sync that never calls back fails the test, with its type named in the message.
                assertTrue("sync of $type timed out", done)
            }
            return first
        }
    }
}
