/*
 * Parcels a CustomPageSnippet using only the shared snippet fields that SnippetParcels writes and
 * reads, so a rebuilt snippet holds just those. The base class writes a null flag and calls
 * writeParcel only for a value; when reading, readParcel runs only if that flag was set.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;
import com.zendelix.sdk.objects.ooi.snippet.CustomPageSnippet;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

class CustomPageSnippetWrapper extends BaseParcelableWrapper<CustomPageSnippet> {

    CustomPageSnippetWrapper(CustomPageSnippet value) {
        super(value);
    }

    private CustomPageSnippetWrapper(Parcel in) {
        super(in);
    }

    @Override
    protected void writeParcel(CustomPageSnippet value, Parcel out, int flags) {
        SnippetParcels.writeBase(value, out, flags);
    }

    @Override
    protected CustomPageSnippet readParcel(Parcel in) {
        // readBase must read back exactly what writeBase wrote; the builder is filled first and
        // built once, so any field added to writeParcel needs a matching read after readBase.
        CustomPageSnippet.CustomPageBaseBuilder<?, ? extends CustomPageSnippet> builder = CustomPageSnippet.builder();
        SnippetParcels.readBase(builder, in);
        return builder.build();
    }

    /**
     * Android finds this field by the name CREATOR when it rebuilds the wrapper.
     */
    public static final Parcelable.Creator<CustomPageSnippetWrapper> CREATOR = new Parcelable.Creator<CustomPageSnippetWrapper>() {
        public CustomPageSnippetWrapper createFromParcel(Parcel in) {
            return new CustomPageSnippetWrapper(in);
        }

        public CustomPageSnippetWrapper[] newArray(int size) {
            return new CustomPageSnippetWrapper[size];
        }
    };
}
