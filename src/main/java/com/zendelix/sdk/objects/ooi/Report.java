/*
 * Groups a list of Danger entries, a Texts block and a Timestamp named valid, read from JSON
 * through the nested Builder. The private constructor passes the dangers list through
 * CollectionUtils.safeCopy, and the Builder's copy constructor does the same with the original's
 * list, so the list goes through safeCopy both on the way into a builder and on the way into a
 * report.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.utils.CollectionUtils;
import java.util.List;

@JsonDeserialize(builder = Report.Builder.class)
public class Report {

    private final List<Danger> mDangers;
    private final Texts mTexts;
    /**
     * Holds the Timestamp whose createdAt and lastModifiedAt strings are not interpreted here.
     */
    private final Timestamp mValid;

    public List<Danger> getDangers() { return mDangers; }
    public Texts getTexts() { return mTexts; }
    public Timestamp getValid() { return mValid; }

    private Report(Builder builder) {
        mDangers = CollectionUtils.safeCopy(builder.mDangers);
        mTexts = builder.mTexts;
        mValid = builder.mValid;
    }

    public static Builder builder() { return new Builder(); }

    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder {

        private List<Danger> mDangers;
        private Texts mTexts;
        private Timestamp mValid;

        public Builder() {}

        public Builder(Report original) {
            mDangers = CollectionUtils.safeCopy(original.mDangers);
            mTexts = original.mTexts;
            mValid = original.mValid;
        }

        @JsonProperty("dangers") public Builder dangers(List<Danger> dangers) { mDangers = dangers; return this; }
        @JsonProperty("texts") public Builder texts(Texts texts) { mTexts = texts; return this; }
        @JsonProperty("valid") public Builder valid(Timestamp valid) { mValid = valid; return this; }

        public Report build() { return new Report(this); }
    }
}
