/*
 * Suggestion subtype for content objects that adds an id, a subtitle and a BoundingBox to the base
 * fields. Suggestion maps six "type" names to this one class, so the type field, not the class,
 * tells a tour from a hut or a region. Visitors reach it through apply(), which calls
 * handle(OoiSuggestion).
 */
package com.zendelix.sdk.objects.search;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.BoundingBox;

@JsonDeserialize(builder = OoiSuggestion.Builder.class)
public class OoiSuggestion extends Suggestion {

    private final String mId;
    private final String mSubtitle;
    private final BoundingBox mBbox;

    public String getId() { return mId; }
    public String getSubtitle() { return mSubtitle; }
    public BoundingBox getBbox() { return mBbox; }

    @Override
    public void apply(ISuggestionAction action) { action.handle(this); }

    private OoiSuggestion(Builder builder) {
        super(builder);
        mId = builder.mId;
        mSubtitle = builder.mSubtitle;
        mBbox = builder.mBbox;
    }

    public static Builder builder() { return new Builder(); }

    @Override
    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder extends BaseBuilder<Builder, OoiSuggestion> {

        private String mId;
        private String mSubtitle;
        private BoundingBox mBbox;

        /**
         * TOUR is only the starting value for builders made in code; a parsed "poi", "hut" and so
         * on replaces it through the visible "type" property, so other kinds built by hand need an
         * explicit type() call.
         */
        public Builder() { super(Type.TOUR); }

        public Builder(OoiSuggestion original) {
            super(original);
            mId = original.mId;
            mSubtitle = original.mSubtitle;
            mBbox = original.mBbox;
        }

        @JsonProperty("id") public Builder id(String id) { mId = id; return this; }
        @JsonProperty("subtitle") public Builder subtitle(String subtitle) { mSubtitle = subtitle; return this; }
        @JsonProperty("bbox") public Builder bbox(BoundingBox bbox) { mBbox = bbox; return this; }

        @Override
        public OoiSuggestion build() { return new OoiSuggestion(this); }

        @Override
        protected Builder self() { return this; }
    }
}
