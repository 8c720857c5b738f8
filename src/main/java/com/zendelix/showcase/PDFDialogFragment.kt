/*
 * Shows a cancelable progress dialog while a PDF is fetched, then hands the file to an external
 * viewer. The PDF comes from either a document or a URI. Arguments are read once the activity
 * exists, and the view model returns LiveData of a nullable File. The observer reports a failure
 * with a toast, or opens the file through a FileProvider content URI, and then always dismisses
 * the dialog.
 */
package com.zendelix.showcase

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.mountnpass.R
import com.zendelix.sdk.objects.ooi.verbose.Document
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.viewmodel.PDFViewModel
import com.zendelix.showcase.framework.dialog.BaseDialogFragment
import java.io.File

class PDFDialogFragment : BaseDialogFragment() {

    /**
     * Assigned in onCreate so it is ready before onActivityCreated requests the PDF; scoped to
     * this fragment, so it survives configuration changes.
     */
    private lateinit var viewModel: PDFViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel = ViewModelProvider(this).get(PDFViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return LayoutHolder.inflate(R.layout.fragment_progress_dialog, inflater, container).containerView
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState).apply {
            setCancelable(true)
            // Back can cancel the dialog, but a stray tap outside it cannot.
            setCanceledOnTouchOutside(false)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // When both arguments exist the document wins; newInstance only ever sets the document.
        val document = arguments?.let { BundleUtils.getDocument(it, ARG_DOCUMENT) }
        val uri = arguments?.getParcelable<Uri>(ARG_URI)

        val liveData = if (document != null) {
            viewModel.pdf(document)
        } else if (uri != null) viewModel.pdf(uri) else {
            // Starting without either argument is a programming error, so it fails immediately
            // rather than showing a progress dialog that never ends.
            throw IllegalArgumentException("Fragment must not be started without arguments")
        }

        // A null file means the download failed; the dialog closes in either case
        liveData.observe(viewLifecycleOwner, Observer<File?> { file ->
            if (file == null) {
                Toast.makeText(requireContext(), R.string.no_server_connect, Toast.LENGTH_SHORT).show()
            } else {
                // The authority must match a FileProvider declared for the app, otherwise
                // getUriForFile throws.
                val contentUri = FileProvider.getUriForFile(requireContext(), "com.zendelix.mountnpass.files", file)
                val intent = Intent(Intent.ACTION_VIEW, contentUri).apply {
                    // The read grant lets the receiving viewer open the content URI.
                    flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                }

                // With no matching app, startActivity would throw ActivityNotFoundException, so a
                // toast is shown instead.
                if (intent.resolveActivity(requireContext().packageManager) != null) {
                    startActivity(intent)
                } else {
                    Toast.makeText(context, R.string.document_no_app, Toast.LENGTH_LONG).show()
                }
            }

            // Runs on every outcome, so the progress dialog never outlives the result.
            dismiss()
        })
    }

    companion object {

        const val ARG_DOCUMENT = "argument_document"
        const val ARG_URI = "argument_uri"

        @JvmStatic
        fun newInstance(document: Document): PDFDialogFragment {
            return PDFDialogFragment().apply {
                arguments = Bundle().apply {
                    BundleUtils.put(this, ARG_DOCUMENT, document)
                }
            }
        }

    }

}
