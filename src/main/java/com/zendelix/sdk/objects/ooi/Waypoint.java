/*
 * Holds one immutable map point (an id, title, description, ApiLocation and WaypointIcon) that is
 * filled only through its Builder. Jackson reads JSON by creating a Builder, calling the setter
 * for each @JsonProperty key it finds, such as "title" or "point", and then calling build(). Any
 * key absent from the JSON leaves that field null. newBuilder copies every field into a fresh
 * Builder so that a changed Waypoint can be made from this one.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ApiLocation;

@JsonDeserialize(builder = Waypoint.Builder.class)
public class Waypoint {

    private final String mId;
    private final String mTitle;
    private final String mDescription;
    private final ApiLocation mPoint;
    private final WaypointIcon mIcon;

    public String getId() { return mId; }
    public String getTitle() { return mTitle; }
    public String getDescription() { return mDescription; }
    public ApiLocation getPoint() { return mPoint; }
    public WaypointIcon getIcon() { return mIcon; }

    /**
     * Only Builder.build() calls this constructor. It reads the builder's fields once, so later
     * setter calls on that builder do not change this object.
     */
    private Waypoint(Builder builder) {
        mId = builder.mId;
        mTitle = builder.mTitle;
        mDescription = builder.mDescription;
        mPoint = builder.mPoint;
        mIcon = builder.mIcon;
    }

    public static Builder builder() { return new Builder(); }

    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder {

        private String mId;
        private String mTitle;
        private String mDescription;
        private ApiLocation mPoint;
        private WaypointIcon mIcon;

        public Builder() {}

        /**
         * Copies references, not the objects behind them: the ApiLocation and WaypointIcon are the
         * same instances that original holds.
         */
        public Builder(Waypoint original) {
            mId = original.mId;
            mTitle = original.mTitle;
            mDescription = original.mDescription;
            mPoint = original.mPoint;
            mIcon = original.mIcon;
        }

        @JsonProperty("id") public Builder id(String id) { mId = id; return this; }
        @JsonProperty("title") public Builder title(String title) { mTitle = title; return this; }
        @JsonProperty("description") public Builder description(String description) { mDescription = description; return this; }
        @JsonProperty("point") public Builder point(ApiLocation point) { mPoint = point; return this; }
        @JsonProperty("icon") public Builder icon(WaypointIcon icon) { mIcon = icon; return this; }

        public Waypoint build() { return new Waypoint(this); }
    }
}
