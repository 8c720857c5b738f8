/*
 * Parcels a TaskSnippet as the shared snippet fields from SnippetParcels, followed by the
 * inspection date as a string and the open flag as an int. readParcel reads them back in the same
 * order onto a TaskSnippet builder.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;
import com.zendelix.sdk.objects.ooi.snippet.TaskSnippet;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

class TaskSnippetWrapper extends BaseParcelableWrapper<TaskSnippet> {

    TaskSnippetWrapper(TaskSnippet value) {
        super(value);
    }

    private TaskSnippetWrapper(Parcel in) {
        super(in);
    }

    @Override
    protected void writeParcel(TaskSnippet value, Parcel out, int flags) {
        SnippetParcels.writeBase(value, out, flags);
        out.writeString(value.getDateOfInspection());
        // The flag travels as 1 or 0. The read side treats any non-zero int as true, so a written
        // true comes back true and a written false comes back false.
        out.writeInt(value.isOpen() ? 1 : 0);
    }

    @Override
    protected TaskSnippet readParcel(Parcel in) {
        TaskSnippet.TaskBaseBuilder<?, ? extends TaskSnippet> builder = TaskSnippet.builder();
        SnippetParcels.readBase(builder, in);
        builder.dateOfInspection(in.readString()).isOpen(in.readInt() != 0);
        return builder.build();
    }

    public static final Parcelable.Creator<TaskSnippetWrapper> CREATOR = new Parcelable.Creator<TaskSnippetWrapper>() {
        public TaskSnippetWrapper createFromParcel(Parcel in) {
            return new TaskSnippetWrapper(in);
        }

        public TaskSnippetWrapper[] newArray(int size) {
            return new TaskSnippetWrapper[size];
        }
    };
}
