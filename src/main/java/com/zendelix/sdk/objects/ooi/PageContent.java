package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = PageContent.Builder.class)
public class PageContent {

    private final String mTitle;
    private final Texts mTexts;

    public String getTitle() { return mTitle; }
    public Texts getTexts() { return mTexts; }

    private PageContent(Builder builder) {
        mTitle = builder.mTitle;
        mTexts = builder.mTexts;
    }

    public static Builder builder() { return new Builder(); }

    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder {

        private String mTitle;
        private Texts mTexts;

        public Builder() {}

        public Builder(PageContent original) {
            mTitle = original.mTitle;
            mTexts = original.mTexts;
        }

        @JsonProperty("title") public Builder title(String title) { mTitle = title; return this; }
        @JsonProperty("texts") public Builder texts(Texts texts) { mTexts = texts; return this; }

        public PageContent build() { return new PageContent(this); }
    }
}
