/*
 * Immutable value object that adds a title to whatever IdObject already carries. It is created
 * only through the nested Builder, which Jackson also uses to read JSON, so the "title" field and
 * any inherited fields pass through the builder into the private constructor. newBuilder loads an
 * existing object back into a fresh builder, so a changed copy can be built while the original
 * stays as it is.
 */
package com.zendelix.sdk.objects.platformdata;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;

@JsonDeserialize(builder = PlatformDataObject.Builder.class)
public class PlatformDataObject extends IdObject {

    private final String mTitle;

    public String getTitle() { return mTitle; }

    private PlatformDataObject(Builder builder) {
        super(builder);
        mTitle = builder.mTitle;
    }

    public static Builder builder() { return new Builder(); }

    @Override
    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder extends BaseBuilder<Builder, PlatformDataObject> {

        private String mTitle;

        public Builder() {}

        public Builder(PlatformDataObject original) {
            super(original);
            mTitle = original.mTitle;
        }

        @JsonProperty("title") public Builder title(String title) { mTitle = title; return this; }

        @Override
        public PlatformDataObject build() { return new PlatformDataObject(this); }

        @Override
        protected Builder self() { return this; }
    }
}
