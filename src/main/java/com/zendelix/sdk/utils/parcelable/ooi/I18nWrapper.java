/*
 * Writes an I18n to a Parcel as its one language string and rebuilds it through I18n.builder(); a
 * null language travels as a null string and comes back null.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;
import com.zendelix.sdk.objects.ooi.I18n;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

class I18nWrapper extends BaseParcelableWrapper<I18n> {

    I18nWrapper(I18n value) {
        super(value);
    }

    private I18nWrapper(Parcel in) {
        super(in);
    }

    @Override
    protected void writeParcel(I18n value, Parcel out, int flags) {
        out.writeString(value.getLang());
    }

    @Override
    protected I18n readParcel(Parcel in) {
        // Only lang is restored, since it is the only value writeParcel stores.
        return I18n.builder().lang(in.readString()).build();
    }

    public static final Parcelable.Creator<I18nWrapper> CREATOR = new Parcelable.Creator<I18nWrapper>() {
        public I18nWrapper createFromParcel(Parcel in) {
            return new I18nWrapper(in);
        }

        public I18nWrapper[] newArray(int size) {
            return new I18nWrapper[size];
        }
    };
}
