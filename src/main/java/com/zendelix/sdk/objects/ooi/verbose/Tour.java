/*
 * Holds the full detail of a tour: on top of TourSnippet it adds images, texts, coordinates and a
 * winter flag, plus geometry (GeoJson, TourPath, bounding box), way type info, waypoints,
 * difficulties, client edit data, season, winter info, exposition and tag properties. Only the
 * nested Builder constructs a Tour, and Jackson deserializes through that Builder's JsonProperty
 * setters. newBuilder() moves the state back into a builder for edits, and asSnippet() yields the
 * snippet type. The properties list is the one field the constructor replaces when it is missing,
 * so getProperties() never returns null.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.geojson.GeoJson;
import com.zendelix.sdk.objects.geojson.edit.TourPath;
import com.zendelix.sdk.objects.ooi.ClientEdit;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.Difficulty;
import com.zendelix.sdk.objects.ooi.Exposition;
import com.zendelix.sdk.objects.ooi.Season;
import com.zendelix.sdk.objects.ooi.Tag;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.WayTypeInfo;
import com.zendelix.sdk.objects.ooi.Waypoint;
import com.zendelix.sdk.objects.ooi.WinterInfo;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.TourSnippet;
import com.zendelix.sdk.utils.CollectionUtils;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@JsonDeserialize(builder = Tour.Builder.class)
public class Tour extends TourSnippet implements OoiDetailed {

    private final List<Image> mImages;
    private final Texts mTexts;
    private final List<CoordinatesItem> mCoordinates;
    private final boolean mIsWinter;
    private final GeoJson mGeoJson;
    private final TourPath mPath;
    private final BoundingBox mBbox;
    private final WayTypeInfo mWayTypeInfo;
    private final List<Waypoint> mWaypoints;
    private final List<Difficulty> mDifficulties;
    private final ClientEdit mClientEdit;
    private final Season mSeason;
    private final WinterInfo mWinterInfo;
    private final Set<Exposition> mExposition;
    /**
     * Never null after construction, because a missing builder value becomes an empty list.
     */
    private final List<Tag> mProperties;

    @Override
    public List<Image> getImages() { return mImages; }
    @Override
    public Texts getTexts() { return mTexts; }
    @Override
    public List<CoordinatesItem> getCoordinates() { return mCoordinates; }
    /**
     * Jackson would name this boolean is-getter "winter" by default. The explicit "isWinter"
     * matches the builder setter, so a round trip keeps the flag.
     */
    @Override
    @JsonProperty("isWinter")
    public boolean isWinter() { return mIsWinter; }
    public GeoJson getGeoJson() { return mGeoJson; }
    public TourPath getPath() { return mPath; }
    public BoundingBox getBbox() { return mBbox; }
    public WayTypeInfo getWayTypeInfo() { return mWayTypeInfo; }
    public List<Waypoint> getWaypoints() { return mWaypoints; }
    public List<Difficulty> getDifficulties() { return mDifficulties; }
    public ClientEdit getClientEdit() { return mClientEdit; }
    public Season getSeason() { return mSeason; }
    public WinterInfo getWinterInfo() { return mWinterInfo; }
    public Set<Exposition> getExposition() { return mExposition; }
    public List<Tag> getProperties() { return mProperties; }

    /**
     * This is typed Tour at the call, so Java selects the most specific handle overload the action
     * offers.
     */
    @Override
    public void apply(OoiDetailedAction action) { action.handle(this); }

    /**
     * Seeds TourSnippet.Builder with this tour and builds it, so the result is of the snippet
     * type.
     */
    @Override
    public TourSnippet asSnippet() { return new TourSnippet.Builder(this).build(); }

    /**
     * Images, coordinates, waypoints and difficulties pass through CollectionUtils.safeCopy.
     * GeoJson, path, bbox, way type info, client edit, season and winter info are assigned by
     * reference and so are shared with the builder.
     */
    private Tour(Builder builder) {
        super(builder);
        mImages = CollectionUtils.safeCopy(builder.mImages);
        mTexts = builder.mTexts;
        mCoordinates = CollectionUtils.safeCopy(builder.mCoordinates);
        mIsWinter = builder.mIsWinter;
        mGeoJson = builder.mGeoJson;
        mPath = builder.mPath;
        mBbox = builder.mBbox;
        mWayTypeInfo = builder.mWayTypeInfo;
        mWaypoints = CollectionUtils.safeCopy(builder.mWaypoints);
        mDifficulties = CollectionUtils.safeCopy(builder.mDifficulties);
        mClientEdit = builder.mClientEdit;
        mSeason = builder.mSeason;
        mWinterInfo = builder.mWinterInfo;
        // The exposition set is assigned as is, with no safeCopy, so the Tour and the builder hold
        // the same Set.
        mExposition = builder.mExposition;
        // Example: a builder on which properties(...) was never called has mProperties null, so
        // the Tour gets a new empty ArrayList. A builder given a list gets the safeCopy of it.
        mProperties = builder.mProperties != null ? CollectionUtils.safeCopy(builder.mProperties) : new ArrayList<>();
    }

    public static Builder builder() { return new Builder(); }

    @Override
    public Builder newBuilder() { return new Builder(this); }

    /**
     * The base builder is parameterized with this Builder and Tour so inherited setters return
     * Tour.Builder; self() supplies the typed instance.
     */
    public static final class Builder extends TourSnippet.TourBaseBuilder<Builder, Tour> implements OoiDetailedBuilder<Builder, Tour> {

        private List<Image> mImages;
        private Texts mTexts;
        private List<CoordinatesItem> mCoordinates;
        private boolean mIsWinter;
        private GeoJson mGeoJson;
        private TourPath mPath;
        private BoundingBox mBbox;
        private WayTypeInfo mWayTypeInfo;
        private List<Waypoint> mWaypoints;
        private List<Difficulty> mDifficulties;
        private ClientEdit mClientEdit;
        private Season mSeason;
        private WinterInfo mWinterInfo;
        private Set<Exposition> mExposition;
        private List<Tag> mProperties;

        /**
         * Sets the type to TOUR and starts an empty mutable image list. All other collections,
         * including properties, stay null until set, and build() turns a null properties value
         * into an empty list.
         */
        public Builder() {
            type(OoiType.TOUR);
            mImages = new ArrayList<>();
        }

        /**
         * Takes every field from original. Lists go through safeCopy, while exposition and the
         * non-list objects are shared by reference.
         */
        public Builder(Tour original) {
            super(original);
            mImages = CollectionUtils.safeCopy(original.mImages);
            mTexts = original.mTexts;
            mCoordinates = CollectionUtils.safeCopy(original.mCoordinates);
            mIsWinter = original.mIsWinter;
            mGeoJson = original.mGeoJson;
            mPath = original.mPath;
            mBbox = original.mBbox;
            mWayTypeInfo = original.mWayTypeInfo;
            mWaypoints = CollectionUtils.safeCopy(original.mWaypoints);
            mDifficulties = CollectionUtils.safeCopy(original.mDifficulties);
            mClientEdit = original.mClientEdit;
            mSeason = original.mSeason;
            mWinterInfo = original.mWinterInfo;
            mExposition = original.mExposition;
            // original.mProperties is never null for a built Tour, so this copy always has a list
            // to work from.
            mProperties = CollectionUtils.safeCopy(original.mProperties);
        }

        /**
         * The caller's list becomes the working image list, so addImage and removeImage change
         * that list in place.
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
        @JsonProperty("path") public Builder path(TourPath path) { mPath = path; return this; }
        @JsonProperty("bbox") public Builder bbox(BoundingBox bbox) { mBbox = bbox; return this; }
        @JsonProperty("wayTypeInfo") public Builder wayTypeInfo(WayTypeInfo wayTypeInfo) { mWayTypeInfo = wayTypeInfo; return this; }
        @JsonProperty("waypoints") public Builder waypoints(List<Waypoint> waypoints) { mWaypoints = waypoints; return this; }
        @JsonProperty("difficulties") public Builder difficulties(List<Difficulty> difficulties) { mDifficulties = difficulties; return this; }
        @JsonProperty("clientEdit") public Builder clientEdit(ClientEdit clientEdit) { mClientEdit = clientEdit; return this; }
        @JsonProperty("season") public Builder season(Season season) { mSeason = season; return this; }
        @JsonProperty("winterInfo") public Builder winterInfo(WinterInfo winterInfo) { mWinterInfo = winterInfo; return this; }
        /**
         * Stores the set itself, and build() passes it to the Tour unchanged.
         */
        @JsonProperty("exposition") public Builder exposition(Set<Exposition> exposition) { mExposition = exposition; return this; }
        /**
         * null is accepted here and becomes an empty list at build().
         */
        @JsonProperty("properties") public Builder properties(List<Tag> properties) { mProperties = properties; return this; }
        /**
         * Always passes true for first.
         */
        @Override
        public Builder addImage(Image image) { return addImage(image, true); }

        @Override
        public Builder addImage(Image image, boolean first) { OoiUtils.addImage(mImages, image, first); return this; }

        @Override
        public Builder removeImage(Image image) { OoiUtils.removeImage(mImages, image); return this; }

        /**
         * Each call builds a separate Tour from the builder's current state.
         */
        @Override
        public Tour build() { return new Tour(this); }

        /**
         * Lets the generic base builder return this concrete Builder from chained setters.
         */
        @Override
        protected Builder self() { return this; }
    }
}
