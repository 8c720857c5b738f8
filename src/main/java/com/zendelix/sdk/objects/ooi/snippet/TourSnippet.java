/*
 * Tour snippet that adds metrics, open state, per-stage info, a stages-tour flag and rating info
 * to the shared snippet fields. Data enters through TourBaseBuilder's self-typed setters, called
 * by code or by Jackson, and the protected constructor fixes it in final fields. The stage list is
 * the only field passed through CollectionUtils.safeCopy, both in build and when newBuilder
 * reseeds a builder; every other reference is assigned directly. Builder presets OoiType.TOUR.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.Metrics;
import com.zendelix.sdk.objects.ooi.OpenState;
import com.zendelix.sdk.objects.ooi.RatingInfo;
import com.zendelix.sdk.objects.ooi.StageTourInfo;
import com.zendelix.sdk.utils.CollectionUtils;
import java.util.List;

@JsonDeserialize(builder = TourSnippet.Builder.class)
public class TourSnippet extends OoiSnippetBase {

    private final Metrics mMetrics;
    private final OpenState mOpenState;
    private final List<StageTourInfo> mStageTourInfo;
    /**
     * This flag is set on its own; nothing here ties it to whether mStageTourInfo holds entries.
     */
    private final boolean mIsStagesTour;
    private final RatingInfo mRatingInfo;

    public Metrics getMetrics() { return mMetrics; }
    public OpenState getOpenState() { return mOpenState; }
    public List<StageTourInfo> getStageTourInfo() { return mStageTourInfo; }
    /**
     * The explicit name keeps the "isStagesTour" key; Jackson's bean naming would otherwise write
     * this boolean getter as "stagesTour".
     */
    @JsonProperty("isStagesTour")
    public boolean isStagesTour() { return mIsStagesTour; }
    public RatingInfo getRatingInfo() { return mRatingInfo; }

    /**
     * The handle overload is resolved from the static type TourSnippet, so subclasses that need
     * their own handler must override apply.
     */
    @Override
    public void apply(OoiSnippetAction action) { action.handle(this); }

    protected TourSnippet(TourBaseBuilder<?, ? extends TourSnippet> builder) {
        super(builder);
        mMetrics = builder.mMetrics;
        mOpenState = builder.mOpenState;
        // The builder's list goes through safeCopy instead of being stored directly, unlike the
        // other four fields.
        mStageTourInfo = CollectionUtils.safeCopy(builder.mStageTourInfo);
        mIsStagesTour = builder.mIsStagesTour;
        mRatingInfo = builder.mRatingInfo;
    }

    /**
     * Returns the base-builder type so chained setters from both levels are available without
     * naming Builder.
     */
    public static TourBaseBuilder<?, ? extends TourSnippet> builder() { return new Builder(); }

    @Override
    public TourBaseBuilder<?, ? extends TourSnippet> newBuilder() { return new Builder(this); }

    /**
     * The abstract self-typed level holds the tour fields, so a builder for a subclass of
     * TourSnippet can reuse these setters.
     */
    public abstract static class TourBaseBuilder<T extends TourBaseBuilder<T, V>, V extends TourSnippet> extends OoiSnippetBuilder<T, V> {

        private Metrics mMetrics;
        private OpenState mOpenState;
        private List<StageTourInfo> mStageTourInfo;
        private boolean mIsStagesTour;
        private RatingInfo mRatingInfo;

        protected TourBaseBuilder() {}

        protected TourBaseBuilder(TourSnippet original) {
            super(original);
            mMetrics = original.mMetrics;
            mOpenState = original.mOpenState;
            // The list is passed through safeCopy here as well as in the constructor, so the stage
            // list takes that path in both directions.
            mStageTourInfo = CollectionUtils.safeCopy(original.mStageTourInfo);
            mIsStagesTour = original.mIsStagesTour;
            mRatingInfo = original.mRatingInfo;
        }

        @JsonProperty("metrics") public T metrics(Metrics metrics) { mMetrics = metrics; return self(); }
        @JsonProperty("openState") public T openState(OpenState openState) { mOpenState = openState; return self(); }
        /**
         * Stores the caller's list as given; it reaches safeCopy only when build() runs the
         * constructor.
         */
        @JsonProperty("stageTourInfo") public T stageTourInfo(List<StageTourInfo> stageTourInfo) { mStageTourInfo = stageTourInfo; return self(); }
        /**
         * The flag is primitive, so it defaults to false when the key is absent.
         */
        @JsonProperty("isStagesTour") public T isStagesTour(boolean isStagesTour) { mIsStagesTour = isStagesTour; return self(); }
        @JsonProperty("ratingInfo") public T ratingInfo(RatingInfo ratingInfo) { mRatingInfo = ratingInfo; return self(); }
    }

    public static final class Builder extends TourBaseBuilder<Builder, TourSnippet> {

        /**
         * The type is preset only for new builders; the copy constructor relies on
         * super(original).
         */
        public Builder() { type(OoiType.TOUR); }

        public Builder(TourSnippet original) { super(original); }

        @Override
        public TourSnippet build() { return new TourSnippet(this); }

        @Override
        protected Builder self() { return this; }
    }
}
