/*
 * Parcels a BasketSnippet in three steps: the shared snippet fields through SnippetParcels, then
 * the background colour as a string, then the item list as JSON. readParcel takes them back in
 * that same order into a builder. The base class handles the null flag around both methods.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.ooi.snippet.BasketSnippet;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

class BasketSnippetWrapper extends BaseParcelableWrapper<BasketSnippet> {

    BasketSnippetWrapper(BasketSnippet value) {
        super(value);
    }

    private BasketSnippetWrapper(Parcel in) {
        super(in);
    }

    @Override
    protected void writeParcel(BasketSnippet value, Parcel out, int flags) {
        SnippetParcels.writeBase(value, out, flags);
        out.writeString(value.getBackgroundColor());
        // Items go out as JSON and come back through readJsonList as IdObject elements, so each
        // item is read as an IdObject whatever type it had when written.
        Parcels.writeJson(out, value.getItems());
    }

    @Override
    protected BasketSnippet readParcel(Parcel in) {
        BasketSnippet.BasketBaseBuilder<?, ? extends BasketSnippet> builder = BasketSnippet.builder();
        SnippetParcels.readBase(builder, in);
        // The colour is read before the items because it was written before them; swapping the two
        // reads would misread the Parcel.
        builder.backgroundColor(in.readString()).items(Parcels.readJsonList(in, IdObject.class));
        return builder.build();
    }

    public static final Parcelable.Creator<BasketSnippetWrapper> CREATOR = new Parcelable.Creator<BasketSnippetWrapper>() {
        public BasketSnippetWrapper createFromParcel(Parcel in) {
            return new BasketSnippetWrapper(in);
        }

        public BasketSnippetWrapper[] newArray(int size) {
            return new BasketSnippetWrapper[size];
        }
    };
}
