/*
 * Holds two lists, Element entries and LegendEntry entries, read from JSON through the nested
 * Builder. The private constructor replaces a null builder list with a new empty ArrayList, so an
 * omitted key or a list the builder never set yields an empty list instead of null.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.utils.CollectionUtils;
import java.util.ArrayList;
import java.util.List;

@JsonDeserialize(builder = WayTypeInfo.Builder.class)
public class WayTypeInfo {

    private final List<Element> mElements;
    private final List<LegendEntry> mLegend;

    public List<Element> getElements() { return mElements; }
    public List<LegendEntry> getLegend() { return mLegend; }

    private WayTypeInfo(Builder builder) {
        // A non-null list goes through CollectionUtils.safeCopy; a null one becomes a fresh
        // ArrayList, so for JSON without elements getElements() returns a list of size 0.
        mElements = builder.mElements != null ? CollectionUtils.safeCopy(builder.mElements) : new ArrayList<>();
        mLegend = builder.mLegend != null ? CollectionUtils.safeCopy(builder.mLegend) : new ArrayList<>();
    }

    public static Builder builder() { return new Builder(); }

    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder {

        private List<Element> mElements;
        private List<LegendEntry> mLegend;

        public Builder() {}

        public Builder(WayTypeInfo original) {
            mElements = CollectionUtils.safeCopy(original.mElements);
            mLegend = CollectionUtils.safeCopy(original.mLegend);
        }

        @JsonProperty("elements") public Builder elements(List<Element> elements) { mElements = elements; return this; }
        @JsonProperty("legend") public Builder legend(List<LegendEntry> legend) { mLegend = legend; return this; }

        public WayTypeInfo build() { return new WayTypeInfo(this); }
    }
}
