package com.zendelix.sdk.utils.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Carries a value through a Parcel. A null value is written as a flag alone, so wrappers of
 * optional fields can always be written and read back.
 */
public abstract class BaseParcelableWrapper<T> implements Parcelable {

    private final T mValue;

    protected BaseParcelableWrapper(T value) {
        mValue = value;
    }

    protected BaseParcelableWrapper(Parcel in) {
        mValue = in.readInt() != 0 ? readParcel(in) : null;
    }

    public T value() {
        return mValue;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(mValue != null ? 1 : 0);
        if (mValue != null) {
            writeParcel(mValue, out, flags);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    protected abstract void writeParcel(T value, Parcel out, int flags);

    protected abstract T readParcel(Parcel in);
}
