/*
 * Stores seven social-network entries as nullable strings, one per JSON key such as "facebook" or
 * "linkedIn". The values are kept exactly as given, with no format checks. Jackson deserializes
 * through Builder, calling each @JsonProperty setter for the keys present and then build(). Any
 * network missing from the JSON stays null, so callers must test each getter before using it.
 * newBuilder copies all seven values so that one entry can be replaced on a new instance.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = WebProfile.Builder.class)
public class WebProfile {

    private final String mFacebook;
    private final String mGoogle;
    private final String mInstagram;
    private final String mLinkedIn;
    private final String mTwitter;
    private final String mXing;
    private final String mYoutube;

    public String getFacebook() { return mFacebook; }
    public String getGoogle() { return mGoogle; }
    public String getInstagram() { return mInstagram; }
    public String getLinkedIn() { return mLinkedIn; }
    public String getTwitter() { return mTwitter; }
    public String getXing() { return mXing; }
    public String getYoutube() { return mYoutube; }

    /**
     * Only Builder.build() calls this constructor, and it hands over whatever the builder holds at
     * that moment, nulls included.
     */
    private WebProfile(Builder builder) {
        mFacebook = builder.mFacebook;
        mGoogle = builder.mGoogle;
        mInstagram = builder.mInstagram;
        mLinkedIn = builder.mLinkedIn;
        mTwitter = builder.mTwitter;
        mXing = builder.mXing;
        mYoutube = builder.mYoutube;
    }

    public static Builder builder() { return new Builder(); }

    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder {

        private String mFacebook;
        private String mGoogle;
        private String mInstagram;
        private String mLinkedIn;
        private String mTwitter;
        private String mXing;
        private String mYoutube;

        public Builder() {}

        /**
         * Copies all seven fields. A network added to the class but left out here would be dropped
         * from every newBuilder() copy.
         */
        public Builder(WebProfile original) {
            mFacebook = original.mFacebook;
            mGoogle = original.mGoogle;
            mInstagram = original.mInstagram;
            mLinkedIn = original.mLinkedIn;
            mTwitter = original.mTwitter;
            mXing = original.mXing;
            mYoutube = original.mYoutube;
        }

        @JsonProperty("facebook") public Builder facebook(String facebook) { mFacebook = facebook; return this; }
        @JsonProperty("google") public Builder google(String google) { mGoogle = google; return this; }
        @JsonProperty("instagram") public Builder instagram(String instagram) { mInstagram = instagram; return this; }
        /**
         * The key is the camel-case "linkedIn", unlike the all-lowercase keys beside it.
         */
        @JsonProperty("linkedIn") public Builder linkedIn(String linkedIn) { mLinkedIn = linkedIn; return this; }
        @JsonProperty("twitter") public Builder twitter(String twitter) { mTwitter = twitter; return this; }
        @JsonProperty("xing") public Builder xing(String xing) { mXing = xing; return this; }
        @JsonProperty("youtube") public Builder youtube(String youtube) { mYoutube = youtube; return this; }

        public WebProfile build() { return new WebProfile(this); }
    }
}
