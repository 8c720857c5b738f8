/*
 * Checks several small framework helpers, each test standing alone. It covers when
 * LocationConverter allows a fragment transaction, how a TreePickerFragment selects, filters and
 * tells its parent, how BackStackChangeListener filters by tag, how a category is found in a
 * CategoryTree, and how ColorParser reads colors. The picker and listener tests share parent(),
 * which puts a ParentFragment into a fresh activity.
 */
package com.zendelix.showcase.framework

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.fragment.app.FragmentActivity
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.showcase.framework.util.LocationConverter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FrameworkRulesTest {

    class HostActivity : FragmentActivity() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            setContentView(FrameLayout(this).apply { id = CONTAINER })
        }
    }

    /** A parent that hears its picker and holds a child back stack. */
    class ParentFragment : BaseFragment(), TreePickerFragment.TreePickerCallback {
        /**
         * Each callback appends the keys of all selected items, so each entry shows the whole
         * selection after one change.
         */
        val changes = mutableListOf<List<String>>()
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            FrameLayout(inflater.context).apply { id = CHILD }

        override fun onChildSelectionChanged(item: TreePickerFragment.TreeItem, selected: Boolean, selectedItems: List<TreePickerFragment.TreeItem>) {
            changes += selectedItems.map { it.key }
        }
    }

    /**
     * Commits the parent synchronously, so its childFragmentManager can take the picker or
     * back-stack entries at once.
     */
    private fun parent(): Pair<HostActivity, ParentFragment> {
        val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        val parent = ParentFragment()
        activity.supportFragmentManager.beginTransaction().add(CONTAINER, parent).commitNow()
        return activity to parent
    }

    @Test
    fun fragmentMayCommitOnlyWhileAddedAndItsStateIsNotSaved() {
        val controller = Robolectric.buildActivity(HostActivity::class.java).setup()
        val fragment = ParentFragment()
        // Not yet added gives false, added gives true, and after the state is saved it gives false
        // again, since a commit at that point throws IllegalStateException.
        assertFalse(LocationConverter.canCommitTransaction(fragment))
        controller.get().supportFragmentManager.beginTransaction().add(CONTAINER, fragment).commitNow()
        assertTrue(LocationConverter.canCommitTransaction(fragment))
        // Takes the activity through pause and stop to saveInstanceState, which marks the fragment
        // manager's state as saved.
        controller.pause().stop().saveInstanceState(Bundle())
        assertFalse(LocationConverter.canCommitTransaction(fragment))
    }

    @Test
    fun singleSelectPickerKeepsOneItemAndReportsTheSelection() {
        val (_, parent) = parent()
        // Built with newInstance(true, false, false); the assertions below show that it keeps a
        // single selection.
        val picker = TreePickerFragment.newInstance(true, false, false)
        parent.childFragmentManager.beginTransaction().add(CHILD, picker).commitNow()
        // The keys are a and b, and each item's first argument is its key in upper case.
        picker.setItems(listOf("a", "b").map { TreePickerFragment.TreeItem(it.uppercase(), it, null, -1, null) })
        val rows = ((picker.view as ScrollView).getChildAt(0) as LinearLayout)
        // Clicking the first row selects a. Clicking the second row's CompoundButton selects b and
        // drops a, so the parent hears [a] and then [b].
        rows.getChildAt(0).performClick()
        (((picker.view as ScrollView).getChildAt(0) as LinearLayout).getChildAt(1) as CompoundButton).performClick()
        assertEquals(listOf(listOf("a"), listOf("b")), parent.changes)
        assertEquals(listOf("b"), picker.getSelectedItems().map { it.key })

        picker.setQuery("a")
        // Query a leaves one row, so only one of the two items matches.
        assertEquals(1, ((picker.view as ScrollView).getChildAt(0) as LinearLayout).childCount)
    }

    @Test
    fun backStackListenerReportsOnlyChangesOfItsTag() {
        val (_, parent) = parent()
        val counts = mutableListOf<Int>()
        // The listener observes only the entry named suggest, so pushing or popping the entry
        // named other produces no report.
        parent.childFragmentManager.addOnBackStackChangedListener(object : BackStackChangeListener(parent) {
            override fun onBackStackChanged(name: String?, previousName: String?, count: Int, previousCount: Int) {
                counts += count
            }
        }.observeTag("suggest"))
        val manager = parent.childFragmentManager
        manager.beginTransaction().add(ParentFragment(), null).addToBackStack("other").commit()
        manager.executePendingTransactions()
        manager.beginTransaction().add(ParentFragment(), null).addToBackStack("suggest").commit()
        manager.executePendingTransactions()
        manager.popBackStackImmediate()
        manager.popBackStackImmediate()
        // Pushing other (count 1) gives no report, pushing suggest gives 2, popping suggest gives
        // 1, and popping other back to 0 gives none, so only [2, 1] is recorded.
        assertEquals(listOf(2, 1), counts)
    }

    @Test
    fun categoryIsFoundAnywhereInTheTree() {
        val leaf = CategoryTree.builder().id("leaf").build()
        val tree = CategoryTree.builder().id("root").categories(listOf(CategoryTree.builder().id("mid").categories(listOf(leaf)).build())).build()
        // The search reaches the leaf two levels down and also matches the root itself. An id that
        // is not in the tree gives null.
        assertEquals("leaf", LocationConverter.findCategoryTree(tree, "leaf")?.id)
        assertEquals("root", LocationConverter.findCategoryTree(tree, "root")?.id)
        assertNull(LocationConverter.findCategoryTree(tree, "none"))
    }

    @Test
    fun colorsReadShortFormsAndGetADarkCounterpart() {
        // #f00 is read as opaque red, and text that is not a color gives null rather than
        // throwing.
        assertEquals(0xFFFF0000.toInt(), ColorParser.parse("#f00"))
        assertNull(ColorParser.parse("red-ish"))
        // Both pairs fit each channel becoming 255 minus itself: ff gives 00, and c0 (192) gives
        // 3f (63).
        assertEquals("#000000", ColorParser.toHexString(ColorParser.toRgbColor(ColorParser.parseColor("#ffffff"))))
        assertEquals("#3f3f3f", ColorParser.toHexString(ColorParser.toRgbColor(ColorParser.parseColor("#c0c0c0"))))
    }

    private companion object {
        /**
         * View ids set on the activity's layout and on the parent's layout, used as targets of the
         * commits above.
         */
        const val CONTAINER = 0x7f0f0001
        const val CHILD = 0x7f0f0002
    }
}
