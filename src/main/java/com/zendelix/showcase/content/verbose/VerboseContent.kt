/*
 * Lets the user add one or more objects, given by id in the fragment arguments, to an existing
 * bookmark list or to a new list titled in the dialog. BookmarkViewModel loads the lists and does
 * the bookmarking. The dialog only renders its state and, once bookmarking completes, reports the
 * basket to the bound callback and closes itself.
 */
package com.zendelix.showcase.content.verbose

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ListView
import android.widget.ProgressBar
import androidx.lifecycle.ViewModelProvider
import com.zendelix.mountnpass.R
import com.zendelix.sdk.objects.ooi.snippet.BasketSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.dialog.BaseDialogFragment
import com.zendelix.showcase.viewmodel.BookmarkViewModel

/**
 * The bookmark dialog: puts objects into one of the user's lists, or into a new list named here.
 */
class VerboseContent : BaseDialogFragment() {

    interface VerboseCallback {
        fun onBasketAdded(verboseContent: VerboseContent, basketSnippet: BasketSnippet, contentActionsRemoved: Set<String>)
    }

    @BaseFragment.FragmentBinding
    private var callback: VerboseCallback? = null

    private lateinit var viewModel: BookmarkViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this).get(BookmarkViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_bookmark, container, false)
        // Missing arguments give an empty id list rather than a failure.
        val ids = requireArguments().getStringArrayList(ARG_IDS).orEmpty()
        val list = view.findViewById<ListView>(R.id.bookmark_lists)
        val progress = view.findViewById<ProgressBar>(R.id.bookmark_progress)
        val newTitle = view.findViewById<EditText>(R.id.bookmark_new_list_title)
        view.findViewById<View>(R.id.bookmark_new_list_button).setOnClickListener {
            val title = newTitle.text.toString().trim()
            // A title that is empty after trimming does nothing; otherwise no basket id is passed,
            // only the new title.
            if (title.isNotEmpty()) viewModel.bookmark(null, title, ids)
        }
        // Each state update rebuilds the adapter and the click listener, so a tapped position
        // indexes the same basket list that is on screen.
        viewModel.init().observe(viewLifecycleOwner) { state ->
            val baskets = state?.data?.basketSnippets.orEmpty()
            progress.visibility = if (state?.state == BookmarkViewModel.State.LOADING_BASKETS || state?.state == BookmarkViewModel.State.BOOKMARKING) View.VISIBLE else View.GONE
            list.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, baskets.map { it.title })
            list.setOnItemClickListener { _, _, position, _ -> viewModel.bookmark(baskets[position].id, null, ids) }
            val basket = state?.data?.basket
            if (state?.state == BookmarkViewModel.State.BOOKMARKED && basket != null) {
                // Reports no removed actions, then closes with dismissAllowingStateLoss so a
                // completion that arrives after the state is saved does not throw.
                callback?.onBasketAdded(this, basket, emptySet())
                dismissAllowingStateLoss()
            }
        }
        return view
    }

    companion object {
        private const val ARG_IDS = "ooi_ids"

        @JvmStatic
        fun of(ids: List<String>) = VerboseContent().apply {
            // Copied into an ArrayList because Bundle.putStringArrayList takes only that type.
            arguments = Bundle().apply { putStringArrayList(ARG_IDS, ArrayList(ids)) }
        }

        @JvmStatic
        fun newInstance(id: String) = of(listOf(id))

        @JvmStatic
        fun createBookmarkDialog(ooi: OoiDetailed) = newInstance(ooi.id)
    }
}
