/*
 * `newInstance` puts the object's id and title into the arguments. `onCreateView` reads them back,
 * shows the busy state and observes the view model's link for that id. Each emission updates the
 * loading state, the link text and the share button. A click on the button opens a chooser with an
 * `ACTION_SEND` intent and then dismisses the dialog.
 */
package com.zendelix.showcase

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.zendelix.mountnpass.R
import com.zendelix.showcase.framework.dialog.BaseDialogFragment
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.viewmodel.ShareOoiViewModel

/**
 * Fetches the share link of an object and hands it, with the title, to the system's share sheet.
 */
class ShareDialogFragment : BaseDialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_share, container, false)
        // This throws if the fragment was not created through `newInstance`.
        val args = requireArguments()
        val title = args.getString(ARG_TITLE)
        val loading = view.findViewById<LoadingStateView>(R.id.loading_state)
        val link = view.findViewById<TextView>(R.id.share_link)
        view.findViewById<TextView>(R.id.share_title).text = title
        loading.state = LoadingStateView.LoadingState.BUSY
        // The `!!` holds because `newInstance` always stores a non-null id.
        ViewModelProvider(this).get(ShareOoiViewModel::class.java).link(args.getString(ARG_ID)!!)
            .observe(viewLifecycleOwner) { shareable ->
                val url = shareable?.url
                // A null shareable and a shareable without a URL both end in the error state, and
                // the button is disabled.
                loading.state = if (url != null) LoadingStateView.LoadingState.IDLE else LoadingStateView.LoadingState.ERRONEOUS
                link.text = url
                // The click listener is replaced on every emission, so it always shares the latest
                // URL.
                view.findViewById<View>(R.id.share_button).apply {
                    isEnabled = url != null
                    setOnClickListener {
                        // The text joins the non-null parts with a newline. Title "Lake" and URL U
                        // give "Lake\nU"; a null title gives just U.
                        val send = Intent(Intent.ACTION_SEND).setType("text/plain")
                            .putExtra(Intent.EXTRA_SUBJECT, title)
                            .putExtra(Intent.EXTRA_TEXT, listOfNotNull(title, url).joinToString("\n"))
                        startActivity(Intent.createChooser(send, title))
                        // This dismisses even when the state has already been saved, which can
                        // happen once the chooser puts the activity in the background.
                        dismissAllowingStateLoss()
                    }
                }
            }
        return view
    }

    companion object {
        private const val ARG_ID = "ooi_id"
        private const val ARG_TITLE = "ooi_title"

        @JvmStatic
        fun newInstance(id: String, title: String?) = ShareDialogFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_ID, id)
                putString(ARG_TITLE, title)
            }
        }
    }
}
