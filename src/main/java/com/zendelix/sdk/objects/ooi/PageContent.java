/*
 * Holds a title, a Texts value and a list of page widget items, filled from JSON through the
 * nested Builder. The builder collects raw setter values; build passes them to the private
 * constructor, which runs the item list through CollectionUtils.safeCopy before storing it.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.project.PageWidgetItem;
import com.zendelix.sdk.utils.CollectionUtils;
import java.util.Collections;
import java.util.List;

@JsonDeserialize(builder = PageContent.Builder.class)
public class PageContent {

    private final String mTitle;
    private final Texts mTexts;
    private final List<PageWidgetItem> mItems;

    public String getTitle() { return mTitle; }
    public Texts getTexts() { return mTexts; }
    /** The page widgets of this part (a discover page's basic content); empty when it has none. */
    public List<PageWidgetItem> getItems() { return mItems != null ? mItems : Collections.emptyList(); }

    private PageContent(Builder builder) {
        mTitle = builder.mTitle;
        mTexts = builder.mTexts;
        mItems = CollectionUtils.safeCopy(builder.mItems);
    }

    public static Builder builder() { return new Builder(); }

    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder {

        private String mTitle;
        private Texts mTexts;
        private List<PageWidgetItem> mItems;

        public Builder() {}

        public Builder(PageContent original) {
            mTitle = original.mTitle;
            mTexts = original.mTexts;
            // The builder takes the stored list reference as is; the constructor's safeCopy call
            // runs again when build is called.
            mItems = original.mItems;
        }

        @JsonProperty("title") public Builder title(String title) { mTitle = title; return this; }
        @JsonProperty("texts") public Builder texts(Texts texts) { mTexts = texts; return this; }
        /**
         * Replaces the whole list; if the stored list ends up null, getItems returns an immutable
         * empty list, so callers must not add to the result.
         */
        @JsonProperty("items") public Builder items(List<PageWidgetItem> items) { mItems = items; return this; }

        public PageContent build() { return new PageContent(this); }
    }
}
