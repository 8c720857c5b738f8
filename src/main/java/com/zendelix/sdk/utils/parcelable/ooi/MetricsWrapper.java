/*
 * Writes Metrics as length, duration, elevation and speed in that order and reads them back the
 * same way into Metrics.builder(). Nullable numbers go through Parcel.writeValue so null stays
 * distinct from zero, the duration is nested as a DurationWrapper parcelable, and elevation is
 * guarded by a presence int.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;
import com.zendelix.sdk.objects.ooi.Elevation;
import com.zendelix.sdk.objects.ooi.Metrics;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

class MetricsWrapper extends BaseParcelableWrapper<Metrics> {

    MetricsWrapper(Metrics value) {
        super(value);
    }

    private MetricsWrapper(Parcel in) {
        super(in);
    }

    @Override
    protected void writeParcel(Metrics value, Parcel out, int flags) {
        Parcels.writeInteger(out, value.getLength());
        // A DurationWrapper is written even when the duration is null, so readParcelable finds a
        // wrapper and value() can be called on it.
        out.writeParcelable(new DurationWrapper(value.getDuration()), flags);
        Elevation elevation = value.getElevation();
        out.writeInt(elevation != null ? 1 : 0);
        // The four elevation integers appear only after a nonzero flag; the reader checks the same
        // flag before reading them.
        if (elevation != null) {
            Parcels.writeInteger(out, elevation.getAscent());
            Parcels.writeInteger(out, elevation.getDescent());
            Parcels.writeInteger(out, elevation.getMinAltitude());
            Parcels.writeInteger(out, elevation.getMaxAltitude());
        }
        out.writeValue(value.getSpeed());
    }

    @Override
    protected Metrics readParcel(Parcel in) {
        Integer length = Parcels.readInteger(in);
        DurationWrapper duration = in.readParcelable(DurationWrapper.class.getClassLoader());
        Elevation elevation = null;
        if (in.readInt() != 0) {
            elevation = Elevation.builder().ascent(Parcels.readInteger(in)).descent(Parcels.readInteger(in))
                    .minAltitude(Parcels.readInteger(in)).maxAltitude(Parcels.readInteger(in)).build();
        }
        // Speed comes back as a Double or null, matching the writeValue call in writeParcel.
        Double speed = (Double) in.readValue(Double.class.getClassLoader());
        return Metrics.builder().length(length).duration(duration.value()).elevation(elevation).speed(speed).build();
    }

    public static final Parcelable.Creator<MetricsWrapper> CREATOR = new Parcelable.Creator<MetricsWrapper>() {
        public MetricsWrapper createFromParcel(Parcel in) {
            return new MetricsWrapper(in);
        }

        public MetricsWrapper[] newArray(int size) {
            return new MetricsWrapper[size];
        }
    };
}
