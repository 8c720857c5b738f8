/*
 * Models a comment OOI snippet: an optional numeric assessment, an experienced-at string, Texts,
 * and a reference to the snippet the comment is about. Jackson fills CommentBaseBuilder from the
 * "for", "assessment", "experiencedAt" and "texts" keys, and build() hands the builder to the
 * protected constructor. newBuilder works in reverse, seeding a Builder from every field.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.Texts;

@JsonDeserialize(builder = CommentSnippet.Builder.class)
public class CommentSnippet extends OoiSnippetBase {

    private final OoiSnippet mFor;
    /**
     * A boxed Double, so an absent assessment is null rather than 0.0; callers must check for null
     * before unboxing.
     */
    private final Double mAssessment;
    /**
     * Kept as the raw string received, unparsed.
     */
    private final String mExperiencedAt;
    private final Texts mTexts;

    public Double getAssessment() { return mAssessment; }
    /** The object this one is about. */
    @JsonProperty("for")
    public OoiSnippet getFor() { return mFor; }
    public String getExperiencedAt() { return mExperiencedAt; }
    public Texts getTexts() { return mTexts; }

    @Override
    public void apply(OoiSnippetAction action) { action.handle(this); }

    protected CommentSnippet(CommentBaseBuilder<?, ? extends CommentSnippet> builder) {
        super(builder);
        mFor = builder.mFor;
        mAssessment = builder.mAssessment;
        mExperiencedAt = builder.mExperiencedAt;
        mTexts = builder.mTexts;
    }

    public static CommentBaseBuilder<?, ? extends CommentSnippet> builder() { return new Builder(); }

    @Override
    public CommentBaseBuilder<?, ? extends CommentSnippet> newBuilder() { return new Builder(this); }

    public abstract static class CommentBaseBuilder<T extends CommentBaseBuilder<T, V>, V extends CommentSnippet> extends OoiSnippetBuilder<T, V> {

        private OoiSnippet mFor;
        private Double mAssessment;
        private String mExperiencedAt;
        private Texts mTexts;

        protected CommentBaseBuilder() {}

        protected CommentBaseBuilder(CommentSnippet original) {
            super(original);
            mFor = original.mFor;
            mAssessment = original.mAssessment;
            mExperiencedAt = original.mExperiencedAt;
            mTexts = original.mTexts;
        }

        /**
         * "for" is a Java keyword, so the setter is named setFor and the JSON key is given
         * explicitly. The getter carries the same key, so the value is written back out under
         * "for".
         */
        @JsonProperty("for") public T setFor(OoiSnippet forOoi) { mFor = forOoi; return self(); }
        @JsonProperty("assessment") public T assessment(Double assessment) { mAssessment = assessment; return self(); }
        @JsonProperty("experiencedAt") public T experiencedAt(String experiencedAt) { mExperiencedAt = experiencedAt; return self(); }
        @JsonProperty("texts") public T texts(Texts texts) { mTexts = texts; return self(); }
    }

    public static final class Builder extends CommentBaseBuilder<Builder, CommentSnippet> {

        /**
         * Presets OoiType.COMMENT. Jackson uses this constructor too, so parsed comments also
         * start with that type.
         */
        public Builder() { type(OoiType.COMMENT); }

        public Builder(CommentSnippet original) { super(original); }

        @Override
        public CommentSnippet build() { return new CommentSnippet(this); }

        @Override
        protected Builder self() { return this; }
    }
}
