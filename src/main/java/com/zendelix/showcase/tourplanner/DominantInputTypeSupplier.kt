package com.zendelix.showcase.tourplanner

import com.zendelix.sdk.objects.geojson.edit.InputType
import com.zendelix.sdk.objects.geojson.edit.TourPath
import kotlin.jvm.internal.Ref

/**
 * The path is read from pathRef.element on every call, so the result follows whatever path the ref
 * holds at that moment.
 */
class DominantInputTypeSupplier(private val pathRef: Ref.ObjectRef<TourPath>) :
    () -> InputType {

    override fun invoke(): InputType {
        return findDominantInputType()
    }

    /**
     * Groups the tour-segments by their inputType and returns the inputType
     * shared by the most segments, or [InputType.MANUAL] if no segment has one.
     */
    private fun findDominantInputType(): InputType {
        val inputTypes = pathRef.element.segments
            .filter { it.meta?.inputType != null }
            .groupBy { it.meta?.inputType }

        // On a tie, the group met first among the segments wins: groupBy keeps first-seen order
        // and maxByOrNull returns the first maximum. Having no typed segments yields MANUAL.
        return inputTypes.entries.maxByOrNull { it.value.size }?.value?.firstOrNull()?.meta?.inputType ?: InputType.MANUAL
    }

}
