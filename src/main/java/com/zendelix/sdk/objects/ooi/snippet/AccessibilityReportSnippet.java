/*
 * Defines the accessibility-report kind of OOI snippet, which adds no fields of its own to
 * OoiSnippetBase. The no-arg Builder presets the type to OoiType.ACCESSIBILITY_REPORT, so both
 * builder() and Jackson deserialization start from that type. apply passes this object to the
 * handle overload that Java selects for this class.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = AccessibilityReportSnippet.Builder.class)
public class AccessibilityReportSnippet extends OoiSnippetBase {


    @Override
    public void apply(OoiSnippetAction action) { action.handle(this); }

    protected AccessibilityReportSnippet(AccessibilityReportBaseBuilder<?, ? extends AccessibilityReportSnippet> builder) {
        super(builder);
    }

    public static AccessibilityReportBaseBuilder<?, ? extends AccessibilityReportSnippet> builder() { return new Builder(); }

    @Override
    public AccessibilityReportBaseBuilder<?, ? extends AccessibilityReportSnippet> newBuilder() { return new Builder(this); }

    /**
     * T is the concrete builder type, so inherited setters return it for chaining, and V is the
     * snippet that build() produces. The class is abstract so that subclasses can reuse it.
     */
    public abstract static class AccessibilityReportBaseBuilder<T extends AccessibilityReportBaseBuilder<T, V>, V extends AccessibilityReportSnippet> extends OoiSnippetBuilder<T, V> {


        protected AccessibilityReportBaseBuilder() {}

        protected AccessibilityReportBaseBuilder(AccessibilityReportSnippet original) {
            super(original);
        }

    }

    public static final class Builder extends AccessibilityReportBaseBuilder<Builder, AccessibilityReportSnippet> {

        public Builder() { type(OoiType.ACCESSIBILITY_REPORT); }

        public Builder(AccessibilityReportSnippet original) { super(original); }

        @Override
        public AccessibilityReportSnippet build() { return new AccessibilityReportSnippet(this); }

        @Override
        protected Builder self() { return this; }
    }
}
