/*
 * Receives the result of a tour load and publishes it through the mediator live data. The first
 * delivery, recognized by a mediator with no value, also sets up the view model: an error state
 * for a null tour, otherwise routing category, last segment input type, idle state and map
 * position. When segment OOIs lack snippets, those are fetched asynchronously and the tour is
 * published only in that callback.
 */
package com.zendelix.showcase.tourplanner

import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.showcase.livedata.ReceiverMediatorLiveData
import com.zendelix.showcase.api.livedata.ToursRepositoryLiveData
import com.zendelix.showcase.viewmodel.MapViewModel

internal class TourLoadCallback(
    private val mediator: ReceiverMediatorLiveData<Tour>,
    private val viewModel: TourPlannerViewModel,
    private val tourLiveData: ToursRepositoryLiveData
) :
    (Tour?) -> Unit {

    override fun invoke(tour: Tour?) {
        onTourLoaded(tour)
    }

    /**
     * Publishes the loaded tour; on the first load, snippets of segment OOIs
     * not yet known are loaded before the tour is published.
     */
    private fun onTourLoaded(tour: Tour?) {
        // An empty mediator marks the first load; later deliveries skip this setup and are
        // published directly.
        if (mediator.value == null) {
            if (tour == null) {
                viewModel.stateLiveData.value = MapViewModel.State.ERROR
            } else {
                viewModel.tryInitializeRoutingCategory()
                viewModel.updateLastSegmentInputType()
                //load missing snippets if are available
                val snippetIds = viewModel.getSnippetSet().mapNotNull { it.id }
                // Keeps segment OOI ids with no known snippet; e.g. segment ids a, b, c with
                // snippet a known gives b, c.
                val ids =
                    tour.path?.segments?.mapNotNull { it?.meta?.ooi?.id }?.filter { id ->
                        !snippetIds.contains(id)
                    }

                if (!ids.isNullOrEmpty()) {
                    mediator.oa.contents().loadOoiSnippets(ids)
                        .async(object : ResultListener<List<OoiSnippet>> {
                            override fun onResult(snippets: List<OoiSnippet>?) {
                                if (snippets != null) {
                                    viewModel.getSnippetSet().addAll(snippets)
                                }
                                viewModel.stateLiveData.value = MapViewModel.State.IDLE
                                viewModel.segmentPointEvent.value =
                                    MapViewModel.MapPosition(tour.bbox)
                                // Prefers the view model's current tour value, falling back to the
                                // loaded tour when that is null.
                                mediator.value = viewModel.getTour()?.value ?: tour
                            }
                        })
                    // Returning here keeps the tour from being published before its snippets
                    // arrive.
                    return
                } else {
                    viewModel.stateLiveData.value = MapViewModel.State.IDLE
                    viewModel.segmentPointEvent.value = MapViewModel.MapPosition(tour.bbox)
                }
            }
        }

        mediator.value = tour
    }
}
