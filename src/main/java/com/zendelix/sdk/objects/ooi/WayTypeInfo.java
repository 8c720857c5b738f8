package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.utils.CollectionUtils;
import java.util.List;

@JsonDeserialize(builder = WayTypeInfo.Builder.class)
public class WayTypeInfo {

    private final List<Element> mElements;

    public List<Element> getElements() { return mElements; }

    private WayTypeInfo(Builder builder) {
        mElements = CollectionUtils.safeCopy(builder.mElements);
    }

    public static Builder builder() { return new Builder(); }

    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder {

        private List<Element> mElements;

        public Builder() {}

        public Builder(WayTypeInfo original) {
            mElements = CollectionUtils.safeCopy(original.mElements);
        }


        @JsonProperty("elements")
        public Builder elements(List<Element> elements) { mElements = elements; return this; }

        public WayTypeInfo build() { return new WayTypeInfo(this); }
    }
}
