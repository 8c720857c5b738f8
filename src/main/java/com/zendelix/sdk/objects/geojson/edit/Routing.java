/*
 * Immutable routing settings read by Jackson through its Builder: a mode, a speed, a category
 * name, an engine and a profile. Every field is optional; any member missing from the JSON stays
 * null, and newBuilder() starts a changed copy from these values.
 */
package com.zendelix.sdk.objects.geojson.edit;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = Routing.Builder.class)
public class Routing {

    private final RoutingMode mMode;
    /**
     * A boxed Double, so a missing speed stays null and can be told apart from 0.
     */
    private final Double mSpeed;
    private final String mCategoryName;
    private final RoutingEngine mEngine;
    private final String mProfile;

    public RoutingMode getMode() { return mMode; }
    public Double getSpeed() { return mSpeed; }
    public String getCategoryName() { return mCategoryName; }
    public RoutingEngine getEngine() { return mEngine; }
    public String getProfile() { return mProfile; }

    /**
     * Copies the builder's fields as they are; nothing is checked or defaulted here.
     */
    private Routing(Builder builder) {
        mMode = builder.mMode;
        mSpeed = builder.mSpeed;
        mCategoryName = builder.mCategoryName;
        mEngine = builder.mEngine;
        mProfile = builder.mProfile;
    }

    public static Builder builder() { return new Builder(); }

    /**
     * Prefills all five fields, so setting one of them on the new builder keeps the other four.
     */
    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder {

        private RoutingMode mMode;
        private Double mSpeed;
        private String mCategoryName;
        private RoutingEngine mEngine;
        private String mProfile;

        public Builder() {}

        public Builder(Routing original) {
            mMode = original.mMode;
            mSpeed = original.mSpeed;
            mCategoryName = original.mCategoryName;
            mEngine = original.mEngine;
            mProfile = original.mProfile;
        }

        @JsonProperty("mode") public Builder mode(RoutingMode mode) { mMode = mode; return this; }
        @JsonProperty("speed") public Builder speed(Double speed) { mSpeed = speed; return this; }
        @JsonProperty("categoryName") public Builder categoryName(String categoryName) { mCategoryName = categoryName; return this; }
        @JsonProperty("engine") public Builder engine(RoutingEngine engine) { mEngine = engine; return this; }
        @JsonProperty("profile") public Builder profile(String profile) { mProfile = profile; return this; }

        public Routing build() { return new Routing(this); }
    }
}
