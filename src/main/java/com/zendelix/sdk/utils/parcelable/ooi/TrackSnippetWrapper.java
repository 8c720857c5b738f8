/*
 * Parcels a TrackSnippet as the shared snippet fields from SnippetParcels followed by one
 * MetricsWrapper carrying its metrics. readParcel reads the base fields onto a TrackSnippet
 * builder first and then the metrics wrapper, matching the write order.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;
import com.zendelix.sdk.objects.ooi.snippet.TrackSnippet;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

class TrackSnippetWrapper extends BaseParcelableWrapper<TrackSnippet> {

    TrackSnippetWrapper(TrackSnippet value) {
        super(value);
    }

    private TrackSnippetWrapper(Parcel in) {
        super(in);
    }

    @Override
    protected void writeParcel(TrackSnippet value, Parcel out, int flags) {
        SnippetParcels.writeBase(value, out, flags);
        out.writeParcelable(new MetricsWrapper(value.getMetrics()), flags);
    }

    @Override
    protected TrackSnippet readParcel(Parcel in) {
        TrackSnippet.TrackBaseBuilder<?, ? extends TrackSnippet> builder = TrackSnippet.builder();
        SnippetParcels.readBase(builder, in);
        // The wrapper's class loader lets the Parcel load MetricsWrapper and its CREATOR. value()
        // unwraps the metrics before they go onto the builder.
        MetricsWrapper metrics = in.readParcelable(MetricsWrapper.class.getClassLoader());
        builder.metrics(metrics.value());
        return builder.build();
    }

    public static final Parcelable.Creator<TrackSnippetWrapper> CREATOR = new Parcelable.Creator<TrackSnippetWrapper>() {
        public TrackSnippetWrapper createFromParcel(Parcel in) {
            return new TrackSnippetWrapper(in);
        }

        public TrackSnippetWrapper[] newArray(int size) {
            return new TrackSnippetWrapper[size];
        }
    };
}
