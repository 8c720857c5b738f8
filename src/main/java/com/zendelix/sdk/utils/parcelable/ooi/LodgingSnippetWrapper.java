/*
 * Round-trips a LodgingSnippet through a Parcel: the base snippet fields go through
 * SnippetParcels, then the price info and the star category each follow as a JSON string, and
 * readParcel rebuilds the snippet from those parts in the same order.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;
import com.zendelix.sdk.objects.ooi.PriceInfo;
import com.zendelix.sdk.objects.ooi.StarCategory;
import com.zendelix.sdk.objects.ooi.snippet.LodgingSnippet;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

class LodgingSnippetWrapper extends BaseParcelableWrapper<LodgingSnippet> {

    LodgingSnippetWrapper(LodgingSnippet value) {
        super(value);
    }

    private LodgingSnippetWrapper(Parcel in) {
        super(in);
    }

    @Override
    protected void writeParcel(LodgingSnippet value, Parcel out, int flags) {
        SnippetParcels.writeBase(value, out, flags);
        Parcels.writeJson(out, value.getPriceInfo());
        Parcels.writeJson(out, value.getStarCategory());
    }

    @Override
    protected LodgingSnippet readParcel(Parcel in) {
        LodgingSnippet.LodgingBaseBuilder<?, ? extends LodgingSnippet> builder = LodgingSnippet.builder();
        SnippetParcels.readBase(builder, in);
        // Both values are plain strings in the parcel, so only their position tells them apart:
        // price info first, then star category, as writeParcel wrote them.
        builder.priceInfo(Parcels.readJson(in, PriceInfo.class)).starCategory(Parcels.readJson(in, StarCategory.class));
        return builder.build();
    }

    public static final Parcelable.Creator<LodgingSnippetWrapper> CREATOR = new Parcelable.Creator<LodgingSnippetWrapper>() {
        public LodgingSnippetWrapper createFromParcel(Parcel in) {
            return new LodgingSnippetWrapper(in);
        }

        public LodgingSnippetWrapper[] newArray(int size) {
            return new LodgingSnippetWrapper[size];
        }
    };
}
