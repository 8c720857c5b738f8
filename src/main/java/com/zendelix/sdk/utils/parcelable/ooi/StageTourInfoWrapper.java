/*
 * Parcels a StageTourInfo as two slots: the tour it is part of, wrapped in an IdObjectWrapper,
 * followed by the stage number as an int. readParcel reads them back in that order and rebuilds
 * the object through its builder.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.StageTourInfo;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

class StageTourInfoWrapper extends BaseParcelableWrapper<StageTourInfo> {

    StageTourInfoWrapper(StageTourInfo value) {
        super(value);
    }

    private StageTourInfoWrapper(Parcel in) {
        super(in);
    }

    @Override
    protected void writeParcel(StageTourInfo value, Parcel out, int flags) {
        out.writeParcelable(new IdObjectWrapper(value.partOf()), flags);
        out.writeInt(value.getStage());
    }

    @Override
    protected StageTourInfo readParcel(Parcel in) {
        // The parcelable slot is read first because writeParcel wrote it first; reading the int
        // before it would misalign every later read from this parcel.
        IdObjectWrapper idObject = in.readParcelable(IdObjectWrapper.class.getClassLoader());
        int stage = in.readInt();

        return StageTourInfo.builder()
                .partOf(idObject.value())
                .stage(stage)
                .build();
    }

    public static final Parcelable.Creator<StageTourInfoWrapper> CREATOR = new Parcelable.Creator<StageTourInfoWrapper>() {
        public StageTourInfoWrapper createFromParcel(Parcel in) {
            return new StageTourInfoWrapper(in);
        }

        public StageTourInfoWrapper[] newArray(int size) {
            return new StageTourInfoWrapper[size];
        }
    };

}
