/*
 * Describes one selectable base map: its display texts, whether it is a pro or paid feature,
 * whether it starts preselected, and the map styles, overlays and royalty entries it offers.
 * Jackson reads JSON through the nested Builder. The private constructor turns each missing list
 * into an empty one, so getStyleWithName and getOverlayWithName can loop without null checks.
 * newBuilder copies an instance back into a builder, so a modified copy can be built.
 */
package com.zendelix.sdk.objects.project.map;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.utils.CollectionUtils;
import java.util.ArrayList;
import java.util.List;

@JsonDeserialize(builder = BaseMap.Builder.class)
public class BaseMap {

    private final String mName;
    private final String mTitle;
    private final String mSubtitle;
    private final String mHelpKey;
    /**
     * Both boolean flags are primitives, so they default to false when the JSON omits "proFeature"
     * or "isPreselected", because the builder fields start at false.
     */
    private final boolean mProFeature;
    private final PayFeature mPayFeature;
    private final boolean mIsPreselected;
    private final List<BaseMapStyle> mStyles;
    private final List<BaseMapOverlay> mOverlays;
    private final List<MapRoyalty> mMapRoyalties;

    public String getName() { return mName; }
    public String getTitle() { return mTitle; }
    public String getSubtitle() { return mSubtitle; }
    public String getHelpKey() { return mHelpKey; }
    public boolean getProFeature() { return mProFeature; }
    public PayFeature getPayFeature() { return mPayFeature; }
    /**
     * Without this annotation Jackson would write the is-prefixed getter as "preselected". The
     * annotation keeps the output under the same "isPreselected" name the builder reads.
     */
    @JsonProperty("isPreselected")
    public boolean isPreselected() { return mIsPreselected; }
    public List<BaseMapStyle> getStyles() { return mStyles; }
    public List<BaseMapOverlay> getOverlays() { return mOverlays; }
    public List<MapRoyalty> getMapRoyalties() { return mMapRoyalties; }

    /**
     * Linear scan that returns the first style whose name matches; == is an exact test for enum
     * constants. It returns null when nothing matches, so for styles [SUMMER, WINTER] a request
     * for SATELLITE yields null. A null argument matches the first style whose name is null. If
     * two styles share a name, the one earlier in the list wins.
     */
    public BaseMapStyle getStyleWithName(BaseMapStyle.Name name) {
        for (BaseMapStyle style : mStyles) {
            if (style.getStyleName() == name) {
                return style;
            }
        }
        return null;
    }

    /**
     * Same scan over the overlays: the first overlay with an identical Name wins. It returns null
     * when the map lists no such overlay, for example when overlays came from JSON without an
     * "overlays" field and are therefore empty.
     */
    public BaseMapOverlay getOverlayWithName(BaseMapOverlay.Name name) {
        for (BaseMapOverlay overlay : mOverlays) {
            if (overlay.getOverlayName() == name) {
                return overlay;
            }
        }
        return null;
    }

    private BaseMap(Builder builder) {
        mName = builder.mName;
        mTitle = builder.mTitle;
        mSubtitle = builder.mSubtitle;
        mHelpKey = builder.mHelpKey;
        mProFeature = builder.mProFeature;
        mPayFeature = builder.mPayFeature;
        mIsPreselected = builder.mIsPreselected;
        // Each list is null in the builder when its JSON field is absent. Replacing null with an
        // empty ArrayList keeps the lookup loops above from throwing; other lists go through
        // CollectionUtils.safeCopy.
        mStyles = builder.mStyles != null ? CollectionUtils.safeCopy(builder.mStyles) : new ArrayList<>();
        mOverlays = builder.mOverlays != null ? CollectionUtils.safeCopy(builder.mOverlays) : new ArrayList<>();
        mMapRoyalties = builder.mMapRoyalties != null ? CollectionUtils.safeCopy(builder.mMapRoyalties) : new ArrayList<>();
    }

    public static Builder builder() { return new Builder(); }

    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder {

        private String mName;
        private String mTitle;
        private String mSubtitle;
        private String mHelpKey;
        private boolean mProFeature;
        private PayFeature mPayFeature;
        private boolean mIsPreselected;
        private List<BaseMapStyle> mStyles;
        private List<BaseMapOverlay> mOverlays;
        private List<MapRoyalty> mMapRoyalties;

        public Builder() {}

        /**
         * The original's lists are never null, because the constructor replaces null with empty
         * lists, so safeCopy always receives a list here.
         */
        public Builder(BaseMap original) {
            mName = original.mName;
            mTitle = original.mTitle;
            mSubtitle = original.mSubtitle;
            mHelpKey = original.mHelpKey;
            mProFeature = original.mProFeature;
            mPayFeature = original.mPayFeature;
            mIsPreselected = original.mIsPreselected;
            mStyles = CollectionUtils.safeCopy(original.mStyles);
            mOverlays = CollectionUtils.safeCopy(original.mOverlays);
            mMapRoyalties = CollectionUtils.safeCopy(original.mMapRoyalties);
        }

        @JsonProperty("name") public Builder name(String name) { mName = name; return this; }
        @JsonProperty("title") public Builder title(String title) { mTitle = title; return this; }
        @JsonProperty("subtitle") public Builder subtitle(String subtitle) { mSubtitle = subtitle; return this; }
        @JsonProperty("helpKey") public Builder helpKey(String helpKey) { mHelpKey = helpKey; return this; }
        @JsonProperty("proFeature") public Builder proFeature(boolean proFeature) { mProFeature = proFeature; return this; }
        @JsonProperty("payFeature") public Builder payFeature(PayFeature payFeature) { mPayFeature = payFeature; return this; }
        @JsonProperty("isPreselected") public Builder isPreselected(boolean isPreselected) { mIsPreselected = isPreselected; return this; }
        @JsonProperty("styles") public Builder styles(List<BaseMapStyle> styles) { mStyles = styles; return this; }
        @JsonProperty("overlays") public Builder overlays(List<BaseMapOverlay> overlays) { mOverlays = overlays; return this; }
        @JsonProperty("mapRoyalties") public Builder mapRoyalties(List<MapRoyalty> mapRoyalties) { mMapRoyalties = mapRoyalties; return this; }

        public BaseMap build() { return new BaseMap(this); }
    }
}
