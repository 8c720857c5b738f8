/*
 * Runs a GPX track export or import behind a progress dialog, choosing between them by the Type
 * that a newInstance factory stores in the arguments. In onActivityCreated, import starts at once.
 * Export starts at once only if LastKnownLocations reports the permission as granted; otherwise it
 * waits for onRequestPermissionsResult. Each path asks GPXViewModel for an observable result tied
 * to the view lifecycle. Failures show a toast or a login screen, while success hands the file to
 * the Listener or opens the tour editor. The dialog then dismisses itself.
 */
package com.zendelix.showcase

import android.app.Dialog
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.ViewModelProvider
import com.zendelix.framework.LastKnownLocations
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.mountnpass.R
import com.zendelix.sdk.api.sync.ToursRepository
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.viewmodel.GPXViewModel
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.dialog.BaseDialogFragment
import com.zendelix.showcase.framework.navigation.AppNavigationUtils
import com.zendelix.showcase.modules.EditTourModuleFragment
import java.io.File

class GPXDialogFragment : BaseDialogFragment() {

    /**
     * Assigned in onCreate, so it exists before onActivityCreated can call startExport or
     * startImport.
     */
    private lateinit var viewModel: GPXViewModel

    /**
     * Only successful exports reach this; when it is null, the exported file is dropped without
     * notice.
     */
    @BaseFragment.FragmentBinding
    private var listener: Listener? = null

    interface Listener {
        fun onExportResult(fragment: GPXDialogFragment, file: File?)
    }

    enum class Type {
        EXPORT, IMPORT
    }

    /**
     * Stays null if the layout has no message view, in which case the setText calls are skipped.
     */
    private var textMessage: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this).get(GPXViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val layoutHolder = LayoutHolder.inflate(R.layout.fragment_progress_dialog,
                inflater, container)
        textMessage = layoutHolder.findView(com.zendelix.skyline.R.id.message) as TextView?
        return layoutHolder.containerView
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Dismiss on back pressed
        dialog.setCancelable(true)
        // Back still dismisses the dialog, but a tap outside does not, so a running export or
        // import is not dropped by accident.
        dialog.setCanceledOnTouchOutside(false)
        return dialog
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // A fragment built without a factory has no Type and fails here with an exception instead
        // of showing an empty dialog.
        when (arguments?.getSerializable(ARG_TYPE) as? Type
                ?: throw IllegalArgumentException("missing type: GPXDialogFragment should be created via one of the newInstance() methods")) {
            Type.EXPORT -> {
                if (LastKnownLocations.isPermissionGranted(this)) {
                    startExport()
                }
            }
            Type.IMPORT -> {
                startImport()
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // A denied permission closes the dialog with no listener callback and no toast.
        if (LastKnownLocations.handlePermissionResult(requireContext(), requestCode, permissions, grantResults)) {
            startExport()
        } else {
            dismiss()
        }
    }

    private fun startExport() {
        val id = arguments?.getString(OOI_ID) ?: throw IllegalArgumentException("missing id: GPXDialogFragment should be created via one of the newInstance() methods")
        textMessage?.setText(R.string.alert_gpx_is_being_exported)

        // Observing on viewLifecycleOwner stops delivery once the view is destroyed; the title may
        // be null when the factory was given none.
        viewModel.exportTrack(id = id,
                type = arguments?.getSerializable(OOI_TYPE) as? OoiType
                        ?: throw IllegalArgumentException("missing type: GPXDialogFragment should be created via one of the newInstance() methods"),
                title = arguments?.getString(OOI_TITLE)).observe(viewLifecycleOwner, { gpxExport ->
            val file = gpxExport?.file
            // A missing file counts as failure even when the error is null, and that case gets the
            // generic export-failed toast.
            if (file == null) {
                when (gpxExport?.error) {
                    ToursRepository.GPXExport.Error.NOT_LOGGED_IN -> {
                        // Not being logged in opens the login screen rather than showing a toast.
                        AppNavigationUtils.showLogin(this)
                    }
                    ToursRepository.GPXExport.Error.INVALID_FILE -> Toast.makeText(requireContext(), R.string.alert_gpx_export_failed, Toast.LENGTH_LONG).show()
                    ToursRepository.GPXExport.Error.UNSYNCED_CONTENT -> Toast.makeText(requireContext(), R.string.alert_gpx_export_failed, Toast.LENGTH_LONG).show()
                    ToursRepository.GPXExport.Error.NETWORK_ERROR -> Toast.makeText(requireContext(), R.string.no_server_connect, Toast.LENGTH_LONG).show()
                    ToursRepository.GPXExport.Error.UNKNOWN -> Toast.makeText(requireContext(), R.string.alert_gpx_export_failed, Toast.LENGTH_LONG).show()
                    null -> Toast.makeText(requireContext(), R.string.alert_gpx_export_failed, Toast.LENGTH_LONG).show()
                }
            } else {
                listener?.onExportResult(this, file)
            }
            // Reached on both success and failure, so the first emitted result always ends the
            // dialog.
            dismiss()
        })
    }

    private fun startImport() {
        // Only the import factory stores a Uri, so an export-configured fragment must never reach
        // this method.
        val uri: Uri = arguments?.getParcelable(ARG_URI) ?: throw java.lang.IllegalArgumentException("missing uri: GPXDialogFragment should be created via one of the newInstance() methods")
        textMessage?.setText(R.string.alert_gpx_is_being_imported)

        viewModel.importTrack(uri = uri).observe(viewLifecycleOwner, { gpxImport ->
            val data = gpxImport?.data
            if (data == null) {
                when (gpxImport?.error) {
                    ToursRepository.GPXImport.Error.NOT_LOGGED_IN -> {
                        // Import sends the user to the community module and adds a toast, whereas
                        // export shows the login screen.
                        fragmentNavigator.openModule("community")
                        Toast.makeText(requireContext(), R.string.community_not_logged_in, Toast.LENGTH_LONG).show()
                    }
                    ToursRepository.GPXImport.Error.INVALID_FILE -> Toast.makeText(requireContext(), R.string.error_file_not_loaded, Toast.LENGTH_LONG).show()
                    ToursRepository.GPXImport.Error.NETWORK_ERROR -> Toast.makeText(requireContext(), R.string.no_internet_connect, Toast.LENGTH_LONG).show()
                    ToursRepository.GPXImport.Error.UNKNOWN -> Toast.makeText(requireContext(), R.string.alert_gpx_import_failed, Toast.LENGTH_LONG).show()
                    null -> Toast.makeText(requireContext(), R.string.alert_gpx_import_failed, Toast.LENGTH_LONG).show()
                }
            } else {
                // The imported item's id is passed on with Origin.IMPORT, so the editor opens on
                // the new tour.
                fragmentNavigator.navigateTo(EditTourModuleFragment.newInstance(data.id, EditTourModuleFragment.Origin.IMPORT), null)
            }
            dismiss()
        })
    }

    companion object {

        /**
         * Key names used only inside this class; any change here must match in both the factories
         * and the readers.
         */
        private const val ARG_URI = "argument_uri"
        private const val ARG_TYPE = "argument_type"
        private const val OOI_ID = "ooi_id"
        private const val OOI_TYPE = "ooi_type"
        private const val OOI_TITLE = "ooi_title"

        /**
         * Import factory: stores the Uri and Type.IMPORT, which sends onActivityCreated to
         * startImport.
         */
        @JvmStatic
        fun newInstance(uri: Uri): GPXDialogFragment {

            val arguments = Bundle()
            arguments.putParcelable(ARG_URI, uri)
            arguments.putSerializable(ARG_TYPE, Type.IMPORT)

            val fragment = GPXDialogFragment()
            fragment.arguments = arguments
            return fragment

        }

        @JvmStatic
        fun newInstance(ooiDetailed: OoiDetailed): GPXDialogFragment {
            // Copies only the id, type and title, so the export does not depend on the rest of the
            // detailed object.
            return newInstance(ooiDetailed.id, ooiDetailed.type, ooiDetailed.title)
        }

        @JvmStatic
        fun newInstance(id: String, type: OoiType, title: String?): GPXDialogFragment {

            val arguments = Bundle()
            arguments.putString(OOI_ID, id)
            arguments.putSerializable(OOI_TYPE, type)
            // A null title leaves the key absent, and startExport then reads it back as null.
            title?.let {
                arguments.putString(OOI_TITLE, it)
            }
            // Type.EXPORT sends onActivityCreated to the permission check and then to startExport.
            arguments.putSerializable(ARG_TYPE, Type.EXPORT)

            val fragment = GPXDialogFragment()
            fragment.arguments = arguments
            return fragment

        }
    }

}
