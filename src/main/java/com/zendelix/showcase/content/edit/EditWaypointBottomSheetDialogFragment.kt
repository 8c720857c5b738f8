/*
 * Creates or edits a waypoint in a bottom sheet with a title, a description and a row of
 * selectable icons. The chosen icon is kept in selectedIcon, taken from the saved state if there
 * is one and else from the arguments, and saved again in onSaveInstanceState. The icon list comes
 * from a ViewModel; each emission rebuilds the row and replaces the list the save button looks in.
 * Save reports segment id, title, icon and description to the Listener and closes the sheet, and
 * delete is offered only for a deletable waypoint that has a segment id.
 */
package com.zendelix.showcase.content.edit

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.zendelix.framework.utils.DisplayUtils
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.mountnpass.R
import com.zendelix.sdk.objects.ooi.WaypointIcon
import com.zendelix.showcase.api.viewmodel.EditWaypointBottomSheetViewModel
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.TextViewUtils
import com.zendelix.showcase.framework.dialog.BaseBottomSheetDialogFragment

/**
 * Creates or edits the waypoint of a planned point: title, description and one of the platform's
 * waypoint icons. Save hands the data to the bound Listener; delete asks it to drop the waypoint.
 */
class EditWaypointBottomSheetDialogFragment : BaseBottomSheetDialogFragment() {

    enum class Mode {
        TOURPLANNER
    }

    interface Listener {
        /**
         * segmentId is handed over as it came in the arguments, null included; title is never
         * null, description is null when left blank.
         */
        fun onDataUpdated(fragment: EditWaypointBottomSheetDialogFragment, segmentId: String?, title: String, icon: WaypointIcon, description: String?)
        fun onDeleteRequested(fragment: EditWaypointBottomSheetDialogFragment, segmentId: String)
    }

    @BaseFragment.FragmentBinding
    private var listener: Listener? = null

    /**
     * The icon the user picked; null until one is chosen or preset.
     */
    private var selectedIcon: WaypointIcon.Name? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layout = LayoutHolder.inflate(R.layout.fragment_edit_waypoint_bottom_sheet, inflater, container)
        val args = requireArguments()
        val segmentId = args.getString(ARG_SEGMENT_ID)
        // Saved state wins over the arguments, so an icon picked before a recreation is not reset
        // to the preset one.
        selectedIcon = (savedInstanceState?.getSerializable(ARG_ICON) ?: args.getSerializable(ARG_ICON)) as WaypointIcon.Name?

        val titleText = layout.findFloatingEditText(R.id.edit_text_waypoint_title)
        val descriptionText = layout.findFloatingEditText(R.id.edit_text_waypoint_description)
        // The texts are only filled on the first creation, so they don't overwrite what was typed
        // before a recreation.
        if (savedInstanceState == null) {
            TextViewUtils.setText(titleText, args.getString(ARG_TITLE))
            TextViewUtils.setText(descriptionText, args.getString(ARG_DESCRIPTION))
        }

        val iconContainer = layout.findView<LinearLayout>(R.id.waypoint_icons)
        // Read by the save button; until the list arrives it stays empty, and save then builds the
        // icon from its name alone.
        var icons: List<WaypointIcon> = emptyList()
        ViewModelProvider(this).get(EditWaypointBottomSheetViewModel::class.java).waypointIcons()
            .observe(safeViewLifecycleOwner) { loaded ->
                // Without the platform's list the preset icon is still offered.
                icons = loaded ?: listOfNotNull(selectedIcon?.let { WaypointIcon.builder().name(it).build() })
                iconContainer?.let { showIcons(it, icons) }
            }

        layout.findView<Button>(R.id.button_waypoint_save)?.setOnClickListener {
            // With nothing picked the waypoint gets FLAG; a picked name not found in the loaded
            // list also gets a new icon with just that name.
            val name = selectedIcon ?: WaypointIcon.Name.FLAG
            val icon = icons.firstOrNull { it.name == name } ?: WaypointIcon.builder().name(name).build()
            listener?.onDataUpdated(this, segmentId, titleText?.text?.toString().orEmpty(), icon,
                descriptionText?.text?.toString()?.takeIf { it.isNotBlank() })
            dismiss()
        }
        layout.findView<Button>(R.id.button_waypoint_delete)?.apply {
            // Without a segment id there is nothing to delete, so the button is hidden even when
            // deletable is true.
            visibility = if (args.getBoolean(ARG_DELETABLE) && segmentId != null) View.VISIBLE else View.GONE
            setOnClickListener {
                segmentId?.let { listener?.onDeleteRequested(this@EditWaypointBottomSheetDialogFragment, it) }
                dismiss()
            }
        }
        return layout.containerView
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saved so that the restore in onCreateView finds the picked icon.
        outState.putSerializable(ARG_ICON, selectedIcon)
    }

    /**
     * Rebuilds every icon view from scratch; a tap sets the selection and calls this again, so the
     * chosen icon shows at full opacity and the rest at half.
     */
    private fun showIcons(container: LinearLayout, icons: List<WaypointIcon>) {
        container.removeAllViews()
        val padding = DisplayUtils.dpToPx(container.context, 12f)
        for (icon in icons) {
            container.addView(TextView(container.context).apply {
                // The label is the icon's enum name in lower case.
                text = icon.name?.name?.lowercase()
                setPadding(padding, padding, padding, padding)
                isSelected = icon.name == selectedIcon
                setBackgroundResource(R.drawable.background_selectable_item_gray_border)
                alpha = if (isSelected) 1f else 0.5f
                setOnClickListener {
                    selectedIcon = icon.name
                    showIcons(container, icons)
                }
            })
        }
    }

    companion object {
        private const val ARG_MODE = "mode"
        private const val ARG_SEGMENT_ID = "segment_id"
        private const val ARG_TITLE = "title"
        private const val ARG_DESCRIPTION = "description"
        private const val ARG_ICON = "icon"
        private const val ARG_DELETABLE = "deletable"

        /**
         * JvmOverloads gives Java callers a version without deletable, which then defaults to
         * true.
         */
        @JvmStatic
        @JvmOverloads
        fun newInstance(
            mode: Mode,
            segmentId: String?,
            title: String?,
            description: String?,
            iconName: WaypointIcon.Name?,
            deletable: Boolean = true
        ) = EditWaypointBottomSheetDialogFragment().apply {
            arguments = Bundle().apply {
                putSerializable(ARG_MODE, mode)
                putString(ARG_SEGMENT_ID, segmentId)
                putString(ARG_TITLE, title)
                putString(ARG_DESCRIPTION, description)
                putSerializable(ARG_ICON, iconName)
                putBoolean(ARG_DELETABLE, deletable)
            }
        }
    }
}
