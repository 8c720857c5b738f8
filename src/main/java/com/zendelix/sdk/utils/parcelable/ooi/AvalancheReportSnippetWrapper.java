/*
 * Parcels an AvalancheReportSnippet using only the shared snippet fields handled by
 * SnippetParcels, so what comes back holds just those fields. The base class writes a null flag
 * and calls writeParcel only for a value; on reading, readParcel runs only when that flag was set.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;
import com.zendelix.sdk.objects.ooi.snippet.AvalancheReportSnippet;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

class AvalancheReportSnippetWrapper extends BaseParcelableWrapper<AvalancheReportSnippet> {

    AvalancheReportSnippetWrapper(AvalancheReportSnippet value) {
        super(value);
    }

    private AvalancheReportSnippetWrapper(Parcel in) {
        super(in);
    }

    @Override
    protected void writeParcel(AvalancheReportSnippet value, Parcel out, int flags) {
        SnippetParcels.writeBase(value, out, flags);
    }

    @Override
    protected AvalancheReportSnippet readParcel(Parcel in) {
        // The builder is filled by readBase in the order writeBase wrote, then built once; any
        // field added to writeParcel needs a matching read here, after readBase.
        AvalancheReportSnippet.AvalancheReportBaseBuilder<?, ? extends AvalancheReportSnippet> builder = AvalancheReportSnippet.builder();
        SnippetParcels.readBase(builder, in);
        return builder.build();
    }

    /**
     * Android looks up this field by the name CREATOR to rebuild the wrapper.
     */
    public static final Parcelable.Creator<AvalancheReportSnippetWrapper> CREATOR = new Parcelable.Creator<AvalancheReportSnippetWrapper>() {
        public AvalancheReportSnippetWrapper createFromParcel(Parcel in) {
            return new AvalancheReportSnippetWrapper(in);
        }

        public AvalancheReportSnippetWrapper[] newArray(int size) {
            return new AvalancheReportSnippetWrapper[size];
        }
    };
}
