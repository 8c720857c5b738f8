/*
 * Parcels a Duration by writing only its minimal value as a double and rebuilding a Duration from
 * that single number through the builder, so nothing else on the object crosses the parcel.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.Duration;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

class DurationWrapper extends BaseParcelableWrapper<Duration> {

    DurationWrapper(Duration value) {
        super(value);
    }

    private DurationWrapper(Parcel in) {
        super(in);
    }

    @Override
    protected void writeParcel(Duration value, Parcel out, int flags) {
        // One double is the whole format, so readParcel must read exactly one double back; a
        // minimal of 90.5 is written and read as 90.5.
        out.writeDouble(value.getMinimal());
    }

    @Override
    protected Duration readParcel(Parcel in) {
        double minimal = in.readDouble();

        return Duration.builder()
                .minimal(minimal)
                .build();
    }

    public static final Parcelable.Creator<DurationWrapper> CREATOR = new Parcelable.Creator<DurationWrapper>() {
        public DurationWrapper createFromParcel(Parcel in) {
            return new DurationWrapper(in);
        }

        public DurationWrapper[] newArray(int size) {
            return new DurationWrapper[size];
        }
    };
}
