package com.zendelix.showcase.trackrecorder

import com.zendelix.datacollector.DataCollector
import com.zendelix.sdk.RoutingModule
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.showcase.livedata.ReceiverMediatorLiveData
import com.zendelix.showcase.livedata.TrackLiveData

internal class TrackingCoordinator {

    // Publishes every track update; on the first track it also restores a template's state and starts the course manager
    class TrackingTrackCallback(
        private val dataLiveData: ReceiverMediatorLiveData<TrackingData>,
        private val coordinator: TrackingCoordinator,
        private val trackLiveData: TrackLiveData,
        private val templateName: String?,
        private val startNow: Boolean
    ) : (Track?) -> Unit {

        override fun invoke(track: Track?) = handleTrack(track)

        fun handleTrack(track: Track?) {
            // Read before the assignment below. Only a callback that has never published counts as
            // attaching. A null first track still stores a value, so later tracks skip the setup.
            val isInitialAttach = dataLiveData.value == null
            // Keeps the template from the previous value. On the first call there is none, so it
            // is null.
            dataLiveData.value = TrackingData(track, dataLiveData.value?.template)

            if (isInitialAttach && track != null) {
                coordinator.geocoder.updateTrackId(track.id)

                // Only whether a template name exists matters, not its value. The recovered state
                // is always PAUSED.
                templateName?.also {
                    coordinator.recoverStateOf(track, DataCollector.State.PAUSED)
                }

                // Starts after the geocoder and state have been updated for this track.
                if (startNow) {
                    coordinator.routeCourseManager.start()
                }
            }
        }
    }

    data class TrackingData(val track: Track?, val template: Any?)

    private class DetailedWithCategoryPairMapper(private val detailed: OoiDetailed) : (CategoryTree) -> Pair<OoiDetailed, CategoryTree> {

        override fun invoke(tree: CategoryTree) = pairWith(tree)

        fun pairWith(tree: CategoryTree) = Pair(detailed, tree)
    }

    private object RoutingSourceRawValueMapper : (RoutingModule.RoutingSource) -> CharSequence {

        override fun invoke(source: RoutingModule.RoutingSource) = rawValueOf(source)

        fun rawValueOf(source: RoutingModule.RoutingSource): CharSequence = source.mRawValue
    }

    /**
     * Pairs each incoming collection with the tree fixed at construction. The B and C variants
     * behave the same.
     */
    private class FeatureCollectionCategoryPairMapperA(private val tree: CategoryTree) : (GeoJsonFeatureCollection) -> Pair<GeoJsonFeatureCollection, CategoryTree> {
        override fun invoke(collection: GeoJsonFeatureCollection) = pairWith(collection)

        fun pairWith(collection: GeoJsonFeatureCollection) = Pair(collection, tree)
    }

    private class FeatureCollectionCategoryPairMapperB(private val tree: CategoryTree) : (GeoJsonFeatureCollection) -> Pair<GeoJsonFeatureCollection, CategoryTree> {
        override fun invoke(collection: GeoJsonFeatureCollection) = pairWith(collection)

        fun pairWith(collection: GeoJsonFeatureCollection) = Pair(collection, tree)
    }

    private class FeatureCollectionCategoryPairMapperC(private val tree: CategoryTree) : (GeoJsonFeatureCollection) -> Pair<GeoJsonFeatureCollection, CategoryTree> {
        override fun invoke(collection: GeoJsonFeatureCollection) = pairWith(collection)

        fun pairWith(collection: GeoJsonFeatureCollection) = Pair(collection, tree)
    }
}
