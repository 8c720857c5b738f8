/*
 * Parcels any OoiSnippet as its base fields plus two JSON strings, the data and the bounding box.
 * When the value is not an OtherSnippet both strings are null, so what comes back holds only the
 * base fields and has no data or bbox.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippetData;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

/**
 * Also carries snippets of classes without a wrapper of their own; they come back as an OtherSnippet.
 */
class OtherSnippetWrapper extends BaseParcelableWrapper<OoiSnippet> {

    OtherSnippetWrapper(OoiSnippet value) {
        super(value);
    }

    private OtherSnippetWrapper(Parcel in) {
        super(in);
    }

    @Override
    protected void writeParcel(OoiSnippet value, Parcel out, int flags) {
        SnippetParcels.writeBase(value, out, flags);
        // The check is needed because value may be any OoiSnippet; only an OtherSnippet has data
        // and bbox to write.
        OtherSnippet other = value instanceof OtherSnippet ? (OtherSnippet) value : null;
        Parcels.writeJson(out, other != null ? other.getData() : null);
        // Nulls are still written for both slots so the reader, which always reads two strings,
        // stays aligned.
        Parcels.writeJson(out, other != null ? other.getBbox() : null);
    }

    @Override
    protected OoiSnippet readParcel(Parcel in) {
        OtherSnippet.OtherBaseBuilder<?, ? extends OtherSnippet> builder = OtherSnippet.builder();
        SnippetParcels.readBase(builder, in);
        builder.data(Parcels.readJson(in, OtherSnippetData.class)).bbox(Parcels.readJson(in, BoundingBox.class));
        return builder.build();
    }

    public static final Parcelable.Creator<OtherSnippetWrapper> CREATOR = new Parcelable.Creator<OtherSnippetWrapper>() {
        public OtherSnippetWrapper createFromParcel(Parcel in) {
            return new OtherSnippetWrapper(in);
        }

        public OtherSnippetWrapper[] newArray(int size) {
            return new OtherSnippetWrapper[size];
        }
    };
}
