/*
 * Immutable detailed form of a facility: beyond FacilitySnippet's fields it holds images, texts,
 * coordinates, a winter flag, a location number, activity categories, signpost info and a list of
 * Document objects. Jackson, builder() or newBuilder() fill a Builder that build() turns into a
 * new instance. The builder also edits the document list in place of a setter: addDocument first
 * removes any entry with the new document's id, then inserts at the front or back, and
 * removeDocument works on a fresh copy of the list. After construction the activities and
 * documents lists are never null.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.SignpostInfo;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.FacilitySnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.CollectionUtils;
import java.util.ArrayList;
import java.util.List;

@JsonDeserialize(builder = Facility.Builder.class)
public class Facility extends FacilitySnippet implements OoiDetailed {

    private final List<Image> mImages;
    private final Texts mTexts;
    private final List<CoordinatesItem> mCoordinates;
    private final boolean mIsWinter;
    private final String mLocationNumber;
    /**
     * Never null once built: the constructor turns a missing list into an empty one.
     */
    private final List<Category> mActivities;
    private final SignpostInfo mSignpostInfo;
    /**
     * Never null once built, for the same reason as mActivities; entries are full Document
     * objects, not snippets.
     */
    private final List<Document> mDocuments;

    @Override
    public List<Image> getImages() { return mImages; }
    @Override
    public Texts getTexts() { return mTexts; }
    @Override
    public List<CoordinatesItem> getCoordinates() { return mCoordinates; }
    @Override
    @JsonProperty("isWinter")
    public boolean isWinter() { return mIsWinter; }
    public String getLocationNumber() { return mLocationNumber; }
    public List<Category> getActivities() { return mActivities; }
    public SignpostInfo getSignpostInfo() { return mSignpostInfo; }
    public List<Document> getDocuments() { return mDocuments; }

    @Override
    public void apply(OoiDetailedAction action) { action.handle(this); }

    @Override
    public FacilitySnippet asSnippet() { return new FacilitySnippet.Builder(this).build(); }

    private Facility(Builder builder) {
        super(builder);
        mImages = CollectionUtils.safeCopy(builder.mImages);
        mTexts = builder.mTexts;
        mCoordinates = CollectionUtils.safeCopy(builder.mCoordinates);
        mIsWinter = builder.mIsWinter;
        mLocationNumber = builder.mLocationNumber;
        // The null check gives callers an empty list instead of null when JSON had no activities
        // key; images and coordinates get no such fallback here.
        mActivities = builder.mActivities != null ? CollectionUtils.safeCopy(builder.mActivities) : new ArrayList<>();
        mSignpostInfo = builder.mSignpostInfo;
        mDocuments = builder.mDocuments != null ? CollectionUtils.safeCopy(builder.mDocuments) : new ArrayList<>();
    }

    public static Builder builder() { return new Builder(); }

    @Override
    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder extends FacilitySnippet.FacilityBaseBuilder<Builder, Facility> implements OoiDetailedBuilder<Builder, Facility> {

        private List<Image> mImages;
        private Texts mTexts;
        private List<CoordinatesItem> mCoordinates;
        private boolean mIsWinter;
        private String mLocationNumber;
        private List<Category> mActivities;
        private SignpostInfo mSignpostInfo;
        private List<Document> mDocuments;

        public Builder() {
            type(OoiType.FACILITY);
            mImages = new ArrayList<>();
        }

        /**
         * Copies the two lists through safeCopy, so edits made with addDocument or removeDocument
         * start from the copied list.
         */
        public Builder(Facility original) {
            super(original);
            mImages = CollectionUtils.safeCopy(original.mImages);
            mTexts = original.mTexts;
            mCoordinates = CollectionUtils.safeCopy(original.mCoordinates);
            mIsWinter = original.mIsWinter;
            mLocationNumber = original.mLocationNumber;
            mActivities = CollectionUtils.safeCopy(original.mActivities);
            mSignpostInfo = original.mSignpostInfo;
            mDocuments = CollectionUtils.safeCopy(original.mDocuments);
        }

        @Override
        @JsonProperty("images") public Builder images(List<Image> images) { mImages = images; return this; }
        @Override
        @JsonProperty("texts") public Builder texts(Texts texts) { mTexts = texts; return this; }
        @Override
        @JsonProperty("coordinates") public Builder coordinates(List<CoordinatesItem> coordinates) { mCoordinates = coordinates; return this; }
        @Override
        @JsonProperty("isWinter") public Builder isWinter(boolean isWinter) { mIsWinter = isWinter; return this; }
        @JsonProperty("locationNumber") public Builder locationNumber(String locationNumber) { mLocationNumber = locationNumber; return this; }
        @JsonProperty("activities") public Builder activities(List<Category> activities) { mActivities = activities; return this; }
        @JsonProperty("signpostInfo") public Builder signpostInfo(SignpostInfo signpostInfo) { mSignpostInfo = signpostInfo; return this; }
        @JsonProperty("documents") public Builder documents(List<Document> documents) { mDocuments = documents; return this; }

        /** Adds the document (first or last), in place of one with the same id. */
        public Builder addDocument(Document document, boolean first) {
            // Removing first makes add a replace: with documents [A(id 1), B(id 2)],
            // addDocument(B2 with id 2, true) removes B, leaving [A], then inserts B2 at index 0,
            // giving [B2, A].
            removeDocument(document);
            // The list may still be null here, since the no-argument constructor leaves it unset
            // and removeDocument skips a null list.
            if (mDocuments == null) mDocuments = new ArrayList<>();
            // Index 0 puts it at the front; size() appends it, so with two entries the index is 2.
            mDocuments.add(first ? 0 : mDocuments.size(), document);
            return this;
        }

        public Builder removeDocument(Document document) {
            if (mDocuments != null) {
                // Copies before removing, so the list given to documents() or copied from the
                // original is not changed, and an unmodifiable list still works.
                mDocuments = new ArrayList<>(mDocuments);
                // Matches only entries whose id is non-null and equal to the given document's id;
                // a document with a null id removes nothing, so addDocument can hold several such
                // documents.
                mDocuments.removeIf(d -> d.getId() != null && d.getId().equals(document.getId()));
            }
            return this;
        }
        @Override
        public Builder addImage(Image image) { return addImage(image, true); }

        @Override
        public Builder addImage(Image image, boolean first) { OoiUtils.addImage(mImages, image, first); return this; }

        @Override
        public Builder removeImage(Image image) { OoiUtils.removeImage(mImages, image); return this; }

        @Override
        public Facility build() { return new Facility(this); }

        @Override
        protected Builder self() { return this; }
    }
}
