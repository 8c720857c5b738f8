/*
 * Round-trips a GuideSnippet through a Parcel: the base snippet fields go through SnippetParcels,
 * followed by the guide category as one JSON string, and readParcel reads them back in that order
 * into a GuideSnippet builder.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;
import com.zendelix.sdk.objects.ooi.GuideCategory;
import com.zendelix.sdk.objects.ooi.snippet.GuideSnippet;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

class GuideSnippetWrapper extends BaseParcelableWrapper<GuideSnippet> {

    GuideSnippetWrapper(GuideSnippet value) {
        super(value);
    }

    private GuideSnippetWrapper(Parcel in) {
        super(in);
    }

    @Override
    protected void writeParcel(GuideSnippet value, Parcel out, int flags) {
        SnippetParcels.writeBase(value, out, flags);
        // The category is written after the base fields, so readParcel must read it only after
        // readBase; a null category is written as a null string and comes back as null.
        Parcels.writeJson(out, value.getGuideCategory());
    }

    @Override
    protected GuideSnippet readParcel(Parcel in) {
        GuideSnippet.GuideBaseBuilder<?, ? extends GuideSnippet> builder = GuideSnippet.builder();
        SnippetParcels.readBase(builder, in);
        builder.guideCategory(Parcels.readJson(in, GuideCategory.class));
        return builder.build();
    }

    public static final Parcelable.Creator<GuideSnippetWrapper> CREATOR = new Parcelable.Creator<GuideSnippetWrapper>() {
        public GuideSnippetWrapper createFromParcel(Parcel in) {
            return new GuideSnippetWrapper(in);
        }

        public GuideSnippetWrapper[] newArray(int size) {
            return new GuideSnippetWrapper[size];
        }
    };
}
