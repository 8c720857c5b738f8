/*
 * Parcels an OfferSnippet as the base snippet fields, the price info as a JSON string and the
 * offer end as a plain string, then reads those three parts back in the same order into an
 * OfferSnippet builder.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;
import com.zendelix.sdk.objects.ooi.PriceInfo;
import com.zendelix.sdk.objects.ooi.snippet.OfferSnippet;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

class OfferSnippetWrapper extends BaseParcelableWrapper<OfferSnippet> {

    OfferSnippetWrapper(OfferSnippet value) {
        super(value);
    }

    private OfferSnippetWrapper(Parcel in) {
        super(in);
    }

    @Override
    protected void writeParcel(OfferSnippet value, Parcel out, int flags) {
        SnippetParcels.writeBase(value, out, flags);
        Parcels.writeJson(out, value.getPriceInfo());
        out.writeString(value.getOfferEnd());
    }

    @Override
    protected OfferSnippet readParcel(Parcel in) {
        OfferSnippet.OfferBaseBuilder<?, ? extends OfferSnippet> builder = OfferSnippet.builder();
        SnippetParcels.readBase(builder, in);
        // priceInfo is read before offerEnd to match writeParcel; both are strings in the parcel,
        // so only their position tells them apart.
        builder.priceInfo(Parcels.readJson(in, PriceInfo.class)).offerEnd(in.readString());
        return builder.build();
    }

    public static final Parcelable.Creator<OfferSnippetWrapper> CREATOR = new Parcelable.Creator<OfferSnippetWrapper>() {
        public OfferSnippetWrapper createFromParcel(Parcel in) {
            return new OfferSnippetWrapper(in);
        }

        public OfferSnippetWrapper[] newArray(int size) {
            return new OfferSnippetWrapper[size];
        }
    };
}
