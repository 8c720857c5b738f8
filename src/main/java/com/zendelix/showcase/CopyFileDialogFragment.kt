/*
 * Shows a progress dialog that the user cannot cancel while CopyFileViewModel copies each source
 * Uri to its paired destination Uri. newInstance stores the map as two parallel Uri lists in the
 * arguments. onActivityCreated pairs those lists back up by index, starts the copy and observes
 * its result. For each list the copy emits, it calls the bound listener once per result Uri and
 * then dismisses. Creating the fragment without newInstance leaves the arguments missing, so
 * onActivityCreated throws.
 */
package com.zendelix.showcase

import android.app.Dialog
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.mountnpass.R
import com.zendelix.showcase.viewmodel.CopyFileViewModel
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.dialog.BaseDialogFragment

class CopyFileDialogFragment : BaseDialogFragment() {

    private lateinit var viewModel: CopyFileViewModel
    private var textMessage: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Because the ViewModel is scoped to this fragment, it outlives configuration changes, and
        // so does the copy it runs.
        viewModel = ViewModelProvider(this).get(CopyFileViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layoutHolder = LayoutHolder.inflate(R.layout.fragment_progress_dialog, inflater, container)
        textMessage = layoutHolder.findView(com.zendelix.skyline.R.id.message)
        return layoutHolder.containerView
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Back presses and outside touches are both ignored, so the dismiss call in the result
        // observer is the only way this dialog closes.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        return dialog
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val fromUris = arguments?.getParcelableArrayList<Uri>(ARG_FROM_MULTIPLE_URI)
            ?: throw IllegalArgumentException("missing fromUri: CopyFileDialogFragment should be created via one of the newInstance() methods")
        val toUris = arguments?.getParcelableArrayList<Uri>(ARG_TO_MULTIPLE_URI)
            ?: throw IllegalArgumentException("missing toUri: CopyFileDialogFragment should be created via one of the newInstance() methods")

        // Pairs the lists by position: [a, b] and [x, y] give {a→x, b→y}. If toUris is shorter
        // than fromUris, the lookup throws.
        val uriPairs = fromUris.mapIndexed { index, uri -> uri to toUris[index] }.toMap()
        viewModel.copyUrisToFiles(uriPairs).observe(viewLifecycleOwner) { uris ->
            for (uri in uris) {
                listener?.onCopyResult(this, uri)
            }
            // also when no file could be copied: nothing else closes this dialog
            dismiss()
        }
    }

    companion object {

        private const val ARG_FROM_MULTIPLE_URI = "argument_from_multiple_uri"
        private const val ARG_TO_MULTIPLE_URI = "argument_to_multiple_uri"

        @JvmStatic
        fun newInstance(fromUri: Uri, toUri: Uri): CopyFileDialogFragment =
            newInstance(mapOf(fromUri to toUri))

        @JvmStatic
        fun newInstance(uris: Map<Uri, Uri>): CopyFileDialogFragment {
            val bundle = Bundle().apply {
                // A map's keys and values iterate in matching order, so index i in both lists is
                // one original pair.
                putParcelableArrayList(ARG_FROM_MULTIPLE_URI, ArrayList(uris.keys))
                putParcelableArrayList(ARG_TO_MULTIPLE_URI, ArrayList(uris.values))
            }
            return CopyFileDialogFragment().apply { arguments = bundle }
        }
    }

    /**
     * A null listener means results are dropped, but the dialog still dismisses.
     */
    @BaseFragment.FragmentBinding
    private var listener: Listener? = null

    interface Listener {
        fun onCopyResult(fragment: CopyFileDialogFragment, resultUri: Uri?)
    }
}
