/*
 * Detailed form of an avalanche report: an AvalancheReportSnippet plus images, texts, coordinates,
 * a winter flag, a current Report and a list of past reports. Builder collects the values, presets
 * the type and starts an empty image list that addImage and removeImage edit through OoiUtils.
 * build passes images, coordinates and history through CollectionUtils.safeCopy. asSnippet hands
 * this object to the snippet's Builder copy constructor to get the plain snippet, and newBuilder
 * reseeds a detailed Builder for edits.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.Report;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.AvalancheReportSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.CollectionUtils;
import java.util.ArrayList;
import java.util.List;

@JsonDeserialize(builder = AvalancheReport.Builder.class)
public class AvalancheReport extends AvalancheReportSnippet implements OoiDetailed {

    private final List<Image> mImages;
    private final Texts mTexts;
    private final List<CoordinatesItem> mCoordinates;
    /**
     * The flag is primitive, so it is false when "isWinter" is absent.
     */
    private final boolean mIsWinter;
    /**
     * The current report is held by reference and shared with copies made through newBuilder.
     */
    private final Report mReport;
    /**
     * The past reports are kept separate from mReport, and nothing here checks their order or
     * whether the current report also appears among them.
     */
    private final List<Report> mHistory;

    @Override
    public List<Image> getImages() { return mImages; }
    @Override
    public Texts getTexts() { return mTexts; }
    @Override
    public List<CoordinatesItem> getCoordinates() { return mCoordinates; }
    @Override
    @JsonProperty("isWinter")
    public boolean isWinter() { return mIsWinter; }
    public Report getReport() { return mReport; }
    public List<Report> getHistory() { return mHistory; }

    /**
     * This dispatch is for detailed actions; the snippet-level apply it inherits is separate.
     */
    @Override
    public void apply(OoiDetailedAction action) { action.handle(this); }

    /**
     * This class is an AvalancheReportSnippet, so the snippet Builder can copy from it, but the
     * private detail fields here, including report and history, are absent from the result.
     */
    @Override
    public AvalancheReportSnippet asSnippet() { return new AvalancheReportSnippet.Builder(this).build(); }

    /**
     * Of the six fields, the three lists go through safeCopy; texts and report are assigned
     * directly.
     */
    private AvalancheReport(Builder builder) {
        super(builder);
        mImages = CollectionUtils.safeCopy(builder.mImages);
        mTexts = builder.mTexts;
        mCoordinates = CollectionUtils.safeCopy(builder.mCoordinates);
        mIsWinter = builder.mIsWinter;
        mReport = builder.mReport;
        // History takes the same safeCopy path as images and coordinates, so all three lists are
        // handled alike on build.
        mHistory = CollectionUtils.safeCopy(builder.mHistory);
    }

    public static Builder builder() { return new Builder(); }

    @Override
    public Builder newBuilder() { return new Builder(this); }

    /**
     * The detailed Builder extends the snippet's base builder with this class as V, so inherited
     * snippet setters keep returning this Builder.
     */
    public static final class Builder extends AvalancheReportSnippet.AvalancheReportBaseBuilder<Builder, AvalancheReport> implements OoiDetailedBuilder<Builder, AvalancheReport> {

        private List<Image> mImages;
        private Texts mTexts;
        private List<CoordinatesItem> mCoordinates;
        private boolean mIsWinter;
        private Report mReport;
        /**
         * Unlike mImages, this list has no default, so it stays null until history() is called.
         */
        private List<Report> mHistory;

        public Builder() {
            type(OoiType.AVALANCHE_REPORT);
            // The image list starts empty so addImage works without a prior images() call.
            mImages = new ArrayList<>();
        }

        /**
         * The copy takes its lists from safeCopy and relies on super(original) for the snippet
         * fields and the type.
         */
        public Builder(AvalancheReport original) {
            super(original);
            mImages = CollectionUtils.safeCopy(original.mImages);
            mTexts = original.mTexts;
            mCoordinates = CollectionUtils.safeCopy(original.mCoordinates);
            mIsWinter = original.mIsWinter;
            mReport = original.mReport;
            mHistory = CollectionUtils.safeCopy(original.mHistory);
        }

        /**
         * Replaces the list that addImage and removeImage later hand to OoiUtils.
         */
        @Override
        @JsonProperty("images") public Builder images(List<Image> images) { mImages = images; return this; }
        @Override
        @JsonProperty("texts") public Builder texts(Texts texts) { mTexts = texts; return this; }
        @Override
        @JsonProperty("coordinates") public Builder coordinates(List<CoordinatesItem> coordinates) { mCoordinates = coordinates; return this; }
        @Override
        @JsonProperty("isWinter") public Builder isWinter(boolean isWinter) { mIsWinter = isWinter; return this; }
        @JsonProperty("report") public Builder report(Report report) { mReport = report; return this; }
        /**
         * Stores the caller's list as given; it reaches safeCopy only in build().
         */
        @JsonProperty("history") public Builder history(List<Report> history) { mHistory = history; return this; }
        /**
         * Shorthand that passes first = true.
         */
        @Override
        public Builder addImage(Image image) { return addImage(image, true); }

        /**
         * OoiUtils receives the builder's current list, which build() later passes through
         * safeCopy.
         */
        @Override
        public Builder addImage(Image image, boolean first) { OoiUtils.addImage(mImages, image, first); return this; }

        @Override
        public Builder removeImage(Image image) { OoiUtils.removeImage(mImages, image); return this; }

        /**
         * Each call builds a new report from the builder's current state.
         */
        @Override
        public AvalancheReport build() { return new AvalancheReport(this); }

        @Override
        protected Builder self() { return this; }
    }
}
