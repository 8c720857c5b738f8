/*
 * Immutable payload for an other-snippet that refers to a whole segment. It holds the segment id
 * plus the title, description and icon name of a waypoint. Values flow from Builder setters, or
 * from Jackson calling them, into the private constructor. newBuilder reverses this by seeding a
 * Builder with all four fields, so edits produce a new instance instead of changing this one.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.WaypointIcon;

@JsonDeserialize(builder = SegmentSnippetData.Builder.class)
public class SegmentSnippetData extends OtherSnippetData {

    /**
     * All four fields are references with no default, so any that are never set stay null in the
     * built object.
     */
    private final String mSegmentId;
    private final String mWaypointTitle;
    private final String mWaypointDescription;
    private final WaypointIcon.Name mWaypointIconName;

    public String getSegmentId() { return mSegmentId; }
    public String getWaypointTitle() { return mWaypointTitle; }
    public String getWaypointDescription() { return mWaypointDescription; }
    public WaypointIcon.Name getWaypointIconName() { return mWaypointIconName; }

    /**
     * This must return SEGMENT, because that value is written as "type" and is what selects this
     * class when the data is read back.
     */
    @Override
    public Type getType() { return Type.SEGMENT; }

    /**
     * The private constructor leaves Builder.build() as the only way to make instances, and every
     * field is fixed at this point.
     */
    private SegmentSnippetData(Builder builder) {
        super(builder);
        mSegmentId = builder.mSegmentId;
        mWaypointTitle = builder.mWaypointTitle;
        mWaypointDescription = builder.mWaypointDescription;
        mWaypointIconName = builder.mWaypointIconName;
    }

    public static Builder builder() { return new Builder(); }

    /**
     * The copy is made from this instance's fields, so the new Builder's setters change only the
     * copy.
     */
    @Override
    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder extends BaseBuilder<Builder, SegmentSnippetData> {

        private String mSegmentId;
        private String mWaypointTitle;
        private String mWaypointDescription;
        private WaypointIcon.Name mWaypointIconName;

        public Builder() {}

        /**
         * This copies every field; a field added later must be copied here too, or newBuilder
         * would drop it.
         */
        public Builder(SegmentSnippetData original) {
            super(original);
            mSegmentId = original.mSegmentId;
            mWaypointTitle = original.mWaypointTitle;
            mWaypointDescription = original.mWaypointDescription;
            mWaypointIconName = original.mWaypointIconName;
        }

        /**
         * Setters store values without checks; an empty or null id is kept as given.
         */
        @JsonProperty("segmentId") public Builder segmentId(String segmentId) { mSegmentId = segmentId; return this; }
        @JsonProperty("waypointTitle") public Builder waypointTitle(String waypointTitle) { mWaypointTitle = waypointTitle; return this; }
        @JsonProperty("waypointDescription") public Builder waypointDescription(String waypointDescription) { mWaypointDescription = waypointDescription; return this; }
        @JsonProperty("waypointIconName") public Builder waypointIconName(WaypointIcon.Name waypointIconName) { mWaypointIconName = waypointIconName; return this; }

        /**
         * Each call creates a new instance, so one Builder can produce several independent
         * payloads.
         */
        @Override
        public SegmentSnippetData build() { return new SegmentSnippetData(this); }

        @Override
        protected Builder self() { return this; }
    }
}
