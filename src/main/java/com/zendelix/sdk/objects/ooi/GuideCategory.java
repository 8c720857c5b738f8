/*
 * Immutable category entry with a title and an Icon, which Jackson deserializes through the nested
 * Builder. The Icon type comes from the category package, so the nested "icon" JSON object is read
 * according to that type's own Jackson setup.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.category.Icon;

@JsonDeserialize(builder = GuideCategory.Builder.class)
public class GuideCategory {

    private final String mTitle;
    private final Icon mIcon;

    public String getTitle() { return mTitle; }
    public Icon getIcon() { return mIcon; }

    private GuideCategory(Builder builder) {
        mTitle = builder.mTitle;
        mIcon = builder.mIcon;
    }

    public static Builder builder() { return new Builder(); }

    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder {

        private String mTitle;
        private Icon mIcon;

        public Builder() {}

        public Builder(GuideCategory original) {
            mTitle = original.mTitle;
            mIcon = original.mIcon;
        }

        @JsonProperty("title") public Builder title(String title) { mTitle = title; return this; }
        /**
         * The Icon reference is stored as passed; a missing "icon" key leaves it null.
         */
        @JsonProperty("icon") public Builder icon(Icon icon) { mIcon = icon; return this; }

        public GuideCategory build() { return new GuideCategory(this); }
    }
}
