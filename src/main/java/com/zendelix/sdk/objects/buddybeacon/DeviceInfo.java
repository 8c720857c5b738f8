/*
 * Immutable pair of a device's external id and name, read from JSON through its builder and copied
 * for edits via newBuilder.
 */
package com.zendelix.sdk.objects.buddybeacon;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = DeviceInfo.Builder.class)
public class DeviceInfo {

    /**
     * Both fields are plain strings with no validation, so either is null when the JSON omits it.
     */
    private final String mExternalId;
    private final String mName;

    public String getExternalId() { return mExternalId; }
    public String getName() { return mName; }

    private DeviceInfo(Builder builder) {
        mExternalId = builder.mExternalId;
        mName = builder.mName;
    }

    public static Builder builder() { return new Builder(); }

    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder {

        private String mExternalId;
        private String mName;

        public Builder() {}

        /**
         * Seeds a builder from an existing instance so one field can be changed while the other is
         * kept.
         */
        public Builder(DeviceInfo original) {
            mExternalId = original.mExternalId;
            mName = original.mName;
        }

        @JsonProperty("externalId") public Builder externalId(String externalId) { mExternalId = externalId; return this; }
        @JsonProperty("name") public Builder name(String name) { mName = name; return this; }

        public DeviceInfo build() { return new DeviceInfo(this); }
    }
}
