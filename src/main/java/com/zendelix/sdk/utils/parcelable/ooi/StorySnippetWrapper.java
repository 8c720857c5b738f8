/*
 * Parcels a StorySnippet, which adds nothing to the shared snippet fields. Both directions
 * delegate to SnippetParcels. readParcel starts from StorySnippet.builder(), so readBase fills a
 * story-typed builder and build() yields a StorySnippet. A story-only field would have to be
 * written after writeBase and read after readBase, in the same position on both sides.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;
import com.zendelix.sdk.objects.ooi.snippet.StorySnippet;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

class StorySnippetWrapper extends BaseParcelableWrapper<StorySnippet> {

    StorySnippetWrapper(StorySnippet value) {
        super(value);
    }

    private StorySnippetWrapper(Parcel in) {
        super(in);
    }

    @Override
    protected void writeParcel(StorySnippet value, Parcel out, int flags) {
        SnippetParcels.writeBase(value, out, flags);
    }

    @Override
    protected StorySnippet readParcel(Parcel in) {
        StorySnippet.StoryBaseBuilder<?, ? extends StorySnippet> builder = StorySnippet.builder();
        SnippetParcels.readBase(builder, in);
        return builder.build();
    }

    public static final Parcelable.Creator<StorySnippetWrapper> CREATOR = new Parcelable.Creator<StorySnippetWrapper>() {
        public StorySnippetWrapper createFromParcel(Parcel in) {
            return new StorySnippetWrapper(in);
        }

        public StorySnippetWrapper[] newArray(int size) {
            return new StorySnippetWrapper[size];
        }
    };
}
