/*
 * Holds the full detail of a track, adding to TrackSnippet the images, texts, coordinates, winter
 * flag, two GeoJson values, a TourPath, a bounding box and waypoints. Instances are made only
 * through the nested Builder, which Jackson also uses to deserialize via the JsonProperty setters.
 * newBuilder() copies the state out for edits and build() creates the new Track, while asSnippet()
 * returns the snippet type.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.geojson.GeoJson;
import com.zendelix.sdk.objects.geojson.edit.TourPath;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.Waypoint;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.TrackSnippet;
import com.zendelix.sdk.utils.CollectionUtils;
import java.util.ArrayList;
import java.util.List;

@JsonDeserialize(builder = Track.Builder.class)
public class Track extends TrackSnippet implements OoiDetailed {

    private final List<Image> mImages;
    private final Texts mTexts;
    private final List<CoordinatesItem> mCoordinates;
    private final boolean mIsWinter;
    private final GeoJson mGeoJson;
    /**
     * Kept separately from mGeoJson and read from its own "rawGeoJson" key. The two are set
     * independently, and nothing here derives one from the other.
     */
    private final GeoJson mRawGeoJson;
    private final TourPath mPath;
    private final BoundingBox mBbox;
    private final List<Waypoint> mWaypoints;

    @Override
    public List<Image> getImages() { return mImages; }
    @Override
    public Texts getTexts() { return mTexts; }
    @Override
    public List<CoordinatesItem> getCoordinates() { return mCoordinates; }
    /**
     * The "isWinter" key replaces the "winter" name that Jackson would give this boolean
     * is-getter, so it matches the builder setter.
     */
    @Override
    @JsonProperty("isWinter")
    public boolean isWinter() { return mIsWinter; }
    public GeoJson getGeoJson() { return mGeoJson; }
    public GeoJson getRawGeoJson() { return mRawGeoJson; }
    public TourPath getPath() { return mPath; }
    public BoundingBox getBbox() { return mBbox; }
    public List<Waypoint> getWaypoints() { return mWaypoints; }

    /**
     * Double dispatch: with this typed as Track, Java resolves the most specific handle overload
     * the action declares.
     */
    @Override
    public void apply(OoiDetailedAction action) { action.handle(this); }

    /**
     * Seeds TrackSnippet.Builder with this track and returns what it builds, an object of the
     * snippet type.
     */
    @Override
    public TrackSnippet asSnippet() { return new TrackSnippet.Builder(this).build(); }

    /**
     * Images, coordinates and waypoints pass through CollectionUtils.safeCopy. Texts, both GeoJson
     * values, the path and the bbox are assigned by reference and are shared with the builder.
     */
    private Track(Builder builder) {
        super(builder);
        mImages = CollectionUtils.safeCopy(builder.mImages);
        mTexts = builder.mTexts;
        mCoordinates = CollectionUtils.safeCopy(builder.mCoordinates);
        mIsWinter = builder.mIsWinter;
        mGeoJson = builder.mGeoJson;
        mRawGeoJson = builder.mRawGeoJson;
        mPath = builder.mPath;
        mBbox = builder.mBbox;
        mWaypoints = CollectionUtils.safeCopy(builder.mWaypoints);
    }

    public static Builder builder() { return new Builder(); }

    @Override
    public Builder newBuilder() { return new Builder(this); }

    /**
     * The base builder is parameterized with this Builder and Track so its setters return
     * Track.Builder; self() supplies that instance.
     */
    public static final class Builder extends TrackSnippet.TrackBaseBuilder<Builder, Track> implements OoiDetailedBuilder<Builder, Track> {

        private List<Image> mImages;
        private Texts mTexts;
        private List<CoordinatesItem> mCoordinates;
        private boolean mIsWinter;
        private GeoJson mGeoJson;
        private GeoJson mRawGeoJson;
        private TourPath mPath;
        private BoundingBox mBbox;
        private List<Waypoint> mWaypoints;

        /**
         * Sets the type to TRACK and starts an empty mutable image list so image edits work right
         * away. Coordinates and waypoints remain null until set.
         */
        public Builder() {
            type(OoiType.TRACK);
            mImages = new ArrayList<>();
        }

        /**
         * Takes original's values, passing the three lists through safeCopy and sharing the
         * remaining objects, so a newBuilder() edit starts from the same state.
         */
        public Builder(Track original) {
            super(original);
            mImages = CollectionUtils.safeCopy(original.mImages);
            mTexts = original.mTexts;
            mCoordinates = CollectionUtils.safeCopy(original.mCoordinates);
            mIsWinter = original.mIsWinter;
            mGeoJson = original.mGeoJson;
            mRawGeoJson = original.mRawGeoJson;
            mPath = original.mPath;
            mBbox = original.mBbox;
            mWaypoints = CollectionUtils.safeCopy(original.mWaypoints);
        }

        /**
         * Keeps the caller's list, and addImage and removeImage then modify that list.
         */
        @Override
        @JsonProperty("images") public Builder images(List<Image> images) { mImages = images; return this; }
        @Override
        @JsonProperty("texts") public Builder texts(Texts texts) { mTexts = texts; return this; }
        @Override
        @JsonProperty("coordinates") public Builder coordinates(List<CoordinatesItem> coordinates) { mCoordinates = coordinates; return this; }
        @Override
        @JsonProperty("isWinter") public Builder isWinter(boolean isWinter) { mIsWinter = isWinter; return this; }
        @JsonProperty("geoJson") public Builder geoJson(GeoJson geoJson) { mGeoJson = geoJson; return this; }
        /**
         * Independent of geoJson(...): setting one leaves the other untouched.
         */
        @JsonProperty("rawGeoJson") public Builder rawGeoJson(GeoJson rawGeoJson) { mRawGeoJson = rawGeoJson; return this; }
        @JsonProperty("path") public Builder path(TourPath path) { mPath = path; return this; }
        @JsonProperty("bbox") public Builder bbox(BoundingBox bbox) { mBbox = bbox; return this; }
        @JsonProperty("waypoints") public Builder waypoints(List<Waypoint> waypoints) { mWaypoints = waypoints; return this; }
        /**
         * Passes true for first.
         */
        @Override
        public Builder addImage(Image image) { return addImage(image, true); }

        @Override
        public Builder addImage(Image image, boolean first) { OoiUtils.addImage(mImages, image, first); return this; }

        @Override
        public Builder removeImage(Image image) { OoiUtils.removeImage(mImages, image); return this; }

        /**
         * Each call creates a new Track from the builder's current contents.
         */
        @Override
        public Track build() { return new Track(this); }

        @Override
        protected Builder self() { return this; }
    }
}
