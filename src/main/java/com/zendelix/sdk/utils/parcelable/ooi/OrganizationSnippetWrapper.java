/*
 * Round-trips an OrganizationSnippet: SnippetParcels handles the base snippet fields, and the
 * organization stats follow as a single JSON string that readParcel turns back into an
 * OrganizationStats object with Jackson.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;
import com.zendelix.sdk.objects.ooi.OrganizationStats;
import com.zendelix.sdk.objects.ooi.snippet.OrganizationSnippet;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

class OrganizationSnippetWrapper extends BaseParcelableWrapper<OrganizationSnippet> {

    OrganizationSnippetWrapper(OrganizationSnippet value) {
        super(value);
    }

    private OrganizationSnippetWrapper(Parcel in) {
        super(in);
    }

    @Override
    protected void writeParcel(OrganizationSnippet value, Parcel out, int flags) {
        SnippetParcels.writeBase(value, out, flags);
        // Stats go after the base fields; a null stats value is written as a null string and read
        // back as null.
        Parcels.writeJson(out, value.getStats());
    }

    @Override
    protected OrganizationSnippet readParcel(Parcel in) {
        OrganizationSnippet.OrganizationBaseBuilder<?, ? extends OrganizationSnippet> builder = OrganizationSnippet.builder();
        SnippetParcels.readBase(builder, in);
        // readJson ignores unknown JSON properties, so stats with extra fields still map onto
        // OrganizationStats.
        builder.stats(Parcels.readJson(in, OrganizationStats.class));
        return builder.build();
    }

    public static final Parcelable.Creator<OrganizationSnippetWrapper> CREATOR = new Parcelable.Creator<OrganizationSnippetWrapper>() {
        public OrganizationSnippetWrapper createFromParcel(Parcel in) {
            return new OrganizationSnippetWrapper(in);
        }

        public OrganizationSnippetWrapper[] newArray(int size) {
            return new OrganizationSnippetWrapper[size];
        }
    };
}
