/*
 * Stores an IdObject in a Parcel as nothing but its id string and recreates it with
 * IdObject.builder() on the way back; a null id survives the trip as null.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

class IdObjectWrapper extends BaseParcelableWrapper<IdObject> {

    IdObjectWrapper(IdObject value) {
        super(value);
    }

    private IdObjectWrapper(Parcel in) {
        super(in);
    }

    @Override
    protected void writeParcel(IdObject value, Parcel out, int flags) {
        out.writeString(value.getId());
    }

    @Override
    protected IdObject readParcel(Parcel in) {
        // Only the id is rebuilt, because writeParcel puts no other value into the parcel.
        return IdObject.builder().id(in.readString()).build();
    }

    public static final Parcelable.Creator<IdObjectWrapper> CREATOR = new Parcelable.Creator<IdObjectWrapper>() {
        public IdObjectWrapper createFromParcel(Parcel in) {
            return new IdObjectWrapper(in);
        }

        public IdObjectWrapper[] newArray(int size) {
            return new IdObjectWrapper[size];
        }
    };
}
