/*
 * Tests that an EmptyStateBuilder survives a round trip through a parcelled Bundle and then binds
 * onto the inflated view_empty_state layout. Each test passes the built state through travelled
 * first, so every assertion checks the restored copy. bind then sets the visibility and text of
 * the icon, title, message and button, and wires the button's click to the listener.
 */
package com.zendelix.showcase.content

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.zendelix.mountnpass.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The empty state of a list: travels in the list's arguments and fills the empty view. */
@RunWith(RobolectricTestRunner::class)
class EmptyStateBuilderTest {

    private val context = RuntimeEnvironment.getApplication()

    /**
     * Writes the state into a Bundle, marshals that into a Parcel, rewinds to position 0 and reads
     * a new Bundle back, as happens when a list's arguments are saved and restored.
     */
    private fun travelled(state: EmptyStateBuilder): EmptyStateBuilder {
        val bundle = Bundle().apply { putParcelable("empty", state) }
        val parcel = android.os.Parcel.obtain()
        bundle.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        // The class loader lets the restored Bundle find the EmptyStateBuilder class when
        // getParcelable unpacks it.
        val back = Bundle.CREATOR.createFromParcel(parcel).apply { classLoader = EmptyStateBuilder::class.java.classLoader }
        parcel.recycle()
        @Suppress("DEPRECATION")
        return back.getParcelable("empty")!!
    }

    /**
     * Inflated with a null parent, so each call gives a fresh, detached view.
     */
    private fun view() = LayoutInflater.from(context).inflate(R.layout.view_empty_state, null)

    @Test
    fun fullStateShowsEverythingAndTheButtonCallsTheListener() {
        val state = travelled(
            EmptyStateBuilder.builder().icon(R.drawable.clipboard_empty).title("Nothing here")
                .message("Bookmark tours to see them here").buttonText("Discover").buttonAction("discover_page").build()
        )
        assertEquals("discover_page", state.buttonAction)
        val view = view()
        var clicks = 0
        state.bind(view) { clicks++ }
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.empty_state_icon).visibility)
        assertEquals("Nothing here", view.findViewById<TextView>(R.id.empty_state_title).text.toString())
        assertEquals("Bookmark tours to see them here", view.findViewById<TextView>(R.id.empty_state_message).text.toString())
        val button = view.findViewById<TextView>(R.id.empty_state_button)
        assertEquals(View.VISIBLE, button.visibility)
        button.performClick()
        assertEquals(1, clicks)
    }

    @Test
    fun missingPartsAreHiddenAndAButtonWithoutActionIsNotShown() {
        // A button text with no buttonAction still leaves the button GONE. The icon and title are
        // never set, so they stay hidden too.
        val state = travelled(EmptyStateBuilder.builder().message("Empty list").buttonText("Discover").build())
        val view = view()
        state.bind(view, null)
        assertEquals(View.GONE, view.findViewById<View>(R.id.empty_state_icon).visibility)
        assertEquals(View.GONE, view.findViewById<View>(R.id.empty_state_title).visibility)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.empty_state_message).visibility)
        assertEquals(View.GONE, view.findViewById<View>(R.id.empty_state_button).visibility)
    }
}
