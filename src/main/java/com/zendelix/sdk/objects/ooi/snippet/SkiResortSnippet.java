/*
 * Ski-resort snippet that adds lift info, an open percentage, an open state and snow info to the
 * shared snippet fields. SkiResortBaseBuilder holds the new fields, and its setters return the
 * self type T so a derived builder can chain them with its own setters. Builder fixes T, presets
 * OoiType.SKIRESORT and serves builder(), newBuilder and Jackson. The protected constructor reads
 * the finished builder, so all values are final once built.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.LiftsInfo;
import com.zendelix.sdk.objects.ooi.OpenState;
import com.zendelix.sdk.objects.ooi.SnowInfo;

@JsonDeserialize(builder = SkiResortSnippet.Builder.class)
public class SkiResortSnippet extends OoiSnippetBase {

    private final LiftsInfo mLiftsInfo;
    /**
     * The field is primitive, so it reads 0 both when "openPercent" is absent and when 0 was
     * supplied; no range is checked here.
     */
    private final int mOpenPercent;
    private final OpenState mOpenState;
    private final SnowInfo mSnowInfo;

    public LiftsInfo getLiftsInfo() { return mLiftsInfo; }
    public int getOpenPercent() { return mOpenPercent; }
    public OpenState getOpenState() { return mOpenState; }
    public SnowInfo getSnowInfo() { return mSnowInfo; }

    /**
     * The handle overload is resolved from the static type SkiResortSnippet, so a subclass that
     * needs its own handler must override apply.
     */
    @Override
    public void apply(OoiSnippetAction action) { action.handle(this); }

    /**
     * This constructor is protected and takes a wildcard base builder, so subclasses of this
     * snippet can be built from builders that extend SkiResortBaseBuilder.
     */
    protected SkiResortSnippet(SkiResortBaseBuilder<?, ? extends SkiResortSnippet> builder) {
        super(builder);
        mLiftsInfo = builder.mLiftsInfo;
        mOpenPercent = builder.mOpenPercent;
        mOpenState = builder.mOpenState;
        mSnowInfo = builder.mSnowInfo;
    }

    public static SkiResortBaseBuilder<?, ? extends SkiResortSnippet> builder() { return new Builder(); }

    /**
     * The Builder is seeded from this instance, so setters applied to it never change this
     * snippet.
     */
    @Override
    public SkiResortBaseBuilder<?, ? extends SkiResortSnippet> newBuilder() { return new Builder(this); }

    /**
     * Abstract with a self type, so setters declared here return the concrete builder through
     * self() instead of this base type.
     */
    public abstract static class SkiResortBaseBuilder<T extends SkiResortBaseBuilder<T, V>, V extends SkiResortSnippet> extends OoiSnippetBuilder<T, V> {

        private LiftsInfo mLiftsInfo;
        private int mOpenPercent;
        private OpenState mOpenState;
        private SnowInfo mSnowInfo;

        protected SkiResortBaseBuilder() {}

        /**
         * The four resort fields are copied after super(original), which carries over the shared
         * snippet state.
         */
        protected SkiResortBaseBuilder(SkiResortSnippet original) {
            super(original);
            mLiftsInfo = original.mLiftsInfo;
            mOpenPercent = original.mOpenPercent;
            mOpenState = original.mOpenState;
            mSnowInfo = original.mSnowInfo;
        }

        /**
         * Returning self() rather than this keeps the concrete builder type, so calls chained
         * after this one can use subclass setters.
         */
        @JsonProperty("liftsInfo") public T liftsInfo(LiftsInfo liftsInfo) { mLiftsInfo = liftsInfo; return self(); }
        @JsonProperty("openPercent") public T openPercent(int openPercent) { mOpenPercent = openPercent; return self(); }
        @JsonProperty("openState") public T openState(OpenState openState) { mOpenState = openState; return self(); }
        @JsonProperty("snowInfo") public T snowInfo(SnowInfo snowInfo) { mSnowInfo = snowInfo; return self(); }
    }

    public static final class Builder extends SkiResortBaseBuilder<Builder, SkiResortSnippet> {

        /**
         * The type is preset only for new builders; the copy constructor takes everything from
         * super(original).
         */
        public Builder() { type(OoiType.SKIRESORT); }

        public Builder(SkiResortSnippet original) { super(original); }

        @Override
        public SkiResortSnippet build() { return new SkiResortSnippet(this); }

        @Override
        protected Builder self() { return this; }
    }
}
