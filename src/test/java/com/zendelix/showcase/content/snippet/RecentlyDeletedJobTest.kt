/*
 * Creates and deletes a tour through the SDK repositories, then restores it in the app from the
 * recently deleted tours screen, which is reached through the tours' create menu. The set-up must
 * run in this order: log in, sync the user profile, create the tour, delete it, and confirm that a
 * load returns null. The restore is confirmed in the repository only after the snackbar times out.
 */
package com.zendelix.showcase.content.snippet

import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import com.zendelix.mountnpass.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncJobsTest
import com.zendelix.showcase.AppRun
import com.zendelix.standin.StandInServer
import java.time.Duration
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RecentlyDeletedJobTest {

    private val server = StandInServer.start()

    @Before
    fun reset() = server.reset()

    @Test
    fun aDeletedTourIsRestoredFromALongPress() {
        // anna may create content (her profile's permission): her tour, not on the server yet, is deleted
        val application = RuntimeEnvironment.getApplication()
        assertTrue(OAX(application).communityX().user().login("anna", "alpenrose").sync()!!.isSuccess)
        val tours = RepositoryManager.instance(application).tours
        // Syncing the profile before the create brings in the permission that the comment above
        // relies on.
        SyncJobsTest.sync(RepositoryManager.instance(application), Repository.Type.USER_PROFILE)
        val tour = tours.create(tours.newItem(Bundle().apply { putString("title", "Lindtal loop") })).sync()!!
        tours.deleteByIds(listOf(tour.id)).sync()
        // A null load confirms that the tour is gone locally before the app looks for it.
        assertNull(tours.load(tour.id).sync())

        // the tours' search offers "Recently deleted tours" in its create menu
        val app = AppRun()
        app.drawer(R.id.menu_item_content_types)
        app.await("content types") { app.shown("Tours") }
        app.tap("Tours", app.module.requireView())
        // Looks through the module's toolbars for one whose menu holds the create item, and
        // returns null while none is inflated yet.
        fun menu() = app.views(app.module.requireView()).filterIsInstance<Toolbar>().firstNotNullOfOrNull { it.menu.findItem(R.id.item_create_route) }
        app.await("create menu") { menu() != null }
        // The recently deleted entry sits in the create item's submenu and is triggered directly,
        // without opening the menu.
        menu()!!.subMenu!!.performIdentifierAction(R.id.item_recently_deleted_routes, 0)
        app.await("deleted tour") { app.shown("Lindtal loop") }

        assertTrue(app.find("Lindtal loop").performLongClick())
        app.idle()
        app.tap(R.id.item_restore)
        app.await("restored") { app.shown("1 entry restored") }
        // the restore is saved when the snackbar times out
        app.tick = Duration.ofSeconds(1)
        // Loading the tour by its id again must now return it, so the restore reached the
        // repository.
        app.await("saved") { tours.load(tour.id).sync() != null }
    }
}
