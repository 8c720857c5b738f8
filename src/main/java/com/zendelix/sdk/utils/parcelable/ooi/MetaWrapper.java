/*
 * Flattens a Meta into a fixed sequence of parcel values and rebuilds it with Meta.builder(). Each
 * nested object (timestamp, author, source, license) is written as a presence int followed by all
 * of its strings, with null strings in place of its fields when it is absent, so the layout has
 * the same length whatever is present. The workflow goes by enum name, premium as a three-way int
 * and permissions as a counted list of enum names; readParcel must consume these in exactly the
 * order writeParcel emits them.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;
import com.zendelix.sdk.objects.ooi.Author;
import com.zendelix.sdk.objects.ooi.License;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.Permission;
import com.zendelix.sdk.objects.ooi.Premium;
import com.zendelix.sdk.objects.ooi.Source;
import com.zendelix.sdk.objects.ooi.Timestamp;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

class MetaWrapper extends BaseParcelableWrapper<Meta> {

    MetaWrapper(Meta value) {
        super(value);
    }

    private MetaWrapper(Parcel in) {
        super(in);
    }

    @Override
    protected void writeParcel(Meta value, Parcel out, int flags) {
        Timestamp timestamp = value.getTimestamp();
        // The flag marks whether a timestamp exists; both strings are written either way so the
        // reader finds them at fixed positions.
        out.writeInt(timestamp != null ? 1 : 0);
        out.writeString(timestamp != null ? timestamp.getCreatedAt() : null);
        out.writeString(timestamp != null ? timestamp.getLastModifiedAt() : null);
        Parcels.writeEnum(out, value.getWorkflow());
        Author author = value.getAuthor();
        out.writeInt(author != null ? 1 : 0);
        out.writeString(author != null ? author.getId() : null);
        out.writeString(author != null ? author.getName() : null);
        Source source = value.getSource();
        out.writeInt(source != null ? 1 : 0);
        out.writeString(source != null ? source.getId() : null);
        out.writeString(source != null ? source.getName() : null);
        out.writeString(source != null ? source.getUrl() : null);
        License license = value.getLicense();
        out.writeInt(license != null ? 1 : 0);
        out.writeString(license != null ? license.getShort() : null);
        out.writeString(license != null ? license.getUrl() : null);
        // Premium folds into one int: -1 when there is no premium, 1 when user access is granted,
        // 0 otherwise.
        out.writeInt(value.getPremium() == null ? -1 : value.getPremium().isUserAccess() ? 1 : 0);
        Parcels.writeEnums(out, value.getPermissions());
    }

    @Override
    protected Meta readParcel(Parcel in) {
        Meta.Builder builder = Meta.builder();
        if (in.readInt() != 0) {
            builder.timestamp(Timestamp.builder().createdAt(in.readString()).lastModifiedAt(in.readString()).build());
        } else {
            // No timestamp: the two null strings still sit in the parcel and must be read past
            // before the workflow value.
            in.readString();
            in.readString();
        }
        builder.workflow(Parcels.readEnum(in, Meta.WorkflowState.class));
        boolean hasAuthor = in.readInt() != 0;
        // Author, source and license strings are always read, because writeParcel always writes
        // them; the presence flags decide afterwards whether the built objects are kept or
        // replaced by null.
        Author author = Author.builder().id(in.readString()).name(in.readString()).build();
        boolean hasSource = in.readInt() != 0;
        Source source = Source.builder().id(in.readString()).name(in.readString()).url(in.readString()).build();
        boolean hasLicense = in.readInt() != 0;
        License license = License.builder().shortText(in.readString()).url(in.readString()).build();
        // Example: -1 gives no premium, 1 gives userAccess true, 0 gives userAccess false.
        int premium = in.readInt();
        return builder.author(hasAuthor ? author : null)
                .source(hasSource ? source : null)
                .license(hasLicense ? license : null)
                .premium(premium < 0 ? null : Premium.builder().userAccess(premium == 1).build())
                .permissions(Parcels.readEnumSet(in, Permission.class))
                .build();
    }

    public static final Parcelable.Creator<MetaWrapper> CREATOR = new Parcelable.Creator<MetaWrapper>() {
        public MetaWrapper createFromParcel(Parcel in) {
            return new MetaWrapper(in);
        }

        public MetaWrapper[] newArray(int size) {
            return new MetaWrapper[size];
        }
    };
}
