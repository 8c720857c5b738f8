/*
 * Defines the abstract base for the payload an other-kind snippet carries, with one concrete data
 * class for each Type constant. Each subclass reports its constant through getType and pairs with
 * a builder derived from BaseBuilder. newBuilder returns a builder seeded from an existing
 * instance, so edits produce a new object. empty builds the subclass for a given constant with no
 * field set.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * What an OtherSnippet stands for: a place, a point or waypoint of a planned path, a buddy
 * beacon or an offline map. Jackson picks the class from "type".
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type")
@JsonSubTypes({
    // With EXISTING_PROPERTY, the type id is the subclass's own "type" property, exposed through
    // getType. The names listed here must therefore match the JSON names of the Type constants
    // below.
    @JsonSubTypes.Type(value = LocationSnippetData.class, name = "location"),
    @JsonSubTypes.Type(value = SegmentPointSnippetData.class, name = "segmentPoint"),
    @JsonSubTypes.Type(value = SegmentSnippetData.class, name = "segment"),
    @JsonSubTypes.Type(value = BuddyBeaconSnippetData.class, name = "buddyBeacon"),
    @JsonSubTypes.Type(value = OfflineMapSnippetData.class, name = "offlineMap")
})
public abstract class OtherSnippetData {

    // The JsonProperty names are the wire values of "type", so each must equal the matching
    // JsonSubTypes name above.
    public enum Type {
        @JsonProperty("location") LOCATION,
        @JsonProperty("segmentPoint") SEGMENT_POINT,
        @JsonProperty("segment") SEGMENT,
        @JsonProperty("buddyBeacon") BUDDY_BEACON,
        @JsonProperty("offlineMap") OFFLINE_MAP
    }

    public abstract Type getType();

    // The builder's V is bounded by this class, so build() on the result yields the same payload
    // kind as the instance it came from.
    public abstract BaseBuilder<?, ? extends OtherSnippetData> newBuilder();

    // The base holds no state, so the builder argument is accepted only to keep every subclass
    // constructor going through a builder.
    protected OtherSnippetData(BaseBuilder<?, ?> builder) {}

    // Each constant maps to a builder with nothing set. The default branch stands for OFFLINE_MAP,
    // so any constant without its own case also yields an OfflineMapSnippetData. A null type
    // throws NullPointerException at the switch.
    static OtherSnippetData empty(Type type) {
        switch (type) {
            case LOCATION: return LocationSnippetData.builder().build();
            case SEGMENT_POINT: return SegmentPointSnippetData.builder().build();
            case SEGMENT: return SegmentSnippetData.builder().build();
            case BUDDY_BEACON: return BuddyBeaconSnippetData.builder().build();
            default: return OfflineMapSnippetData.builder().build();
        }
    }

    // Self-typed builder: T is the concrete builder, returned by self() so that setters keep their
    // type when chained, and V is the class build() produces.
    public abstract static class BaseBuilder<T extends BaseBuilder<T, V>, V extends OtherSnippetData> {

        protected BaseBuilder() {}

        /**
         * This is the hook for copy builders. The base has nothing to copy, so each subclass
         * builder copies its own fields after calling it.
         */
        protected BaseBuilder(OtherSnippetData original) {}

        public abstract V build();

        protected abstract T self();
    }
}
