/*
 * Feeds text to a DelayedTextWatcher and advances Robolectric's main looper by hand to check its
 * debounce. A report comes only after DELAY_MS with no new text, cancel drops the pending report,
 * and forceUpdate reports at once with no delayed duplicate afterwards.
 */
package com.zendelix.showcase.framework

import android.text.Editable
import android.text.SpannableStringBuilder
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class DelayedTextWatcherTest {

    private val reported = mutableListOf<String>()
    private val watcher = object : DelayedTextWatcher() {
        override fun onTextChanged(editable: Editable) {
            reported.add(editable.toString())
        }
    }

    /**
     * Calls afterTextChanged directly, standing in for each edit made to a text field.
     */
    private fun type(text: String) = watcher.afterTextChanged(SpannableStringBuilder(text))
    private fun pause(ms: Long) = ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS)

    @Test
    fun reportsOnceAfterTypingPausesAndHonoursCancelAndForce() {
        // Two 300 ms pauses with new text between them produce no report, so the test expects each
        // edit to restart a wait longer than 300 ms.
        type("a"); pause(300); type("ab"); pause(300)
        assertEquals(emptyList<String>(), reported)
        pause(DelayedTextWatcher.DELAY_MS)
        assertEquals(listOf("ab"), reported)

        // After cancel, twice DELAY_MS passes and abc is never reported.
        type("abc"); watcher.cancel(); pause(DelayedTextWatcher.DELAY_MS * 2)
        assertEquals(listOf("ab"), reported)

        // forceUpdate reports abcd right away. The pause that follows checks that no second,
        // delayed report comes.
        type("abcd"); watcher.forceUpdate()
        assertEquals(listOf("ab", "abcd"), reported)
        pause(DelayedTextWatcher.DELAY_MS * 2)
        assertEquals(listOf("ab", "abcd"), reported)
    }
}
