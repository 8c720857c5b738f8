/*
 * Parcels a DocumentSnippet using only the shared snippet fields handled by SnippetParcels. The
 * base class writes a null flag and calls writeParcel only for a value; on reading, readParcel
 * runs only when the flag was set.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;
import com.zendelix.sdk.objects.ooi.snippet.DocumentSnippet;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

class DocumentSnippetWrapper extends BaseParcelableWrapper<DocumentSnippet> {

    DocumentSnippetWrapper(DocumentSnippet value) {
        super(value);
    }

    private DocumentSnippetWrapper(Parcel in) {
        super(in);
    }

    @Override
    protected void writeParcel(DocumentSnippet value, Parcel out, int flags) {
        SnippetParcels.writeBase(value, out, flags);
    }

    @Override
    protected DocumentSnippet readParcel(Parcel in) {
        // The builder is filled by readBase in the order writeBase wrote, then built once; a field
        // added on the write side needs a matching read here.
        DocumentSnippet.DocumentBaseBuilder<?, ? extends DocumentSnippet> builder = DocumentSnippet.builder();
        SnippetParcels.readBase(builder, in);
        return builder.build();
    }

    /**
     * Android looks up this field by the name CREATOR to recreate the wrapper.
     */
    public static final Parcelable.Creator<DocumentSnippetWrapper> CREATOR = new Parcelable.Creator<DocumentSnippetWrapper>() {
        public DocumentSnippetWrapper createFromParcel(Parcel in) {
            return new DocumentSnippetWrapper(in);
        }

        public DocumentSnippetWrapper[] newArray(int size) {
            return new DocumentSnippetWrapper[size];
        }
    };
}
