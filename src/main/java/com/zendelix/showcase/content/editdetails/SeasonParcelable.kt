/*
 * Carries a Season, or none, through a Parcel as one JSON string written and read with the SDK's
 * shared object mapper. The base wrapper calls writeParcel and readParcel, and CREATOR rebuilds
 * the wrapper from a Parcel.
 */
package com.zendelix.showcase.content.editdetails

import android.os.Parcel
import android.os.Parcelable
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.ooi.Season
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper

/** Carries a [Season] (or none) through a Parcel, as its JSON. */
class SeasonParcelable : BaseParcelableWrapper<Season> {

    constructor(season: Season?) : super(season)

    /**
     * Only CREATOR uses this, handing the Parcel to the base class to read.
     */
    private constructor(parcel: Parcel) : super(parcel)

    /**
     * Writes exactly one string, which readParcel has to read back in the same order.
     */
    override fun writeParcel(value: Season, out: Parcel, flags: Int) =
        out.writeString(ObjectMappers.getSharedMapper().writeValueAsString(value))

    override fun readParcel(parcel: Parcel): Season =
        ObjectMappers.getSharedMapper().readValue(parcel.readString(), Season::class.java)

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<SeasonParcelable> {
            override fun createFromParcel(source: Parcel) = SeasonParcelable(source)
            override fun newArray(size: Int) = arrayOfNulls<SeasonParcelable>(size)
        }
    }
}
