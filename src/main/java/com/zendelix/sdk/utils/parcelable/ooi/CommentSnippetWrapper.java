/*
 * Parcels a CommentSnippet as the shared snippet fields from SnippetParcels, followed by the
 * assessment, the experienced-at string and the texts as JSON. readParcel reads the same four
 * parts in the same order into a builder, and the base class handles the null flag around both.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.CommentSnippet;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

class CommentSnippetWrapper extends BaseParcelableWrapper<CommentSnippet> {

    CommentSnippetWrapper(CommentSnippet value) {
        super(value);
    }

    private CommentSnippetWrapper(Parcel in) {
        super(in);
    }

    @Override
    protected void writeParcel(CommentSnippet value, Parcel out, int flags) {
        SnippetParcels.writeBase(value, out, flags);
        // writeValue records a type tag before the value, so a null assessment is written and read
        // back as null rather than as a number.
        out.writeValue(value.getAssessment());
        out.writeString(value.getExperiencedAt());
        Parcels.writeJson(out, value.getTexts());
    }

    @Override
    protected CommentSnippet readParcel(Parcel in) {
        CommentSnippet.CommentBaseBuilder<?, ? extends CommentSnippet> builder = CommentSnippet.builder();
        SnippetParcels.readBase(builder, in);
        // The assessment comes back as a Double or null from readValue; the reads follow the write
        // order assessment, experiencedAt, texts, and the texts JSON is parsed into Texts.
        builder.assessment((Double) in.readValue(Double.class.getClassLoader())).experiencedAt(in.readString())
                .texts(Parcels.readJson(in, Texts.class));
        return builder.build();
    }

    /**
     * Android rebuilds the wrapper through this field, looked up by the name CREATOR.
     */
    public static final Parcelable.Creator<CommentSnippetWrapper> CREATOR = new Parcelable.Creator<CommentSnippetWrapper>() {
        public CommentSnippetWrapper createFromParcel(Parcel in) {
            return new CommentSnippetWrapper(in);
        }

        public CommentSnippetWrapper[] newArray(int size) {
            return new CommentSnippetWrapper[size];
        }
    };
}
