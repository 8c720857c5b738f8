package com.zendelix.showcase.content.verbose.modules

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.View
import androidx.fragment.app.Fragment
import com.zendelix.framework.LastKnownLocations
import com.zendelix.framework.utils.StringUtils
import com.zendelix.framework.views.SelectionButton
import com.zendelix.mountnpass.R
import com.zendelix.sdk.objects.ooi.CoordinatesItem
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.content.verbose.KnowledgePageFragment
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.animation.Transitions
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.framework.navigation.AppNavigationUtils
import com.zendelix.showcase.framework.util.LocationConverter.toApiLocation
import com.zendelix.showcase.modules.TourPlannerModuleFragment
import com.zendelix.skyline.R as Skyline

class OoiGettingThereModuleFragment : OoiContentModuleFragment(), AlertDialogFragment.Listener {

    companion object {

        private const val GETTING_THERE_DIALOG_TAG = "getting_there_dialog_tag"

        @JvmStatic
        fun canHandle(detailed: OoiDetailed): Boolean {
            // A non-null coordinates list qualifies even when empty. Texts count only when not
            // blank.
            if (detailed.coordinates != null) {
                return true
            }

            detailed.texts?.let {
                if (StringUtils.hasText(it.publicTransit)) return true
                if (StringUtils.hasText(it.gettingThere)) return true
                if (StringUtils.hasText(it.parking)) return true
            }

            return false
        }

        @JvmStatic
        fun newInstance(context: Context): OoiGettingThereModuleFragment {
            return OoiGettingThereModuleFragment().apply {
                arguments = Bundle().apply {
                    putInt("module_title_id", R.string.gettingThere)
                }

                enterTransition = Transitions.createTransition(context, Gravity.END)
            }
        }

        @JvmStatic
        fun openGettingThereDialog(
            fragment: ModuleFragment,
            tag: String
        ) {
            fragment.showDialog(
                AlertDialogFragment.builder()
                    .positiveButton(fragment.getString(R.string.tourplanner_next))
                    .items(listOf(
                        fragment.getString(R.string.tourplanner),
                        fragment.getString(R.string.gettingThere)
                    ))
                    .build(),
                tag
            )
        }

        @JvmStatic
        fun handleGettingThereDialogSelection(
            fragment: ModuleFragment,
            snippet: OoiSnippet,
            which: Int
        ) {
            // The indices follow the order of the items list built in openGettingThereDialog: 0 is
            // the tour planner, 1 is navigation. Any other value does nothing.
            when (which) {
                0 -> {
                    // Tourplanner
                    val currentLocation = LastKnownLocations.getLastKnownLocation(fragment.context)
                    val startLocation = currentLocation?.toApiLocation()
                    // Without a last known location, the planner opens with only the destination
                    // point.
                    if (startLocation != null) {
                        fragment
                            .fragmentNavigator
                            .navigateTo(
                                TourPlannerModuleFragment.newInstance(startLocation, snippet.point),
                                null
                            )
                    } else {
                        fragment
                            .fragmentNavigator
                            .navigateTo(
                                TourPlannerModuleFragment.newInstance(snippet.point),
                                null
                            )
                    }
                }

                1 -> {
                    // Getting there
                    openGettingThereIntent(fragment, snippet)
                }
            }
        }

        @JvmStatic
        fun openGettingThereIntent(
            fragment: Fragment,
            snippet: OoiSnippet
        ) {
            // requireContext throws if the fragment is not attached.
            val intent = IntentFactory.navigationIntent(fragment.requireContext(), snippet.point)
            fragment.startActivity(intent)
        }
    }

    override fun handleAsDetailed(detailed: OoiDetailed) {
        // Adds no views once the fragment is detached or its state has been saved.
        if (isDetached || isStateSaved) return

        // Tracks whether a section was already added, so every later header gets a divider and the
        // first one does not.
        var hasPrevious = false

        detailed.texts?.let { texts ->
            texts.publicTransit?.let {
                addHeaderDescriptionView(R.string.publicTransit, it)
                hasPrevious = true
            }

            // The cast is only reached when the type is TOUR. This row does not set hasPrevious,
            // so the next header does not get a divider for it.
            if (detailed.type == OoiType.TOUR && (detailed as Tour).hasLabel(Label.PUBLIC_TRANSPORT_FRIENDLY)) {
                showMapOverlay()
                addIconAndTextView(R.string.publicTransportFriendly, R.drawable.ic_bus)
            }

            texts.gettingThere?.let {
                addHeaderDescriptionView(R.string.gettingThere, it, hasPrevious)
                hasPrevious = true
            }

            texts.parking?.let {
                addHeaderDescriptionView(R.string.parking, it, hasPrevious)
                hasPrevious = true
            }
        }

        detailed.coordinates?.let { coordinates ->
            val title = getString(Skyline.string.coordinates)
            addHeaderView(title, isAddDividerView = hasPrevious)

            // One listener is shared by all coordinate rows. It copies the value text of the
            // clicked view's parent, and copies nothing if that parent is not a SelectionButton.
            val copyToClipboardListener = View.OnClickListener { view ->
                (view.parent as? SelectionButton)?.subText?.let {
                    StringUtils.copyToClipboardAndShowToast(requireContext(), it.toString())
                }
            }

            for (coordinatesItem in coordinates) {
                // W3W rows also get an action that opens the what3words knowledge page.
                if (coordinatesItem.type == CoordinatesItem.Type.W3W) {
                    addKeyValueView(
                        coordinatesItem.title,
                        coordinatesItem.value,
                        onClickListener = copyToClipboardListener,
                        actionListener = View.OnClickListener {
                            AppNavigationUtils.showKnowledgePage(this, KnowledgePageFragment.Config(AppNavigationUtils.KnowledgePageName.WHAT3WORDS))
                        }
                    )
                } else {
                    addKeyValueView(
                        coordinatesItem.title,
                        coordinatesItem.value,
                        onClickListener = copyToClipboardListener
                    )
                }
            }
        }

        // The button needs a point because both choices use snippet.point. canHandle can still
        // accept an OOI with coordinates but no point.
        if (detailed.point != null) {
            btnAction?.let {
                it.visibility = View.VISIBLE
                it.setText(R.string.gettingThere)
                it.setOnClickListener {
                    openGettingThereDialog(this, GETTING_THERE_DIALOG_TAG)
                }
            }
        }
    }

    override fun onClick(
        fragment: AlertDialogFragment,
        which: Int
    ) {
        // The dialog is matched by tag, so clicks from other dialogs this fragment shows are
        // ignored. It is removed after any button or item, even when no OOI is loaded.
        if (fragment.tag == GETTING_THERE_DIALOG_TAG) {
            // The loaded OoiDetailed is passed where an OoiSnippet is expected. If it is still
            // null, the click is dropped.
            ooiDetailed?.let { detailed ->
                handleGettingThereDialogSelection(this, detailed, which)
            }

            removeDialog(GETTING_THERE_DIALOG_TAG)
        }
    }
}
