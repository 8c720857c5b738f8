/*
 * Describes a condition OOI snippet whose only extra field is the day of inspection, stored as an
 * unparsed string. The value travels from the "dayOfInspection" key or the dayOfInspection setter
 * into ConditionBaseBuilder. When build() runs, it moves into the snippet through the protected
 * constructor.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = ConditionSnippet.Builder.class)
public class ConditionSnippet extends OoiSnippetBase {

    private final String mDayOfInspection;

    public String getDayOfInspection() { return mDayOfInspection; }

    @Override
    public void apply(OoiSnippetAction action) { action.handle(this); }

    /**
     * Protected and typed on the base builder, so subclasses with their own builders can call it.
     * super(builder) runs first, as Java requires, to fill the shared snippet fields.
     */
    protected ConditionSnippet(ConditionBaseBuilder<?, ? extends ConditionSnippet> builder) {
        super(builder);
        mDayOfInspection = builder.mDayOfInspection;
    }

    public static ConditionBaseBuilder<?, ? extends ConditionSnippet> builder() { return new Builder(); }

    @Override
    public ConditionBaseBuilder<?, ? extends ConditionSnippet> newBuilder() { return new Builder(this); }

    public abstract static class ConditionBaseBuilder<T extends ConditionBaseBuilder<T, V>, V extends ConditionSnippet> extends OoiSnippetBuilder<T, V> {

        private String mDayOfInspection;

        protected ConditionBaseBuilder() {}

        /**
         * Used by newBuilder: it copies the inspection day after the base builder has taken the
         * shared fields from original.
         */
        protected ConditionBaseBuilder(ConditionSnippet original) {
            super(original);
            mDayOfInspection = original.mDayOfInspection;
        }

        @JsonProperty("dayOfInspection") public T dayOfInspection(String dayOfInspection) { mDayOfInspection = dayOfInspection; return self(); }
    }

    public static final class Builder extends ConditionBaseBuilder<Builder, ConditionSnippet> {

        public Builder() { type(OoiType.CONDITION); }

        public Builder(ConditionSnippet original) { super(original); }

        @Override
        public ConditionSnippet build() { return new ConditionSnippet(this); }

        @Override
        protected Builder self() { return this; }
    }
}
