/*
 * Parcels a UserSnippet, which carries only the shared snippet fields. Both directions delegate to
 * SnippetParcels. readParcel starts from UserSnippet.builder(), so readBase fills a user-typed
 * builder and build() yields a UserSnippet. A field added for users alone would go after writeBase
 * and after readBase, in one order on both sides.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;
import com.zendelix.sdk.objects.ooi.snippet.UserSnippet;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

class UserSnippetWrapper extends BaseParcelableWrapper<UserSnippet> {

    UserSnippetWrapper(UserSnippet value) {
        super(value);
    }

    private UserSnippetWrapper(Parcel in) {
        super(in);
    }

    @Override
    protected void writeParcel(UserSnippet value, Parcel out, int flags) {
        SnippetParcels.writeBase(value, out, flags);
    }

    @Override
    protected UserSnippet readParcel(Parcel in) {
        UserSnippet.UserBaseBuilder<?, ? extends UserSnippet> builder = UserSnippet.builder();
        SnippetParcels.readBase(builder, in);
        return builder.build();
    }

    public static final Parcelable.Creator<UserSnippetWrapper> CREATOR = new Parcelable.Creator<UserSnippetWrapper>() {
        public UserSnippetWrapper createFromParcel(Parcel in) {
            return new UserSnippetWrapper(in);
        }

        public UserSnippetWrapper[] newArray(int size) {
            return new UserSnippetWrapper[size];
        }
    };
}
