/*
 * Describes one visual style of a base map: its name, title, URL, pro marker, preselection flag
 * and the overlays it supports, listed by BaseMapOverlay.Name. BaseMap holds a list of these and
 * finds one through getStyleWithName by comparing the Name constants declared here. Jackson builds
 * instances through the nested Builder, and the constructor turns a missing overlay list into an
 * empty one.
 */
package com.zendelix.sdk.objects.project.map;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.utils.CollectionUtils;
import java.util.ArrayList;
import java.util.List;

@JsonDeserialize(builder = BaseMapStyle.Builder.class)
public class BaseMapStyle {

    private final BaseMapStyle.Name mStyleName;
    private final String mTitle;
    private final String mUrl;
    private final boolean mProFeature;
    private final boolean mIsPreselected;
    private final List<BaseMapOverlay.Name> mOverlays;

    public BaseMapStyle.Name getStyleName() { return mStyleName; }
    public String getTitle() { return mTitle; }
    public String getUrl() { return mUrl; }
    public boolean getProFeature() { return mProFeature; }
    /**
     * Makes Jackson use the JSON name "isPreselected" instead of its default "preselected" for an
     * is-prefixed getter, which matches the builder property.
     */
    @JsonProperty("isPreselected")
    public boolean isPreselected() { return mIsPreselected; }
    /**
     * Holds names only. BaseMap.getOverlayWithName turns each name into the BaseMapOverlay the map
     * holds, or null when the map has no overlay with that name.
     */
    public List<BaseMapOverlay.Name> getOverlays() { return mOverlays; }

    public enum Name {
        @JsonProperty("summer") SUMMER,
        @JsonProperty("winter") WINTER,
        @JsonProperty("satellite") SATELLITE;

        /**
         * Holds the Java constant name, for example "SATELLITE", not the annotated JSON value
         * "satellite".
         */
        public final String mRawValue = name();
    }

    private BaseMapStyle(Builder builder) {
        mStyleName = builder.mStyleName;
        mTitle = builder.mTitle;
        mUrl = builder.mUrl;
        mProFeature = builder.mProFeature;
        mIsPreselected = builder.mIsPreselected;
        // An absent "overlays" field leaves the builder list null, which becomes an empty
        // ArrayList so getOverlays never returns null.
        mOverlays = builder.mOverlays != null ? CollectionUtils.safeCopy(builder.mOverlays) : new ArrayList<>();
    }

    public static Builder builder() { return new Builder(); }

    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder {

        private BaseMapStyle.Name mStyleName;
        private String mTitle;
        private String mUrl;
        private boolean mProFeature;
        private boolean mIsPreselected;
        private List<BaseMapOverlay.Name> mOverlays;

        public Builder() {}

        public Builder(BaseMapStyle original) {
            mStyleName = original.mStyleName;
            mTitle = original.mTitle;
            mUrl = original.mUrl;
            mProFeature = original.mProFeature;
            mIsPreselected = original.mIsPreselected;
            // The original's list is non-null here, because the constructor never stores null.
            mOverlays = CollectionUtils.safeCopy(original.mOverlays);
        }

        @JsonProperty("styleName") public Builder styleName(BaseMapStyle.Name styleName) { mStyleName = styleName; return this; }
        @JsonProperty("title") public Builder title(String title) { mTitle = title; return this; }
        @JsonProperty("url") public Builder url(String url) { mUrl = url; return this; }
        @JsonProperty("proFeature") public Builder proFeature(boolean proFeature) { mProFeature = proFeature; return this; }
        @JsonProperty("isPreselected") public Builder isPreselected(boolean isPreselected) { mIsPreselected = isPreselected; return this; }
        @JsonProperty("overlays") public Builder overlays(List<BaseMapOverlay.Name> overlays) { mOverlays = overlays; return this; }

        public BaseMapStyle build() { return new BaseMapStyle(this); }
    }
}
