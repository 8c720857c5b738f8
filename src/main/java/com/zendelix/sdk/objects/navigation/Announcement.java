/*
 * Holds one navigation announcement: a point, a sign, the speech texts and the output channels it
 * targets. Jackson builds it through Builder, and the constructor turns an absent channel list
 * into an empty one.
 */
package com.zendelix.sdk.objects.navigation;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.utils.CollectionUtils;
import java.util.ArrayList;
import java.util.List;

@JsonDeserialize(builder = Announcement.Builder.class)
public class Announcement {

    private final ApiLocation mPoint;
    private final Sign mSign;
    private final Speech mSpeech;
    private final List<OutputChannel> mOutputChannels;

    public ApiLocation getPoint() { return mPoint; }
    public Sign getSign() { return mSign; }
    public Speech getSpeech() { return mSpeech; }
    public List<OutputChannel> getOutputChannels() { return mOutputChannels; }

    private Announcement(Builder builder) {
        mPoint = builder.mPoint;
        mSign = builder.mSign;
        mSpeech = builder.mSpeech;
        // A null channel list from the builder becomes a new empty ArrayList; any other list goes
        // through CollectionUtils.safeCopy.
        mOutputChannels = builder.mOutputChannels != null ? CollectionUtils.safeCopy(builder.mOutputChannels) : new ArrayList<>();
    }

    public static Builder builder() { return new Builder(); }

    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder {

        private ApiLocation mPoint;
        private Sign mSign;
        private Speech mSpeech;
        private List<OutputChannel> mOutputChannels;

        public Builder() {}

        public Builder(Announcement original) {
            mPoint = original.mPoint;
            mSign = original.mSign;
            mSpeech = original.mSpeech;
            // The channel list goes through CollectionUtils.safeCopy here, while the other three
            // fields are assigned directly.
            mOutputChannels = CollectionUtils.safeCopy(original.mOutputChannels);
        }

        @JsonProperty("point") public Builder point(ApiLocation point) { mPoint = point; return this; }
        @JsonProperty("sign") public Builder sign(Sign sign) { mSign = sign; return this; }
        @JsonProperty("speech") public Builder speech(Speech speech) { mSpeech = speech; return this; }
        /**
         * The list is stored as given; null is allowed and becomes an empty list when build runs.
         */
        @JsonProperty("outputChannels") public Builder outputChannels(List<OutputChannel> outputChannels) { mOutputChannels = outputChannels; return this; }

        public Announcement build() { return new Announcement(this); }
    }
}
