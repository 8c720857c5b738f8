/*
 * Packs a FacilitySnippet into a Parcel and unpacks it with no fields of its own: both directions
 * go through SnippetParcels, writeBase on the way out and readBase into a new FacilitySnippet
 * builder on the way in.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;
import com.zendelix.sdk.objects.ooi.snippet.FacilitySnippet;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

class FacilitySnippetWrapper extends BaseParcelableWrapper<FacilitySnippet> {

    FacilitySnippetWrapper(FacilitySnippet value) {
        super(value);
    }

    private FacilitySnippetWrapper(Parcel in) {
        super(in);
    }

    @Override
    protected void writeParcel(FacilitySnippet value, Parcel out, int flags) {
        SnippetParcels.writeBase(value, out, flags);
    }

    @Override
    protected FacilitySnippet readParcel(Parcel in) {
        FacilitySnippet.FacilityBaseBuilder<?, ? extends FacilitySnippet> builder = FacilitySnippet.builder();
        SnippetParcels.readBase(builder, in);
        return builder.build();
    }

    /**
     * Android finds this public static CREATOR by name when unparceling; createFromParcel hands
     * the parcel to the private constructor.
     */
    public static final Parcelable.Creator<FacilitySnippetWrapper> CREATOR = new Parcelable.Creator<FacilitySnippetWrapper>() {
        public FacilitySnippetWrapper createFromParcel(Parcel in) {
            return new FacilitySnippetWrapper(in);
        }

        public FacilitySnippetWrapper[] newArray(int size) {
            return new FacilitySnippetWrapper[size];
        }
    };
}
