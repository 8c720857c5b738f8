/*
 * Base for type-ahead suggestions: Jackson reads the "type" property, picks the subclass from the
 * subtype table and deserializes it through that subclass's Builder. Every builder extends
 * BaseBuilder, which holds the shared type, title and point and returns the concrete builder via
 * self(), so chained calls keep the subtype. Callers branch on the concrete class by passing an
 * ISuggestionAction to apply().
 */
package com.zendelix.sdk.objects.search;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.Validatable;

/**
 * A type-ahead suggestion. Jackson picks the class from "type": a search term, a place, a
 * coordinate or a content object (tour, poi, hut, lodging, skiresort, region).
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type", visible = true)
@JsonSubTypes({
    // EXISTING_PROPERTY with visible=true leaves "type" in the data, so the builder's type()
    // setter also receives it and the enum constant matches the name used here.
    @JsonSubTypes.Type(value = SearchSuggestion.class, name = "search"),
    @JsonSubTypes.Type(value = LocationSuggestion.class, name = "location"),
    @JsonSubTypes.Type(value = CoordinateSuggestion.class, name = "coordinate"),
    @JsonSubTypes.Type(value = OoiSuggestion.class, names = {"tour", "poi", "hut", "lodging", "skiresort", "region"})
})
public abstract class Suggestion implements Validatable {

    // The JSON names match the subtype names above, so any value that selects a class also parses
    // as one of these constants.
    public enum Type {
        @JsonProperty("search") SEARCH,
        @JsonProperty("location") LOCATION,
        @JsonProperty("coordinate") COORDINATE,
        @JsonProperty("tour") TOUR,
        @JsonProperty("poi") POI,
        @JsonProperty("hut") HUT,
        @JsonProperty("lodging") LODGING,
        @JsonProperty("skiresort") SKIRESORT,
        @JsonProperty("region") REGION
    }

    private final Type mType;
    private final String mTitle;
    private final ApiLocation mPoint;

    public Type getType() { return mType; }
    public String getTitle() { return mTitle; }
    public ApiLocation getPoint() { return mPoint; }

    /**
     * A suggestion needs a title, and all but a search term a point.
     */
    @Override
    public boolean isValid() {
        // Example: type LOCATION with a title but no point gives false; type SEARCH with a title
        // and no point gives true; a null type gives false even when the other fields are set.
        return mType != null && mTitle != null && (mType == Type.SEARCH || mPoint != null);
    }

    public abstract void apply(ISuggestionAction action);

    public abstract BaseBuilder<?, ? extends Suggestion> newBuilder();

    protected Suggestion(BaseBuilder<?, ?> builder) {
        mType = builder.mType;
        mTitle = builder.mTitle;
        mPoint = builder.mPoint;
    }

    public abstract static class BaseBuilder<T extends BaseBuilder<T, V>, V extends Suggestion> {

        private Type mType;
        private String mTitle;
        private ApiLocation mPoint;

        protected BaseBuilder(Type type) { mType = type; }

        /**
         * Copies all three base fields, so a subclass copy constructor only has to add its own.
         */
        protected BaseBuilder(Suggestion original) {
            mType = original.mType;
            mTitle = original.mTitle;
            mPoint = original.mPoint;
        }

        @JsonProperty("type")
        public T type(Type type) { mType = type; return self(); }

        @JsonProperty("title")
        public T title(String title) { mTitle = title; return self(); }

        @JsonProperty("point")
        public T point(ApiLocation point) { mPoint = point; return self(); }

        public abstract V build();

        protected abstract T self();
    }
}
