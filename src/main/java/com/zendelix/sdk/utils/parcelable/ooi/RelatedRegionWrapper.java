/*
 * Carries a RelatedRegion across a Parcel as two strings, its id and then its title, and rebuilds
 * it through the RelatedRegion builder. SnippetParcels writes one of these for each snippet's
 * primary region.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;
import com.zendelix.sdk.objects.ooi.RelatedRegion;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

class RelatedRegionWrapper extends BaseParcelableWrapper<RelatedRegion> {

    RelatedRegionWrapper(RelatedRegion value) {
        super(value);
    }

    private RelatedRegionWrapper(Parcel in) {
        super(in);
    }

    @Override
    protected void writeParcel(RelatedRegion value, Parcel out, int flags) {
        // readParcel takes the strings back in this same order, so id must stay before title or
        // the two values swap on the way back.
        out.writeString(value.getId());
        out.writeString(value.getTitle());
    }

    @Override
    protected RelatedRegion readParcel(Parcel in) {
        return RelatedRegion.builder().id(in.readString()).title(in.readString()).build();
    }

    public static final Parcelable.Creator<RelatedRegionWrapper> CREATOR = new Parcelable.Creator<RelatedRegionWrapper>() {
        public RelatedRegionWrapper createFromParcel(Parcel in) {
            return new RelatedRegionWrapper(in);
        }

        public RelatedRegionWrapper[] newArray(int size) {
            return new RelatedRegionWrapper[size];
        }
    };
}
