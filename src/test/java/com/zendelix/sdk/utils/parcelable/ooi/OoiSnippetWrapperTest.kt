/*
 * Writes snippets wrapped in OoiSnippetWrapper into an Android Parcel under Robolectric, reads
 * them back and unwraps them. The checks cover the fields shared by all snippets (id, raw
 * properties, category, point, image, meta, labels) and each type's own fields for tours and
 * conditions. Unset values must come back null.
 */
package com.zendelix.sdk.utils.parcelable.ooi

import android.os.Parcel
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.IdObject
import com.zendelix.sdk.objects.category.Category
import com.zendelix.sdk.objects.ooi.Duration
import com.zendelix.sdk.objects.ooi.Elevation
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.Metrics
import com.zendelix.sdk.objects.ooi.Permission
import com.zendelix.sdk.objects.ooi.StageTourInfo
import com.zendelix.sdk.objects.ooi.Timestamp
import com.zendelix.sdk.objects.ooi.snippet.ConditionSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.snippet.TourSnippet
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OoiSnippetWrapperTest {

    /**
     * Writes the wrapper, rewinds and reads it back with value() unwrapping it, so each test sees
     * the snippet exactly as a Parcel returns it.
     */
    private fun roundTrip(snippet: OoiSnippet): OoiSnippet {
        val parcel = Parcel.obtain()
        try {
            parcel.writeParcelable(OoiSnippetWrapper(snippet), 0)
            // Reading starts wherever the data position is, so without this rewind it would begin
            // after the written data.
            parcel.setDataPosition(0)
            // The wrapper's class loader lets readParcelable create the wrapper class.
            return parcel.readParcelable<OoiSnippetWrapper>(OoiSnippetWrapper::class.java.classLoader)!!.value()
        } finally {
            // The finally block returns the parcel to the pool even if a read fails.
            parcel.recycle()
        }
    }

    @Test
    fun tourSnippetKeepsSharedAndOwnFields() {
        // Nearly every snippet field is set, including a raw "localId" property, so each assertion
        // below covers a separate part of the parcel form.
        val tour = TourSnippet.builder().id("tour-kargsee").set("localId", "local-7").title("Kargsee")
            .category(Category.builder().id("cat-hiking").title("Hiking").ooiType(OoiType.TOUR).build())
            .point(ApiLocation(47.442, 11.075, 951.0))
            .primaryImage(IdObject.builder().id("img-kargsee").build())
            .meta(Meta.builder().workflow(Meta.WorkflowState.PUBLISHED).permissions(setOf(Permission.UPDATE))
                .timestamp(Timestamp.builder().lastModifiedAt("2024-05-02T08:00:00Z").build()).build())
            .labels(setOf(Label.TOP))
            .metrics(Metrics.builder().length(3077).duration(Duration.builder().minimal(104.0).build())
                .elevation(Elevation.builder().ascent(581).descent(0).build()).build())
            .stageTourInfo(listOf(StageTourInfo.builder().partOf(IdObject.builder().id("tour-main").build()).stage(2).build()))
            .build()

        // The cast shows that the concrete snippet class survives the parcel.
        val read = roundTrip(tour) as TourSnippet

        assertEquals(OoiType.TOUR, read.type)
        assertEquals("tour-kargsee", read.id)
        assertEquals("local-7", read.get("localId"))
        assertEquals(OoiType.TOUR, read.category.ooiType)
        assertEquals(951.0, read.point.altitude, 0.0)
        assertEquals("img-kargsee", read.primaryImage.id)
        assertEquals(Meta.WorkflowState.PUBLISHED, read.meta.workflow)
        assertEquals(setOf(Permission.UPDATE), read.meta.permissions)
        assertEquals("2024-05-02T08:00:00Z", read.meta.timestamp.lastModifiedAt)
        // The author was never set, and it stays null instead of becoming an empty object.
        assertNull(read.meta.author)
        assertTrue(read.hasLabel(Label.TOP))
        assertEquals(104.0, read.metrics.duration.minimal, 0.0)
        assertEquals(581, read.metrics.elevation.ascent)
        // stageTourInfo keeps both the linked tour id and the stage number.
        assertEquals("tour-main", read.stageTourInfo[0].partOf().id)
        assertEquals(2, read.stageTourInfo[0].stage)
    }

    @Test
    fun conditionSnippetGoesThroughItsFirstCommitWrapper() {
        // A condition with only its own fields set; point and category are left out on purpose.
        val condition = ConditionSnippet.builder().id("cond-rotkar").title("Snow above 2200 m")
            .dayOfInspection("2024-06-01").teaserText("Old snow").build()

        val read = roundTrip(condition) as ConditionSnippet

        assertEquals("cond-rotkar", read.id)
        assertEquals("2024-06-01", read.dayOfInspection)
        assertEquals("Old snow", read.teaserText)
        // Unset shared fields come back null.
        assertNull(read.point)
        assertNull(read.category)
    }
}
