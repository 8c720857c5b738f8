/*
 * Immutable wrapper around a single name read from JSON: Jackson fills the Builder through name()
 * and calls build(), and newBuilder() seeds a Builder from an existing instance to make modified
 * copies.
 */
package com.zendelix.sdk.objects.project.map;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = PayFeature.Builder.class)
public class PayFeature {

    private final String mName;

    public String getName() { return mName; }

    private PayFeature(Builder builder) {
        mName = builder.mName;
    }

    public static Builder builder() { return new Builder(); }

    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder {

        private String mName;

        public Builder() {}

        public Builder(PayFeature original) {
            mName = original.mName;
        }

        /**
         * Bound to the JSON key "name"; when the key is absent, the built value is null.
         */
        @JsonProperty("name") public Builder name(String name) { mName = name; return this; }

        public PayFeature build() { return new PayFeature(this); }
    }
}
