/*
 * Parcels a SkiResortSnippet in two stages. The shared snippet fields go first, through
 * SnippetParcels. The ski-resort fields follow: lifts info and snow info as JSON, the open
 * percentage as an int and the open state as an enum. readParcel takes them back in exactly the
 * write order, because a Parcel keeps no field names and each read starts where the last one
 * stopped.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;
import com.zendelix.sdk.objects.ooi.LiftsInfo;
import com.zendelix.sdk.objects.ooi.OpenState;
import com.zendelix.sdk.objects.ooi.SnowInfo;
import com.zendelix.sdk.objects.ooi.snippet.SkiResortSnippet;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

class SkiResortSnippetWrapper extends BaseParcelableWrapper<SkiResortSnippet> {

    SkiResortSnippetWrapper(SkiResortSnippet value) {
        super(value);
    }

    private SkiResortSnippetWrapper(Parcel in) {
        super(in);
    }

    @Override
    protected void writeParcel(SkiResortSnippet value, Parcel out, int flags) {
        SnippetParcels.writeBase(value, out, flags);
        Parcels.writeJson(out, value.getLiftsInfo());
        out.writeInt(value.getOpenPercent());
        Parcels.writeEnum(out, value.getOpenState());
        Parcels.writeJson(out, value.getSnowInfo());
    }

    @Override
    protected SkiResortSnippet readParcel(Parcel in) {
        // The builder comes from SkiResortSnippet.builder(). readBase fills the shared fields on
        // it before the resort fields are chained on in the order they were written.
        SkiResortSnippet.SkiResortBaseBuilder<?, ? extends SkiResortSnippet> builder = SkiResortSnippet.builder();
        SnippetParcels.readBase(builder, in);
        builder.liftsInfo(Parcels.readJson(in, LiftsInfo.class)).openPercent(in.readInt())
                .openState(Parcels.readEnum(in, OpenState.class)).snowInfo(Parcels.readJson(in, SnowInfo.class));
        return builder.build();
    }

    public static final Parcelable.Creator<SkiResortSnippetWrapper> CREATOR = new Parcelable.Creator<SkiResortSnippetWrapper>() {
        public SkiResortSnippetWrapper createFromParcel(Parcel in) {
            return new SkiResortSnippetWrapper(in);
        }

        public SkiResortSnippetWrapper[] newArray(int size) {
            return new SkiResortSnippetWrapper[size];
        }
    };
}
