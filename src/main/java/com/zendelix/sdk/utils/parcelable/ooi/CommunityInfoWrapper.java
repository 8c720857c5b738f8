/*
 * Parcels CommunityInfo as three primitives in a fixed order: the rating as a double, then the
 * rating count and the condition count as ints. No shared snippet fields are involved, and the
 * base class adds the null flag around the value.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;
import com.zendelix.sdk.objects.ooi.CommunityInfo;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

class CommunityInfoWrapper extends BaseParcelableWrapper<CommunityInfo> {

    CommunityInfoWrapper(CommunityInfo value) {
        super(value);
    }

    private CommunityInfoWrapper(Parcel in) {
        super(in);
    }

    @Override
    protected void writeParcel(CommunityInfo value, Parcel out, int flags) {
        out.writeDouble(value.getRating());
        out.writeInt(value.getRatingCount());
        out.writeInt(value.getConditionCount());
    }

    @Override
    protected CommunityInfo readParcel(Parcel in) {
        // Builder arguments are read left to right, matching the write order rating, ratingCount,
        // conditionCount; swapping the two int reads would exchange the counts silently.
        return CommunityInfo.builder().rating(in.readDouble()).ratingCount(in.readInt()).conditionCount(in.readInt()).build();
    }

    /**
     * Android looks up this field by the name CREATOR to recreate the wrapper.
     */
    public static final Parcelable.Creator<CommunityInfoWrapper> CREATOR = new Parcelable.Creator<CommunityInfoWrapper>() {
        public CommunityInfoWrapper createFromParcel(Parcel in) {
            return new CommunityInfoWrapper(in);
        }

        public CommunityInfoWrapper[] newArray(int size) {
            return new CommunityInfoWrapper[size];
        }
    };
}
