/*
 * Starts the Intent passed under ARG_INTENT each time the fragment resumes, then navigates back at
 * once, so the fragment only forwards the intent. Its layout provides the toolbar, the loading
 * view and the child container.
 */
package com.zendelix.showcase

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.mountnpass.R
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.views.LoadingStateView

class ForwardIntentFragment : ModuleFragment() {

    private var loadingStateView: LoadingStateView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layoutHolder = LayoutHolder.inflate(R.layout.fragment_container_module, inflater, container)
        setupToolbar(layoutHolder.findView(R.id.toolbar))
        loadingStateView = layoutHolder.findView(R.id.loading_state)
        onViewAttached(layoutHolder.findView(R.id.fragment_container))
        return layoutHolder.containerView
    }

    override fun onResume() {
        super.onResume()

        (arguments?.getParcelable<Intent>(ARG_INTENT) as? Intent)?.let { intent ->
            activity?.startActivity(intent)
        }

        // Runs even when no Intent was passed or the activity is gone, so the fragment never stays
        // on screen.
        navigateBack()
    }

    companion object {
        /**
         * The caller must put a Parcelable Intent under this key. Any other type is ignored.
         */
        const val ARG_INTENT = "intent"
    }
}
