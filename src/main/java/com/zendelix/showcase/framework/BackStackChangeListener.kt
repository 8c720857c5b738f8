package com.zendelix.showcase.framework

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

/**
 * Listens to the child back stack of [fragment]. Each change reports the names of the top entry
 * after and before it and the entry counts; with [observeTag] only changes whose top entry, before
 * or after, carries that name are reported.
 */
abstract class BackStackChangeListener(private val fragment: Fragment) : FragmentManager.OnBackStackChangedListener {

    private var tag: String? = null
    private var previousName: String? = topName()
    private var previousCount = fragment.childFragmentManager.backStackEntryCount

    fun observeTag(tag: String?): BackStackChangeListener {
        this.tag = tag
        return this
    }

    protected abstract fun onBackStackChanged(name: String?, previousName: String?, count: Int, previousCount: Int)

    final override fun onBackStackChanged() {
        val name = topName()
        val count = fragment.childFragmentManager.backStackEntryCount
        val lastName = previousName
        val lastCount = previousCount
        previousName = name
        previousCount = count
        if (tag == null || tag == name || tag == lastName) {
            onBackStackChanged(name, lastName, count, lastCount)
        }
    }

    private fun topName(): String? {
        val manager = fragment.childFragmentManager
        return if (manager.backStackEntryCount == 0) null else manager.getBackStackEntryAt(manager.backStackEntryCount - 1).name
    }
}
