/*
 * Moves a RegionSnippet through a Parcel using only the shared base layout; readParcel gets a new
 * RegionSnippet builder, lets SnippetParcels.readBase fill it in writeBase's order, and builds the
 * snippet.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;
import com.zendelix.sdk.objects.ooi.snippet.RegionSnippet;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

class RegionSnippetWrapper extends BaseParcelableWrapper<RegionSnippet> {

    RegionSnippetWrapper(RegionSnippet value) {
        super(value);
    }

    private RegionSnippetWrapper(Parcel in) {
        super(in);
    }

    @Override
    protected void writeParcel(RegionSnippet value, Parcel out, int flags) {
        SnippetParcels.writeBase(value, out, flags);
    }

    @Override
    protected RegionSnippet readParcel(Parcel in) {
        RegionSnippet.RegionBaseBuilder<?, ? extends RegionSnippet> builder = RegionSnippet.builder();
        // The read must stop after the base fields because writeParcel writes nothing more; a
        // field added to only one side would shift every later read.
        SnippetParcels.readBase(builder, in);
        return builder.build();
    }

    public static final Parcelable.Creator<RegionSnippetWrapper> CREATOR = new Parcelable.Creator<RegionSnippetWrapper>() {
        public RegionSnippetWrapper createFromParcel(Parcel in) {
            return new RegionSnippetWrapper(in);
        }

        public RegionSnippetWrapper[] newArray(int size) {
            return new RegionSnippetWrapper[size];
        }
    };
}
