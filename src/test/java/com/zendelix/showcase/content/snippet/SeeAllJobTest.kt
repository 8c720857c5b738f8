package com.zendelix.showcase.content.snippet

import android.os.Bundle
import com.zendelix.mountnpass.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.IdObject
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncJobsTest
import com.zendelix.showcase.AppRun
import com.zendelix.showcase.content.snippetTitles
import com.zendelix.standin.StandInServer
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** C3: My page's gallery of own lists (baskets, synced or not) offers "See all", which opens the full list. */
@RunWith(RobolectricTestRunner::class)
class SeeAllJobTest {

    private val server = StandInServer.start()

    @Before
    fun reset() = server.reset()

    @Test
    fun theOwnListsGallerySeesAllLists() {
        val application = RuntimeEnvironment.getApplication()
        // The sync() result is unwrapped with !!, so a null result fails the test just as a failed
        // login does.
        assertTrue(OAX(application).communityX().user().login("anna", "alpenrose").sync()!!.isSuccess)
        val baskets = RepositoryManager.instance(application).baskets
        // Each basket gets the ids 2006 and 2007 as items. Calling sync() on create makes the
        // basket exist locally before the repository sync below runs.
        for (title in listOf("Summer huts", "Winter huts")) baskets.create(baskets.newItem(Bundle().apply { putString("title", title) }).newBuilder()
            .items(listOf("2006", "2007").map { IdObject.builder().id(it).build() }).build()).sync()!!
        // Pushes the baskets repository to the server, so the first two lists count as synced. The
        // third list is created after this and stays local.
        SyncJobsTest.sync(RepositoryManager.instance(application), Repository.Type.BASKETS)
        // a list made on this device and not synced yet shows too
        baskets.create(baskets.newItem(Bundle().apply { putString("title", "Autumn walks") })).sync()!!

        val app = AppRun()
        app.bottomBar(R.id.menu_item_my_page)
        app.await("own lists") { app.shown("My collections") && listOf("Summer huts", "Winter huts", "Autumn walks").all(app::shown) }
        // The tap is limited to the view of the fragment tagged own_lists, so only that gallery's
        // "See all" is hit.
        val gallery = app.module.childFragmentManager.findFragmentByTag("own_lists")!!.requireView()
        app.tap("See all", gallery)
        // The titles are sorted, so the check does not depend on the order in which the full list
        // shows them.
        app.await("all lists") { app.snippetTitles().sorted() == listOf("Autumn walks", "Summer huts", "Winter huts") }
    }
}
