/*
 * Round-trips an ImageSnippet: after the base snippet fields from SnippetParcels it writes the
 * video info as a JSON string, then the relations as a count followed by enum names, and
 * readParcel reads the three parts back in that same order.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;
import com.zendelix.sdk.objects.ooi.VideoInfo;
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

class ImageSnippetWrapper extends BaseParcelableWrapper<ImageSnippet> {

    ImageSnippetWrapper(ImageSnippet value) {
        super(value);
    }

    private ImageSnippetWrapper(Parcel in) {
        super(in);
    }

    @Override
    protected void writeParcel(ImageSnippet value, Parcel out, int flags) {
        SnippetParcels.writeBase(value, out, flags);
        Parcels.writeJson(out, value.getVideoInfo());
        Parcels.writeEnums(out, value.getRelations());
    }

    @Override
    protected ImageSnippet readParcel(Parcel in) {
        ImageSnippet.ImageBaseBuilder<?, ? extends ImageSnippet> builder = ImageSnippet.builder();
        SnippetParcels.readBase(builder, in);
        // readEnumSet gives back a LinkedHashSet, so duplicate relations collapse and first-seen
        // order is kept; a null relations collection comes back as null, not as an empty set.
        builder.videoInfo(Parcels.readJson(in, VideoInfo.class)).relations(Parcels.readEnumSet(in, ImageSnippet.Relation.class));
        return builder.build();
    }

    public static final Parcelable.Creator<ImageSnippetWrapper> CREATOR = new Parcelable.Creator<ImageSnippetWrapper>() {
        public ImageSnippetWrapper createFromParcel(Parcel in) {
            return new ImageSnippetWrapper(in);
        }

        public ImageSnippetWrapper[] newArray(int size) {
            return new ImageSnippetWrapper[size];
        }
    };
}
