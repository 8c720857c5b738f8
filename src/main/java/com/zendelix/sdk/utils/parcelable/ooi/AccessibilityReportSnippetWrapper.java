/*
 * Parcels an AccessibilityReportSnippet using only the shared snippet fields that SnippetParcels
 * writes and reads; nothing else of the snippet crosses the Parcel. The base class writes the null
 * flag, then calls writeParcel only for a value. On reading, the private Parcel constructor passes
 * through the base constructor, which calls readParcel only when the flag was set.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;
import com.zendelix.sdk.objects.ooi.snippet.AccessibilityReportSnippet;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

class AccessibilityReportSnippetWrapper extends BaseParcelableWrapper<AccessibilityReportSnippet> {

    AccessibilityReportSnippetWrapper(AccessibilityReportSnippet value) {
        super(value);
    }

    private AccessibilityReportSnippetWrapper(Parcel in) {
        super(in);
    }

    @Override
    protected void writeParcel(AccessibilityReportSnippet value, Parcel out, int flags) {
        SnippetParcels.writeBase(value, out, flags);
    }

    @Override
    protected AccessibilityReportSnippet readParcel(Parcel in) {
        // readBase has to consume exactly what writeBase produced, in the same order; the builder
        // is filled first and built once at the end.
        AccessibilityReportSnippet.AccessibilityReportBaseBuilder<?, ? extends AccessibilityReportSnippet> builder = AccessibilityReportSnippet.builder();
        SnippetParcels.readBase(builder, in);
        return builder.build();
    }

    /**
     * Android recreates the wrapper through this field, found by the name CREATOR, so it must stay
     * public static.
     */
    public static final Parcelable.Creator<AccessibilityReportSnippetWrapper> CREATOR = new Parcelable.Creator<AccessibilityReportSnippetWrapper>() {
        public AccessibilityReportSnippetWrapper createFromParcel(Parcel in) {
            return new AccessibilityReportSnippetWrapper(in);
        }

        public AccessibilityReportSnippetWrapper[] newArray(int size) {
            return new AccessibilityReportSnippetWrapper[size];
        }
    };
}
