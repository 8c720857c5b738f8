/*
 * Models the short form of an organization: the shared snippet fields plus an OrganizationStats
 * value. Jackson fills the nested Builder, which presets the ORGANIZATION type, through the
 * annotated setters and then calls build(). newBuilder() seeds a Builder from an existing instance
 * so a modified copy can be built.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.OrganizationStats;

@JsonDeserialize(builder = OrganizationSnippet.Builder.class)
public class OrganizationSnippet extends OoiSnippetBase {

    private final OrganizationStats mStats;

    public OrganizationStats getStats() { return mStats; }

    /**
     * Selects handle(OrganizationSnippet) by overload resolution.
     */
    @Override
    public void apply(OoiSnippetAction action) { action.handle(this); }

    protected OrganizationSnippet(OrganizationBaseBuilder<?, ? extends OrganizationSnippet> builder) {
        super(builder);
        mStats = builder.mStats;
    }

    public static OrganizationBaseBuilder<?, ? extends OrganizationSnippet> builder() { return new Builder(); }

    @Override
    public OrganizationBaseBuilder<?, ? extends OrganizationSnippet> newBuilder() { return new Builder(this); }

    public abstract static class OrganizationBaseBuilder<T extends OrganizationBaseBuilder<T, V>, V extends OrganizationSnippet> extends OoiSnippetBuilder<T, V> {

        private OrganizationStats mStats;

        protected OrganizationBaseBuilder() {}

        protected OrganizationBaseBuilder(OrganizationSnippet original) {
            super(original);
            // The stats object is shared with the original, not copied.
            mStats = original.mStats;
        }

        /**
         * Reads the JSON "stats" property; if it is absent, the built snippet returns null from
         * getStats().
         */
        @JsonProperty("stats") public T stats(OrganizationStats stats) { mStats = stats; return self(); }
    }

    public static final class Builder extends OrganizationBaseBuilder<Builder, OrganizationSnippet> {

        public Builder() { type(OoiType.ORGANIZATION); }

        public Builder(OrganizationSnippet original) { super(original); }

        @Override
        public OrganizationSnippet build() { return new OrganizationSnippet(this); }

        @Override
        protected Builder self() { return this; }
    }
}
