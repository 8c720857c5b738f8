/*
 * Hosts BaseFragment subclasses in a Robolectric activity to check fields marked @FragmentBinding
 * and the handling of Back. add() places a fragment either in the activity's container or inside a
 * parent's child container, and the bindings are read right after that commit has run. Small
 * nested classes play a parent that implements Listener, a child that asks for bindings, a child
 * that requires a Runnable, and a child that records each time it is asked about Back.
 */
package com.zendelix.showcase.framework

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.util.Pair
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BaseFragmentTest {

    /**
     * Implemented by both the host activity and ParentFragment, so a binding of this type has two
     * candidates and the scope picks between them.
     */
    interface Listener

    /**
     * Implements FragmentNavigator with members that do nothing, so the navigator binding has an
     * implementer to land on.
     */
    class HostActivity : FragmentActivity(), Listener, BaseFragment.FragmentNavigator {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            setContentView(FrameLayout(this).apply { id = CONTAINER })
        }
        override fun navigateTo(module: Fragment, sharedElements: List<Pair<View, String>>?) {}
        override fun navigateToTag(tag: String, data: Intent?) = false
        override fun openModule(key: String) {}
        override fun isModuleOpen(tag: String) = false
        override fun getCurrentModule(): Fragment? = null
        override fun clearBackStack() {}
        override fun closeFragment() {}
    }

    /**
     * Gives every fragment a view with the id CHILD_CONTAINER, so children can be added inside it.
     */
    open class ViewFragment : BaseFragment() {
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            FrameLayout(inflater.context).apply { id = CHILD_CONTAINER }
    }

    class ParentFragment : ViewFragment(), Listener

    class ChildFragment : ViewFragment() {
        /**
         * Default scope: the test expects the nearest parent fragment that implements Listener, or
         * the activity when there is no such parent.
         */
        @FragmentBinding
        var listener: Listener? = null

        @FragmentBinding(scope = FragmentBinding.BindingScope.ACTIVITY)
        var activityListener: Listener? = null
    }

    class NeedsRunnable : ViewFragment() {
        /**
         * Neither the host activity nor any parent implements Runnable, so the test expects
         * attaching to throw IllegalStateException.
         */
        @FragmentBinding(required = true)
        var runnable: Runnable? = null
    }

    /**
     * Adds itself to asked whenever Back reaches it, and returns handles as its answer.
     */
    class BackFragment(private val handles: Boolean, private val asked: MutableList<BackFragment>) : ViewFragment() {
        override fun onBackPressed(): Boolean {
            asked.add(this)
            return handles
        }
    }

    private val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()

    /**
     * Adds that go on the back stack use commit followed by executePendingTransactions, because
     * commitNow cannot be combined with addToBackStack. All other adds use commitNow, so the
     * fragment is attached when add returns.
     */
    private fun add(fragment: Fragment, parent: Fragment? = null, backStack: Boolean = false) {
        val manager = parent?.childFragmentManager ?: activity.supportFragmentManager
        val transaction = manager.beginTransaction().add(if (parent == null) CONTAINER else CHILD_CONTAINER, fragment)
        if (backStack) transaction.addToBackStack(null).commit().also { manager.executePendingTransactions() }
        else transaction.commitNow()
    }

    @Test
    fun bindsNearestParentFragmentOrActivityByScope() {
        val parent = ParentFragment().also { add(it) }
        val child = ChildFragment().also { add(it, parent) }

        assertSame(parent, child.listener)
        assertSame(activity, child.activityListener)
        assertSame(activity, child.fragmentNavigator)

        // Added straight to the activity, this child has no parent fragment, so its default-scope
        // binding resolves to the activity.
        val direct = ChildFragment().also { add(it) }
        assertSame(activity, direct.listener)
    }

    @Test(expected = IllegalStateException::class)
    fun requiredBindingWithoutImplementerFailsOnAttach() {
        add(NeedsRunnable())
    }

    @Test
    fun backGoesToTopmostVisibleChildThenToTheChildBackStack() {
        val asked = mutableListOf<BackFragment>()
        val parent = ParentFragment().also { add(it) }
        val lower = BackFragment(true, asked).also { add(it, parent) }
        // upper is added after lower, so it is topmost and is asked first. It refuses, so lower is
        // asked next and handles Back.
        val upper = BackFragment(false, asked).also { add(it, parent) }

        assertTrue(parent.onBackPressed())
        assertEquals(listOf(upper, lower), asked)

        asked.clear()
        val refusing = ParentFragment().also { add(it) }
        // The only child refuses Back, but it sits on the child back stack, so the parent pops
        // that stack and reports true. Once the stack is empty, Back is refused.
        BackFragment(false, asked).also { add(it, refusing, backStack = true) }
        assertEquals(1, refusing.childFragmentManager.backStackEntryCount)
        assertTrue(refusing.onBackPressed())
        // The pop is carried out only when pending transactions are executed, so this call is
        // needed before the count reads 0.
        refusing.childFragmentManager.executePendingTransactions()
        assertEquals(0, refusing.childFragmentManager.backStackEntryCount)
        assertFalse(refusing.onBackPressed())
    }

    companion object {
        /**
         * View ids set in code on the activity's layout and on each ViewFragment's layout, used as
         * the targets of add().
         */
        const val CONTAINER = 0x7f0affff
        const val CHILD_CONTAINER = 0x7f0afffe
    }
}
