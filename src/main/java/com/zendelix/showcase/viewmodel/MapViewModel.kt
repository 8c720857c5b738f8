/*
 * Keeps the map state of one screen in four LiveData sources: snippets, one contextual snippet,
 * segments and detailed objects. A MediatorLiveData rebuilds a single MapData snapshot from all
 * four whenever any of them changes. Separate one-shot position events tell the map where to move,
 * and a progress state reports BUSY while a coordinate, snippet or address lookup is running. The
 * contextual snippet is published at once and may later be replaced by an async result, but only
 * if that snippet is still the one being shown.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import com.zendelix.showcase.framework.util.LocationConverter.toLocation
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import com.zendelix.geocoding.BasicGeocoderSource
import com.zendelix.geocoding.ContextGeocoderSource
import com.zendelix.geocoding.ReverseGeocoder
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.search.CoordinateSuggestion
import com.zendelix.sdk.objects.search.LocationSuggestion
import com.zendelix.sdk.objects.search.OoiSuggestion
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.sdk.utils.ConnectivityUtils
import com.zendelix.showcase.livedata.MapContentLiveData
import com.zendelix.showcase.livedata.SingleLiveEvent
import com.zendelix.showcase.framework.OoiSnippetFactory
import com.zendelix.showcase.framework.util.LocationConverter
import com.zendelix.showcase.map.geojson.FeatureFactory
import com.zendelix.showcase.map.content.MapContent
import com.zendelix.showcase.map.geojson.MapFeature
import com.zendelix.showcase.map.geojson.MapFeatureFactory

open class MapViewModel(application: Application) : AndroidViewModel(application) {

    protected val oa: OAX = OAX(application)
    private val geocoder: ReverseGeocoder = ReverseGeocoder.create()
        .add(ContextGeocoderSource(application))
        .add(BasicGeocoderSource())

    /**
     * Insertion-ordered set, so a snippet added twice keeps its first position and appears only
     * once.
     */
    protected val snippetsCache: MutableSet<OoiSnippet> = LinkedHashSet()

    /**
     * A null feature list is what the list-based setters store, since they give each snippet no
     * features.
     */
    private val snippetData = MutableLiveData<Map<OoiSnippet, List<MapFeature>?>?>()
    private val contextualSnippetData = MutableLiveData<OoiSnippet?>()

    private val segmentData = MutableLiveData<Map<Segment, List<MapFeature>?>?>()
    private val detailedData = MutableLiveData<Map<OoiDetailed, List<MapFeature>?>?>()

    val mapData: LiveData<MapData>

    private var mapContent: MapContentLiveData? = null

    /**
     * Must stay below the four source fields, because createMapData reads them during construction
     * and properties are initialized in declaration order. Each source handler rebuilds the whole
     * snapshot instead of patching it, so MapData always reflects all four sources together.
     */
    init {
        mapData = MediatorLiveData<MapData>().apply {
            value = createMapData()

            addSource(snippetData) {
                value = createMapData()
            }
            addSource(contextualSnippetData) {
                value = createMapData()
            }

            addSource(segmentData) {
                value = createMapData()
            }
            addSource(detailedData) {
                value = createMapData()
            }
        }
    }

    /**
     * Backs both the read-only public view and the writable protected accessor, so subclasses can
     * post positions while outside observers only read them.
     */
    private val mapPositionEvent = SingleLiveEvent<MapPosition>()

    val mapPosition: LiveData<MapPosition>
        get() = mapPositionEvent

    protected val _mapPosition: SingleLiveEvent<MapPosition>
        get() = mapPositionEvent

    private val progressStateData = MutableLiveData<State>().apply {
        value = State.IDLE
    }

    val progressState: LiveData<State>
        get() = progressStateData

    protected val _progressState: MutableLiveData<State>
        get() = progressStateData

    val contextualSnippet: OoiSnippet?
        get() = contextualSnippetData.value

    /**
     * Fetched and started only on the first call and then cached, so later calls do not start it
     * again, and onCleared stops it only if it was started here.
     */
    fun mapContent(): LiveData<MapContent> {
        return mapContent ?: run {
            MapContentLiveData.getInstance(getApplication()).apply {
                start()

                mapContent = this
            }
        }
    }

    fun addContextualSnippet(coordinateSuggestion: CoordinateSuggestion) {
        val snippet = OoiSnippetFactory.create(coordinateSuggestion)

        contextualSnippetData.value = snippet

        _mapPosition.value = MapPosition(MapFeatureFactory.create(coordinateSuggestion))
    }

    fun addContextualSnippet(locationSuggestion: LocationSuggestion) {
        val snippet = OoiSnippetFactory.create(locationSuggestion)

        contextualSnippetData.value = snippet

        _mapPosition.value = MapPosition(MapFeatureFactory.create(locationSuggestion))
    }

    fun addContextualSnippet(ooiSuggestion: OoiSuggestion) {
        val snippet = OoiSnippetFactory.create(ooiSuggestion)

        contextualSnippetData.value = snippet

        // A suggestion without its own bounding box gets a box built from its single point.
        val position = MapPosition(ooiSuggestion.bbox ?: BoundingBox.builder()
            .points(CollectionUtils.wrap(ooiSuggestion.point))
            .build()
        )

        mapPositionEvent.value = position

        // When offline, the snippet built from the suggestion and its position stay as they are,
        // and progress never goes to BUSY.
        if (!ConnectivityUtils.isNetworkAvailable(getApplication()))
            return

        _progressState.value = State.BUSY

        oa.contents().loadOoiSnippet(ooiSuggestion.id).async { fullSnippet ->
            _progressState.value = State.IDLE

            // Only replace the snippet if it is still the one being shown
            if (fullSnippet != null && contextualSnippetData.value?.id == fullSnippet.id) {
                contextualSnippetData.value = fullSnippet

                _mapPosition.value = MapPosition(MapFeatureFactory.create(fullSnippet))
            }
        }
    }

    fun addContextualSnippet(point: ApiLocation, useGeocoder: Boolean = true, isOwnPosition: Boolean = false) {
        _progressState.value = State.BUSY

        // Progress stays BUSY until this conversion returns, and then either until the geocoder
        // answers or, with no geocoding, only until the snippet is published.
        oa.platformData().convertCoordinate(point).async { coordinatesItems ->
            val snippet = OoiSnippetFactory.create(getApplication(), point, isOwnPosition = isOwnPosition,
                coordinatesItems = coordinatesItems)

            contextualSnippetData.value = snippet

            _mapPosition.value = MapPosition(point)

            if (useGeocoder && ConnectivityUtils.isNetworkAvailable(getApplication())) {
                oa.util().block {
                    geocoder.resolve(snippet.point.toLocation())
                }.async { address ->
                    address?.let {
                        // Rebuilt with the resolved address but given the id of the snippet
                        // published above. For example, if the user taps point A and then point B
                        // before A's address returns, A's result carries A's id while B is shown,
                        // so the check below discards it.
                        val finalSnippet = OoiSnippetFactory
                            .create(getApplication(), snippet.point, it, isOwnPosition, coordinatesItems)
                            .newBuilder()
                            .id(snippet.id)
                            .build()

                        if (contextualSnippetData.value?.id == finalSnippet.id) {
                            contextualSnippetData.value = finalSnippet
                        }
                    }

                    // Reset whether or not an address was found.
                    _progressState.value = State.IDLE
                }
            } else {
                _progressState.value = State.IDLE
            }
        }
    }

    fun addContextualSnippet(snippet: OoiSnippet, updateMapPosition: Boolean = true) {
        // A snippet without a point is ignored, and the current contextual snippet stays
        // unchanged.
        if (snippet.point == null) {
            return
        }

        contextualSnippetData.value = snippet

        if (updateMapPosition) {
            _mapPosition.value = MapPosition(snippet.point)
        }
    }

    fun removeContextualSnippet() {
        contextualSnippetData.value = null
    }

    fun hasContextualSnippet(): Boolean {
        return contextualSnippetData.value != null
    }

    fun setSnippetData(snippets: Map<OoiSnippet, List<MapFeature>?>?,
        boundingBox: BoundingBox? = null) {

        // Captured before the assignment, so the map moves only when the previous value was null
        // or empty. A first result set with a box moves the map, while later additions through
        // addSnippetData pass no box and never move it.
        val isEmpty = snippetData.value.isNullOrEmpty()

        snippetData.value = snippets

        // Only move the map when nothing was shown before
        boundingBox?.let {
            if (isEmpty) {
                _mapPosition.value = MapPosition(it)
            }
        }
    }

    fun setSnippetData(snippets: List<OoiSnippet>?, boundingBox: BoundingBox?) {
        // Every snippet is mapped to null features, and equal snippets in the list collapse into
        // one key.
        setSnippetData(snippets?.map { it to null }?.toMap(), boundingBox)
    }

    fun addSnippetData(snippets: Map<OoiSnippet, List<MapFeature>?>) {
        // Copies the current map so that a new map becomes the LiveData value. New entries replace
        // equal keys that are already there.
        val snippetToAdd: MutableMap<OoiSnippet, List<MapFeature>?> = snippetData.value?.toMutableMap()
            ?: LinkedHashMap()

        snippetToAdd.putAll(snippets)

        setSnippetData(snippetToAdd, null)
    }

    fun addSnippetData(snippets: List<OoiSnippet>) {
        addSnippetData(snippets.map { it to null }.toMap())
    }

    fun clearSnippetData() {
        snippetData.value = null
    }

    fun setSegmentData(segments: Map<Segment, List<MapFeature>?>?, boundingBox: BoundingBox? = null) {
        val isEmpty = segmentData.value.isNullOrEmpty()

        segmentData.value = segments

        boundingBox?.let {
            if (isEmpty) {
                _mapPosition.value = MapPosition(it)
            }
        }
    }

    /**
     * Passing a null box means clearing never moves the map.
     */
    fun clearSegmentData() {
        setSegmentData(null, null)
    }

    fun setDetailedData(detailedObjects: Map<OoiDetailed, List<MapFeature>?>?, boundingBox: BoundingBox? = null) {
        val isEmpty = detailedData.value.isNullOrEmpty()

        detailedData.value = detailedObjects

        boundingBox?.let {
            if (isEmpty) {
                _mapPosition.value = MapPosition(it)
            }
        }
    }

    /**
     * Gives Java callers an overload that takes only the list.
     */
    @JvmOverloads
    fun setDetailedData(detailedObjects: List<OoiDetailed>?, boundingBox: BoundingBox? = null) {
        setDetailedData(detailedObjects?.map { it to null }?.toMap(), boundingBox)
    }

    fun clearDetailedData() {
        detailedData.value = null
    }

    /**
     * The contextual snippet is left in place. Each of the three updates triggers its own mapData
     * rebuild.
     */
    fun clearMap() {
        clearSnippetData()
        clearSegmentData()
        clearDetailedData()
    }

    private fun createMapData(): MapData {
        val allSnippetData: MutableMap<OoiSnippet, List<MapFeature>?> = LinkedHashMap()

        snippetData.value?.let {
            allSnippetData.putAll(it)
        }

        // Added after the regular snippets, so if it equals one of them, that entry keeps its
        // place in the LinkedHashMap but its value is replaced by the features from
        // FeatureFactory.
        contextualSnippetData.value?.let {
            // The contextual snippet is shown with its own map features
            val feature = FeatureFactory.create(getApplication(), null, it)

            allSnippetData[it] = feature
        }

        // Segment and detailed maps are passed through unchanged.
        return MapData(allSnippetData, segmentData.value, detailedData.value)
    }

    /**
     * onCleared calls cancel on the SDK client, and stops the map content source only if this
     * instance started it.
     */
    override fun onCleared() {
        super.onCleared()

        oa.cancel()
        mapContent?.stop()
    }

    class MapData(
        val snippets: Map<OoiSnippet, List<MapFeature>?>?,
        val segments: Map<Segment, List<MapFeature>?>?,
        val detailedObjects: Map<OoiDetailed, List<MapFeature>?>?,
    )

    /**
     * Each constructor sets one field and leaves the other null, and the field it sets is itself
     * null if given null.
     */
    class MapPosition {

        val bbox: BoundingBox?

        val center: ApiLocation?

        constructor(box: BoundingBox?) {
            bbox = box
            center = null
        }

        constructor(location: ApiLocation?) {
            bbox = null
            center = location
        }
    }

    enum class State {

        IDLE,
        BUSY,
        ERROR
    }
}
