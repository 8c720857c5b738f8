/*
 * Turns a chosen latest-tour action into a UI effect on a host ModuleFragment. The effect is a
 * dialog, the share sheet, or navigation to a detail, editor, planner or track recorder screen.
 * Each enum constant selects its branch in handle, which reads the snippet's id and type and
 * drives the fragment's navigator, dialogs and map control. Snippet-bound actions do nothing when
 * the snippet or its id is null, except SHARE_OOI, which checks only the snippet. Navigation and
 * template use first wait for the login state and then for the map box before they open the
 * recorder.
 */
package com.zendelix.showcase.community.latesttour

import android.content.Intent
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.showcase.barrier.UserBarrier
import com.zendelix.showcase.content.verbose.VerboseAction
import com.zendelix.showcase.content.verbose.VerboseContent
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.navigation.AppNavigationUtils
import com.zendelix.showcase.map.geojson.MapFeatureFactory
import com.zendelix.showcase.modules.DetailPageFragment
import com.zendelix.showcase.modules.EditTrackModuleFragment
import com.zendelix.showcase.modules.EditTourModuleFragment
import com.zendelix.showcase.modules.TourPlannerModuleFragment
import com.zendelix.showcase.modules.TrackRecorderFragment
import com.zendelix.showcase.trackrecorder.TrackingCoordinator

enum class LatestTourAction {

    /**
     * Show the done list dialog for the input
     */
    ADD_TO_DONE_LIST,
    /**
     * Navigate to the tour edit view for the input
     */
    EDIT_TOUR,
    /**
     * Navigate to the track edit view for the input
     */
    EDIT_TRACK,
    /**
     * Navigate to the tour planner view
     */
    NAVIGATE_TO_TOUR_PLANNER,
    /**
     * Navigate to track recorder view
     */
    NAVIGATE_TO_TRACK_RECORDER,
    /**
     * Navigate to detail view for the input
     */
    OPEN_OOI,
    /**
     * Navigate to share dialog for the input
     */
    SHARE_OOI,
    /**
     * Navigate to track recorder view using the input
     * track as template
     */
    USE_AS_TEMPLATE,
    /**
     * Navigate to track recorder view in navigation mode
     * for the input track
     */
    START_NAVIGATION;

    /**
     * Dispatches on the receiver constant and returns nothing. A null snippet drops every action
     * except the two planner and recorder navigations, which ignore the snippet entirely.
     */
    fun handle(fragment: ModuleFragment, snippet: OoiSnippet?) {
        when (this) {
            ADD_TO_DONE_LIST -> {
                // The done-list dialog is built from the snippet id alone, so a snippet without an
                // id opens nothing.
                snippet?.id?.let { id ->
                    fragment.showDialog(
                        VerboseContent.newInstance(id),
                        VerboseAction.BOOKMARK.name
                    )
                }
            }

            // The detail page needs both the id and the snippet's type, so the whole snippet is
            // captured rather than just the id.
            OPEN_OOI -> {
                snippet?.let {
                    snippet.id?.let { id ->
                        fragment.fragmentNavigator.navigateTo(
                            DetailPageFragment.newInstance(
                                id,
                                snippet.type
                            ),
                            null
                        )
                    }
                }
            }

            SHARE_OOI -> {
                // Returning here leaves handle entirely, which is harmless because the when is its
                // last statement.
                if (snippet == null) return
                AppNavigationUtils.showShareDialog(fragment, snippet)
            }

            // Opens the tour editor with the EDIT_TOUR origin; EDIT_TRACK below mirrors this with
            // the track editor and its own origin.
            EDIT_TOUR -> {
                snippet?.let {
                    snippet.id?.let { id ->
                        fragment.fragmentNavigator.navigateTo(
                            EditTourModuleFragment.newInstance(
                                id,
                                EditTourModuleFragment.Origin.EDIT_TOUR
                            ),
                            null
                        )
                    }
                }
            }

            EDIT_TRACK -> {
                snippet?.let {
                    snippet.id?.let { id ->
                        fragment.fragmentNavigator.navigateTo(
                            EditTrackModuleFragment.newInstance(
                                id,
                                EditTrackModuleFragment.Origin.EDIT_TRACK
                            ),
                            null
                        )
                    }
                }
            }

            // Both constants share one flow and differ only in the TemplateMode chosen inside the
            // map callback.
            START_NAVIGATION, USE_AS_TEMPLATE -> {
                snippet?.let {
                    snippet.id?.let { id ->
                        UserBarrier.observeLoggedIn(fragment) { loggedIn ->
                            if (loggedIn) {
                                // Everything below runs inside the fetchMapBox callback, so the
                                // recorder opens only when that callback fires. A null controller
                                // skips only showing the feature, not the navigation.
                                fragment.mapControl.fetchMapBox { controller ->
                                    val feature = MapFeatureFactory.create(snippet)
                                    controller?.showFeature(feature)

                                    // START_NAVIGATION gives NAVIGATION mode; USE_AS_TEMPLATE
                                    // gives TEMPLATE mode.
                                    val mode = if (this == START_NAVIGATION) {
                                        TrackingCoordinator.TemplateMode.NAVIGATION
                                    } else {
                                        TrackingCoordinator.TemplateMode.TEMPLATE
                                    }

                                    val module =
                                        TrackRecorderFragment.newInstance(
                                            fragment.requireContext(),
                                            null,
                                            mode,
                                            id,
                                            false,
                                            true
                                        )

                                    // The new module's arguments are copied into Intent extras, so
                                    // a recorder reached by its tag receives the same mode and id.
                                    val mustStart = Intent().apply {
                                        module.arguments?.let {
                                            putExtras(it)
                                        }
                                    }

                                    // A false result from navigateToTag for "track_recorder" makes
                                    // the freshly built module get pushed instead.
                                    if (fragment.fragmentNavigator.navigateToTag(
                                            "track_recorder",
                                            mustStart
                                        ).not()
                                    ) {
                                        fragment.fragmentNavigator.navigateTo(module, null)
                                    }
                                }
                            } else {
                                // A user who is not logged in gets the login screen, and the
                                // requested action is not carried out.
                                AppNavigationUtils.showLogin(fragment)
                            }
                        }
                    }
                }
            }

            ///////////// SIMPLE ACTIONS BELOW ///////////////////
            NAVIGATE_TO_TOUR_PLANNER -> {
                // The planner opens without any data from the snippet.
                fragment.fragmentNavigator.navigateTo(TourPlannerModuleFragment.newInstance(), null)
            }

            NAVIGATE_TO_TRACK_RECORDER -> {
                // A new recorder is pushed only when none is open under the "track_recorder" tag;
                // otherwise this action does nothing, not even bring the open one forward.
                if (fragment.fragmentNavigator.isModuleOpen("track_recorder").not()) {
                    fragment.fragmentNavigator.navigateTo(TrackRecorderFragment.newInstance(fragment.requireContext()), null)
                }
            }
        }
    }
}
