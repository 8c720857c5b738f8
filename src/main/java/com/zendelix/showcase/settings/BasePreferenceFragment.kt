/*
 * Gives subclasses an empty preference screen to fill and wraps the library's list view in a frame
 * with a centred loading view on top. setLoading switches between the list and the loading view,
 * and both view references are dropped together with the view.
 */
package com.zendelix.showcase.settings

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.preference.PreferenceFragmentCompat
import com.zendelix.showcase.framework.views.LoadingStateView

/**
 * A preference list built in code on an empty screen, with a loading view drawn over it.
 */
open class BasePreferenceFragment : PreferenceFragmentCompat() {

    private var listContainer: View? = null
    private var loadingStateView: LoadingStateView? = null

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // The screen starts empty, so subclasses add their preferences in code.
        preferenceScreen = preferenceManager.createPreferenceScreen(requireContext())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val list = super.onCreateView(inflater, container, savedInstanceState)
        listContainer = list
        val loading = LoadingStateView(requireContext())
        loadingStateView = loading
        return FrameLayout(requireContext()).apply {
            addView(list, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            addView(loading, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        }
    }

    override fun onDestroyView() {
        // Cleared so that a setLoading call after the view is destroyed touches no stale views.
        listContainer = null
        loadingStateView = null
        super.onDestroyView()
    }

    fun getLoadingStateView(): LoadingStateView? = loadingStateView

    /** Hides the list (keeping its layout) while loading. */
    fun setLoading(loading: Boolean) {
        // INVISIBLE rather than GONE keeps the list's size, so the frame does not shrink around
        // the loading view.
        listContainer?.visibility = if (loading) View.INVISIBLE else View.VISIBLE
        loadingStateView?.state = if (loading) LoadingStateView.LoadingState.BUSY else LoadingStateView.LoadingState.IDLE
    }
}
