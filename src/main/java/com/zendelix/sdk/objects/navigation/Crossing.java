/*
 * Wraps the announcement made at a crossing; Jackson builds it through Builder.
 */
package com.zendelix.sdk.objects.navigation;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

@JsonDeserialize(builder = Crossing.Builder.class)
public class Crossing implements Validatable {

    private final Announcement mAnnouncement;

    public Announcement getAnnouncement() { return mAnnouncement; }

    /**
     * A crossing counts as valid only when it has an announcement; the announcement's own fields
     * are not checked.
     */
    @Override
    public boolean isValid() { return mAnnouncement != null; }

    private Crossing(Builder builder) {
        mAnnouncement = builder.mAnnouncement;
    }

    public static Builder builder() { return new Builder(); }

    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder {

        private Announcement mAnnouncement;

        public Builder() {}

        public Builder(Crossing original) {
            mAnnouncement = original.mAnnouncement;
        }

        /**
         * Setting null here yields a crossing that isValid rejects.
         */
        @JsonProperty("announcement") public Builder announcement(Announcement announcement) { mAnnouncement = announcement; return this; }

        public Crossing build() { return new Crossing(this); }
    }
}
