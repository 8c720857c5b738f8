package com.zendelix.showcase.content.edit

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowToast
import com.zendelix.showcase.livedata.UserRepositoryLiveData
import com.zendelix.mountnpass.R
import com.zendelix.showcase.AppRun
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.content.editdetails.EditImagesFragment
import com.zendelix.showcase.modules.EditCommentModuleFragment
import com.zendelix.showcase.modules.OoiCommentsAndTasksModuleFragment
import com.zendelix.showcase.framework.views.RatingView
import com.zendelix.standin.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** E1 from an object's page, logged in as bernd: a review, a question, an answer and a photo. */
@RunWith(RobolectricTestRunner::class)
class EditContributionsJobTest {

    private val server = StandInServer.start()

    @Before
    fun reset() = server.reset()

    @Test
    fun reviewQuestionAnswerAndPhotoFromTheObjectsPage() {
        val app = loggedIn()
        app.openPage(server, "2001")
        app.await("tour page") { app.shown("Reviews") && app.shown("Questions") }

        // a review through the reviews' add button, rated four stars
        app.tap("Reviews")
        var editor = app.addThroughList()
        editor.requireView().findViewById<RatingView>(R.id.rating_view).applyRating(4.0, true)
        app.await("rating stored") { editor.requireView().findViewById<View>(R.id.button_left).isEnabled }
        app.saveWithText(editor, R.id.edit_text_comment, "A gentle lake walk")
        assertEquals("Your changes were saved.", ShadowToast.getTextOfLatestToast())
        assertTrue(server.awaitSynced(app, "comments", "A gentle lake walk").let { "\"review\"" in it && "\"assessment\":4.0" in it })
        // D3: synced, the review shows in the open list of the tour's reviews
        app.await("the saved review") { app.fragment(OoiCommentsAndTasksModuleFragment::class.java)?.view?.let { app.texts(it).contains("A gentle lake walk") } == true }
        app.back()

        // a question the same way
        app.tap("Questions")
        app.saveWithText(app.addThroughList(), R.id.edit_text_comment, "Is the hut open in June?")
        assertTrue(server.awaitSynced(app, "comments", "Is the hut open in June?").contains("\"labels\":[\"question\"]"))
        app.back()

        // an answer to the review on the other tour
        app.openPage(server, "2002")
        app.await("tour page") { app.shown("Rotkar via Feldalm") && app.shown("Reviews") }
        app.tap("Reviews")
        app.await("review with its answer button") { app.fragment(OoiCommentsAndTasksModuleFragment::class.java) != null && app.shown("Answer") }
        app.tap("Answer")
        app.saveWithText(app.awaitEditor(), R.id.edit_text_comment, "Thanks, we went at six")
        assertTrue(server.awaitSynced(app, "comments", "Thanks, we went at six").contains("\"relatedOoiId\":\"2011\""))
        // D3: synced, the answer shows among the review's answers
        app.await("the review again") { app.shown("Answers") }
        app.tap("Answers")
        app.await("the saved answer") { app.shown("Thanks, we went at six") }

        // a photo from the gallery for the first tour
        app.openPage(server, "2001")
        app.await("add photo") { app.shown("Add photo") }
        app.tap("Add photo")
        editor = app.awaitEditor()
        // the "add image" cell opens the gallery (the device has no camera)
        val strip = app.fragment(EditImagesFragment::class.java)!!.requireView().findViewById<RecyclerView>(R.id.recycler_view)
        app.await("add image") { strip.childCount > 0 }
        app.views(strip.getChildAt(0)).first { it is ImageView }.performClick()
        app.pickFile("kargsee.jpg")
        app.await("photo added") { strip.adapter!!.itemCount > 1 }
        app.await("saveable") { editor.requireView().findViewById<View>(R.id.button_left).isEnabled }
        editor.requireView().findViewById<View>(R.id.button_left).performClick()
        app.await("closed") { app.module !== editor }
        assertTrue(server.awaitSynced(app, "comments", "kargsee.jpg").contains("\"relatedOoiId\":\"2001\""))
    }
}

/** Answers the file picker the app started with a file of the test's own. */
internal fun AppRun.pickFile(name: String) {
    var pick: ShadowActivity.IntentForResult? = null
    await("file picker") { shadowOf(activity).nextStartedActivityForResult?.also { pick = it } != null }
    val file = File(activity.cacheDir, name).apply { writeBytes(ByteArray(64) { it.toByte() }) }
    shadowOf(activity).receiveResult(pick!!.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
}

internal fun AppRun.openPage(server: StandInServer, id: String) {
    activity.onNewIntent(IntentFactory.createLinkIntent(activity, Uri.parse(server.url("/share/$id"))))
    idle()
}

/** Taps the list's add button once the list knows the logged-in user (before, it asks for a log-in). */
internal fun AppRun.addThroughList(): EditCommentModuleFragment {
    await("add button") { fragment(OoiCommentsAndTasksModuleFragment::class.java)?.view?.findViewById<View>(R.id.fab_add)?.isShown == true }
    await("user") { UserRepositoryLiveData.getInstance(activity.application).value != null }
    tap(R.id.fab_add)
    return awaitEditor()
}

internal fun AppRun.awaitEditor(): EditCommentModuleFragment {
    await("comment editor") { (module as? EditCommentModuleFragment)?.view?.findViewById<View>(R.id.button_left) != null }
    return module as EditCommentModuleFragment
}
