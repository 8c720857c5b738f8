/*
 * Immutable routing settings for a category: a profile name, a category name and a speed, read
 * from JSON through the builder and copied for edits via newBuilder.
 */
package com.zendelix.sdk.objects.category;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = Routing.Builder.class)
public class Routing {

    private final String mRoutingProfile;
    private final String mCategoryName;
    /**
     * Null when the JSON lacks "speed"; the constructor does not substitute RoutingSpeed.DEFAULT,
     * so any fallback to it is left to the caller.
     */
    private final RoutingSpeed mSpeed;

    public String getRoutingProfile() { return mRoutingProfile; }
    public String getCategoryName() { return mCategoryName; }
    public RoutingSpeed getSpeed() { return mSpeed; }

    private Routing(Builder builder) {
        mRoutingProfile = builder.mRoutingProfile;
        mCategoryName = builder.mCategoryName;
        mSpeed = builder.mSpeed;
    }

    public static Builder builder() { return new Builder(); }

    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder {

        private String mRoutingProfile;
        private String mCategoryName;
        private RoutingSpeed mSpeed;

        public Builder() {}

        /**
         * Copies references, so the RoutingSpeed object is shared; it has no setters of its own,
         * so neither copy can change it.
         */
        public Builder(Routing original) {
            mRoutingProfile = original.mRoutingProfile;
            mCategoryName = original.mCategoryName;
            mSpeed = original.mSpeed;
        }

        @JsonProperty("routingProfile") public Builder routingProfile(String routingProfile) { mRoutingProfile = routingProfile; return this; }
        @JsonProperty("categoryName") public Builder categoryName(String categoryName) { mCategoryName = categoryName; return this; }
        @JsonProperty("speed") public Builder speed(RoutingSpeed speed) { mSpeed = speed; return this; }

        public Routing build() { return new Routing(this); }
    }
}
