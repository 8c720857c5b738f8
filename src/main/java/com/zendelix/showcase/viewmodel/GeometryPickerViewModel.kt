/*
 * Holds the geometry edited in a picker screen as live data, with undo and redo history capped at
 * a fixed size. The geoJson method must be called first: it creates the single live data, stores
 * the picker type and fills it from the arguments or with an empty point. After that, update,
 * resetGeometry, undo and redo replace the value, and each pushes the value being replaced onto a
 * stack. The snippet list and the option list are built from the picker type, and only the point
 * type yields any entries. A separate detail live data is created once and reused by later calls.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import com.zendelix.showcase.framework.util.LocationConverter.toGeoJson
import android.os.Bundle

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData

import com.zendelix.formatter.Formatter
import com.zendelix.mountnpass.R
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.category.Category
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.geojson.Point
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippetData
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.api.livedata.OALiveData
import com.zendelix.showcase.livedata.OoiDetailedLiveData
import com.zendelix.showcase.framework.util.LocationConverter
import com.zendelix.showcase.modules.GeometryPickerModuleFragment

import java.util.Stack
import java.util.UUID

class GeometryPickerViewModel(application: Application) : AndroidViewModel(application) {

    enum class SnippetOptions {
        SET_POINT
    }

    /**
     * Stack entry holding a geometry value that undo or redo can restore.
     */
    class UndoRedoElement(val geoJson: GeoJson)

    val canUndo: Boolean
        get() = undoStack.size > 0

    val canRedo: Boolean
        get() = redoStack.size > 0

    /**
     * Built again on every read: for a point picker whose current point is valid, it holds one
     * location snippet titled with the formatted coordinates, under a category titled with the
     * manual waypoint string; otherwise the list is empty.
     */
    val geoJsonSnippets: List<OoiSnippet>
        get() {
            val ooiSnippets: MutableList<OoiSnippet> = ArrayList()
            when (pickerType) {
                GeometryPickerModuleFragment.PickerType.POINT -> {
                    val point: ApiLocation? = geoJsonLiveData?.value?.point
                    if (point == null || !point.isValid) {
                        // Nothing
                    } else {
                        // A new random id on every read, shared by the snippet and its category,
                        // so two reads never return equal ids.
                        val defaultId = UUID.randomUUID().toString()
                        val formattedLocation =
                            Formatter.create(getApplication<Application>())
                                .coordinateFormatter
                                .fromLatLng(point.latitude, point.longitude)
                                .format()
                        val snippet = OtherSnippet.builder(OtherSnippetData.Type.LOCATION)
                            .id(defaultId)
                            .title(formattedLocation)
                            .point(point)
                            .category(
                                Category.builder()
                                    .id(defaultId)
                                    .ooiType(OoiType.OTHER)
                                    .title(
                                        getApplication<Application>().resources.getString(R.string.manually_waypoint)
                                    )
                                    .build()
                            )
                            .build()
                        ooiSnippets.add(snippet)
                    }
                }
                else -> {
                }
            }
            return ooiSnippets
        }

    fun undo() {
        if (canUndo.not()) {
            return
        }
        val undoRedoElement = undoStack.pop()
        if (undoRedoElement != null) {
            // The current value goes onto the redo stack before it is replaced, so redo can come
            // back to it; a null current value is not recorded.
            geoJsonLiveData?.value?.let { geoJson ->
                redoStack.push(UndoRedoElement(geoJson))
            }
            geoJsonLiveData?.setValue(undoRedoElement.geoJson)
        }
    }

    fun redo() {
        if (canRedo.not()) {
            return
        }
        val undoRedoElement = redoStack.pop()
        if (undoRedoElement != null) {
            // Mirror of undo: the value being replaced moves onto the undo stack.
            geoJsonLiveData?.value?.let { geoJson ->
                undoStack.push(UndoRedoElement(geoJson))
            }
            geoJsonLiveData?.setValue(undoRedoElement.geoJson)
        }
    }

    /**
     * Determines if the current values can be saved or not.
     * @return `true` if there is something to undo and the current value is validated by the [GeoJson.isValid] method, `false` otherwise.
     */
    fun canSave(): Boolean {
        // Needs at least one recorded edit, so an untouched initial geometry cannot be saved; a
        // missing live data or value counts as not valid.
        return canUndo && geoJsonLiveData?.value?.isValid ?: false
    }

    private fun addCurrentStateToUndo() {
        val geoJson: GeoJson? = geoJsonLiveData?.value
        // A null value, as left by resetGeometry, is not pushed, so undo never restores an empty
        // state.
        if (geoJson != null) {
            val undoElement = UndoRedoElement(geoJson)
            undoStack.push(undoElement)

            // There is no redo if we add one to the stack
            redoStack.clear()

            // Pop the bottom elements if the max stack size is reached
            while (undoStack.size > STACK_SIZE) {
                // Index 0 is the oldest entry, so when a push makes the size 26, the oldest entry
                // is dropped and the newest 25 remain.
                undoStack.removeAt(0)
            }
        }
    }

    // TODO: If there are other processes who are loading OoiDetailed, this must be changed
    // so that every call gets its live data for its specific ID !!!
    fun detailed(
        id: String, type: OoiType?, shareToken: String? = null
    ): LiveData<OoiDetailed> {
        // Only the first call's id, type and token take effect; later calls get the same live data
        // whatever they pass.
        detailedInternal?.let { liveData ->
            return liveData
        }

        return OoiDetailedLiveData(getApplication(), id, type, shareToken).apply {
            start()
            detailedInternal = this
        }
    }

    fun geoJson(pickerType: GeometryPickerModuleFragment.PickerType, initialArgs: Bundle?): LiveData<GeoJson> {
        // Only the first call creates the live data and stores pickerType; later calls return it
        // and ignore their arguments.
        geoJsonLiveData?.let { liveData ->
            return liveData
        }

        this.pickerType = pickerType

        return object : OALiveData<GeoJson>(getApplication(), null) {
            override fun forceRefresh() {
                // Only an empty point picker takes its initial location from the arguments
                if (value == null && pickerType == GeometryPickerModuleFragment.PickerType.POINT) {
                    val location = initialArgs?.let { BundleUtils.getApiLocation(it, "location") }
                    if (location != null && location.isValid) {
                        value = location.toGeoJson()
                        return
                    }
                }
                // Used for a non-point picker, for a missing or invalid location, and for any
                // refresh while a value is already set, which resets the geometry to an empty
                // point.
                value = Point.builder().build()
            }
        }.apply {
            geoJsonLiveData = this
            start()
        }
    }

    fun update(geoJson: GeoJson, addToUndo: Boolean = true) {
        // With addToUndo false, the value changes without history and the redo stack is kept.
        if (addToUndo) {
            addCurrentStateToUndo()
        }
        // Does nothing if geoJson has not been called yet.
        geoJsonLiveData?.value = geoJson
    }

    fun resetGeometry() {
        if (geoJsonLiveData?.value == null) {
            return
        }
        addCurrentStateToUndo()
        // After this, geoJsonSnippets is empty and canSave is false until undo or update sets a
        // value.
        geoJsonLiveData?.value = null
    }

    fun optionsForSnippet(): List<SnippetOptions> {
        return when (pickerType) {
            // Only the point picker offers an option.
            GeometryPickerModuleFragment.PickerType.POINT -> listOf(SnippetOptions.SET_POINT)
            else -> listOf()
        }
    }

    // Internal objects

    private var geoJsonLiveData: OALiveData<GeoJson>? = null

    private var detailedInternal: OoiDetailedLiveData? = null

    private var pickerType: GeometryPickerModuleFragment.PickerType? = null

    /**
     * Newest entry on top; addCurrentStateToUndo caps it at STACK_SIZE.
     */
    private val undoStack: Stack<UndoRedoElement> = Stack()

    private val redoStack: Stack<UndoRedoElement> = Stack()

    companion object {
        private const val STACK_SIZE = 25
    }
}
