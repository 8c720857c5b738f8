/*
 * Parcels a KnowledgePageSnippet as the base snippet fields followed by the teaser title and the
 * page-link flag, and reads the same three parts back in order into a KnowledgePageSnippet
 * builder.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;
import com.zendelix.sdk.objects.ooi.snippet.KnowledgePageSnippet;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

class KnowledgePageSnippetWrapper extends BaseParcelableWrapper<KnowledgePageSnippet> {

    KnowledgePageSnippetWrapper(KnowledgePageSnippet value) {
        super(value);
    }

    private KnowledgePageSnippetWrapper(Parcel in) {
        super(in);
    }

    @Override
    protected void writeParcel(KnowledgePageSnippet value, Parcel out, int flags) {
        SnippetParcels.writeBase(value, out, flags);
        out.writeString(value.getTeaserTitle());
        // The flag is stored as the int 1 or 0; the reader treats any nonzero int as true.
        out.writeInt(value.providesPageLink() ? 1 : 0);
    }

    @Override
    protected KnowledgePageSnippet readParcel(Parcel in) {
        KnowledgePageSnippet.KnowledgePageBaseBuilder<?, ? extends KnowledgePageSnippet> builder = KnowledgePageSnippet.builder();
        SnippetParcels.readBase(builder, in);
        // Title and flag must be read in the order they were written: the title string first, then
        // the int.
        builder.teaserTitle(in.readString()).providesPageLink(in.readInt() != 0);
        return builder.build();
    }

    public static final Parcelable.Creator<KnowledgePageSnippetWrapper> CREATOR = new Parcelable.Creator<KnowledgePageSnippetWrapper>() {
        public KnowledgePageSnippetWrapper createFromParcel(Parcel in) {
            return new KnowledgePageSnippetWrapper(in);
        }

        public KnowledgePageSnippetWrapper[] newArray(int size) {
            return new KnowledgePageSnippetWrapper[size];
        }
    };
}
