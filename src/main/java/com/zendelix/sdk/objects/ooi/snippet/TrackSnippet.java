/*
 * Track snippet whose only addition to the shared snippet fields is a Metrics value.
 * TrackBaseBuilder holds that field with a self-typed setter, so builders that extend it keep
 * chaining. Builder presets OoiType.TRACK and serves builder(), newBuilder and Jackson.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.Metrics;

@JsonDeserialize(builder = TrackSnippet.Builder.class)
public class TrackSnippet extends OoiSnippetBase {

    /**
     * Held by reference; newBuilder copies share the same Metrics object, and the field is null if
     * never set.
     */
    private final Metrics mMetrics;

    public Metrics getMetrics() { return mMetrics; }

    /**
     * The handle overload is chosen from the static type TrackSnippet.
     */
    @Override
    public void apply(OoiSnippetAction action) { action.handle(this); }

    protected TrackSnippet(TrackBaseBuilder<?, ? extends TrackSnippet> builder) {
        super(builder);
        mMetrics = builder.mMetrics;
    }

    public static TrackBaseBuilder<?, ? extends TrackSnippet> builder() { return new Builder(); }

    @Override
    public TrackBaseBuilder<?, ? extends TrackSnippet> newBuilder() { return new Builder(this); }

    public abstract static class TrackBaseBuilder<T extends TrackBaseBuilder<T, V>, V extends TrackSnippet> extends OoiSnippetBuilder<T, V> {

        private Metrics mMetrics;

        protected TrackBaseBuilder() {}

        /**
         * The metrics are copied after super(original), which carries over the shared snippet
         * state.
         */
        protected TrackBaseBuilder(TrackSnippet original) {
            super(original);
            mMetrics = original.mMetrics;
        }

        /**
         * Returns self() so calls chained after it keep the concrete builder type.
         */
        @JsonProperty("metrics") public T metrics(Metrics metrics) { mMetrics = metrics; return self(); }
    }

    public static final class Builder extends TrackBaseBuilder<Builder, TrackSnippet> {

        /**
         * The type is preset only for new builders; the copy constructor below does not call
         * type(...).
         */
        public Builder() { type(OoiType.TRACK); }

        public Builder(TrackSnippet original) { super(original); }

        @Override
        public TrackSnippet build() { return new TrackSnippet(this); }

        @Override
        protected Builder self() { return this; }
    }
}
