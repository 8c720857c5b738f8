/*
 * Describes an overlay that can be drawn on a base map: its name, title, pro and paid-feature
 * markers, and the map styles on which it is switched on by default. Jackson builds it through the
 * nested Builder, and the constructor always stores a non-null style list, which
 * isDefaultActiveOnMapStyle depends on. BaseMapStyle lists supported overlays by the Name declared
 * here, and BaseMap.getOverlayWithName finds overlays by it.
 */
package com.zendelix.sdk.objects.project.map;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.utils.CollectionUtils;
import java.util.ArrayList;
import java.util.List;

@JsonDeserialize(builder = BaseMapOverlay.Builder.class)
public class BaseMapOverlay {

    private final BaseMapOverlay.Name mOverlayName;
    private final String mTitle;
    private final boolean mProFeature;
    private final PayFeature mPayFeature;
    private final List<BaseMapStyle.Name> mDefaultActiveOnMapStyles;

    public BaseMapOverlay.Name getOverlayName() { return mOverlayName; }
    public String getTitle() { return mTitle; }
    public boolean getProFeature() { return mProFeature; }
    public PayFeature getPayFeature() { return mPayFeature; }
    public List<BaseMapStyle.Name> getDefaultActiveOnMapStyles() { return mDefaultActiveOnMapStyles; }

    /**
     * Membership test on the style list. For a list [SUMMER, WINTER], WINTER gives true and
     * SATELLITE gives false. An overlay read without "defaultActiveOnMapStyles" has an empty list
     * and answers false for every style.
     */
    public boolean isDefaultActiveOnMapStyle(BaseMapStyle.Name styleName) { return mDefaultActiveOnMapStyles.contains(styleName); }

    public enum Name {
        @JsonProperty("buddyBeacon") BUDDY_BEACON,
        @JsonProperty("hillShading") HILL_SHADING,
        @JsonProperty("slopes") SLOPES;

        /**
         * Holds the Java constant name, for example "BUDDY_BEACON", not the JSON string
         * "buddyBeacon" from the annotation.
         */
        public final String mRawValue = name();
    }

    private BaseMapOverlay(Builder builder) {
        mOverlayName = builder.mOverlayName;
        mTitle = builder.mTitle;
        mProFeature = builder.mProFeature;
        mPayFeature = builder.mPayFeature;
        // Null becomes an empty ArrayList, so the contains call in isDefaultActiveOnMapStyle never
        // runs on a null list.
        mDefaultActiveOnMapStyles = builder.mDefaultActiveOnMapStyles != null ? CollectionUtils.safeCopy(builder.mDefaultActiveOnMapStyles) : new ArrayList<>();
    }

    public static Builder builder() { return new Builder(); }

    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder {

        private BaseMapOverlay.Name mOverlayName;
        private String mTitle;
        private boolean mProFeature;
        private PayFeature mPayFeature;
        private List<BaseMapStyle.Name> mDefaultActiveOnMapStyles;

        public Builder() {}

        public Builder(BaseMapOverlay original) {
            mOverlayName = original.mOverlayName;
            mTitle = original.mTitle;
            mProFeature = original.mProFeature;
            mPayFeature = original.mPayFeature;
            // The original's list is non-null, because the constructor always stores one.
            mDefaultActiveOnMapStyles = CollectionUtils.safeCopy(original.mDefaultActiveOnMapStyles);
        }

        @JsonProperty("overlayName") public Builder overlayName(BaseMapOverlay.Name overlayName) { mOverlayName = overlayName; return this; }
        @JsonProperty("title") public Builder title(String title) { mTitle = title; return this; }
        @JsonProperty("proFeature") public Builder proFeature(boolean proFeature) { mProFeature = proFeature; return this; }
        @JsonProperty("payFeature") public Builder payFeature(PayFeature payFeature) { mPayFeature = payFeature; return this; }
        @JsonProperty("defaultActiveOnMapStyles") public Builder defaultActiveOnMapStyles(List<BaseMapStyle.Name> defaultActiveOnMapStyles) { mDefaultActiveOnMapStyles = defaultActiveOnMapStyles; return this; }

        public BaseMapOverlay build() { return new BaseMapOverlay(this); }
    }
}
