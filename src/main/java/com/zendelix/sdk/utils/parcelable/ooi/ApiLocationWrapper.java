/*
 * Parcels a location as three doubles in a fixed order: latitude, longitude, altitude.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

/**
 * Parcels a location; a missing altitude stays NaN.
 */
public class ApiLocationWrapper extends BaseParcelableWrapper<ApiLocation> {

    public ApiLocationWrapper(ApiLocation value) {
        super(value);
    }

    private ApiLocationWrapper(Parcel in) {
        super(in);
    }

    @Override
    protected void writeParcel(ApiLocation value, Parcel out, int flags) {
        out.writeDouble(value.getLatitude());
        out.writeDouble(value.getLongitude());
        out.writeDouble(value.getAltitude());
    }

    @Override
    protected ApiLocation readParcel(Parcel in) {
        // Java evaluates constructor arguments left to right, so the three reads match the write
        // order latitude, longitude, altitude; reordering either method would swap coordinates
        // without any error.
        return new ApiLocation(in.readDouble(), in.readDouble(), in.readDouble());
    }

    /**
     * Android finds this field by the name CREATOR when it rebuilds the wrapper from a Parcel.
     */
    public static final Parcelable.Creator<ApiLocationWrapper> CREATOR = new Parcelable.Creator<ApiLocationWrapper>() {
        public ApiLocationWrapper createFromParcel(Parcel in) {
            return new ApiLocationWrapper(in);
        }

        public ApiLocationWrapper[] newArray(int size) {
            return new ApiLocationWrapper[size];
        }
    };
}
