/*
 * Lists an object's documents below an "add document" row and passes picked files and per-document
 * actions to the bound Listener. The host sets documents, which refreshes the list and the empty
 * hint. Tapping the add row checks that a user is logged in, then opens a PDF picker; the result
 * is copied into the app's documents directory by a CopyFileDialogFragment, and onCopyResult hands
 * the new file's Uri on. Tapping a document opens a dialog whose chosen item and tagged document
 * id come back through onClick.
 */
package com.zendelix.showcase.content.editdetails

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.framework.utils.DisplayUtils
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.mountnpass.R
import com.zendelix.sdk.objects.ooi.verbose.Document
import com.zendelix.showcase.CopyFileDialogFragment
import com.zendelix.showcase.barrier.UserBarrier
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.TextViewUtils
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.framework.navigation.AppNavigationUtils
import java.io.File

/**
 * Lists an object's documents below an "add document" row and passes picked files and
 * per-document actions to the bound Listener. A picked file is first copied into the app's files.
 */
class EditDocumentsFragment : BaseFragment(), AlertDialogFragment.Listener, CopyFileDialogFragment.Listener {

    interface Listener {
        /**
         * uri points to the copy inside the app's files, not to the picked original.
         */
        fun onNewDocument(fragment: EditDocumentsFragment, uri: Uri)
        fun onSeeAllClicked(fragment: EditDocumentsFragment)
        fun onDocumentAction(fragment: EditDocumentsFragment, documentId: String, action: DocumentAction)
    }

    /** Matches, in order, the items of the "update_document_dialog" list. */
    enum class DocumentAction {
        VIEW, REMOVE
    }

    @BaseFragment.FragmentBinding
    private var listener: Listener? = null

    private val adapter = DocumentAdapter()
    private var textEmptyHint: TextView? = null

    /**
     * Can be set before the view exists; the hint is then applied in onCreateView, which reads the
     * same value.
     */
    var documents: List<Document>? = null
        set(value) {
            field = value
            adapter.notifyDataSetChanged()
            textEmptyHint?.visibility = if (value.isNullOrEmpty()) View.VISIBLE else View.GONE
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layout = LayoutHolder.inflate(R.layout.fragment_edit_images, inflater, container)
        TextViewUtils.setTextOrHide(layout.findView(R.id.text_title), arguments?.getString(PARAM_HEADER_TITLE))
        layout.findView<RecyclerView>(R.id.recycler_view)?.let {
            it.layoutManager = LinearLayoutManager(context)
            it.adapter = adapter
        }
        textEmptyHint = layout.findView(R.id.text_empty_hint)
        textEmptyHint?.setText(R.string.edit_documents_empty)
        textEmptyHint?.visibility = if (documents.isNullOrEmpty()) View.VISIBLE else View.GONE
        layout.findView<Button>(R.id.button_see_all)?.setOnClickListener { listener?.onSeeAllClicked(this) }
        return layout.containerView
    }

    override fun onClick(fragment: AlertDialogFragment, which: Int) {
        fragment.dismiss()
        // The document id travels as the dialog's first tag; a dialog without tags does nothing.
        val documentId = fragment.tags?.getOrNull(0) ?: return
        // which indexes DocumentAction, e.g. 1 gives REMOVE; an index outside the enum reports
        // nothing.
        DocumentAction.values().getOrNull(which)?.let { listener?.onDocumentAction(this, documentId, it) }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        if (requestCode == DOCUMENT_FROM_FILES && resultCode == Activity.RESULT_OK && uri != null) {
            // Copies go to a "documents" folder in the app's files, created when missing.
            val directory = File(requireContext().filesDir, "documents").apply { mkdirs() }
            // The current time in milliseconds is prefixed to the picked file's last name segment,
            // so picking the same file twice gives two separate copies.
            val target = Uri.fromFile(File(directory, "${System.currentTimeMillis()}_${uri.lastPathSegment?.substringAfterLast("/")}"))
            // The copy runs in the dialog, which reports through onCopyResult.
            showDialog(CopyFileDialogFragment.newInstance(uri, target), "copy_file_dialog")
        }
    }

    override fun onCopyResult(fragment: CopyFileDialogFragment, resultUri: Uri?) {
        // A null Uri means the copy failed; the user only sees a generic error.
        if (resultUri == null) {
            Toast.makeText(requireContext(), R.string.error_unknown, Toast.LENGTH_LONG).show()
        } else {
            listener?.onNewDocument(this, resultUri)
        }
    }

    private fun addDocument() {
        // Adding documents needs a logged-in user, as adding images does.
        UserBarrier.observeLoggedIn(this) { loggedIn ->
            if (!loggedIn) {
                AppNavigationUtils.showLogin(this, tag = "login_dialog")
                return@observeLoggedIn
            }
            // Only PDFs are offered, and CATEGORY_OPENABLE limits them to files whose content can
            // be opened as a stream.
            val intent = Intent(Intent.ACTION_GET_CONTENT).setType("application/pdf").addCategory(Intent.CATEGORY_OPENABLE)
            startActivityForResult(intent, DOCUMENT_FROM_FILES)
        }
    }

    private inner class DocumentAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * One row more than there are documents, for the "add document" row.
         */
        override fun getItemCount(): Int = (documents?.size ?: 0) + 1

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val padding = DisplayUtils.dpToPx(parent.context, 12f)
            val view = TextView(parent.context).apply {
                setPadding(padding, padding, padding, padding)
                layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            }
            return object : RecyclerView.ViewHolder(view) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val textView = holder.itemView as TextView
            // Row 0 is the "add document" row.
            val document = documents?.getOrNull(position - 1)
            // A row without a matching document also becomes an "add" row.
            if (position == 0 || document == null) {
                textView.setText(R.string.edit_documents_add)
                textView.setOnClickListener { addDocument() }
                return
            }
            // A document without a title shows its id.
            textView.text = document.title ?: document.id
            textView.setOnClickListener {
                // The dialog lists View and Delete in DocumentAction order and tags the document's
                // id, which onClick reads back.
                showDialog(
                    AlertDialogFragment.builder()
                        .title(document.title)
                        .negativeButton(getString(R.string.cancel))
                        .items(listOf(getString(R.string.view), getString(R.string.delete)))
                        .tags(listOf(document.id))
                        .cancelableOnTouchOutside(true)
                        .cancelable(true)
                        .build(),
                    "update_document_dialog"
                )
            }
        }
    }

    companion object {
        private const val PARAM_HEADER_TITLE = "header_title"
        /**
         * Request code that tells the file picker's result apart in onActivityResult.
         */
        private const val DOCUMENT_FROM_FILES = 3

        @JvmStatic
        fun newInstance(headerTitle: String?) = EditDocumentsFragment().apply {
            arguments = Bundle().apply { putString(PARAM_HEADER_TITLE, headerTitle) }
        }
    }
}
