/*
 * Parcels a LiteratureSnippet as the base snippet fields, then the ISBN as a plain string and the
 * price info as a JSON string; readParcel reads the same three parts back in that order into a
 * LiteratureSnippet builder.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;
import com.zendelix.sdk.objects.ooi.PriceInfo;
import com.zendelix.sdk.objects.ooi.snippet.LiteratureSnippet;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

class LiteratureSnippetWrapper extends BaseParcelableWrapper<LiteratureSnippet> {

    LiteratureSnippetWrapper(LiteratureSnippet value) {
        super(value);
    }

    private LiteratureSnippetWrapper(Parcel in) {
        super(in);
    }

    @Override
    protected void writeParcel(LiteratureSnippet value, Parcel out, int flags) {
        SnippetParcels.writeBase(value, out, flags);
        out.writeString(value.getIsbn());
        Parcels.writeJson(out, value.getPriceInfo());
    }

    @Override
    protected LiteratureSnippet readParcel(Parcel in) {
        LiteratureSnippet.LiteratureBaseBuilder<?, ? extends LiteratureSnippet> builder = LiteratureSnippet.builder();
        SnippetParcels.readBase(builder, in);
        // isbn must be read before priceInfo, matching the write order; a null price info was
        // written as a null string and readJson turns that back into null.
        builder.isbn(in.readString()).priceInfo(Parcels.readJson(in, PriceInfo.class));
        return builder.build();
    }

    public static final Parcelable.Creator<LiteratureSnippetWrapper> CREATOR = new Parcelable.Creator<LiteratureSnippetWrapper>() {
        public LiteratureSnippetWrapper createFromParcel(Parcel in) {
            return new LiteratureSnippetWrapper(in);
        }

        public LiteratureSnippetWrapper[] newArray(int size) {
            return new LiteratureSnippetWrapper[size];
        }
    };
}
