/*
 * Holds a project's CMS settings, which here are the points of sale it offers. Jackson
 * deserializes it through the nested Builder, and the constructor replaces a missing list with an
 * empty one, so getPointsOfSale on a built object never returns null.
 */
package com.zendelix.sdk.objects.project;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.utils.CollectionUtils;
import java.util.ArrayList;
import java.util.List;

@JsonDeserialize(builder = CmsProjectSettings.Builder.class)
public class CmsProjectSettings {

    private final List<CmsProjectSettings.PointOfSale> mPointsOfSale;

    public List<CmsProjectSettings.PointOfSale> getPointsOfSale() { return mPointsOfSale; }

    /**
     * Each constant maps to its lower-case JSON string, "premium" or "pro".
     */
    public enum PointOfSale {
        @JsonProperty("premium") PREMIUM,
        @JsonProperty("pro") PRO
    }

    private CmsProjectSettings(Builder builder) {
        // The builder list is null when "pointsOfSale" is absent from the JSON or was never set,
        // and then becomes an empty ArrayList. Any other list is passed through
        // CollectionUtils.safeCopy.
        mPointsOfSale = builder.mPointsOfSale != null ? CollectionUtils.safeCopy(builder.mPointsOfSale) : new ArrayList<>();
    }

    public static Builder builder() { return new Builder(); }

    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder {

        private List<CmsProjectSettings.PointOfSale> mPointsOfSale;

        public Builder() {}

        public Builder(CmsProjectSettings original) {
            // The original's list is never null here, because the constructor has already replaced
            // null with an empty list.
            mPointsOfSale = CollectionUtils.safeCopy(original.mPointsOfSale);
        }

        @JsonProperty("pointsOfSale") public Builder pointsOfSale(List<CmsProjectSettings.PointOfSale> pointsOfSale) { mPointsOfSale = pointsOfSale; return this; }

        public CmsProjectSettings build() { return new CmsProjectSettings(this); }
    }
}
