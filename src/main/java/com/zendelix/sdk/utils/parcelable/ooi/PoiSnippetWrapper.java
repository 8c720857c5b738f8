/*
 * Parcels a PoiSnippet with nothing beyond the common snippet fields: writeParcel passes it to
 * SnippetParcels.writeBase, and readParcel rebuilds it by running readBase on a fresh PoiSnippet
 * builder.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;
import com.zendelix.sdk.objects.ooi.snippet.PoiSnippet;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

class PoiSnippetWrapper extends BaseParcelableWrapper<PoiSnippet> {

    PoiSnippetWrapper(PoiSnippet value) {
        super(value);
    }

    private PoiSnippetWrapper(Parcel in) {
        super(in);
    }

    @Override
    protected void writeParcel(PoiSnippet value, Parcel out, int flags) {
        SnippetParcels.writeBase(value, out, flags);
    }

    @Override
    protected PoiSnippet readParcel(Parcel in) {
        PoiSnippet.PoiBaseBuilder<?, ? extends PoiSnippet> builder = PoiSnippet.builder();
        SnippetParcels.readBase(builder, in);
        return builder.build();
    }

    /**
     * Android needs this public static CREATOR to recreate the wrapper; createFromParcel routes
     * the parcel to the private constructor.
     */
    public static final Parcelable.Creator<PoiSnippetWrapper> CREATOR = new Parcelable.Creator<PoiSnippetWrapper>() {
        public PoiSnippetWrapper createFromParcel(Parcel in) {
            return new PoiSnippetWrapper(in);
        }

        public PoiSnippetWrapper[] newArray(int size) {
            return new PoiSnippetWrapper[size];
        }
    };
}
