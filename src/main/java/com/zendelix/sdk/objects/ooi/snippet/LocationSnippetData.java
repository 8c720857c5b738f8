/*
 * Carries the location payload of an other-type snippet: an address and a list of coordinate
 * items. It can only be built through its final Builder, because the constructor is private. Its
 * kind is fixed by getType() rather than stored, so no JSON field can change it.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.Address;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.utils.CollectionUtils;
import java.util.List;

@JsonDeserialize(builder = LocationSnippetData.Builder.class)
public class LocationSnippetData extends OtherSnippetData {

    private final Address mAddress;
    private final List<CoordinatesItem> mCoordinateItems;

    public Address getAddress() { return mAddress; }
    public List<CoordinatesItem> getCoordinateItems() { return mCoordinateItems; }

    @Override
    public Type getType() { return Type.LOCATION; }

    private LocationSnippetData(Builder builder) {
        super(builder);
        mAddress = builder.mAddress;
        // The list goes through CollectionUtils.safeCopy here and in the copying builder, but not
        // in the setter. So the list given to coordinateItems() is held as passed until build().
        mCoordinateItems = CollectionUtils.safeCopy(builder.mCoordinateItems);
    }

    public static Builder builder() { return new Builder(); }

    @Override
    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder extends BaseBuilder<Builder, LocationSnippetData> {

        private Address mAddress;
        private List<CoordinatesItem> mCoordinateItems;

        public Builder() {}

        public Builder(LocationSnippetData original) {
            super(original);
            mAddress = original.mAddress;
            mCoordinateItems = CollectionUtils.safeCopy(original.mCoordinateItems);
        }

        @JsonProperty("address") public Builder address(Address address) { mAddress = address; return this; }
        @JsonProperty("coordinateItems") public Builder coordinateItems(List<CoordinatesItem> coordinateItems) { mCoordinateItems = coordinateItems; return this; }

        @Override
        public LocationSnippetData build() { return new LocationSnippetData(this); }

        /**
         * Lets setters inherited from BaseBuilder return this concrete type.
         */
        @Override
        protected Builder self() { return this; }
    }
}
