/*
 * Sends a LandingPageSnippet through a Parcel using only the base snippet layout: writeParcel
 * delegates to SnippetParcels.writeBase, and readParcel fills a new LandingPageSnippet builder
 * with readBase and builds it.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;
import com.zendelix.sdk.objects.ooi.snippet.LandingPageSnippet;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

class LandingPageSnippetWrapper extends BaseParcelableWrapper<LandingPageSnippet> {

    LandingPageSnippetWrapper(LandingPageSnippet value) {
        super(value);
    }

    private LandingPageSnippetWrapper(Parcel in) {
        super(in);
    }

    @Override
    protected void writeParcel(LandingPageSnippet value, Parcel out, int flags) {
        SnippetParcels.writeBase(value, out, flags);
    }

    @Override
    protected LandingPageSnippet readParcel(Parcel in) {
        LandingPageSnippet.LandingPageBaseBuilder<?, ? extends LandingPageSnippet> builder = LandingPageSnippet.builder();
        // No fields of its own follow the base, so the read stops right after readBase;
        // writeParcel must stay equally bare for the two sides to match.
        SnippetParcels.readBase(builder, in);
        return builder.build();
    }

    public static final Parcelable.Creator<LandingPageSnippetWrapper> CREATOR = new Parcelable.Creator<LandingPageSnippetWrapper>() {
        public LandingPageSnippetWrapper createFromParcel(Parcel in) {
            return new LandingPageSnippetWrapper(in);
        }

        public LandingPageSnippetWrapper[] newArray(int size) {
            return new LandingPageSnippetWrapper[size];
        }
    };
}
