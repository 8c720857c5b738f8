/*
 * Wraps a single canCreate flag read from JSON through the nested Builder; the immutable object
 * takes the builder's value when build is called.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = Permissions.Builder.class)
public class Permissions {

    private final boolean mCanCreate;

    public boolean isCanCreate() { return mCanCreate; }

    private Permissions(Builder builder) {
        mCanCreate = builder.mCanCreate;
    }

    public static Builder builder() { return new Builder(); }

    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder {

        /**
         * A primitive defaulting to false, so JSON without canCreate yields isCanCreate() false,
         * the same as an explicit false.
         */
        private boolean mCanCreate;

        public Builder() {}

        public Builder(Permissions original) {
            mCanCreate = original.mCanCreate;
        }

        @JsonProperty("canCreate") public Builder canCreate(boolean canCreate) { mCanCreate = canCreate; return this; }

        public Permissions build() { return new Permissions(this); }
    }
}
