/*
 * Parcels a GastronomySnippet using only the shared base layout from SnippetParcels; the read side
 * starts from GastronomySnippet.builder(), lets readBase fill it in the order writeBase wrote, and
 * builds the result.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;
import com.zendelix.sdk.objects.ooi.snippet.GastronomySnippet;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

class GastronomySnippetWrapper extends BaseParcelableWrapper<GastronomySnippet> {

    GastronomySnippetWrapper(GastronomySnippet value) {
        super(value);
    }

    private GastronomySnippetWrapper(Parcel in) {
        super(in);
    }

    @Override
    protected void writeParcel(GastronomySnippet value, Parcel out, int flags) {
        SnippetParcels.writeBase(value, out, flags);
    }

    @Override
    protected GastronomySnippet readParcel(Parcel in) {
        // Any field added to writeParcel after the base would have to be read here at the same
        // position, or the builder would receive values meant for other fields.
        GastronomySnippet.GastronomyBaseBuilder<?, ? extends GastronomySnippet> builder = GastronomySnippet.builder();
        SnippetParcels.readBase(builder, in);
        return builder.build();
    }

    public static final Parcelable.Creator<GastronomySnippetWrapper> CREATOR = new Parcelable.Creator<GastronomySnippetWrapper>() {
        public GastronomySnippetWrapper createFromParcel(Parcel in) {
            return new GastronomySnippetWrapper(in);
        }

        public GastronomySnippetWrapper[] newArray(int size) {
            return new GastronomySnippetWrapper[size];
        }
    };
}
