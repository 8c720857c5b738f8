/*
 * Carries a HutSnippet through a Parcel with just the common snippet fields:
 * SnippetParcels.writeBase writes them, and readParcel rebuilds the snippet by running readBase
 * against a new HutSnippet builder.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;
import com.zendelix.sdk.objects.ooi.snippet.HutSnippet;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

class HutSnippetWrapper extends BaseParcelableWrapper<HutSnippet> {

    HutSnippetWrapper(HutSnippet value) {
        super(value);
    }

    private HutSnippetWrapper(Parcel in) {
        super(in);
    }

    @Override
    protected void writeParcel(HutSnippet value, Parcel out, int flags) {
        SnippetParcels.writeBase(value, out, flags);
    }

    @Override
    protected HutSnippet readParcel(Parcel in) {
        HutSnippet.HutBaseBuilder<?, ? extends HutSnippet> builder = HutSnippet.builder();
        SnippetParcels.readBase(builder, in);
        return builder.build();
    }

    /**
     * Android requires this public static CREATOR field to recreate the wrapper; newArray only
     * allocates an array of the requested size.
     */
    public static final Parcelable.Creator<HutSnippetWrapper> CREATOR = new Parcelable.Creator<HutSnippetWrapper>() {
        public HutSnippetWrapper createFromParcel(Parcel in) {
            return new HutSnippetWrapper(in);
        }

        public HutSnippetWrapper[] newArray(int size) {
            return new HutSnippetWrapper[size];
        }
    };
}
