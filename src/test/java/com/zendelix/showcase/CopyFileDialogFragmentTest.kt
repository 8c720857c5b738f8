/*
 * Checks that the copy dialog dismisses itself when its source file is missing and its target
 * folder does not exist.
 */
package com.zendelix.showcase

import android.net.Uri
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CopyFileDialogFragmentTest {

    @Test
    fun theProgressDialogClosesWhenNoFileCouldBeCopied() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val dialog = CopyFileDialogFragment.newInstance(Uri.fromFile(File(activity.cacheDir, "missing.jpg")), Uri.fromFile(File(activity.cacheDir, "no/such/folder/copy.jpg")))
        dialog.showNow(activity.supportFragmentManager, "copy")
        assertTrue(dialog.isAdded)
        // Polls for up to a minute, running whatever is queued on the main looper each round and
        // sleeping 20 ms so work on other threads can progress; the assertion after the loop fails
        // if the time runs out.
        val end = System.currentTimeMillis() + 60_000
        while (dialog.isAdded && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertFalse(dialog.isAdded)
    }
}
