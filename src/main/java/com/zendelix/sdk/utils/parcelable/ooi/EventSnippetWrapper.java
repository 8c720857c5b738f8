/*
 * Moves an EventSnippet across an Android Parcel by way of the shared snippet helpers: writeParcel
 * writes only what SnippetParcels.writeBase writes, and readParcel replays that same sequence into
 * a fresh EventSnippet builder before building it.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;
import com.zendelix.sdk.objects.ooi.snippet.EventSnippet;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

class EventSnippetWrapper extends BaseParcelableWrapper<EventSnippet> {

    EventSnippetWrapper(EventSnippet value) {
        super(value);
    }

    private EventSnippetWrapper(Parcel in) {
        super(in);
    }

    @Override
    protected void writeParcel(EventSnippet value, Parcel out, int flags) {
        SnippetParcels.writeBase(value, out, flags);
    }

    @Override
    protected EventSnippet readParcel(Parcel in) {
        EventSnippet.EventBaseBuilder<?, ? extends EventSnippet> builder = EventSnippet.builder();
        // Reads exactly the base fields and nothing more, which must match writeParcel; a field
        // added on one side only would shift every later read.
        SnippetParcels.readBase(builder, in);
        return builder.build();
    }

    public static final Parcelable.Creator<EventSnippetWrapper> CREATOR = new Parcelable.Creator<EventSnippetWrapper>() {
        public EventSnippetWrapper createFromParcel(Parcel in) {
            return new EventSnippetWrapper(in);
        }

        public EventSnippetWrapper[] newArray(int size) {
            return new EventSnippetWrapper[size];
        }
    };
}
